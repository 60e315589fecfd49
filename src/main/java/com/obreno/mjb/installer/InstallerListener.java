package com.obreno.mjb.installer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

/**
 * l'installeur de la mise à jour.
 * 
 */
public class InstallerListener extends JFrame
{
    /** SerialKey. */
    private static final long serialVersionUID = 1L;

    /** LOG. */
    private static final Logger LOG = Logger.getLogger(InstallerListener.class);

    /** Bouton de sélection du répertoire d'installation des logiciels. */
    private static JButton selectButton;

    /** Bouton de déclenchement du traitement. */
    private static JButton startButton;

    /** Bouton d'arrêt du traitement. */
    private static JButton cancelButton;

    /** Panel contenant les paramètres informatifs de sélection d'un fichier à installer. */
    private SelectFilePanel updateFilePanel;

    /** Panel contenant les paramètres informatifs de sélection du fichier de licence associé aux fichiers à installer. */
    private SelectFilePanel licenseFilePanel;

    /** Barre de progression du traitement correspondant. */
    private JProgressBar progressBar;

    /** Panel d'affichage des messages à l'utilisateur. */
    private JPanel messagePanel;

    /** Champ de texte représentant le chemin d'installation du logiciel. */
    private JTextField keyPathText = new JTextField(Constantes.CHAINE_VIDE);

    /** Le label du panneau de sélection des fichiers à installer. */
    private Label updateLabel;

    /** Le label du panneau de sélection du répertoire d'installation. */
    private Label keyPathLabel;

    /** Le traitement lancé sur action de l'utilisateur mettant à jour un système autoprogrammable. */
    private Traitement traitement;

    /**
     * Constructeur de l'installeur.
     */
    public InstallerListener()
    {
        build();
    }

    /**
     * Lancement de l'installer.
     * @param args : argument du main
     */
    public static void main(final String[] args)
    {
        // Must run first: the button texts below and every label built in the constructor come
        // from Configuration getters, which return null before init().
        Configuration.init();
        // The three buttons are static and are created here, before the frame. build() adds them
        // to panels and attaches listeners, so constructing an InstallerListener without going
        // through main fails with a NullPointerException.
        InstallerListener.selectButton = new JButton(Configuration.getSelectionner());
        InstallerListener.startButton = new JButton(Configuration.getDemarrer());
        InstallerListener.cancelButton = new JButton(Configuration.getQuitter());
        // Equal minimum and maximum sizes pin each button's size inside the BoxLayout rows.
        InstallerListener.selectButton.setMinimumSize(Constantes.TAILLE_SELECT);
        InstallerListener.startButton.setMinimumSize(Constantes.TAILLE_BT);
        InstallerListener.cancelButton.setMinimumSize(Constantes.TAILLE_BT);
        InstallerListener.selectButton.setMaximumSize(Constantes.TAILLE_SELECT);
        InstallerListener.startButton.setMaximumSize(Constantes.TAILLE_BT);
        InstallerListener.cancelButton.setMaximumSize(Constantes.TAILLE_BT);
        new InstallerListener();
    }

    /**
     * Paramètre la fenêtre et construit son contenu.
     */
    private void build()
    {
        setTitle(Configuration.getTitre());
        setMinimumSize(Constantes.TAILLE_FRAME);
        setResizable(false);
        // Closing the window ends the JVM; the Cancel button goes through traiteCancel and
        // dispose() instead.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);
        setVisible(true);
        setContentPane(buildContentPane());
    }

    /**
     * construit le corps de la fenètre listener.
     * @return le panel contenant le GUI de sélection de l'update et le déclenchement du traitement.
     */
    private JPanel buildContentPane()
    {
        LOG.debug("DEBUT");
        // Declaration des panels
        JPanel piedPanel = new JPanel();
        this.messagePanel = new JPanel();
        final JPanel updatePanel = new JPanel();
        final JPanel licensePanel = new JPanel();
        final JPanel usbPathPanel = new JPanel();
        final JPanel buttonPanel = new JPanel();

        this.progressBar = new JProgressBar(JProgressBar.HORIZONTAL);
        this.progressBar.setMinimumSize(Constantes.TAILLE_PANEL_1);

        // Ajout des panels
        initPanel(this.messagePanel, new BoxLayout(this.messagePanel, BoxLayout.LINE_AXIS), Constantes.TAILLE_PANEL_USB);
        // initPanel sets equal minimum and maximum sizes, so each row keeps its height in the
        // vertical layout. The update and licence rows are 820 by 70, and the message, path and
        // footer rows are 820 by 30.
        initPanel(updatePanel, new BoxLayout(updatePanel, BoxLayout.LINE_AXIS), Constantes.TAILLE_PANEL_1);
        initPanel(licensePanel, new BoxLayout(licensePanel, BoxLayout.LINE_AXIS), Constantes.TAILLE_PANEL_1);
        initPanel(usbPathPanel, new BoxLayout(usbPathPanel, BoxLayout.LINE_AXIS), Constantes.TAILLE_PANEL_USB);
        initPanel(buttonPanel, new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS), Constantes.TAILLE_PANEL_BT);
        initPanel(piedPanel, new BoxLayout(piedPanel, BoxLayout.LINE_AXIS), Constantes.TAILLE_PANEL_USB);
        buttonPanel.setAlignmentX(LEFT_ALIGNMENT);

