package com.quaranix.healthcare.scope;

/**
 * Unchecked, so stethoscope calls can throw it without declaring it; its constructors are
 * package-private.
 */
public class StethoscopeException extends RuntimeException
{
    StethoscopeException(String message)
    {
        super(message);
    }

    StethoscopeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
