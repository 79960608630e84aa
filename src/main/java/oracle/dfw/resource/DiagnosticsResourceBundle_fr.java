/*
 * Supplies the French texts of the DFW diagnostics messages as a ListResourceBundle, whose static
 * table pairs each string key with its text. A message ID such as DFW-40004 keys the main text,
 * and the same ID with -CAUSE or -ACTION appended keys an optional explanation and remedy.
 * ResourceBundle.getBundle picks the class by its _fr suffix for French locales and builds it
 * through the public no-argument constructor. On the first key lookup it calls getContents and
 * loads the table into its own map. The table holds only patterns: the {0}, {1} and {2}
 * placeholders stay unfilled here.
 */
package oracle.dfw.resource;

import java.util.ListResourceBundle;

/**
 * This class contains the French message text for the diagnostics messages.
 * 
 */
public class DiagnosticsResourceBundle_fr extends ListResourceBundle implements DiagnosticsMessageKeys {

	/**
	 * Suffix that turns a message ID into the key of its cause text. Both operands are
	 * compile-time constants, so "DFW-40004"+CAUSE folds into the single constant
	 * "DFW-40004-CAUSE" and costs nothing at run time. ListResourceBundle matches keys by exact
	 * string equality, so the suffix must match the key used at lookup, character for character
	 * and including the leading hyphen.
	 */
	private static final String CAUSE = "-CAUSE";
	/**
	 * Suffix for the remedy text, folded in the same way: "DFW-40005"+ACTION becomes
	 * "DFW-40005-ACTION". Each ID's cause and action rows sit directly after its main row, but the
	 * map built from the table ignores row order.
	 */
	private static final String ACTION = "-ACTION";

	/**
	 * Stays public and takes no arguments because ResourceBundle.getBundle creates bundle classes
	 * reflectively through such a constructor. Making it non-public or giving it parameters would
	 * stop the French bundle from loading. The lookup would then fall back to another locale's
	 * bundle or fail.
	 */
	public DiagnosticsResourceBundle_fr() {
		super();
	}

	/**
	 * Returns the static table itself, not a copy. ListResourceBundle calls this once, on the
	 * first lookup, and copies every pair into a hash map. If a key appears twice, the later row's
	 * value wins. A null key or value, or a key that is not a String, makes that loading step
	 * throw. A key missing from the table, such as DFW-40000-CAUSE, is looked for in the parent
	 * bundle if one is set, and getString throws MissingResourceException when no bundle has it.
	 */
	public Object[][] getContents() {
		return contents;
	}

