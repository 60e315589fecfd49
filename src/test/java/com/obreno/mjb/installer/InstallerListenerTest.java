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
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.ListModel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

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

        start("fr", "CA");
        assertEquals(en.getString("titre"), frame.getTitle());
    }

    @Test
    public void ajouteDesArchivesDUpdate() throws Exception
    {
        final File a = tar("a.tar", "a.txt");
        final File b = tar("b.tar", "b.txt");
        final JFileChooser chooser = choose(button("+", 0), a, b);
        assertTrue(chooser.isMultiSelectionEnabled());
        assertEquals(Arrays.asList("tar"),
                Arrays.asList(((FileNameExtensionFilter) chooser.getFileFilter()).getExtensions()));
        assertEquals(Set.of(a, b), liste(0));
        // Un fichier déjà listé ne l'est pas deux fois.
        final File c = tar("c.tar", "c.txt");
        choose(button("+", 0), a, c);
        assertEquals(3, all(JList.class).get(0).getModel().getSize());
        assertEquals(Set.of(a, b, c), liste(0));
    }

    @Test
    public void retireLesFichiersSelectionnes() throws Exception
    {
        // Liste vide : rien ne change.
        SwingUtilities.invokeAndWait(button("-", 1)::doClick);
        assertEquals(Set.of(), liste(1));
        final File a = tar("a.tar", "a.txt");
        final File b = tar("b.tar", "b.txt");
        choose(button("+", 0), a, b);
        // Sans sélection : rien ne change.
        click("-");
        assertEquals(Set.of(a, b), liste(0));
        SwingUtilities.invokeAndWait(() -> all(JList.class).get(0).setSelectedValue(a, false));
        click("-");
        assertEquals(Set.of(b), liste(0));
    }

    @Test
    public void ajouteDesFichiersDeLicence() throws Exception
    {
        final File lic = tmp.newFile("lic.txt");
        final JFileChooser chooser = choose(button("+", 1), lic);
        assertEquals(chooser.getAcceptAllFileFilter(), chooser.getFileFilter());
        assertEquals(Set.of(lic), liste(1));
    }

    @Test
    public void choisitLeDossierDeLaClef() throws Exception
    {
        final JFileChooser chooser = choose(button(en.getString("selectionner"), 0), key);
        assertEquals(JFileChooser.DIRECTORIES_ONLY, chooser.getFileSelectionMode());
        final JTextField chemin = all(JTextField.class).get(1);
        assertEquals(key.getAbsolutePath(), chemin.getText());
        assertFalse(chemin.isEditable());
    }

    @Test
    public void refuseUnDemarrageSansChampObligatoire() throws Exception
    {
        final List<JLabel> labels = all(JLabel.class);
        click(en.getString("demarrer"));
        assertEquals(Color.RED, labels.get(0).getForeground());
        assertEquals(Color.RED, labels.get(2).getForeground());
        choose(button("+", 0), tar("u1.tar", "a.txt"));
        click(en.getString("demarrer"));
        assertEquals(Color.BLACK, labels.get(0).getForeground());
        assertEquals(Color.RED, labels.get(2).getForeground());
        assertEquals("", message().getText());
        choose(button(en.getString("selectionner"), 0), key);
        click(en.getString("demarrer"));
        assertEquals(Color.BLACK, labels.get(2).getForeground());
        until(() -> en.getString("finTraitement").equals(message().getText()));
    }

    @Test
    public void refuseUnDemarrageSansPlace() throws Exception
    {
        // Fichier creux plus long que l'espace libre de la clef.
        final File lic = tmp.newFile("lic.txt");
        try (RandomAccessFile raf = new RandomAccessFile(lic, "rw"))
        {
            raf.setLength(2 * key.getUsableSpace() + 1);
        }
        choose(button("+", 0), tar("u1.tar", "a.txt"));
        choose(button("+", 1), lic);
        choose(button(en.getString("selectionner"), 0), key);
        click(en.getString("demarrer"));
        assertEquals(en.getString("freeSpaceError"), message().getText());
        assertEquals(Color.RED, message().getForeground());
        assertEquals(0, key.list().length);
    }

    @Test
    public void refuseUnDemarrageAvecSWLSurLaClef() throws Exception
    {
        // SWL est reconnu quelle que soit sa casse.
        assertTrue(new File(key, "swl").mkdir());
        choose(button("+", 0), tar("u1.tar", "a.txt"));
        choose(button(en.getString("selectionner"), 0), key);
        click(en.getString("demarrer"));
        assertEquals(en.getString("swlError"), message().getText());
        assertEquals(Color.RED, message().getForeground());
        assertEquals(Arrays.asList("swl"), Arrays.asList(key.list()));
    }

    @Test
    public void installe() throws Exception
    {
        final File lic = tmp.newFile("lic.txt");
        Files.write(lic.toPath(), "licence".getBytes(UTF_8));
        // "../x" sortirait de la clef : il est sauté.
        choose(button("+", 0), tar("u1.tar", "SWL/", "SWL/bin/", "SWL/bin/run.sh", "../x", "a.txt"));
        choose(button("+", 1), lic);
        choose(button(en.getString("selectionner"), 0), key);
        click(en.getString("demarrer"));
        until(() -> en.getString("finTraitement").equals(message().getText()));
        assertEquals("SWL/bin/run.sh", contenu(new File(key, "SWL/bin/run.sh")));
        assertEquals("a.txt", contenu(new File(key, "a.txt")));
        assertEquals("licence", contenu(new File(key, "license/lic.txt")));
        assertFalse(new File(tmp.getRoot(), "x").exists());
        assertEquals(100, all(JProgressBar.class).get(0).getValue());
    }

    @Test
    public void compteLeVolumeDesFichiersListes() throws Exception
    {
        // Deux archives creuses de 0,6 fois l'espace libre : ensemble elles ne tiennent pas.
        final long taille = key.getUsableSpace() / 10 * 6;
        final File a = tmp.newFile("a.tar");
        final File b = tmp.newFile("b.tar");
        for (File f : new File[] {a, b})
        {
            try (RandomAccessFile raf = new RandomAccessFile(f, "rw"))
            {
                raf.setLength(taille);
            }
        }
        choose(button("+", 0), a, b);
        choose(button(en.getString("selectionner"), 0), key);
        click(en.getString("demarrer"));
        assertEquals(en.getString("freeSpaceError"), message().getText());
        // Le fichier retiré quitte le volume, et sans licence l'installation va à son terme.
        SwingUtilities.invokeAndWait(() -> all(JList.class).get(0).setSelectedValue(b, false));
        click("-");
        click(en.getString("demarrer"));
        until(() -> en.getString("finTraitement").equals(message().getText()));
        // Un fichier ajouté deux fois compte une fois.
        choose(button("+", 0), a);
        click(en.getString("demarrer"));
        until(() -> en.getString("finTraitement").equals(message().getText()));
    }

    @Test
    public void quitte() throws Exception
    {
        click(en.getString("quitter"));
        assertFalse(frame.isDisplayable());
    }

    @Test
    public void quittePendantUneInstallation() throws Exception
    {
        // L'archive p.tar est un tube : tant que le test tient son écrivain ouvert, l'installation
        // attend sa fin.
        final File tube = new File(tmp.getRoot(), "p.tar");
        assertEquals(0, new ProcessBuilder("mkfifo", tube.getPath()).start().waitFor());
        try (RandomAccessFile ecrivain = new RandomAccessFile(tube, "rw"))
        {
            choose(button("+", 0), tube);
            choose(button(en.getString("selectionner"), 0), key);
            click(en.getString("demarrer"));
            // Un second clic pendant l'installation n'en lance pas une autre.
            click(en.getString("demarrer"));
            assertEquals(1,
                    Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof Traitement).count());
            // Les enregistrements SWL/ et SWL/run.sh, sans la fin de l'archive.
            ecrivain.write(Arrays.copyOf(Files.readAllBytes(tar("u1.tar", "SWL/", "SWL/run.sh").toPath()), 1536));
            until(() -> new File(key, "SWL/run.sh").exists());
            SwingUtilities.invokeLater(button(en.getString("quitter"), 0)::doClick);
            until(() -> en.getString("finTraitementSurInterruption").equals(message().getText()));
            assertEquals(Color.RED, message().getForeground());
            assertTrue(frame.isDisplayable());
        }
        until(() -> !frame.isDisplayable());
        assertFalse(new File(key, "SWL").exists());
    }

    @Test
    public void arreteSurUnEchecDEcriture() throws Exception
    {
        // docs/readme.txt sans entrée docs/ : son fichier ne peut être ouvert en écriture.
        final File bad = tar("bad.tar", "docs/readme.txt");
        choose(button("+", 0), tar("u1.tar", "SWL/", "SWL/bin/", "SWL/bin/run.sh", "a.txt"), bad);
        choose(button(en.getString("selectionner"), 0), key);
        click(en.getString("demarrer"));
        final String attendu = en.getString("swlNonTrouve").replace("%s", File.separator + "bad.tar");
        until(() -> attendu.equals(message().getText()));
        assertEquals(Color.RED, message().getForeground());
        assertFalse(new File(key, "SWL").exists());
        // Une archive, puis une licence, disparues avant le démarrage arrêtent de même l'installation.
        assertTrue(bad.delete());
        click(en.getString("demarrer"));
        until(() -> attendu.equals(message().getText()));
        assertFalse(new File(key, "SWL").exists());
        SwingUtilities.invokeAndWait(() -> all(JList.class).get(0).setSelectedValue(bad, false));
        click("-");
        final File lic = tmp.newFile("lic.txt");
        choose(button("+", 1), lic);
        assertTrue(lic.delete());
        click(en.getString("demarrer"));
        until(() -> attendu.replace("bad.tar", "lic.txt").equals(message().getText()));
        assertFalse(new File(key, "SWL").exists());
    }

    /** Ferme les fenêtres ouvertes, puis lance l'installeur par son main dans la locale donnée. */
    private void start(final String langue, final String pays)
    {
        tearDown();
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

    /** @return les fichiers de la liste du rang donné, 0 pour l'update, 1 pour la licence */
    private Set<Object> liste(final int rang)
    {
        final ListModel<?> model = all(JList.class).get(rang).getModel();
        final Set<Object> fichiers = new HashSet<>();
        for (int i = 0; i < model.getSize(); i++)
        {
            fichiers.add(model.getElementAt(i));
        }
        return fichiers;
    }

    private static String contenu(final File f) throws IOException
    {
        return new String(Files.readAllBytes(f.toPath()), UTF_8);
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
