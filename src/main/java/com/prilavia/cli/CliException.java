package com.prilavia.cli;

/**
 * Checked exception for command line definition and parsing errors.
 */
public class CliException extends Exception
{
    /**
     * Serializable through Throwable, so a fixed version id is declared.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param cause
     */
    public CliException(Throwable cause)
    {
        super(cause);
    }

    /**
     * Constructor.
     *
     * @param message
     */
    public CliException(String message)
    {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message
     * @param cause
     */
    public CliException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
