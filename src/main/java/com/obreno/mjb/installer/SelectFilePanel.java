/*
 * Builds a Swing file picker made of a column with "+" and "-" buttons and a scrollable list,
 * exposed separately through getBoutons and getUpdateList. "+" opens a multi-select chooser,
 * optionally limited to one extension, and merges the chosen files into lesFichiers through mix.
 * "-" drops the list's selected entries through maj. Both helpers match files by absolute path and
 * keep volume, the summed byte length of the listed files, in step with every change, so
 * getLesFichiers and getVolume describe the same set.
 */
package com.obreno.mjb.installer;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.Logger;

/**
 * Panel
 */
public class SelectFilePanel {
    
    /** Bouton ajouter */
    private JButton add = new JButton("+");
    /** Bouton supprimer */
    private JButton del = new JButton("-");
    /** Liste des fichiers */
    private Object[] lesFichiers;
    /** Volume des données */
    private long volume;

    private JList updateList;
    private JScrollPane scrollPane;
    private JPanel boutons;
    /**
     * Extension without its dot, as "*." is prefixed for the filter label; null or empty leaves
     * the chooser unfiltered.
     */
    private String fileExt;

    private final Logger log = Logger.getLogger(SelectFilePanel.class);

    public SelectFilePanel(String extension) {
        this.fileExt = extension;
        init();
    }

    /**
     * Initialisation des composants du panel.
     */
    private void init() {
        this.boutons = new JPanel();
        boutons.setLayout(new BoxLayout(boutons, BoxLayout.Y_AXIS));
        boutons.setMinimumSize(Constantes.TAILLE_PANEL_BOUTON);
        boutons.setMaximumSize(Constantes.TAILLE_PANEL_BOUTON);
        // Coloured borders are drawn only when debug logging is on, to show each component's
        // bounds.
        if (log.isDebugEnabled()) {
            boutons.setBorder(BorderFactory.createLineBorder(Color.BLACK, 2));
        }
        add.setMinimumSize(Constantes.TAILLE_BOUTON);
        add.setMaximumSize(Constantes.TAILLE_BOUTON);
        del.setMinimumSize(Constantes.TAILLE_BOUTON);
        del.setMaximumSize(Constantes.TAILLE_BOUTON);
        boutons.add(add);
        // The glue pushes "-" to the bottom of the column, away from "+".
        boutons.add(Box.createVerticalGlue());
        boutons.add(del);
        
        updateList = new JList();
        scrollPane = new JScrollPane(updateList);
        scrollPane.setMinimumSize(Constantes.TAILLE_SCROLL_PANE_MINI);
        scrollPane.setMaximumSize(Constantes.TAILLE_SCROLL_PANE_MAXI);
        scrollPane.setVerticalScrollBar(new JScrollBar());
        scrollPane.setViewportView(updateList);
        if (log.isDebugEnabled()) {
            scrollPane.setBorder(BorderFactory.createLineBorder(Color.GREEN, 2));
        }

        // Action sur bouton ajouter
        add.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                chooser.setMultiSelectionEnabled(true);
                chooser.setApproveButtonText(Configuration.getSelectionner());
                if (fileExt != null && fileExt.length() > 0) {
                    FileNameExtensionFilter filter = new FileNameExtensionFilter("*." + fileExt, fileExt);
                    chooser.setFileFilter(filter);
                }
                // With a null parent the dialog has no owner window; cancelling leaves the list
                // and volume unchanged.
                if(chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION){
                    
                    // lesFichiers is null before the first addition, which mix handles by taking
                    // the selection as is.
                    lesFichiers = mix(lesFichiers, chooser.getSelectedFiles());
                    updateList.removeAll();
                    // setListData replaces the list's whole model with the newly built array.
                    updateList.setListData(lesFichiers);
                }
                log.debug("***add files***");
            }
        });

        // Action sur bouton supprimer
        del.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (lesFichiers == null || lesFichiers.length == 0) {
                    return;
                }
                // With nothing selected, maj returns the same array, so volume is untouched.
                lesFichiers = maj(lesFichiers, updateList.getSelectedValues());
                updateList.removeAll();
                updateList.setListData(lesFichiers);
                log.debug("***remove files***");
            }
        });
    }

    /**
     * @return the updateList
     */
    public JScrollPane getUpdateList() {
        // Returns the scroll pane that wraps the JList, not the list itself.
        return scrollPane;
    }

    /**
     * @return the boutons
     */
    public JPanel getBoutons() {
        return boutons;
    }

    /**
     * @return the volume
     */
    public long getVolume() {
        // Total size in bytes of the listed files, as summed by mix and reduced by maj.
        return volume;
    }

    /**
     * @return the lesFichiers
     */
    public Object[] getLesFichiers() {
        return lesFichiers;
    }
    
    /**
     * Mélange de deux listes
     * @param anciens La liste initiale
     * @param nouveaux Les nouveaux fichiers
     * @return Le tableau
     */
    private Object[] mix(Object[] anciens, Object[] nouveaux) {
        // First batch: every file is counted and the chooser's array is kept in its order, without
        // de-duplication.
        if (anciens == null || anciens.length == 0) {
            for (Object o: nouveaux) {
                volume += ((File) o).length();
            }
            return nouveaux;
        }
        // Later batches go through a map keyed by absolute path, so a file already listed is
        // neither added twice nor counted twice; the result comes out in hash order, not insertion
        // order.
        HashMap<String, Object> map = new HashMap<>();
        for(Object o: anciens) {
            map.put(((File) o).getAbsolutePath(), o);
        }
        for(Object o: nouveaux) {
            // Example: with a and b listed and a, c chosen, only c's length is added and the
            // result holds a, b and c.
            if (!map.containsKey(((File) o).getAbsolutePath())) {
                volume += ((File) o).length();
                map.put(((File) o).getAbsolutePath(), o);
            }
        }
        return map.values().toArray();
    }
    
    /**
     * Mise à jour de la liste
     * @param anciens La liste initialement chargée
     * @param soustraits Les fichiers à enlever
     * @return Le tableau à jour
     */
    private Object[] maj(Object[] anciens, Object[] soustraits) {
        if (soustraits == null || soustraits.length == 0) {
            return anciens;
        }
        File f;
        HashMap<String, File> map = new HashMap<>();
        for(int i = 0; i < anciens.length; i++) {
            f = (File) anciens[i];
            map.put(f.getAbsolutePath(), f);
        }
        for(int i = 0; i < soustraits.length; i++) {
            f = (File) soustraits[i];
            // Only paths still present are subtracted, so removing an already removed file never
            // lowers volume twice.
            if (map.containsKey(f.getAbsolutePath())) {
                volume -= f.length();
                map.remove(f.getAbsolutePath());
            }
        }
        
        return map.values().toArray();
    }
}
