/*
 * Supplies Italian texts for diagnostic messages through the standard ListResourceBundle lookup,
 * so the ResourceBundle machinery selects it for Italian locales and the shared message keys
 * resolve here. Each row of the static contents table pairs a key with its text, and getContents
 * hands that table to the base class, which turns it into its lookup map the first time a key is
 * requested. Most keys are message IDs of the form DFW-nnnnn, and many have companion rows with
 * -CAUSE and -ACTION suffixes holding the cause and the suggested action. Texts with {n}
 * placeholders are patterns meant to be filled with arguments. In those patterns, a doubled
 * apostrophe such as dell''incidente prints as one apostrophe under java.text.MessageFormat,
 * because a single apostrophe there opens a quoted section that would hide the following
 * placeholders.
 */
package oracle.dfw.resource;

import java.util.ListResourceBundle;

/**
 * Italian version of message bundle for the oracle.dfw message
 * keys defined in DiagnosticsMessageKeys. 
 */
public class DiagnosticsResourceBundle_it  extends ListResourceBundle implements DiagnosticsMessageKeys
{
    
    /**
     * Gets the content for this resource bundle.
     * @return the content.
     */
    @Override
    public Object[][] getContents() 
    {
        // Returns the same static array on every call, without a copy. ListResourceBundle calls
        // this method when it builds its lookup map, and that build fails on a null key or value,
        // so every row added to the table must hold two non-null entries. A key that appears twice
        // in the table is looked up as a single key, since the map keeps one value for it. Adding
        // a message means adding a row with the DFW key and, where helpful, its -CAUSE and -ACTION
        // rows.
        return contents;
    }
    
    // Suffixes to use message helps.
    private static final String CAUSE     = "-CAUSE";
    /**
     * CAUSE and ACTION are the suffixes appended to a message ID to reach its help texts, for
     * example DFW-40004 plus CAUSE gives DFW-40004-CAUSE. Only some IDs have these rows: DFW-40000
     * and DFW-40101 have neither. A suffixed lookup for such an ID therefore finds nothing in this
     * table. ResourceBundle.getString then searches the parent chain and throws
     * MissingResourceException if no bundle defines the key, so callers that build these keys must
     * allow for a missing help text.
     */
    private static final String ACTION    = "-ACTION";    
    
