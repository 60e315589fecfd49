package com.obreno.mjb.installer;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JProgressBar;
import javax.swing.JTextField;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.log4j.Logger;

/**
 * Traitement
 */
public class Traitement extends Thread {

    /** Liste des fichiers à copier */
    private Object[] updateFiles;
    /** Liste des fichiers de licence à copier */
    private Object[] licenseFiles;
    
    /** Log sur Jtextfield */
    private JTextField texte;
    /** Jprogressbar */
    private JProgressBar progressBar;
    /** Chemin du repertoire de destination */
    private String usbPath;
    /**  Le nom du répertoire SWL */
    private String swl = Constantes.CHAINE_VIDE;
    
    /** Progression minimale */
    private long min;
    /** Progression maximale */
    private long max;
    /** Progression actuelle */
    private long value;
    
    /** Indicateur de suppression du répertoire SWL */
    private boolean isDeleted;
    
    private final Logger log = Logger.getLogger(Traitement.class);
    
    /**
     * licenseFiles may be null. max is the combined byte volume of both panels and is the same
     * unit as value.
     */
    public Traitement(SelectFilePanel updateFiles, SelectFilePanel licenseFiles, String usbPath, JTextField texte, JProgressBar progressBar) {
        this.updateFiles = updateFiles.getLesFichiers();
        this.max += updateFiles.getVolume();
        if (licenseFiles != null) {
            this.licenseFiles = licenseFiles.getLesFichiers();
            this.max += licenseFiles.getVolume();
        }
        this.usbPath = usbPath;
        this.texte = texte;
        this.progressBar = progressBar;
        // Because min is 1, the percentage is 100 * (value - 1) / (max - 1). For example, max 1001
        // and value 501 give 50.
        this.min = 1;
        this.value = 0;
        this.isDeleted = false;
    }
    
    @Override
    public void run() {
        GestionAffichage.afficheMessage(texte, Configuration.getDebutTraitement(), Color.BLACK);
        // Each step checks for interruption first. An interrupted run removes the SWL directory
        // instead of showing the completion message.
        try {
            if (!isInterrupted()) {
                copyUpdateFiles();
            }
            if (!isInterrupted()) {
                copyLicenseFiles();
            }
            if (isInterrupted()) {
                deleteSWL();
                // isDeleted is set only on this interrupted path.
                isDeleted = true;
            } else {
                progressBar.setValue(Constantes.CENT);
                GestionAffichage.afficheMessage(texte, Configuration.getFinTraitement(), Color.BLACK);
            }
        } catch (SWLNotFoundException e) {
            deleteSWL();
            // The substring keeps the text from the last separator onward. For example,
            // ".../dir/a.tar" becomes the separator followed by "a.tar", which replaces the first
            // "%s".
            GestionAffichage.afficheMessage(texte, Configuration.getFinSurSWLNonTrouve().replaceFirst("%s", e.getMessage().substring(e.getMessage().lastIndexOf(File.separator))), Color.RED);
        } catch (FileTarException e) {
            deleteSWL();
            GestionAffichage.afficheMessage(texte, Configuration.getFinSurSWLNonTrouve().replaceFirst("%s", e.getMessage().substring(e.getMessage().lastIndexOf(File.separator))), Color.RED);
        }
    }
    
    @Override
    public void interrupt() {
        log.debug("Interruption du thread");
        super.interrupt();
    }
    
