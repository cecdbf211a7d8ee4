package amazon.communication.connection;

/**
 * The named purpose a connection is made for.
 */
public class Purpose
{
    private final String mName;

    public Purpose(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