	/**
	 * Rows are grouped by ID range under the range comments: dump handling, incident handling and
	 * configuration. IDs are not contiguous, since no row has DFW-40002. Only some IDs have -CAUSE
	 * and -ACTION rows, so code that fetches a suffix key cannot assume it exists. The first row's
	 * key is a class name rather than a DFW ID, so no lookup by message ID can match it. Accented
	 * letters are written as Unicode escapes, which keeps the source plain ASCII. The compiler
	 * turns each escape into one character.
	 */
	static final Object[][] contents = { { "oracle.core.ojdl.logging.MessageIdKeyResourceBundle", "" },
	/* 40000-40011: Dump handling */
	{ "DFW-40000", "Le fichier dump de diagnostic {0} est inscrit comme ayant une port\u00E9e de niveau syst\u00E8me." },
	{ "DFW-40001", "Le fichier dump de diagnostic {0} est inscrit comme ayant une port\u00E9e de niveau application ({1})." },
	{ "DFW-40003", "Ex\u00E9cution du fichier dump de diagnostic {0}" },
	{ "DFW-40004", "Le fichier dump de diagnostic {0} demand\u00E9 est inconnu." },
	{ "DFW-40004"+CAUSE, "Soit le fichier dump de diagnostic {0} n''est pas inscrit, soit le nom indiqu\u00E9 est incorrect." },
	{ "DFW-40004"+ACTION, "Veillez \u00E0 indiquer un nom de fichier dump valide." },
	{ "DFW-40005", "L''argument de fichier dump obligatoire {0} n''est pas d\u00E9fini." },
	{ "DFW-40005"+CAUSE, "Une demande d'ex\u00E9cution d'un fichier dump a \u00E9t\u00E9 faite sans indiquer les arguments obligatoires." },
	{ "DFW-40005"+ACTION, "Veillez \u00E0 indiquer tous les arguments obligatoires." },
	{ "DFW-40006", "l''argument de fichier dump {0} n''est pas pris en compte car il n''est pas d\u00E9fini pour le fichier dump de diagnostic {1}" },
	{ "DFW-40006"+CAUSE, "Le fichier dump n'accepte pas l'argument indiqu\u00E9." },
	{ "DFW-40006"+ACTION, "Veillez \u00E0 n'indiquer que les arguments d\u00E9finis par le fichier dump." },
	{ "DFW-40007", "L''argument de fichier dump de diagnostic {0} doit \u00EAtre de type {1}." },
	{ "DFW-40007"+CAUSE, "Le type de l'argument indiqu\u00E9 n'est pas le bon." },
	{ "DFW-40007"+ACTION, "V\u00E9rifiez que le type des arguments est correct." },
	{ "DFW-40008", "\u00E9chec de l''ex\u00E9cution du fichier dump de diagnostic {0}" },
	{ "DFW-40008"+CAUSE, "Une erreur s'est produite lors de l'ex\u00E9cution du fichier dump." },
	{ "DFW-40008"+ACTION, "Pour plus d'informations, consultez les journaux de processus." },
	{ "DFW-40009", "\u00E9chec de la cr\u00E9ation du fichier dump" },
	{ "DFW-40009"+CAUSE, "Une erreur s'est produite lors de la cr\u00E9ation du fichier dump" },
	{ "DFW-40009"+ACTION, "Reportez-vous \u00E0 l'erreur de base pour conna\u00EEtre la cause premi\u00E8re du probl\u00E8me et consultez les journaux de processus pour plus d'informations." },
	{ "DFW-40010", "\u00E9chec de l'inscription du dump de diagnostic Java Flight Recorder" },
	{ "DFW-40011", "Impossible d''ex\u00E9cuter manuellement le fichier dump {0}." },
	{ "DFW-40011"+CAUSE, "Impossible d'ex\u00E9cuter manuellement les fichiers dump qui sont d\u00E9sign\u00E9s pour \u00EAtre ex\u00E9cut\u00E9s en mode synchrone lors de la cr\u00E9ation d'incident." },
	{ "DFW-40011"+ACTION, "Aucune action requise." },
	/* 40100-40131: Incident handling */
	{ "DFW-40100", "\u00E9chec de la cr\u00E9ation du r\u00E9pertoire de base ADR {0}" },
	{ "DFW-40100"+CAUSE, "Une erreur s'est produite lors de la tentative de cr\u00E9ation du r\u00E9pertoire de base ADR obligatoire pour stocker les donn\u00E9es de diagnostic captur\u00E9es. Cela peut \u00EAtre d\u00FB aux droits d'acc\u00E8s au fichier ou au processus." },
	{ "DFW-40100"+ACTION, "V\u00E9rifiez que le processus est habilit\u00E9 \u00E0 cr\u00E9er le r\u00E9pertoire." },
	{ "DFW-40101", "Un incident a \u00E9t\u00E9 signal\u00E9 avec les faits d''incident suivants : {0}" },
	{ "DFW-40102", "\u00E9chec lors du traitement des r\u00E8gles de l''incident {0}" },
	{ "DFW-40102"+CAUSE, "Une erreur s'est produite lors du traitement des r\u00E8gles de l'incident." },
	{ "DFW-40102"+ACTION, "Reportez-vous \u00E0 l'erreur de base pour conna\u00EEtre la cause premi\u00E8re du probl\u00E8me et consultez les journaux de processus pour plus d'informations." },
	{ "DFW-40103", "\u00E9chec de l''ex\u00E9cution du fichier dump lors de la cr\u00E9ation de l''incident {0}" },
	{ "DFW-40103"+CAUSE, "Une erreur s'est produite lors de l'ex\u00E9cution du fichier dump de diagnostic." },
	{ "DFW-40103"+ACTION, "Reportez-vous \u00E0 l'erreur de base pour conna\u00EEtre la cause premi\u00E8re du probl\u00E8me et consultez les journaux de processus pour plus d'informations." },
	{ "DFW-40104", "incident {0} cr\u00E9\u00E9 avec la cl\u00E9 de probl\u00E8me \"{1}\"" },
	{ "DFW-40105", "\u00E9chec de l''ex\u00E9cution du fichier dump {0} lors de la cr\u00E9ation de l''incident {1}" },
	{ "DFW-40105"+CAUSE, "Une erreur s'est produite lors de l'ex\u00E9cution du fichier dump." },
	{ "DFW-40105"+ACTION, "Reportez-vous \u00E0 l'erreur de base pour conna\u00EEtre la cause premi\u00E8re du probl\u00E8me et consultez les journaux de processus pour plus d'informations." },
	{ "DFW-40106", "Echec du chargement du sch\u00E9ma de r\u00E8gles de diagnostic {0}" },
	{ "DFW-40106"+CAUSE, "Impossible de charger le sch\u00E9ma des r\u00E8gles de diagnostic." },
	{ "DFW-40106"+ACTION, "V\u00E9rifiez que le sch\u00E9ma indiqu\u00E9 existe et qu'il est lisible." },
	{ "DFW-40107", "\u00E9chec de l'analyse des r\u00E8gles de diagnostic" },
	{ "DFW-40107"+CAUSE, "Les r\u00E8gles de diagnostic ne sont pas conformes au sch\u00E9ma." },
	{ "DFW-40107"+ACTION, "Corrigez le fichier XML des r\u00E8gles de diagnostic pour qu'elles soient valides." },
	{ "DFW-40108", "document de r\u00E8gles de diagnostic non valide" },
	{ "DFW-40108"+CAUSE, "Le document des r\u00E8gles de diagnostic contient des \u00E9l\u00E9ments non valides." },
	{ "DFW-40108"+ACTION, "Reportez-vous \u00E0 l'erreur de base pour conna\u00EEtre la cause premi\u00E8re du probl\u00E8me et consultez les journaux de processus pour plus d'informations." },
	{ "DFW-40109", "\u00E9chec de l''\u00E9criture et de l''inscription du fichier Readme de l''incident {0} aupr\u00E8s d''ADR" },
	{ "DFW-40109"+CAUSE, "Un probl\u00E8me est survenu lors de l'inscription du fichier Readme. Cela n'affecte pas les donn\u00E9es du fichier dump de diagnostic associ\u00E9." },
	{ "DFW-40109"+ACTION, "Assurez-vous que le processus \u00E9crivant le fichier Readme dispose de privil\u00E8ges suffisants." },
	{ "DFW-40110", "\u00E9chec lors de l'analyse du fichier XML" },
	{ "DFW-40110"+CAUSE, "Impossible d'analyser le fichier XML renvoy\u00E9 par la commande pour les incidents d'affichage ADRCI." },
	{ "DFW-40110"+ACTION, "Pour plus d'informations, consultez les journaux de processus." },
	{ "DFW-40111", "\u00E9chec de l''identification de l''ID et du chemin de l''incident \u00E0 partir de la sortie adrci \"{0}\"" },
	{ "DFW-40111"+CAUSE, "Erreur lors de l'ex\u00E9cution de la commande pour la cr\u00E9ation d'un incident \u00E0 l'aide d'ADRCI." },
	{ "DFW-40111"+ACTION, "V\u00E9rifiez que l'outil de ligne de commande adrci est ex\u00E9cutable depuis la ligne de commande." },
	{ "DFW-40112", "\u00E9chec de l''ex\u00E9cution des commandes adrci \"{0}\"" },
	{ "DFW-40112"+CAUSE, "Erreur lors de l''ex\u00E9cution des commandes adrci ; les erreurs suivantes ont \u00E9t\u00E9 d\u00E9tect\u00E9es : \"{0}\"" },
	{ "DFW-40112"+ACTION, "V\u00E9rifiez que l'outil de ligne de commande adrci est ex\u00E9cutable depuis la ligne de commande." },
	{ "DFW-40113", "\u00E9chec de l''ex\u00E9cution des commandes adrci. adrci a renvoy\u00E9 \"{0}\"" },
	{ "DFW-40113"+CAUSE, "Erreur lors de l'ex\u00E9cution des commandes adrci." },
	{ "DFW-40113"+ACTION, "V\u00E9rifiez que l'outil de ligne de commande adrci est ex\u00E9cutable depuis la ligne de commande." },
	{ "DFW-40114", "L''ID de produit ADR d\u00E9passe la longueur maximale autoris\u00E9e ({0})." },
	{ "DFW-40114"+CAUSE, "L'ID de produit ADR fourni est trop long." },
	{ "DFW-40114"+ACTION, "L'ID de produit ADR fourni sera tronqu\u00E9 automatiquement. Aucune autre action n'est requise." },
	{ "DFW-40115", "L''ID d''instance ADR d\u00E9passe la longueur maximale autoris\u00E9e ({0})." },
	{ "DFW-40115"+CAUSE, "L'ID d'instance ADR fourni est trop long." },
	{ "DFW-40115"+ACTION, "L'ID d'instance ADR sera tronqu\u00E9 automatiquement. Aucune autre action n'est requise." },
	{ "DFW-40116", "\u00E9chec de la cr\u00E9ation de l'incident" },
	{ "DFW-40116"+CAUSE, "Une erreur s'est produite lors de la cr\u00E9ation d'un incident." },
	{ "DFW-40116"+ACTION, "Reportez-vous \u00E0 l'erreur de base pour conna\u00EEtre la cause premi\u00E8re du probl\u00E8me et consultez les journaux de processus pour plus d'informations." },
	{ "DFW-40117", "Nom de fait non valide (\"{0}\") indiqu\u00E9 pour la r\u00E8gle \"{1}\"" },
	{ "DFW-40118", "La cr\u00E9ation d'incident ADR est d\u00E9sactiv\u00E9e. L'incident n'a pas \u00E9t\u00E9 cr\u00E9\u00E9." },
	{ "DFW-40119", "impossible d''ajouter le fichier {0} \u00E0 l''incident {1} car son nom d\u00E9passe la longueur maximale de {2} caract\u00E8res" },
	{ "DFW-40119"+CAUSE, "Le nom de fichier indiqu\u00E9 d\u00E9passe la longueur maximale autoris\u00E9e par ADR." },
	{ "DFW-40119"+ACTION, "Indiquez un nom de fichier dont la longueur ne d\u00E9passe pas le maximum autoris\u00E9." },
	{ "DFW-40120", "\u00E9chec de l'initialisation du filtre de journalisation pour la d\u00E9tection des incidents" },
	{ "DFW-40121", "\u00E9chec de la cr\u00E9ation de l'incident \u00E0 partir de la notification WLDF" },
	{ "DFW-40122", "l''incident {0} n''existe pas" },
	{ "DFW-40123", "le fichier {0} n''est pas inscrit avec l''incident {1}" },
	{ "DFW-40123"+CAUSE, "Le nom de fichier indiqu\u00E9 n'est pas associ\u00E9 \u00E0 l'incident" },
	{ "DFW-40123"+ACTION, "Indiquez le nom d'un fichier inscrit avec l'incident" },
	{ "DFW-40124", "\u00E9chec de l''ajout du fichier {0} \u00E0 l''incident {1}" },
	{ "DFW-40125", "flux de messages d''incident contr\u00F4l\u00E9 avec la cl\u00E9 de probl\u00E8me \"{0}\"" },
	{ "DFW-40126", "impossible de cr\u00E9er l''incident avec la cl\u00E9 de probl\u00E8me \"{0}\" en raison "
			+ "d''un manque d''espace disque r\u00E9serv\u00E9 aux incidents. La limite maximale configur\u00E9e "
			+ "est de {1} octets et l''espace utilis\u00E9 de {2} octets" },
	{ "DFW-40127", "incidents filtr\u00E9s avec la cl\u00E9 de probl\u00E8me \"{0}\"" },
	{ "DFW-40128", "mod\u00E8le de filtre de cl\u00E9 de probl\u00E8me non valide \"{0}\"" },
	{ "DFW-40129", "\u00E9chec de l''analyse de la requ\u00EAte d''incident \"{0}\"" },
	{ "DFW-40130", "\u00E9chec du chargement du fichier de r\u00E8gles personnalis\u00E9es \"{0}\" : {1}" },
	{ "DFW-40131", "la version des fichiers binaires ADR en cours d''utilisation n''est pas compatible "
			+ "avec les fichiers de donn\u00E9es ADR existants. "
			+ "Sauvegarde des donn\u00E9es existantes de {0} vers {1}" },
	/* 40200-40210: Configuration */
	{ "DFW-40200", "\u00E9chec du chargement du sch\u00E9ma de configuration de diagnostic {0}" },
	{ "DFW-40200"+CAUSE, "Impossible de charger le sch\u00E9ma de configuration de diagnostic. Pour obtenir une cause premi\u00E8re, reportez-vous \u00E0 l'exception de base." },
	{ "DFW-40200"+ACTION, "V\u00E9rifiez que le sch\u00E9ma indiqu\u00E9 existe et qu'il est lisible." },
	{ "DFW-40201", "\u00E9chec de l'analyse de la configuration de diagnostic" },
	{ "DFW-40201"+CAUSE, "Le document de configuration de diagnostic n'est pas conforme au sch\u00E9ma." },
	{ "DFW-40201"+ACTION, "Corrigez le fichier XML de la configuration de diagnostic pour qu'elle soit valide." },
	{ "DFW-40202", "\u00E9chec de la cr\u00E9ation du fichier XML de configuration de diagnostic" },
	{ "DFW-40203", "\u00E9chec de l'initialisation du contexte de s\u00E9curit\u00E9 des diagnostics" },
	{ "DFW-40204", "chemin du r\u00E9pertoire de base ADR {0} non valide" },
	{ "DFW-40204"+CAUSE, "Le chemin indiqu\u00E9 pour le r\u00E9pertoire de base ADR n'est pas valide." },
	{ "DFW-40204"+ACTION, "Indiquez un chemin valide pour le r\u00E9pertoire de base ADR dans le formulaire diag/<productType>/<productId>/<instanceId>" },
	{ "DFW-40205", "\u00E9chec du chargement du fichier de configuration de structure de diagnostic {0} ; la configuration par d\u00E9faut sera utilis\u00E9e." },
	{ "DFW-40206", "\u00E9chec de l''inscription du fichier de r\u00E8gles de diagnostic {0}" },
	{ "DFW-40207", "Echec de l'obtention du nom de cellule WebSphere \u00E0 utiliser en tant qu'ID de produit ADR ; la valeur par d\u00E9faut est 'cellule'" },
	{ "DFW-40208", "\u00E9chec du param\u00E9trage du gestionnaire d'exceptions non d\u00E9tect\u00E9es par d\u00E9faut" },
	{ "DFW-40209", "Impossible de configurer le fichier dump SYNCHRONOUS {0} pour l''\u00E9chantillonnage" },
	{ "DFW-40210", "Non autoris\u00E9 \u00E0 configurer {0} pour l''\u00E9chantillonnage" },

	};
}
