package com.obreno.mjb.installer;

/**
 * Permet de remonter une exception avec un résumé.
 */
public class FileTarException extends Exception
{
    /** SerialKey. */
    private static final long serialVersionUID = 1L;

    /**
     * Constructeur vide de FileTarException.
     */
    public FileTarException()
    {
    }

    /**
     * Constructeur FileTarException.
     * @param msg : message véhiculé par l'exception
     */
    public FileTarException(String msg)
    {
        // Message only; getCause() stays null.
        super(msg);
    }

    /**
     * Constructeur FileTarException.
     * @param cause : cause à l'origine de la création de l'exception
     */
    public FileTarException(Throwable cause)
    {
        // Throwable sets the detail message to cause.toString(), or to null when cause is null.
        super(cause);
    }

    /**
     * Constructeur FileTarException.
     * @param message : message véhiculé par l'exception
     * @param cause : cause à l'origine de la création de l'exception
     */
    public FileTarException(String message, Throwable cause)
    {
        // getMessage() returns the summary, and the cause keeps the original exception.
        super(message, cause);
    }

}
