package com.amazon.communication.socket;

/**
 * Why a connection is made.
 */
public class ConnectReason
{
    public enum ReasonString {
        ClientInitiated
    }
}
