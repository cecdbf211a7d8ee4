/*
 * Holds what a connection must offer as plain fields that only its Builder writes. Each chained
 * setter writes one field and returns the builder, and build hands back the filled Policy.
 */
package amazon.communication.connection;

/**
 * What a connection must offer, as plain values set through {@link Builder}.
 */
public class Policy
{
    /**
     * Any flag the builder leaves unset keeps Java's default of false.
     */
    private boolean mIsClearText;
    private boolean mIsLowLatencyNecessary;
    private boolean mIsRequestResponseOnly;
    private boolean mIsDedicated;
    private boolean mIsAnonymousCredentialsAllowed;
    /**
     * Null until setPurpose is called, and the same holds for mKeepAlive; no setter checks for
     * null.
     */
    private Purpose mPurpose;
    private KeepAlive mKeepAlive;

    public static class Builder
    {
        /**
         * Created along with the builder, so every setter call on one builder writes into this
         * single Policy.
         */
        private final Policy mPolicy = new Policy();

        public Builder setIsClearText(boolean isClearText) {
            mPolicy.mIsClearText = isClearText;
            return this;
        }

        public Builder setIsLowLatencyNecessary(boolean isLowLatencyNecessary) {
            mPolicy.mIsLowLatencyNecessary = isLowLatencyNecessary;
            return this;
        }

        public Builder setIsRequestResponseOnly(boolean isRequestResponseOnly) {
            mPolicy.mIsRequestResponseOnly = isRequestResponseOnly;
            return this;
        }

        public Builder setIsDedicated(boolean isDedicated) {
            mPolicy.mIsDedicated = isDedicated;
            return this;
        }

        public Builder setIsAnonymousCredentialsAllowed(boolean isAnonymousCredentialsAllowed) {
            mPolicy.mIsAnonymousCredentialsAllowed = isAnonymousCredentialsAllowed;
            return this;
        }

        public Builder setPurpose(Purpose purpose) {
            mPolicy.mPurpose = purpose;
            return this;
        }

        public Builder setKeepAlive(KeepAlive keepAlive) {
            mPolicy.mKeepAlive = keepAlive;
            return this;
        }

        /**
         * Returns the builder's own instance rather than a copy, so two calls give the same
         * object.
         */
        public Policy build() {
            return mPolicy;
        }
    }
}
