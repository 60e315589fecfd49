package com.obreno.mjb.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.Test;

/**
 * Tests des tâches de l'installeur, lancé par son main sous un affichage.
 */
public class InstallerListenerTest
{
    /** La fenêtre ouverte par le dernier main. */
    private InstallerListener frame;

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
}