    /**
     * Copie des fichiers swlfr.
     * En cas d'erreur de lecture d'une archive, le processus prend fin.
     */
    private void copyUpdateFiles() throws SWLNotFoundException, FileTarException {
        if (updateFiles == null || updateFiles.length == 0) {
            return;
        }
        TarArchiveInputStream tis = null;
        TarArchiveEntry entry;
        // An archive that cannot be opened or read ends the copy with its path, through
        // SWLNotFoundException or FileTarException, as does a FileTarException from detar, and
        // run then deletes SWL.
        for(Object o: updateFiles) {
            if (isInterrupted()) {
                return;
            }
            try {
                tis = new TarArchiveInputStream(new BufferedInputStream(new FileInputStream((File) o)));
                entry = tis.getNextTarEntry();
                
                while (entry != null) {
                    // An IOException from one entry, including one from destination for a name
                    // outside usbPath, skips that entry but keeps reading the archive.
                    try { // Si pb à la détar, on continue le processus
                        detar(tis, entry);
                    } catch (IOException e) {
                        log.debug("Pb fermeture de flux", e);
                    } catch (FileTarException e) {
                        // run affiche le nom de l'archive, pris après son dernier séparateur.
                        throw new FileTarException(((File) o).getAbsolutePath(), e);
                    }
                    // Progress is refreshed after every entry, using the bytes counted in value.
                    progressBar.setValue((int) (Constantes.CENT * (value - min) / (max - min)));
                    log.debug("% de progression : " + progressBar.getValue());
                    entry = tis.getNextTarEntry();
                }
            } catch (FileNotFoundException e) {
                log.debug("Repertoire deja existant", e);
                throw new SWLNotFoundException(((File) o).getAbsolutePath());
            } catch (IOException e) {
                log.debug("Erreur lecture fichier tar : " + ((File) o).getName(), e);
                throw new FileTarException(((File) o).getAbsolutePath(), e);
            } finally {
                // tis is reassigned for each archive and closed in finally on every iteration,
                // whether or not an error occurred.
                if (tis != null) {
                    try {
                        tis.close();
                    } catch (IOException e) {
                        log.error("Error closing TarInputStream", e);
                    }
                }
            }
        }
    }
    
    /**
     * Copie des fichiers license.
     * En cas d'erreur de lecture ou d'écriture d'un fichier, le processus prend fin.
     */
    private void copyLicenseFiles () throws FileTarException {
        if (licenseFiles == null || licenseFiles.length == 0) {
            return;
        }
        BufferedInputStream bis;
        // One 400000-byte buffer is reused for every license file.
        byte[] data = new byte[Constantes.TAILLE_BUFFER];
        FileOutputStream fos;
        String licenseFolderPath;
        BufferedOutputStream dest;
        int count;
        for(Object o: licenseFiles) {
            if (isInterrupted()) {
                return;
            }
            // License files go into a "license" folder directly under usbPath. mkdir creates only
            // that last level.
            licenseFolderPath = usbPath + File.separator + Constantes.LICENCE_FOLDER;
            try {
                File licenseFolder = new File(licenseFolderPath);
                if (!licenseFolder.exists()) licenseFolder.mkdir();
            } catch (NullPointerException e) {
                log.debug("Erreur création du répertoire : " + licenseFolderPath, e);
                return;
            } catch (SecurityException se) {
                log.debug("Erreur création du répertoire : " + licenseFolderPath, se);
                return;
            }
            
            try {
                bis = new BufferedInputStream(new FileInputStream(((File) o)));
                // A file with the same name in the license folder is overwritten.
                fos = new FileOutputStream(licenseFolderPath + File.separator + ((File) o).getName());
                dest = new BufferedOutputStream(fos);
                
                while((count = bis.read(data)) != -1) {
                    dest.write(data, 0, count);
                    // value counts copied bytes so the percentage shares the unit of max.
                    value += count;
                }
                
                dest.flush();
                dest.close();
                bis.close();
                progressBar.setValue((int) (Constantes.CENT * (value - min) / (max - min)));
                log.debug("% de progression : " + progressBar.getValue());
            } catch (FileNotFoundException e) {
                log.debug("Fichier non trouvé : " + ((File) o).getName(), e);
                throw new FileTarException(((File) o).getAbsolutePath(), e);
            } catch (IOException e) {
                log.debug("Erreur lecture fichier license : " + ((File) o).getName(), e);
                throw new FileTarException(((File) o).getAbsolutePath(), e);
            } 
        }
    }
    
