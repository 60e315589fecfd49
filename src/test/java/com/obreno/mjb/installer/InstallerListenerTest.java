package com.obreno.mjb.installer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests des tâches de l'installeur, lancé par son main sous un affichage.
 */
public class InstallerListenerTest
{
    /** Dossier des archives, avec la clef dans son sous-dossier "key". */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Les textes en_GB, locale des tests hors job 1. */
    private final ResourceBundle en = ResourceBundle.getBundle("label_en_GB");

    /** La fenêtre ouverte par le dernier main. */
    private InstallerListener frame;

    /** Le dossier qui tient lieu de clef. */
    private File key;

    @Before
    public void setUp() throws IOException
    {
        key = tmp.newFolder("key");
        start("en", "GB");
    }

    /** Ferme les fenêtres laissées par un test. */
    @After
    public void tearDown()
    {
        for (Window w : Window.getWindows())
        {
            w.dispose();
        }
    }

    @Test
    public void demarreDansLaLocaleDeLaMachine()
    {
        start("fr", "FR");
        final ResourceBundle fr = ResourceBundle.getBundle("label_fr_FR");
        assertEquals(fr.getString("titre"), frame.getTitle());
        final List<JLabel> labels = all(JLabel.class);
        assertEquals(fr.getString("update"), labels.get(0).getText());
        assertEquals(fr.getString("licence"), labels.get(1).getText());
        assertEquals(fr.getString("cheminInstallation"), labels.get(2).getText());
        button(fr.getString("selectionner"), 0);
        button(fr.getString("demarrer"), 0);
        button(fr.getString("quitter"), 0);
        // Sans DEBUG dans log4j.properties, aucune bordure de debug.
        assertNull(labels.get(0).getBorder());

        frame.dispose();
        start("fr", "CA");
        assertEquals(ResourceBundle.getBundle("label_en_GB").getString("titre"), frame.getTitle());
    }

    @Test
    public void arreteSurUnEchecDEcriture() throws Exception
    {
        // docs/readme.txt sans entrée docs/ : son fichier ne peut être ouvert en écriture.
        choose(button("+", 0), tar("u1.tar", "SWL/", "SWL/bin/", "SWL/bin/run.sh", "a.txt"),
                tar("bad.tar", "docs/readme.txt"));
        choose(button(en.getString("selectionner"), 0), key);
        click(en.getString("demarrer"));
        final String attendu = en.getString("swlNonTrouve").replace("%s", File.separator + "bad.tar");
        until(() -> attendu.equals(message().getText()));
        assertEquals(Color.RED, message().getForeground());
        assertFalse(new File(key, "SWL").exists());
    }

    /** Lance l'installeur par son main dans la locale donnée et garde sa fenêtre. */
    private void start(final String langue, final String pays)
    {
        System.setProperty("user.language", langue);
        System.setProperty("user.country", pays);
        InstallerListener.main(new String[0]);
        for (Frame f : Frame.getFrames())
        {
            if (f instanceof InstallerListener && f.isDisplayable())
            {
                frame = (InstallerListener) f;
            }
        }
    }

    /** @return les composants du type donné de la fenêtre, dans l'ordre de l'affichage */
    private <T> List<T> all(final Class<T> type)
    {
        final List<T> found = new ArrayList<>();
        collect(frame.getContentPane(), type, found);
        return found;
    }

    private static <T> void collect(final Container parent, final Class<T> type, final List<T> found)
    {
        for (Component c : parent.getComponents())
        {
            if (type.isInstance(c))
            {
                found.add(type.cast(c));
            }
            if (c instanceof Container)
            {
                collect((Container) c, type, found);
            }
        }
    }

    /** @return le bouton de ce texte, au rang donné parmi ceux qui le portent */
    private JButton button(final String texte, final int rang)
    {
        return all(JButton.class).stream().filter(b -> texte.equals(b.getText())).skip(rang).findFirst().get();
    }

    /** @return le champ des messages à l'utilisateur */
    private JTextField message()
    {
        return all(JTextField.class).get(0);
    }

    /** Clique le bouton de ce texte et attend la fin de son action. */
    private void click(final String texte) throws Exception
    {
        SwingUtilities.invokeAndWait(button(texte, 0)::doClick);
    }

    /** Clique le bouton, choisit les fichiers dans le JFileChooser qu'il ouvre et rend ce dernier. */
    private JFileChooser choose(final JButton bouton, final File... fichiers) throws Exception
    {
        SwingUtilities.invokeLater(bouton::doClick);
        final JFileChooser[] chooser = new JFileChooser[1];
        until(() -> (chooser[0] = openChooser()) != null);
        SwingUtilities.invokeAndWait(() ->
        {
            if (chooser[0].isMultiSelectionEnabled())
            {
                chooser[0].setSelectedFiles(fichiers);
            }
            else
            {
                chooser[0].setSelectedFile(fichiers[0]);
            }
            chooser[0].approveSelection();
        });
        until(() -> openChooser() == null);
        SwingUtilities.invokeAndWait(() -> { });
        return chooser[0];
    }

    /** @return le JFileChooser affiché, ou null */
    private static JFileChooser openChooser()
    {
        for (Window w : Window.getWindows())
        {
            final List<JFileChooser> found = new ArrayList<>();
            if (w.isShowing())
            {
                collect(w, JFileChooser.class, found);
            }
            if (!found.isEmpty())
            {
                return found.get(0);
            }
        }
        return null;
    }

    /** Attend, 20 s au plus, que la condition soit vraie. */
    private static void until(final Callable<Boolean> condition) throws Exception
    {
        final long fin = System.currentTimeMillis() + 20000;
        while (!condition.call())
        {
            assertTrue("délai dépassé", System.currentTimeMillis() < fin);
            Thread.sleep(50);
        }
    }

    /**
     * Ecrit une archive tar ; un nom finissant par "/" est un répertoire, un autre un fichier
     * dont le contenu est son nom.
     */
    private File tar(final String nom, final String... entrees) throws IOException
    {
        final File f = new File(tmp.getRoot(), nom);
        try (TarArchiveOutputStream tos = new TarArchiveOutputStream(new FileOutputStream(f)))
        {
            for (String e : entrees)
            {
                final TarArchiveEntry entry = new TarArchiveEntry(e);
                final byte[] data = e.endsWith("/") ? new byte[0] : e.getBytes(UTF_8);
                entry.setSize(data.length);
                tos.putArchiveEntry(entry);
                tos.write(data);
                tos.closeArchiveEntry();
            }
        }
        return f;
    }
}
