package com.obreno.mjb.installer;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * Permet d'ajouter un label à l'affichage du GUI.
 *
 */
public class Label
{
   /**
    * label représenté graphiquement.
    */
   private JLabel label;

   /**
    * panel associé au label.
    */
   private JPanel labelPanel;

   /** Le logger. */
   private static final Logger LOG = Logger.getLogger(Label.class);

   /**
    * Constructeur du label.
    * @param label : le texte appliqué au label
    */
   public Label(final String label)
   {
      // The label and its panel both get a fixed 125 by 30 size, so all row labels line up at the
      // same width.
      this.label = new JLabel(label);
      this.label.setAlignmentX(JLabel.LEFT_ALIGNMENT);
      this.label.setMinimumSize(Constantes.TAILLE_LABEL);
      this.label.setMaximumSize(Constantes.TAILLE_LABEL);
      // Coloured borders appear only with debug logging, to show component bounds.
      if (LOG.isDebugEnabled())
      {
         this.label.setBorder(BorderFactory.createLineBorder(Color.CYAN, 2));
      }
      this.labelPanel = new JPanel();
      this.labelPanel.setLayout(new BoxLayout(this.labelPanel, BoxLayout.LINE_AXIS));
      this.labelPanel.setMinimumSize(Constantes.TAILLE_LABEL);
      this.labelPanel.setMaximumSize(Constantes.TAILLE_LABEL);
      // The JLabel is the panel's only child. Callers reach it through
      // getLabelPanel().getComponent(0) to recolour it.
      this.labelPanel.add(this.label);
      this.labelPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
      if (LOG.isDebugEnabled())
      {
         this.labelPanel.setBorder(BorderFactory.createLineBorder(Color.RED, 2));
      }

   }

   /**
    * @return retourne le panel associé au label.
    */
   public JPanel getLabelPanel()
   {
      return this.labelPanel;
   }

}
