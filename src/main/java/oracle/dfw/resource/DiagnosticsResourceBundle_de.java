/*
 * German-language message text for diagnostic events, served through the standard ResourceBundle
 * machinery. By the bundle naming convention, ResourceBundle.getBundle can select this class for
 * German locales, and ListResourceBundle obtains its key/value pairs by calling getContents. Each
 * event has a base id such as DFW-40004 that maps to the headline text. Some ids also have detail
 * entries, whose keys are the base id with a suffix appended. Values carry positional placeholders
 * such as {0} and {1}, which whoever formats the text fills in. Keys missing here resolve through
 * the bundle's parent chain, if one is set.
 */
package oracle.dfw.resource;

import java.util.ListResourceBundle;

/**
 * The localized format strings for the (DFW) diagnostic events.
 */
public class DiagnosticsResourceBundle_de extends ListResourceBundle
    implements DiagnosticsMessageKeys
{
    /**
     * ListResourceBundle calls this when it builds its lookup table and turns every row into a
     * key/value pair, so each row must hold exactly two elements with a non-null String key. The
     * method hands back the static array itself rather than a copy, so every call returns the same
     * rows. Adding a message therefore only means adding a row to contents; this method needs no
     * change.
     */
    @Override
    public Object[][] getContents()
    {
        // The suffix constants are compile-time String constants, so expressions such as
        // "DFW-40004" + CAUSE are folded into plain keys. By the time this array is returned,
        // every detail key is already a finished string such as DFW-40004-CAUSE.
        return contents;
    }

    // message id suffixes for each detail part
    private static final String CAUSE = "-CAUSE";
    /**
     * A detail key is the base id followed by a suffix. For example, "DFW-40011" + ACTION yields
     * DFW-40011-ACTION, whose value here states that no further action is needed. Not every id has
     * detail entries: DFW-40000, DFW-40101 and DFW-40125 appear only as base keys, so a lookup of
     * their CAUSE or ACTION key finds nothing in this bundle. Editing either suffix renames every
     * detail key in the table at once. Placeholders in a detail text are numbered independently of
     * the headline: DFW-40112-CAUSE uses {0} just as its headline does.
     */
    private static final String ACTION = "-ACTION";

    //@formatter:off
    static final Object[][] contents =
        {
            { "oracle.core.ojdl.logging.MessageIdKeyResourceBundle",
            "" },

        { "DFW-40000",                               "Diagnose-Dump \"{0}\" wurde entsprechend dem Gültigkeitsbereich des Systems registriert." },
        { "DFW-40001",                               "Diagnose-Dump \"{0}\" wurde entsprechend dem Gültigkeitsbereich von Anwendung {1} registriert." },
        { "DFW-40003",                               "Diagnose-Dump {0} wird ausgeführt" },
        { "DFW-40004",                               "Der angeforderte Diagnose-Dump {0} ist nicht bekannt." },
        { "DFW-40004" + CAUSE,                       "Der Diagnose-Dump {0} wurde nicht registriert, oder der angegebene Name ist falsch."},
        { "DFW-40004" + ACTION,                      "Stellen Sie sicher, dass ein gültiger Dump-Name angegeben wurde."},
        { "DFW-40005",                               "Das obligatorische Dump-Argument {0} wurde nicht angegeben." },
        { "DFW-40005" + CAUSE,                       "Die Ausführung eines Dumps wurde angefordert, ohne dass alle obligatorischen Argumente angegeben wurden."},
        { "DFW-40005" + ACTION,                      "Stellen Sie sicher, dass alle obligatorischen Argumente angegeben wurden."},
        { "DFW-40006",                               "Dump-Argument {0} wird ignoriert, weil es für Diagnose-Dump {1} nicht definiert ist" },
        { "DFW-40006" + CAUSE,                       "Der Dump nimmt das angegebene Argument nicht an."},
        { "DFW-40006" + ACTION,                      "Stellen Sie sicher, dass nur vom Dump definierte Argumente angegeben werden."},
        { "DFW-40007",                               "Das Diagnose-Dump-Argument {0} muss den Typ {1} aufweisen." },
        { "DFW-40007" + CAUSE,                       "Das angegebene Argument hat den falschen Typ."},
        { "DFW-40007" + ACTION,                      "Stellen Sie sicher, dass Argumente den korrekten Typ aufweisen."},
        { "DFW-40008",                               "Diagnose-Dump {0} konnte nicht ausgeführt werden" },
        { "DFW-40008" + CAUSE,                       "Bei der Ausführung des Dumps ist ein Fehler aufgetreten."},
        { "DFW-40008" + ACTION,                      "Weitere Informationen finden Sie in den Prozess-Logs."},
        { "DFW-40009",                               "Fehler beim Erstellen der Dump-Datei" },
        { "DFW-40009" + CAUSE,                       "Beim Erstellen einer Dump-Datei ist ein Fehler aufgetreten" },
        { "DFW-40009" + ACTION,                      "Weitere Informationen zur Ursache finden Sie im Basisfehler und in den Prozess-Logs."},
        { "DFW-40010",                               "Fehler beim Registrieren des Diagnose-Dumps von Java Flight Recorder" },
        { "DFW-40011",                               "Dump {0} kann nicht manuell ausgeführt werden." },
        { "DFW-40011" + CAUSE,                       "Dumps, die synchron zur Ereigniserstellung ablaufen sollen, können nicht manuell ausgeführt werden." },
        { "DFW-40011" + ACTION,                      "Keine weitere Maßnahme ist erforderlich." },

        { "DFW-40100",                               "ADR-Hauptverzeichnis {0} konnte nicht erstellt werden"},
        { "DFW-40100" + CAUSE,                       "Beim Versuch, das zum Speichern der erfassten Diagnosedaten erforderliche ADR-Hauptverzeichnis zu erstellen, ist ein Fehler aufgetreten. Die Ursache kann bei den Datei- oder Prozessberechtigungen liegen." },
        { "DFW-40100" + ACTION,                      "Prüfen Sie, ob der Prozess berechtigt ist, das Verzeichnis zu erstellen."},
        { "DFW-40101",                               "Ein Ereignis wurde mit den folgenden Ereignis-Fakten signalisiert: {0}" },
        { "DFW-40102",                               "Fehler bei der Ereignisregelverarbeitung für Ereignis {0}" },
        { "DFW-40102" + CAUSE,                       "Bei der Verarbeitung der Ereignisregeln ist ein Fehler aufgetreten." },
        { "DFW-40102" + ACTION,                      "Weitere Informationen zur Ursache finden Sie im Basisfehler und in den Prozess-Logs."},
        { "DFW-40103",                               "Dump konnte beim Erstellen des Ereignisses {0} nicht ausgeführt werden" },
        { "DFW-40103" + CAUSE,                       "Bei der Ausführung eines Diagnose-Dumps ist ein Fehler aufgetreten." },
        { "DFW-40103" + ACTION,                      "Weitere Informationen zur Ursache finden Sie im Basisfehler und in den Prozess-Logs."},
        { "DFW-40104",                               "Ereignis {0} mit Problemschlüssel \"{1}\" erstellt" },
        { "DFW-40105",                               "Dump {0} konnte beim Erstellen von Ereignis {1} nicht ausgeführt werden" },
        { "DFW-40105" + CAUSE,                       "Bei der Ausführung des Dumps ist ein Fehler aufgetreten." },
        { "DFW-40105" + ACTION,                      "Weitere Informationen zur Ursache finden Sie im Basisfehler und in den Prozess-Logs."},
        { "DFW-40106",                               "Diagnoseregelschema {0} konnte nicht geladen werden"},
        { "DFW-40106" + CAUSE,                       "Das Diagnoseregelschema konnte nicht geladen werden." },
        { "DFW-40106" + ACTION,                      "Stellen Sie sicher, dass das angegebene Schema vorhanden ist und gelesen werden kann."},
        { "DFW-40107",                               "Diagnoseregeln konnten nicht geparst werden"},
        { "DFW-40107" + CAUSE,                       "Die Diagnoseregeln entsprechen nicht dem Schema."},
        { "DFW-40107" + ACTION,                      "Korrigieren Sie die XML für die Diagnoseregeln, um gültige Regeln zu erstellen. "},
        { "DFW-40108",                               "Ungültiges Diagnoseregeldokument"},
        { "DFW-40108" + CAUSE,                       "Das Diagnoseregeldokument hat ungültigen Inhalt."},
        { "DFW-40108" + ACTION,                      "Weitere Informationen zur Ursache finden Sie im Basisfehler und in den Prozess-Logs."},
        { "DFW-40109",                               "Readme-Datei für das Ereignis {0} mit ADR konnte nicht geschrieben und registriert werden" },
        { "DFW-40109" + CAUSE,                       "Während der Registrierung der Readme-Datei ist ein Problem aufgetreten. Dies hat keine Auswirkungen auf die verknüpften Diagnose-Dump-Daten." },
        { "DFW-40109" + ACTION,                      "Stellen Sie sicher, dass der Prozess, der die Readme-Datei schreibt, über ausreichende Berechtigungen verfügt."},
        { "DFW-40110",                               "Der ADRCI XML-Output konnte nicht geparst werden" },
        { "DFW-40110" + CAUSE,                       "Der vom ADR-Schnittstellenbefehl zum Anzeigen von Ereignissen zurückgegebene XML-Code konnte nicht geparst werden." },
        { "DFW-40110" + ACTION,                      "Weitere Informationen finden Sie in den Prozess-Logs."},
        { "DFW-40111",                               "Ereignis-ID und -Pfad konnten nicht aus ADRCI-Ausgabe \"{0}\" bestimmt werden" },
        { "DFW-40111" + CAUSE,                       "Bei der Ausführung des Befehls zum Erstellen eines Ereignisses mit ADRCI ist ein Fehler aufgetreten." },
        { "DFW-40111" + ACTION,                      "Stellen Sie sicher, dass das Befehlszeilen-Tool \"adrci\" aus der Befehlszeile ausgeführt werden kann."},
        { "DFW-40112",                               "ADRCI-Befehle \"{0}\" konnten nicht ausgeführt werden" },
        { "DFW-40112" + CAUSE,                       "Bei der Ausführung der ADRCI-Befehle sind Fehler aufgetreten. Fehler: \"{0}\"" },
        { "DFW-40112" + ACTION,                      "Stellen Sie sicher, dass das Befehlszeilen-Tool \"adrci\" aus der Befehlszeile ausgeführt werden kann."},
        { "DFW-40113",                               "ADRCI-Befehle konnten nicht ausgeführt werden. ADRCI hat \"{0}\" zurückgegeben" },
        { "DFW-40113" + CAUSE,                       "Bei der Ausführung der ADRCI-Befehle ist ein Fehler aufgetreten." },
        { "DFW-40113" + ACTION,                      "Stellen Sie sicher, dass das Befehlszeilen-Tool \"adrci\" aus der Befehlszeile ausgeführt werden kann."},
        { "DFW-40114",                               "Die ADR-Produkt-ID überschreitet die maximale Länge {0}."},
        { "DFW-40114" + CAUSE,                       "Die angegebene ADR-Produkt-ID ist zu lang." },
        { "DFW-40114" + ACTION,                      "Die ADR-Produkt-ID wird automatisch abgeschnitten. Keine weitere Maßnahme ist erforderlich."},
        { "DFW-40115",                               "Die ADR-Instanz-ID überschreitet die maximale Länge {0}." },
        { "DFW-40115" + CAUSE,                       "Die angegebene ADR-Instanz-ID ist zu lang." },
        { "DFW-40115" + ACTION,                      "Die ADR-Instanz-ID wird automatisch abgeschnitten. Keine weitere Maßnahme ist erforderlich."},
        { "DFW-40116",                               "Fehler bei der Ereigniserstellung" },
        { "DFW-40116" + CAUSE,                       "Während der Erstellung eines Ereignisses ist ein Fehler aufgetreten." },
        { "DFW-40116" + ACTION,                      "Weitere Informationen zur Ursache finden Sie im Basisfehler und in den Prozess-Logs."},
        { "DFW-40117",                               "Ungültiger Faktname \"{0}\" für Regel \"{1}\" angegeben" },
        { "DFW-40118",                               "ADR-Vorfallerstellung ist deaktiviert; Vorfall wurde nicht erstellt." },
        { "DFW-40119",                               "Datei {0} kann dem Ereignis {1} nicht hinzugefügt werden, da die maximale Länge für Dateinamen von {2} Zeichen überschritten wird" },
        { "DFW-40119" + CAUSE,                       "Der angegebene Länge des Dateinamens überschreitet die für ADR maximal zulässige Länge." },
        { "DFW-40119" + ACTION,                      "Geben Sie einen Dateinamen an, dessen Länge die maximal zulässige Länge nicht überschreiten." },
        { "DFW-40120",                               "Fehler bei der Initialisierung des Filters des Ereigniserkennungs-Logs" },
        { "DFW-40121",                               "Fehler bei der Erstellung eines Ereignisses aus der WLDF-Benachrichtigung" },
        { "DFW-40122",                               "Ereignis {0} ist nicht vorhanden"},
        { "DFW-40123",                               "Datei {0} ist nicht beim Ereignis {1} registriert"},
        { "DFW-40123" + CAUSE,                       "Der angegebene Dateiname ist nicht mit dem Ereignis verknüpft"},
        { "DFW-40123" + ACTION,                      "Geben Sie den Namen einer Datei an, die bei dem Ereignis registriert ist"},
        { "DFW-40124",                               "Fehler beim Hinzufügen der Datei {0} zum Ereignis {1}"},
        { "DFW-40125",                               "Ereignis-Flood mit Problemschlüssel \"{0}\" gesteuert"},
        { "DFW-40126",                               "Ereignis für Problemschlüssel \"{0}\" konnte nicht erstellt werden, weil nicht genügend Speicherplatz für Ereignisse vorhanden war. Der konfigurierte Höchstwert beträgt {1} Byte, davon sind {2} Byte belegt"},
        { "DFW-40127",                               "Ereignis gefiltert mit Problemschlüssel \"{0}\""},
        { "DFW-40128",                               "Ungültiges Problemschlüsselfiltermuster \"{0}\""},
        { "DFW-40129",                               "Parsen der Ereignisabfrage \"{0}\" nicht erfolgreich"},
        { "DFW-40130",                               "Fehler beim Laden der Datei mit den benutzerdefinierten Regeln \"{0}\": {1}"},
        { "DFW-40131",                               "Die Version der verwendeten ADR-Binärdateien ist nicht mit den vorhandenen ADR-Datendateien kompatibel. Es wird ein Backup der vorhandenen Daten von {0} nach {1} durchgeführt."},

        { "DFW-40200",                               "Diagnosekonfigurationsschema {0} konnte nicht geladen werden"},
        { "DFW-40200" + CAUSE,                       "Das Diagnosekonfigurationsschema konnte nicht geladen werden. Ursache wird in Basis-Exception erläutert" },
        { "DFW-40200" + ACTION,                      "Stellen Sie sicher, dass das angegebene Schema vorhanden ist und gelesen werden kann."},
        { "DFW-40201",                               "Diagnosekonfiguration konnte nicht geparst werden"},
        { "DFW-40201" + CAUSE,                       "Das Diagnosekonfigurationsdokument entspricht nicht dem Schema."},
        { "DFW-40201" + ACTION,                      "Korrigieren Sie die XML für die Diagnosekonfiguration, um eine gültige Konfiguration zu erstellen."},
        { "DFW-40202",                               "Diagnose-Konfigurations-XML konnte nicht erstellt werden"},
        { "DFW-40203",                               "Fehler beim Initialisieren des Diagnosesicherheitskontextes"},
        { "DFW-40204",                               "Ungültiger Pfad zum ADR-Standardverzeichnis {0}"},
        { "DFW-40204" + CAUSE,                       "Das angegebene ADR-Standardverzeichnis ist kein gültiger Pfad." },
        { "DFW-40204" + ACTION,                      "Geben Sie einen gültigen Pfad für das ADR-Standardverzeichnis an. Dieser muss das folgende Format verwenden: diag/<Produkttyp>/<Produkt-ID>/<Instanz-ID>"},
        { "DFW-40205",                               "Fehler beim Laden der Konfigurationsdatei {0} für das Diagnose-Framework; es wird die Standardkonfiguration verwendet."},
        { "DFW-40206",                               "Die Diagnoseregeldatei {0} konnte nicht registriert werden"},
        { "DFW-40207",                               "Fehler beim Abrufen von WebSphere-Zellnamen als ADR-Produkt-ID; Standardwert \"cell\" wird verwendet"},
        { "DFW-40208",                               "Fehler beim Festlegen des Standard-Handlers für nicht abgefangene Exceptions"},
        { "DFW-40209",                               "SYNCHRONOUS-Dump {0} kann nicht für Sampling konfiguriert werden"},
        { "DFW-40210",                               "Konfiguration von {0} für Sampling nicht zulassen"}
    };
    //@formatter:on
}