        // Déclaration des labels
        this.updateLabel = new Label(Configuration.getUpdate());
        final Label licenceLabel = new Label(Configuration.getLicence());
        this.keyPathLabel = new Label(Configuration.getCheminInstallation());

        // Déclaration des autres composants graphiques
        this.keyPathText.setMinimumSize(Constantes.TAILLE_TEXTE);
        this.keyPathText.setMaximumSize(Constantes.TAILLE_TEXTE);

        this.keyPathText.setBorder(BorderFactory.createEtchedBorder());
        this.keyPathText.setEditable(false);

        // Fixe le type de fichier à sélectionner
        this.updateFilePanel = new SelectFilePanel(Constantes.TAR);
        this.licenseFilePanel = new SelectFilePanel(Constantes.CHAINE_VIDE);

        updatePanel.add(Box.createRigidArea(Constantes.TAILLE_SEP_BORD_GCHE));
        updatePanel.add(this.updateLabel.getLabelPanel());
        updatePanel.add(Box.createRigidArea(Constantes.TAILLE_SEP));
        updatePanel.add(this.updateFilePanel.getUpdateList());
        updatePanel.add(Box.createRigidArea(Constantes.TAILLE_SEP2));
        updatePanel.add(this.updateFilePanel.getBoutons());
        updatePanel.add(Box.createRigidArea(Constantes.TAILLE_SEP_BORD));

        licensePanel.add(Box.createRigidArea(Constantes.TAILLE_SEP_BORD_GCHE));
        licensePanel.add(licenceLabel.getLabelPanel());
        licensePanel.add(Box.createRigidArea(Constantes.TAILLE_SEP));
        licensePanel.add(this.licenseFilePanel.getUpdateList());
        licensePanel.add(Box.createRigidArea(Constantes.TAILLE_SEP2));
        licensePanel.add(this.licenseFilePanel.getBoutons());
        licensePanel.add(Box.createRigidArea(Constantes.TAILLE_SEP_BORD));

        usbPathPanel.add(Box.createRigidArea(Constantes.TAILLE_SEP_BORD_GCHE));
        usbPathPanel.add(this.keyPathLabel.getLabelPanel());
        usbPathPanel.add(Box.createRigidArea(Constantes.TAILLE_SEP));
        usbPathPanel.add(this.keyPathText);
        usbPathPanel.add(Box.createRigidArea(Constantes.TAILLE_SEP));
        usbPathPanel.add(InstallerListener.selectButton);

        buttonPanel.add(InstallerListener.startButton);
        buttonPanel.add(Box.createRigidArea(Constantes.TAILLE_SEP_BT));
        buttonPanel.add(InstallerListener.cancelButton);

        // This field must stay the first child of messagePanel, because every message is written
        // through messagePanel.getComponent(0) cast to JTextField.
        final JTextField error = new JTextField();
        error.setEditable(false);
        error.setBorder(BorderFactory.createEmptyBorder());
        this.messagePanel.add(error);