    // INTERNAL: The name and associatd message for each message key. 
    static final Object[][] contents = 
    { 
      {"oracle.core.ojdl.logging.MessageIdKeyResourceBundle", ""}, 
      
      {"DFW-40000", "Dump diagnostico {0} registrato come sistema dell''ambito." },
      {"DFW-40001", "Dump diagnostico {0} registrato come ambito per l''applicazione {1}." },
      {"DFW-40003", "esecuzione dump diagnostico {0}" },
      {"DFW-40004", "Il dump diagnostico {0} richiesto è sconosciuto." },
      {"DFW-40004-CAUSE", "Il dump diagnostico {0} non è stato registrato o il nome specificato è errato." },
      {"DFW-40004-ACTION", "Assicurarsi che sia specificato un nome di dump valido." },
      {"DFW-40005", "L''argomento obbligatorio {0} del dump non è stato specificato." },
      {"DFW-40005-CAUSE", "È stata effettuata una richiesta di esecuzione di un dump senza specificare tutti gli argomenti obbligatori." },
      {"DFW-40005-ACTION", "Assicurarsi che siano specificati tutti gli argomenti obbligatori." },
      {"DFW-40006", "argomento {0} del dump ignorato in quanto non definito per il dump diagnostico {1}" },
      {"DFW-40006-CAUSE", "Il dump non accetta l'argomento specificato." },
      {"DFW-40006-ACTION", "Assicurarsi che siano specificati solo gli argomenti definiti dal dump." },
      {"DFW-40007", "L''argomento {0} del dump diagnostico deve essere di tipo {1}." },
      {"DFW-40007-CAUSE", "L'argomento specificato è del tipo errato." },
      {"DFW-40007-ACTION", "Assicurarsi che gli argomenti siano del tipo corretto." },
      {"DFW-40008", "esecuzione dump diagnostico {0} non riuscita" },
      {"DFW-40008-CAUSE", "Si è verificato un errore durante l'esecuzione del dump." },
      {"DFW-40008-ACTION", "Controllare i log dei processi per ulteriori informazioni." },
      {"DFW-40009", "errore di creazione del file di dump" },
      {"DFW-40009-CAUSE", "Si è verificato un errore durante la creazione del file di dump" },
      {"DFW-40009-ACTION", "Vedere l'errore di base per conoscere la causa principale e controllare i log dei processi per ulteriori informazioni." },
      {"DFW-40010", "errore di registrazione del dump della diagnostica di Java Flight Recorder" },
      {"DFW-40011", "Impossibile eseguire manualmente il dump di {0}." },
      {"DFW-40011-CAUSE", "I dump progettati per essere eseguiti in modo sincrono durante la creazione degli incidenti non possono essere eseguiti manualmente." },
      {"DFW-40011-ACTION", "Non sono richieste altre azioni." },
      {"DFW-40100", "creazione della directory di base ADR {0} non riuscita" },
      {"DFW-40100-CAUSE", "Si è verificato un errore durante il tentativo di creare una directory di base ADR necessaria per memorizzare i dati di diagnostica acquisiti, probabilmente a causa delle autorizzazioni su file o processi." },
      {"DFW-40100-ACTION", "Verificare che il processo disponga dell'autorizzazione per creare la directory." },
      {"DFW-40101", "È stato segnalato un incidente con i fact incidente: {0}" },
      {"DFW-40102", "errore di elaborazione delle regole dell''incidente {0}" },
      {"DFW-40102-CAUSE", "Si è verificato un errore durante l'elaborazione delle regole dell'incidente." },
      {"DFW-40102-ACTION", "Vedere l'errore di base per conoscere la causa principale e controllare i log dei processi per ulteriori informazioni." },
      {"DFW-40103", "esecuzione del dump durante la creazione dell''incidente {0} non riuscita" },
      {"DFW-40103-CAUSE", "Si è verificato un errore durante l'esecuzione di un dump diagnostico." },
      {"DFW-40103-ACTION", "Vedere l'errore di base per conoscere la causa principale e controllare i log dei processi per ulteriori informazioni." },
      {"DFW-40104", "incidente {0} creato con chiave problema \"{1}\"" },
      {"DFW-40105", "esecuzione del dump {0} durante la creazione dell''incidente {1} non riuscita" },
      {"DFW-40105-CAUSE", "Si è verificato un errore durante l'esecuzione del dump." },
      {"DFW-40105-ACTION", "Vedere l'errore di base per conoscere la causa principale e controllare i log dei processi per ulteriori informazioni." },
      {"DFW-40106", "caricamento schema regole di diagnostica {0} non riuscito" },
      {"DFW-40106-CAUSE", "Impossibile caricare lo schema delle regole di diagnostica." },
      {"DFW-40106-ACTION", "Controllare che lo schema specificato esista e sia accessibile in lettura." },
      {"DFW-40107", "analisi regole di diagnostica non riuscita" },
      {"DFW-40107-CAUSE", "Le regole di diagnostica non sono conformi allo schema." },
      {"DFW-40107-ACTION", "Correggere il file XML delle regole di diagnostica per rendere valide le regole." },
      {"DFW-40108", "documento regole di diagnostica non valido" },
      {"DFW-40108-CAUSE", "Il documento delle regole di diagnostica contiene dati non validi." },
      {"DFW-40108-ACTION", "Vedere l'errore di base per conoscere la causa principale e controllare i log dei processi per ulteriori informazioni." },
      {"DFW-40109", "scrittura e registrazione del file Readme dell''incidente {0} con ADR non riuscite" },
      {"DFW-40109-CAUSE", "Si è verificato un problema durante la registrazione del file Readme. Nessun impatto sui dati del dump diagnostico associato." },
      {"DFW-40109-ACTION", "Controllare che il processo di scrittura del file Readme disponga di privilegi sufficienti." },
      {"DFW-40110", "errore di analisi dell'output XML ADRCI" },
      {"DFW-40110-CAUSE", "Impossibile eseguire l'analisi del codice XML restituito dal comando di visualizzazione incidenti ADRCI." },
      {"DFW-40110-ACTION", "Controllare i log dei processi per ulteriori informazioni." },
      {"DFW-40111", "determinazione dell''ID e del percorso dell''incidente dall''output adrci \"{0}\" non riuscita" },
      {"DFW-40111-CAUSE", "Errore durante l''esecuzione del comando per creare un incidente mediante ADRCI." },
      {"DFW-40111-ACTION", "Accertarsi che lo strumento da riga di comando \"adrci\" possa essere eseguito dalla riga di comando." },
      {"DFW-40112", "esecuzione dei comandi adrci non riuscita \"{0}\"" },
      {"DFW-40112-CAUSE", "Errore durante l''esecuzione dei comandi adrci. Sono stati rilevati i seguenti errori: \"{0}\"" },
      {"DFW-40112-ACTION", "Accertarsi che lo strumento da riga di comando \"adrci\" possa essere eseguito dalla riga di comando." },
      {"DFW-40113", "esecuzione dei comandi adrci non riuscita. ADRCI ha restituito \"{0}\"" },
      {"DFW-40113-CAUSE", "Errore durante l''esecuzione dei comandi adrci." },
      {"DFW-40113-ACTION", "Accertarsi che lo strumento da riga di comando \"adrci\" possa essere eseguito dalla riga di comando." },
      {"DFW-40114", "L''ID prodotto ADR supera la lunghezza massima {0} consentita." },
      {"DFW-40114-CAUSE", "L'ID prodotto ADR specificato è troppo lungo." },
      {"DFW-40114-ACTION", "L'ID prodotto ADR verrà troncato automaticamente. Non è richiesta alcuna azione ulteriore." },
      {"DFW-40115", "L''ID istanza ADR supera la lunghezza massima {0} consentita." },
      {"DFW-40115-CAUSE", "L'ID istanza ADR specificato è troppo lungo." },
      {"DFW-40115-ACTION", "L'ID istanza ADR verrà troncato automaticamente. Non è richiesta alcuna azione ulteriore." },
      {"DFW-40116", "errore di creazione dell'incidente"},
      {"DFW-40116-CAUSE", "Si è verificato un errore durante la creazione di un incidente." },
      {"DFW-40116-ACTION", "Vedere l'errore di base per conoscere la causa principale e controllare i log dei processi per ulteriori informazioni."},
      {"DFW-40117", "Nome Fact non valido \"{0}\" specificato per la regola \"{1}\"." },
      {"DFW-40118", "Creazione incidente ADR disabilitata. L'incidente non è stato creato." },
      {"DFW-40119", "impossibile aggiungere il file {0} all''incidente {1} poiché supera la lunghezza del nome file massima di {2} caratteri"},
      {"DFW-40119-CAUSE", "La lunghezza del nome file specificata supera il valore massimo consentito da ADR." },
      {"DFW-40119-ACTION", "Specificare un nome file la cui lunghezza non superi quella massima consentita."},
      {"DFW-40120", "errore di inizializzazione del filtro di log per il rilevamento dell'incidente"},
      {"DFW-40121", "errore di creazione dell'incidente dalla notifica WLDF"},     
      {"DFW-40122", "l''incidente {0} non esiste"},
      {"DFW-40123", "file {0} non registrato con l''incidente {1}"},
      {"DFW-40123-CAUSE", "Il nome file specificato non è associato all'incidente"},
      {"DFW-40123-ACTION", "Specificare il nome di un file registrato con l'incidente"},
      {"DFW-40124", "errore di aggiunta del file {0} all''incidente {1}"},
      {"DFW-40125", "Flusso degli incidenti controllato con chiave problema \"{0}\""},
      {"DFW-40126", "Impossibile creare l''incidente con chiave problema \"{0}\" a causa della mancanza di spazio disponibile per gli incidenti. Lo spazio massimo configurato è {1} byte e lo spazio utilizzato è {2} byte."},
      {"DFW-40127", "incidente filtrato con chiave problema \"{0}\""},
      {"DFW-40128", "pattern di filtro \"{0}\" per le chiavi problema non valido"},
      {"DFW-40129", "analisi della query incidente \"{0}\" non riuscita"},
      {"DFW-40130", "caricamento del file delle regole personalizzate \"{0}\" non riuscito: {1}"},
      {"DFW-40131", "la versione dei file binari ADR in uso non è compatibile con quella dei file di dati ADR. Verrà eseguito il backup dei dati esistenti da {0} a {1}."},
      {"DFW-40200", "caricamento schema configurazione di diagnostica {0} non riuscito"},
      {"DFW-40200-CAUSE", "Impossibile caricare lo schema di configurazione della diagnostica. Vedere l'eccezione di base per la causa principale."},
      {"DFW-40200-ACTION", "Controllare che lo schema specificato esista e sia accessibile in lettura."},
      {"DFW-40201", "analisi della configurazione della diagnostica non riuscita."},
      {"DFW-40201-CAUSE", "Il documento di configurazione della diagnostica non è conforme allo schema."},
      {"DFW-40201-ACTION", "Correggere il file XML di configurazione della diagnostica per rendere valida la configurazione." },
      {"DFW-40202", "creazione del file XML di configurazione della diagnostica non riuscita."},
      {"DFW-40203", "errore di inizializzazione del contesto di sicurezza della diagnostica" },
      {"DFW-40204", "percorso della home ADR non valido {0}" },
      {"DFW-40204-CAUSE", "La home ADR specificata non è un percorso valido." },
      {"DFW-40204-ACTION", "Specificare un percorso della home ADR valido nel formato diag/<productType>/<productId>/<instanceId>" },
      {"DFW-40205", "errore di caricamento del file di configurazione della struttura di diagnostica {0}. Verrà usata la configurazione predefinita." },
      {"DFW-40206",  "errore di registrazione del file delle regole di diagnostica {0}" },
      {"DFW-40207",  "Errore durante il recupero del nome della cella WebSphere da usare come ID prodotto ADR. Viene usato il valore predefinito di 'cella'." },
      {"DFW-40208",  "errore di impostazione dell'handler di eccezioni predefinito non rilevato" },
      {"DFW-40209", "Impossibile configurare il dump SYNCHRONOUS {0} per il campionamento" },
      {"DFW-40210", "Non è consentito configurare {0} per il campionamento" },
    };
}