    /**
     * Suppression du répertoire SWL.
     */
    private void deleteSWL() {
        File f = new File(usbPath);
        // The name is matched case-insensitively, and the real name found on disk is kept to build
        // the path.
        for(String name: f.list()) {
            if (name.equalsIgnoreCase(Constantes.SWL)) {
                swl = name;
                break;
            }
        }
        if (swl.equalsIgnoreCase(Constantes.SWL)) {
            deleteFiles(new File(usbPath + File.separator + swl));
        }
    }
    
    /**
     * Suppression récursive des fichiers
     * @param repertoire Le répertoire à supprimer
     */
    private void deleteFiles(File repertoire) {
        // Files are deleted before their directory because File.delete removes only empty
        // directories.
        if (!repertoire.isDirectory()) {
            return;
        }
        for(File f: repertoire.listFiles()) {
            if (f.isDirectory()) {
                deleteFiles(f);
            } else {
                log.debug("Suppression de " + f.getAbsolutePath());
                f.delete();
            }
        }
        log.debug("Suppression de " + repertoire.getAbsolutePath());
        repertoire.delete();
    }
    
    /**
     * @return the isDeleted
     */
    public boolean isDeleted() {
        return isDeleted;
    }
    
    /**
     * Recopie, dossier par dossier, les fichiers contenus dans SWLFR
     * @param tis Flux d'entrée du fichier SWLFR
     * @param entry Un enregistrement du TarInputStream
     * @throws IOException Erreur d'écriture en sortie
     * @throws FileTarException Erreur lors de l'ouverture du fichier de sortie
     */
    private void detar(TarArchiveInputStream tis, ArchiveEntry entry)
    throws IOException, FileTarException {
        log.debug("detar : " + entry.getName());
        
        byte[] data = new byte[Constantes.TAILLE_BUFFER];
        File cible = destination(entry.getName());
        // A directory entry creates a single level. Failure, for instance when the directory
        // already exists, is only logged.
        if (entry.isDirectory()) {
            if (!cible.mkdir()) {
                log.debug("Répertoire non créé : " + entry.getName());
            }
            return;
        }
        FileOutputStream fos = null;
        BufferedOutputStream dest = null;
        
        int count;
        try {
            fos = new FileOutputStream(cible);
            dest = new BufferedOutputStream(fos);
            
            // tis.read stops at the end of the current entry, not the end of the archive.
            while((count = tis.read(data)) != -1) {
                dest.write(data, 0, count);
                value += count;
            }
            dest.flush();
            dest.close();
            fos.close();
        } catch (FileNotFoundException e) {
            log.debug("plantage detar", e);
            // close propre des flux
            if (dest != null) {
                dest.flush();
                dest.close();
            }
            if (fos != null) {
                fos.close();
            }
            // An output file that cannot be opened ends the whole update copy, through
            // FileTarException.
            throw new FileTarException();
        } catch (IOException e) {
            // Other write or read errors are logged, the output file is closed and the partly
            // written file is left in place.
            log.debug("Erreur lecture fichier", e);
            if (fos != null) {
                fos.close();
            }
        }
    }
    
    /**
     * Calcule le fichier de sortie d'un enregistrement, contenu dans le répertoire de destination
     * @param name Le nom de l'enregistrement
     * @return Le fichier de sortie
     * @throws IOException Si le fichier sort du répertoire de destination
     */
    private File destination(String name) throws IOException {
        // Canonical paths resolve ".." and links before comparing. For example, with usbPath
        // /mnt/usb, the name "../etc/x" resolves to /mnt/etc/x and is rejected.
        File base = new File(usbPath + File.separator).getCanonicalFile();
        File cible = new File(usbPath + File.separator + name).getCanonicalFile();
        if (!cible.toPath().startsWith(base.toPath())) {
            throw new IOException("Enregistrement hors du répertoire de destination : " + name);
        }
        return cible;
    }
}
