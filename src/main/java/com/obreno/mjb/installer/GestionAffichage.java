package com.obreno.mjb.installer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.text.JTextComponent;

/**
 * Fournit un ensemble de méthodes pour le traitement de l'affichage du GUI.
 *
 */
public final class GestionAffichage
{
    /**
     * Static helpers only; never instantiated.
     */
    private GestionAffichage()
    {
    //vide
    }

    /**
     * Choisit la couleur de la police de caractères du composant graphique.
     * @param composant : composant graphique concerné
     * @param color : couleur associée au composant
     */
    public static void texte(final Component composant, final Color color)
    {
        composant.setForeground(color);
        // Requests a repaint so the new colour shows without waiting for another change.
        composant.repaint();

    }

    /**
     * Affiche un message et choisit la couleur de son affichage.
     * @param zone : composant graphique concerné
     * @param message : message à afficher
     * @param color : couleur du message
     */
    public static void afficheMessage(final JTextComponent zone, final String message, final Color color)
    {
        // An empty message with Color.BLACK clears the zone; traiteStart does this before each
        // run.
        zone.setText(message);
        GestionAffichage.texte(zone, color);
    }
}
