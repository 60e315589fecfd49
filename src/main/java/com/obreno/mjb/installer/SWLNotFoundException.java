package com.obreno.mjb.installer;

/**
 * Permet de remonter une exception avec un résumé.
 */
public class SWLNotFoundException extends Exception
{
    /** SerialKey. */
    private static final long serialVersionUID = 1L;

    /**
     * Constructeur vide de SWLNotFoundException.
     */
    public SWLNotFoundException()
    {
    }

    /**
     * Constructeur.
     * @param msg : message véhiculé par l'exception
     */
    public SWLNotFoundException(String msg)
    {
        // The message becomes the detail message returned by getMessage().
        super(msg);
    }
}