        this.progressBar.setBorder(BorderFactory.createEmptyBorder());
        piedPanel.add(this.progressBar);
        final JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));
        mainPanel.add(this.messagePanel);
        mainPanel.add(updatePanel);
        mainPanel.add(Box.createRigidArea(Constantes.TAILLE_SEP));
        mainPanel.add(licensePanel);
        mainPanel.add(Box.createRigidArea(Constantes.TAILLE_SEP));
        mainPanel.add(usbPathPanel);
        mainPanel.add(Box.createRigidArea(Constantes.TAILLE_SEP));
        mainPanel.add(buttonPanel);
        mainPanel.add(Box.createRigidArea(Constantes.TAILLE_SEP));
        mainPanel.add(piedPanel);
        this.setContentPane(mainPanel);
        this.setVisible(true);
        // The handlers run on the event dispatch thread, one click at a time.
        InstallerListener.startButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                traiteStart();
            }
        });

        InstallerListener.selectButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                traiteSelect();
            }
        });

        InstallerListener.cancelButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                traiteCancel();
            }
        });
        return mainPanel;
    }

    /**
     * Vérifie que les fichiers à mettre à jour sont bien renseignés.
     * @param listeFichiers : la liste des fichiers nécesaires
     * @param composant : composant graphique associé au labbel update
     * @return true si aucun fichier n'est renseigné, false sinon
     */
    private boolean updateMandatory(final Object[] listeFichiers, final Component composant)
    {

        // Null and empty arrays both count as missing. The label turns red in that case and back
        // to black once files are present.
        if (listeFichiers == null || listeFichiers.length == 0)
        {
            LOG.debug("Champ obligatoire non renseigné : update");
            GestionAffichage.texte(composant, Color.RED);
            return true;
        }
        GestionAffichage.texte(composant, Color.BLACK);
        return false;

    }

    /**
     * Vérifie que le chemin d'installation vers la clé USB (chemin de destination pour le téléversement) est renseigné.
     * @param texte : le texte correspondant au chemin d'installation renseigné par l'utilisateur
     * @param composant : composant graphique associé au label usb
     * @return true si le champ n'est pas renseigné, false sinon
     */
    private boolean usbMandatory(final JTextField texte, final Component composant)
    {
        if (texte.getText() == null || texte.getText().length() == 0)
        {
            LOG.debug("Champ obligatoire non renseigné : usbPath");
            GestionAffichage.texte(composant, Color.RED);
            return true;
        }
        GestionAffichage.texte(composant, Color.BLACK);
        return false;
    }

    /**
     * Vérifie que les champs obligatoires à la réalisation de l'update sont bien renseignés.
     * @param listeFichiers : la liste des fichiers nécesaires
     * @param composant : composant graphique associé au labbel update
     * @param texte : le texte correspondant au chemin d'installation renseigné par l'utilisateur
     * @param composant2 : composant graphique associé au label usb
     * @return true si 1 ou plusieurs champs absents, false sinon
     */
    private boolean fieldMandatory(final Object[] listeFichiers, final Component composant, final JTextField texte,
            final Component composant2)
    {
        // Both checks run before combining, so both labels are recoloured on one click. Writing
        // updateMandatory(...) || usbMandatory(...) would skip the second check when the first one
        // fails.
        final boolean update = updateMandatory(listeFichiers, composant);
        final boolean usb = usbMandatory(texte, composant2);
        return update || usb;
    }

    /**
     * Test si l'update est réalisable au vu de la capacité de l'espace disponible.
     * @param repertoire : le répertoire prévu pour le stockage des mises à jour
     * @param updateFilePanel : le panel de sélection du fichier d'update
     * @param licenseFilePanel : le panel de sélection du fichier de licence associé à l'update
     * @return true si il reste suffisamment d'espace pour l'update, false sinon
     */
    private boolean isSpaceAvailable(final File repertoire, final SelectFilePanel updateFilePanel,
            final SelectFilePanel licenseFilePanel)
    {
        // getUsableSpace returns 0 for a path that names no partition. The volumes of the selected
        // files are subtracted: with 1,000,000 bytes free, a 600,000 byte update and a 400,000
        // byte licence, the result is 0, which is refused because the test is <= 0.
        long freeSpace = repertoire.getUsableSpace();
        if (updateFilePanel != null)
        {
            freeSpace = freeSpace - updateFilePanel.getVolume();
        }
        if (licenseFilePanel != null)
        {
            freeSpace = freeSpace - licenseFilePanel.getVolume();
        }
        if (freeSpace <= 0)
        {
            LOG.debug("pas d'espace disponible");
            GestionAffichage.afficheMessage((JTextField) this.messagePanel.getComponent(0), Configuration.getFreeSpaceError(),
                    Color.RED);
            return false;
        }
        return true;
    }

    /**
     * implémentation de la sécurité inhibant la copie du lanceur d'update.
     * @param list : la liste des fichiers contenus dans le répertoire d'installation
     * @return true si le lanceur est trouvé et pris en compte, false sinon
     */
    private boolean isSWLPresent(final String[] list)
    {
        // Names match case-insensitively, so "swl" or "Swl" also blocks. A null list, which
        // File.list returns for a non-directory or on an I/O error, returns false, and so does an
        // empty one.
        boolean found = false;
        if (list != null && list.length > 0)
        {
            for (String s : list)
            {
                if (s.equalsIgnoreCase(Constantes.SWL))
                {
                    found = true;
                }
            }
            if (found)
            {
                GestionAffichage.afficheMessage((JTextField) this.messagePanel.getComponent(0), Configuration.getSwlError(),
                        Color.RED);
                return true;
            }
        }
        return false;
    }

    /**
     * Implémentation de la factory des panels.
     * @param panel : le panel à créer
     * @param layout : le type de mise en page associé au panel à créer
     * @param dim : la dimension à attribuer au panel
     * @return le panel créé sur mesure
     */
    private JPanel initPanel(final JPanel panel, final LayoutManager layout, final Dimension dim)
    {
        panel.setLayout(layout);
        if (LOG.isDebugEnabled())
        {
            panel.setBorder(BorderFactory.createLineBorder(Color.MAGENTA, 2));
        }
        panel.setMaximumSize(dim);
        panel.setMinimumSize(dim);
        return panel;
    }

    /**
     * Implémentation de la méthode de traitement du bouton de déclenchement d'installation.
     */
    private void traiteStart()
    {
        // Un clic pendant un traitement est sans effet : ce traitement reste le seul, et celui
        // qu'arrête le bouton de sortie.
        if (this.traitement != null && this.traitement.isAlive())
        {
            return;
        }
        // Clears any previous message and resets the bar before validation.
        GestionAffichage.afficheMessage((JTextField) this.messagePanel.getComponent(0), Constantes.CHAINE_VIDE, Color.BLACK);
        this.progressBar.setMinimum(1);
        this.progressBar.setMaximum(Constantes.CENT);
        this.progressBar.setValue(0);
        // getComponent(0) of a label panel is its JLabel, the only child added by Label, and that
        // is what gets recoloured.
        if (fieldMandatory(this.updateFilePanel.getLesFichiers(), this.updateLabel.getLabelPanel().getComponent(0),
                this.keyPathText, this.keyPathLabel.getLabelPanel().getComponent(0)))
        {
            return;
        }
        final File usb = new File(this.keyPathText.getText());
        // The space check runs first; the SWL check runs only when there is enough space. list()
        // gives only the top-level names of the chosen directory.
        if (isSpaceAvailable(usb, this.updateFilePanel, this.licenseFilePanel) && !isSWLPresent(usb.list()))
        {

            GestionAffichage.afficheMessage((JTextField) this.messagePanel.getComponent(0), Constantes.CHAINE_VIDE, Color.BLACK);

            // With no licence files selected, Traitement receives null instead of the licence
            // panel.
            if (licenseFilePanel.getLesFichiers() != null && licenseFilePanel.getLesFichiers().length > 0)
            {
                this.progressBar.setStringPainted(true);
                this.traitement = new Traitement(this.updateFilePanel, this.licenseFilePanel, usb.getAbsolutePath(),
                        (JTextField) this.messagePanel.getComponent(0), this.progressBar);
            }
            else
            {
                this.progressBar.setStringPainted(true);
                this.traitement = new Traitement(this.updateFilePanel, null, usb.getAbsolutePath(),
                        (JTextField) this.messagePanel.getComponent(0), this.progressBar);
            }
            this.traitement.start();

            LOG.debug("FIN DU TRAITEMENT");
        }
    }

    /**
     * Implémentation de la méthode de traitement du bouton de sélection de l'emplacement d'installation.
     */
    private void traiteSelect()
    {
        // modal dialog to choose a file
        final JFileChooser chooser = new JFileChooser();
        // disable the selection of multiple files
        chooser.setMultiSelectionEnabled(false);
        chooser.setApproveButtonText(Configuration.getSelectionner());
        // Only directories can be chosen. This dialog is the only way to fill keyPathText, which
        // is read-only.
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        final int status = chooser.showOpenDialog(null);
        if (status == JFileChooser.APPROVE_OPTION)
        {
            File theFile = chooser.getSelectedFile();
            this.keyPathText.setText(theFile.getAbsolutePath());
            LOG.debug(theFile);
        }
        LOG.debug("***select***");
    }

    /**
     * Implémentation de la méthode de traitement du bouton de sortie de l'installer.
     */
    private void traiteCancel()
    {
        // Cancelling a running processing shows the interruption message and interrupts it. It
        // then polls isDeleted every WAIT_TIME (100 ms), painting the window each time, and the
        // window is disposed once isDeleted returns true or the processing has ended.
        if (this.traitement != null && this.traitement.isAlive())
        {
            GestionAffichage.afficheMessage((JTextField) this.messagePanel.getComponent(0),
                    Configuration.getFinTraitementSurInterruption(), Color.RED);
            this.traitement.interrupt();

            while (!this.traitement.isDeleted() && this.traitement.isAlive())
            {

                try
                {
                    getRootPane().paintImmediately(getRootPane().getVisibleRect());

                    Thread.sleep(Constantes.WAIT_TIME);

                }
                catch (InterruptedException e)
                {
                    // An InterruptedException here is only logged, and the loop keeps waiting.
                    LOG.debug("Attente", e);
                }

            }
        }
        // When no processing is running, the window closes at once.
        dispose();
        LOG.debug("***Cancel***");
    }

}
