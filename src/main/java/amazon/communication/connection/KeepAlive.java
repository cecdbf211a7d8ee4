package amazon.communication.connection;

/**
 * How a connection is kept alive by its policy.
 */
public enum KeepAlive {
    NONE
}
