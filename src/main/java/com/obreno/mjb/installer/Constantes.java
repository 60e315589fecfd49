package com.obreno.mjb.installer;

import java.awt.Dimension;

/**
 * Regroupe l'ensemble des constantes nécessaires au paramétrage de l'affichage du GUI.
 */
public final class Constantes
{
    /** trois. */
    public static final int TROIS = 3;
    
    /** quatre. */
    public static final int QUATRE = 4;
    
    /** cent. */
    public static final int CENT = 100;
    
    /** taille maximum d'un buffer. */
    public static final int TAILLE_BUFFER = 400000;
    
    /** Le nom "SWL" de l'exécutable à ne pas installer. */
    public static final String SWL = "SWL";
    
    /** nom du répertoire "license" de la clef bootable utilisé lors du lancement de la copie des fichiers d'update. */
    public static final String LICENCE_FOLDER = "license";
    
    /** extension des archives tar. */
    public static final String TAR = "tar";
    
    /** chaîne vide.*/
    public static final String CHAINE_VIDE = "";
    
    /** Taille de la fenêtre de l'installer. */
    public static final Dimension TAILLE_FRAME = new Dimension(820, 420);
    
    /** Taille à appliquer au panel. */
    public static final Dimension TAILLE_PANEL_1 = new Dimension(820, 70);

    /** Taille à appliquer au panel d'erreur USB. */
    public static final Dimension TAILLE_PANEL_USB = new Dimension(820, 30);
    
    /** Taille à appliquer au panel. */
    public static final Dimension TAILLE_PANEL_BT = new Dimension(400, 30);
    
    /** Largeur et hauteur standard pour un bouton. */
    public static final Dimension TAILLE_SELECT = new Dimension(118, 30);
    
    /** Taille standard des boutons de la fenêtre principale. */
    public static final Dimension TAILLE_BT = new Dimension(122, 28);
    
    /** Espace entre les éléments de la fenêtre. */
    public static final Dimension TAILLE_SEP = new Dimension(15, 18);
    
    /** Espace entre le bord de la fenêtre et le texte. */
    public static final Dimension TAILLE_SEP_BORD = new Dimension(68, 10);
    
    /** Espace entre le bord de la fenêtre et le texte. */
    public static final Dimension TAILLE_SEP_BORD_GCHE = new Dimension(30, 10);
    
    /** Espace entre le texte et le bouton de sélection. */
    public static final Dimension TAILLE_SEP2 = new Dimension(42, 15);
    
    /** Espace entre les boutons. */
    public static final Dimension TAILLE_SEP_BT = new Dimension(135, 30);
    
    /** Taille standard a appliquer pour les zones de texte. */
    public static final Dimension TAILLE_TEXTE = new Dimension(480, 30);
    
    /** Taille standard à appliquer pour la zone d'affichage de texte des fichiers de type mini. */
    public static final Dimension TAILLE_SCROLL_PANE_MINI = new Dimension(480, 25);
    
    /** Taille standard à appliquer pour la zone d'affichage de texte des fichiers de type maxi. */
    public static final Dimension TAILLE_SCROLL_PANE_MAXI = new Dimension(480, 60);
    
    /** Taille standard à appliquer pour le panel des boutons de contrôle de sélection de fichiers. */
    public static final Dimension TAILLE_PANEL_BOUTON = new Dimension(50, 60);
    
    /** Taille standard à appliquer pour les boutons de contrôle de sélection de fichiers. */
    public static final Dimension TAILLE_BOUTON = new Dimension(60, 28);
    
    /** Taille standard à appliquer pour les labels associés aux sélections de fichiers. */
    public static final Dimension TAILLE_LABEL = new Dimension(125, 30);
    
    /** Durée d'attente en ms. */
    public static final long WAIT_TIME = 100;

    /**
     * Never instantiated; only static constants live here. TAILLE_FRAME, TAILLE_PANEL_1 and
     * TAILLE_PANEL_USB share the width 820, so the rows span the window. CENT is used as the
     * progress bar maximum. WAIT_TIME is the 100 ms pause between isDeleted checks while a
     * cancellation waits. SWL is compared ignoring case.
     */
    private Constantes()
    {
        //vide
    }
}
