package com.obreno.mjb.installer;

import java.util.Iterator;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * internationalisation des différents textes constituant le GUI
 *
 */
public final class Configuration
{
   /**
    * titre de la fenêtre de l'installeur.
    */
   private static String titre;

   /**
    * label du champ de sélection de l'update.
    */
   private static String update;

   /**
    * label du  champ de sélection de la licence.
    */
   private static String licence;

   /**
    * label du  champ de sélection  du chemin de la clef.
    */
   private static String cheminInstallation;

   /**
    * label du  bouton de sélection.
    */
   private static String selectionner;

   /**
    * label du  bouton de déclenchement de l'installation.
    */
   private static String demarrer;

   /**
    * label du  bouton d'arret du programme.
    */
   private static String quitter;

   /**
    * message d'erreur en réponse à l'inclusion de lexecutable du lancement de l'update.
    */
   private static String swlError;

   /**
    * message d'avertissement de l'absence d'espace disponible sur le support.
    */
   private static String freeSpaceError;

   /**
    * message de début de traitement.
    */
   private static String debutTraitement;

   /**
    * message de fin de traitement.
    */
   private static String finTraitement;

   /**
    * message en réponse à l'abscence du lanceur d'update.
    */
   private static String swlNonTrouve;

   /**
    * message de fin de traitement sur interruption.
    */
   private static String finTraitementSurInterruption;

    /** locale par défaut de l'installeur. */
    private static final String DEFAULT_LOCALE = "en_GB";
    /** liste des locales supportées. */
    private static final String[] LOCALES = 
    { "fr_FR", "en_GB", "es_ES", "de_DE", "fr_BE", "nl_BE", "fr_LU", "de_AT", "nl_NL", "fr_CH",
            "de_CH", "it_CH", "pl_PL", "it_IT", "pt_PT" };
    
    /** bundle des labels en fonction de la locale. */
    private static PropertyResourceBundle conf;
    
    /** LOG. */
    private static final Logger LOG = Logger.getLogger(Configuration.class);

   /**
    * Not instantiable; all state is static and is filled by init().
    */
   private Configuration()
   {
      //vide
   }

    /**
     * Initialise les différents labels en fonction de la locale de la machine cliente.
     */
    public static void init()
    {
        // If reading the properties throws, langue and pays stay null, and the null check in
        // isRecognizedLocale then selects DEFAULT_LOCALE as well.
        String pays = null;
        String langue = null;
        String locale = null;
        try
        {
            pays = System.getProperty("user.country");
            langue = System.getProperty("user.language");
            
        }
        catch (SecurityException e)
        {
            locale = Configuration.DEFAULT_LOCALE; // On positionne la locale par défaut si la récupération des données de la machine cliente chute.
            LOG.debug("Impossible de récupérer l'environnement");
        }
        
        // Dumps every system property, but only when debug logging is on. If getProperties is
        // refused, prop stays the empty instance and nothing is logged.
        if (LOG.isDebugEnabled())
        {
            Properties prop = new Properties();

            try
            {
                prop = System.getProperties();
            }
            catch (SecurityException e)
            {
                LOG.error("Impossible de récupérer l'environnement");
            }
            Iterator<Object> ite = prop.keySet().iterator();
            while (ite.hasNext())
            {
                String key = (String) ite.next();
                LOG.debug("envProperty : \t" + key + "\t = \t" + prop.getProperty(key));
            }
        }
        // Only pairs listed in LOCALES are kept. Language "fr" with country "CA" gives "fr_CA",
        // which is not listed, so "en_GB" is used.
        if (!isRecognizedLocale(langue, pays))
        {
            locale = Configuration.DEFAULT_LOCALE; 
        }
        else
        {
            locale = langue + '_' + pays;
        }
        // Loads the bundle named "label_" plus the locale, for example "label_de_AT". A missing
        // bundle throws MissingResourceException, and the cast requires a bundle backed by a
        // properties file.
        conf = (PropertyResourceBundle) ResourceBundle.getBundle("label_" + locale);
        // getString throws MissingResourceException for an absent key, so every bundle must define
        // all thirteen keys below. Until init() completes, every getter returns null.
        Configuration.titre = conf.getString("titre");
        Configuration.update = conf.getString("update");
        Configuration.licence = conf.getString("licence");
        Configuration.cheminInstallation = conf.getString("cheminInstallation");
        Configuration.selectionner = conf.getString("selectionner");
        Configuration.demarrer = conf.getString("demarrer");
        Configuration.quitter = conf.getString("quitter");
        Configuration.swlError = conf.getString("swlError");
        Configuration.freeSpaceError = conf.getString("freeSpaceError");
        Configuration.debutTraitement = conf.getString("debutTraitement");
        Configuration.finTraitement = conf.getString("finTraitement");
        Configuration.swlNonTrouve = conf.getString("swlNonTrouve");
        Configuration.finTraitementSurInterruption = conf.getString("finTraitementSurInterruption");
    }
    
    /**
     * Vérifie si la locale correspond à une locale de la liste.
     * @param langue : aspect langue de la locale
     * @param pays : aspect pays de la locale
     * @return : true si la locale correspond à une locale de la liste, false sinon
     */
    private static boolean isRecognizedLocale(String langue, String pays)
    {
        // A null language or country never matches, which leads to the default locale.
        if (langue == null || pays == null)
        {
            return false;
        }

        // The comparison is exact and case-sensitive: "fr" with "FR" gives "fr_FR", but "FR" with
        // "fr" matches nothing.
        String tmpLocale = langue + '_' + pays;

        for (String s : Configuration.LOCALES)
        {
            if (s.equals(tmpLocale))
            {
                return true;
            }
        }
        return false;
    }

   public static String getTitre()
   {
      return titre;
   }

   public static String getUpdate()
   {
      return update;
   }

   public static String getLicence()
   {
      return licence;
   }

   public static String getCheminInstallation()
   {
      return cheminInstallation;
   }

   public static String getSelectionner()
   {
      return selectionner;
   }

   public static String getDemarrer()
   {
      return demarrer;
   }

   public static String getQuitter()
   {
      return quitter;
   }

   public static String getSwlError()
   {
      return swlError;
   }

   public static String getFreeSpaceError()
   {
      return freeSpaceError;
   }

   public static String getDebutTraitement()
   {
      return debutTraitement;
   }

   public static String getFinTraitement()
   {
      return finTraitement;
   }

   public static String getFinSurSWLNonTrouve()
   {
      return swlNonTrouve;
   }

   public static String getFinTraitementSurInterruption()
   {
      return finTraitementSurInterruption;
   }
}
