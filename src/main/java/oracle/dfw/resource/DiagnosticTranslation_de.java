/*
 * Supplies German display text for the diagnostics framework as a Java resource bundle, mapping
 * lookup keys to labels, help text for dumps and their arguments, messages for the WLST commands,
 * descriptions for the MBean attributes and operations, and names for the diagnostic categories.
 * All the data sits in one static two-column table, built once when the class is initialised, and
 * getContents hands that table to ListResourceBundle. ListResourceBundle reads the table on its
 * first lookup and then answers later lookups from its own map. Most values are plain strings, but
 * a few are string arrays that hold field labels.
 */
package oracle.dfw.resource;

import java.util.ListResourceBundle;

import oracle.dfw.common.DiagnosticsCategory;

/**
 * The _de suffix is what ResourceBundle.getBundle matches against a German locale when it picks
 * this class for a base name. Through the parent chain that getBundle sets up, any key not defined
 * here falls back to a less specific bundle for the same base name. If no bundle in the chain has
 * the key, ResourceBundle throws MissingResourceException. Holding every entry in a table means
 * the class needs no lookup logic of its own: ListResourceBundle does the key search from what
 * getContents returns.
 */
public class DiagnosticTranslation_de extends ListResourceBundle implements DiagnosticConstants {

    /**
     * ListResourceBundle calls this method when it needs the entries and indexes the pairs it gets
     * back by key. Every row must therefore be a two-element pair: a non-null String key followed
     * by a non-null value.
     */
    @Override
    public Object[][] getContents() {
        // The shared static table is returned as it is, without making a new array on each call.
        // So the key set and values that a bundle instance sees are whatever the table holds when
        // ListResourceBundle first reads it.
        return contents;
    }

    static final Object[][] contents = {
            
            {"DFW_ARGUMENT_DESCRIPTOR", "Argumentdeskriptor"},
            {"DFW_ARGUMENT_DESCRIPTORS", "Argumentdeskriptoren"},
            {"DFW_ARGUMENTS", "ARGUMENTS"},            
            {"DFW_APPLICABLE_TOPOLOGY_NODE_TYPES", "APPLICABLE TOPOLOGY NODE TYPES"},
            {"DFW_APPLICABLE_TOPOLOGY_NODES", "APPLICABLE TOPOLOGY NODES"},
            {"DFW_DESCRIPTION", "DESCRIPTION"},
            {"DFW_DUMP_DESCRIPTOR", "Dump-Deskriptor"},
            {"DFW_INCIDENT", "Vorfall"},
            {"DFW_INCIDENT_SUMMARY", "Vorfallzusammenfassung"},
            {"DFW_NAME", "NAME"},
            {"DFW_SYNOPSIS", "SYNOPSIS"},
            {"DFW_TYPE", "TYPE"},
            {"DFW_JFRDUMP_DESCRIPTION", "Gibt das aktive JRockit Flight Recording aus."},
            {"DFW_ECIDCTX_ECID_ARG", "ID f\u00fcr den Ausf\u00fchrungskontext, der ausgegeben werden soll"},
            {"DFW_ECIDCTX_DESCRIPTION", 
                "Gibt die Daten aus, die mit einer bestimmten Ausf\u00fchrungskontext-ID (ECID) verkn\u00fcpft sind. Wenn andere Angaben gemacht werden, werden alle verf\u00fcgbaren Ausf\u00fchrungskontext-IDs ausgegeben."},
            
            {"DFW_THREADS_DESCRIPTION", "Gibt zusammenfassende Statistiken \u00fcber die Threads aus, die in einer JVM ausgef\u00fchrt werden, und \u00fcber die Ausf\u00fchrung eines vollst\u00e4ndigen Thread Dumps."},
            {"DFW_THREADS_TIMING_ARG", "Timinginformationen zu Java-Thread"},
            {"DFW_THREADS_CONTEXT_ARG", "Kontextinformationen zur Java-Threadausf\u00fchrung:"},
            {"DFW_THREADS_PROGRESSIVE_ARG", "Progressiver Java-Thread-Dump"},
            {"DFW_THREADS_STACKTRACE_DEPTH_ARG", "Maximale Tiefe von Stacktraces"},
            {"DFW_THREADS_SAMETHRGRP_ARG", "Gibt Java-Threads derselben Gruppe des executeDump-Threads aus"},
            {"DFW_THREADS_THRESHOLD_ARG", "Schwellenwertinkrement f\u00fcr progressiven Thread-Dump in Millisekunden"},
            {"DFW_THREADS_EXTERNAL_ARG", "\u00dcberschreibt die Standardkonfigurationen und verwendet externe JVM-Utilitys f\u00fcr Thread-Dump-Ausf\u00fchrung"},
            {"DFW_THREADS_IDS_ARG", "Eine durch Komma getrennte Liste mit Thread-IDs, f\u00fcr die die zugeh\u00f6rigen Threads ausgegeben werden m\u00fcssen."},            
            {"DFW_THREADS_EVENT_ARG", "DMS-Ereignisstack und -Sensorinformationen"},
            
            {"DFW_WLDF_DESCRIPTION", "Gibt den WLDF (WebLogic Diagnostics Framework) Server Image-Dump aus."},
            {"DFW_CLASSHISTOGRAM_DESCRIPTION", "Gibt ein JVM-Klassenhistogramm aus, dessen Ausgabe sich je nach JVM-Anbieter unterscheidet."},
            {"DFW_CLASSHISTOGRAM_MODE_ARG", "Histogrammmodus f\u00fcr Java-Klasse: CLASSHISTOGRAM oder HEAP (Standard: CLASSHISTOGRAM)"},            
            {"DFW_DMS_METRICS_DESCRIPTION", "Gibt die Metriken f\u00fcr DMS (Dynamic Monitoring Service) aus."},
            {"DFW_DMS_CONFIGURATION_DESCRIPTION", "Gibt die DMS-(Dynamic Monitoring Service-)Konfiguration aus."},
            
            {"DFW_HTTP_REQUESTS_DESCRIPTION", "Erstellt einen Dump einer Zusammenfassung der derzeit aktiven HTTP-Anforderungen."},
            {"DFW_HTTP_REQUESTS_NOTRACK", "HTTP-Anforderungen werden nicht protokolliert. Wenn Sie die HTTP-Anforderungsprotokollierung aktivieren m\u00f6chten, aktivieren Sie die DMS-Datei " +
                         "\"oracle.dms.event.HTTPRequestTrackerDestination in dms_config.xml\"."},
            {"DFW_HTTP_REQUESTS_ECID_ARG", "Ausf\u00fchrungskontext-ID von HTTP-Anforderung f\u00fcr Dump"},
            {"DFW_DMS_METRICS_DUMP_ARG", "H\u00f6he der Ausgabe"},
            {"DFW_DMS_METRICS_FORMAT_ARG", "Format der Dump-Ausgabe; RAW oder XML"},
            {"DFW_DMS_METRICS_NOUN_TYPE_ARG", "DMS-Nomentyp"},
            {"DFW_DMS_METRICS_NAME_ARG", "Name von DMS-Nomen oder Metrik"},
            {"DFW_DMS_METRICS_SERVER_ARG", "Servernamen"},

            {"DFW_ONS_DESCRIPTION", "Erstellt einen Dump des Oracle Notification Service-(ONS-)Status und Statistiken."},
            {"DFW_ONS_LOCAL_ARG", "Nur lokale Diagnosen oder f\u00fcr die gesamte Farm g\u00fcltige Diagnosen abrufen. Standardwert ist True (lokal)"},
            {"DFW_ONS_TIMEOUT_ARG", "Timeout (in Sekunden) f\u00fcr das Warten auf Antworten. Standardwert ist 10."},
            {"DFW_ONS_COMPONENTS_ARG", "Die Komponenten, f\u00fcr die Diagnosen abgerufen werden m\u00fcssen. Verf\u00fcgbare Werte sind: {0}"},
            
            {"DFW_DUMPSAMPLEARCHIVE_SAMPLENAME_ARG", "Name des Diagnose-Dumps, der derzeit f\u00fcr das Sampling konfiguriert wird"},
            {"DFW_DUMPARCHIVE_DESCRIPTION", "Gibt die Diagnose-Dump-Archive aus."},

            {"DFW_INCIDENT_MANAGER_NOTIFICATION", "Benachrichtigung gesendet, wenn ein Diagnoseereignis erstellt wurde"},
            {"DFW_INCIDENT_MANAGER_NOTIF_DESC", "Ereignis {0} mit Problemschl\u00fcssel {1} erstellt"},
            
            {"DFW_WLST_NOT_CONNECTED", "Keine Verbindung mit einem Server. F\u00fcr diesen Befehl muss eine Serververbindung bestehen."},
            {"DFW_WLST_MISSING_ARGUMENT", "F\u00fcr diesen Befehl ist ein Wert f\u00fcr das Argument \"{0}\" erforderlich."},
            {"DFW_WLST_MISSING_ARGUMENT_1", "Argument \"{0}\" erfordert einen Wert f\u00fcr Argument \"{1}\"."},
            {"DFW_WLST_UNEXPECTED_PARAM", "Das Argument \"{0}\" ist f\u00fcr diesen Befehl ung\u00fcltig."},
            {"DFW_WLST_EXECUTEDUMP_IO", "Beim {0}-Vorgang ist eine IOException aufgetreten. Weitere Informationen erhalten Sie \u00fcber den Befehl \"dumpStack()\"."},
            {"DFW_WLST_EXECUTEDUMP", "Mit den angegebenen Parametern wurden keine Dump-Informationen gefunden."},
            {"DFW_WLST_INCIDENT_MGR_DISABLED", "Der Server \"{0}\" kann nicht gefunden werden, oder die Ereignisverwaltung ist deaktiviert. Einzelheiten hierzu finden Sie in den Serverprotokollen."},
            {"DFW_WLST_DESCRIBEDUMP_MSG", "Mit dem Befehl \"describeDump(name='<dumpName>')\" erhalten Sie Hilfe zu einem bestimmten Dump."},
            {"DFW_WLST_WRONG_SERVER", "Der Parameter \"{0}\" ist f\u00fcr diesen Server nicht g\u00fcltig. Die " +
                        "Domain MBeanServer ist auf einem Managed Server nicht verf\u00fcgbar. Stellen Sie eine Verbindung zum Admin-Server her."},
            {"DFW_WLST_SERVER_NOT_FOUND", "Der Server \"{0}\" wurde nicht gefunden."},
            {"DFW_WLST_MORE_ARGUMENTS_NEED", "F\u00fcr den Befehl \"{0}\" sind weitere Argumente erforderlich."},
            {"DFW_WLST_MAN_SERVER", "Sie sind mit einem Managed Server verbunden. Sie m\u00fcssen eine " +
                        "Verbindung mit dem AdminServer herstellen, um einen Servernamen anzugeben."},
            {"DFW_WLST_UNSUPPORTED_SERVER", "Der Parameter \"server\" wird auf dieser Plattform nicht unterst\u00fctzt."},
            {"DFW_WLST_ORACLEADMINSERVER_NOT_UP", "Der OracleAdminServer Managed Server muss hochgefahren sein," +
                        " damit Sie diesen Befehl verwenden k\u00f6nnen."},
            {"DFW_WLST_NO_INCIDENTS_FOUND", "Keine Vorf\u00e4lle gefunden."},
            {"DFW_WLST_AGGREGATED_INCIDENT_NUMBER", "Aggregiertes Ereignis \"{0}\" mit den folgenden Ereignissen erstellt:"},
            {"DFW_RELOAD_SUCCESS", "Die folgenden Dateien f\u00fcr benutzerdefinierte Regeln wurden erfolgreich geladen:"},
            {"DFW_RELOAD_FAILURE", "Fehler beim Laden der folgenden Dateien f\u00fcr benutzerdefinierte Regeln:"},
            {"DFW_DUMPMXBEAN_DESCRIPTION", "Das Diagnose-Framework Dump Manager MBean stellt Attribute und Vorg\u00e4nge f\u00fcr das Abfragen und Ausf\u00fchren von " +
                        "Diagnose-Dumps bereit"},
            {"DFW_DUMPMXBEAN_GET_DUMP_PATH", "Der tempor\u00e4re Pfad zum Speichern der Dump-Ausgabe"},
            {"DFW_DUMPMXBEAN_GET_SYS_DUMPS", "Die Liste der Diagnose-Dumps, die f\u00fcr das System gelten"},
            {"DFW_DUMPMXBEAN_GET_APP_DUMPS", "Die Liste der Dumps, die f\u00fcr eine bestimmte Anwendung gelten"},
            {"DFW_DUMPMXBEAN_GET_DUMP_CONTENTS", "Gibt ein Token zur\u00fcck, das zusammen mit dem Streaming MBean " +
                        "zum Abrufen der angegebenen Dump-Datei verwendet werden kann"},
            {"DFW_DUMPMXBEAN_EXECUTE_DUMP", "F\u00fchrt den angegebenen Diagnose-Dump aus"},
            {"DFW_DUMPMXBEAN_EXECUTE_DUMP_INCIDENT", "F\u00fchrt den angegebenen Diagnose-Dump aus, wobei die Dump-Ausgabe dem angegebenen " +
                        "Ereignis hinzugef\u00fcgt wird"},
            {"DFW_DUMPMXBEAN_EXECUTE_DUMP_INCIDENT_ADR", "F\u00fchrt den angegebenen Diagnose-Dump aus, wobei die " +
                        "Dump-Ausgabe dem angegebenen Ereignis im angegebenen ADR-Standardverzeichnis hinzugef\u00fcgt wird"},
            {"DFW_INCIDENTMXBEAN_DESCRIPTION", "Das Diagnose-Framework Incident Manager MBean stellt Attribute und Vorg\u00e4nge zur Verwaltung von Problemen " +
                        "und Ereignissen bereit"},
            {"DFW_INCIDENTMXBEAN_ADD_INC_FILE", "F\u00fcgt dem angegebenen Ereignis im vorgegebenen ADR-Standardverzeichnis eine Datei hinzu"},
            {"DFW_INCIDENTMXBEAN_ADD_INC_FILE_ADR", "F\u00fcgt dem angegebenen Ereignis im angegebenen ADR-Standardverzeichnis eine Datei hinzu"},
            {"DFW_INCIDENTMXBEAN_CREATE_INCIDENT", "Erstellt ein Ereignis anhand der angegebenen Informationen, um die zu erfassende Diagnosegruppe festzulegen"},
            {"DFW_INCIDENTMXBEAN_CREATE_INCIDENT_ADR", "Erstellt ein Ereignis anhand der angegebenen Informationen, um die zu erfassende " +
                        "Diagnosegruppe festzulegen. Das Ereignis wird im angegebenen ADR-Standardverzeichnis erstellt"},
            {"DFW_INCIDENTMXBEAN_GET_ADR_BASE", "Der ADR-Basisspeicherort"},
            {"DFW_INCIDENTMXBEAN_GET_ADR_HOME", "Der vorgegebene Speicherort des ADR-Standardverzeichnisses"},
            {"DFW_INCIDENTMXBEAN_GET_ADR_HOME_ABS_PATH", "Der vorgegebene Speicherort des ADR-Standardverzeichnisses als absoluter Pfad"},
            {"DFW_INCIDENTMXBEAN_GET_ADR_HOMES", "Die Liste der verf\u00fcgbaren ADR-Standardverzeichnisse"},
            {"DFW_INCIDENTMXBEAN_GET_ADR_HOMES_ABS_PATH", "Die Liste der verf\u00fcgbaren ADR-Standardverzeichnisse als absolute Pfade"},
            {"DFW_INCIDENTMXBEAN_GET_ADR_INSTANCE_ID", "Konvertiert die Eingabezeichenfolge in eine g\u00fcltige ADR-Instanz-ID"},
            {"DFW_INCIDENTMXBEAN_GET_ADR_ORACLE_HOME", "Der Speicherort des Oracle Home, der f\u00fcr den Zugriff auf die ADR-Bin\u00e4rdateien verwendet wird"},
            {"DFW_INCIDENTMXBEAN_GET_ADR_PRODUCT_ID", "Konvertiert die Eingabezeichenfolge in eine g\u00fcltige ADR-Produkt-ID"},
            {"DFW_INCIDENTMXBEAN_GET_INCIDENT", "Gibt das Ereignis mit der angegebenen ID in das vorgegebene ADR-Standardverzeichnis zur\u00fcck"},
            {"DFW_INCIDENTMXBEAN_GET_INCIDENT_ADR", "Gibt das Ereignis mit der angegebenen ID in das angegebene ADR-Standardverzeichnis zur\u00fcck"},
            {"DFW_INCIDENTMXBEAN_GET_INCIDENTS", "Gibt alle Ereignisse, die mit der angegebenen Problem-ID verkn\u00fcpft sind, in das " +
                        "vorgegebene ADR-Standardverzeichnis zur\u00fcck"},
            {"DFW_INCIDENTMXBEAN_GET_INCIDENTS_ADR", "Gibt alle Ereignisse, die mit der angegebenen Problem-ID verkn\u00fcpft sind, " +
                        "in das angegebene ADR-Standardverzeichnis zur\u00fcck"},
            {"DFW_INCIDENTMXBEAN_GET_PROBLEM", "Gibt das Problem mit der angegebenen ID in das vorgegebene ADR-Standardverzeichnis zur\u00fcck"},
            {"DFW_INCIDENTMXBEAN_GET_PROBLEM_ADR", "Gibt das Problem mit der angegebenen ID in das angegebene ADR-Standardverzeichnis zur\u00fcck"},
            {"DFW_INCIDENTMXBEAN_GET_PROBLEMS", "Alle Probleme im vorgegebenen ADR-Standardverzeichnis"},
            {"DFW_INCIDENTMXBEAN_GET_PROBLEMS_ADR", "Gibt alle Probleme in das angegebene ADR-Standardverzeichnis zur\u00fcck"},
            {"DFW_INCIDENTMXBEAN_GET_INC_FILE_CONTENTS", "Gibt ein Token, das zusammen mit dem Streaming MBean zum Abrufen der " +
                        "angegebenen Ereignisdatei verwendet werden kann, zur\u00fcck"},
            {"DFW_INCIDENTMXBEAN_GET_INC_FILE_CONTENTS_ADR", "Gibt ein Token, das zusammen mit dem Streaming MBean zum Abrufen der angegebenen " +
                        "Ereignisdatei verwendet werden kann, in das angegebene ADR-Standardverzeichnis zur\u00fcck"},
            {"DFW_INCIDENTMXBEAN_QUERY_INCIDENTS", "Fragt Ereignisse mit der angegebenen Abfragezeichenfolge ab"},
            {"DFW_INCIDENTMXBEAN_GET_ZIPPED_INCIDENT", "Gibt ein Token zur\u00fcck, das zusammen mit dem Streaming MBean zum Abrufen einer ZIP-Datei " +
                        "f\u00fcr das angegebene Ereignis verwendet werden kann"},
            {"DFW_INCIDENTMXBEAN_RELOAD_CUSTOM_RULES", "L\u00e4dt die benannten oder alle benutzerdefinierten Diagnoseregeln neu"},
            {"DFW_INCIDENTPROXYMXBEAN_DESCRIPTION", "Das Diagnose-Framework Incident Manager MBean stellt Attribute und Vorg\u00e4nge " +
                        "zur Verwaltung von Problemen und Ereignissen in der gesamten Domain bereit"},
            {"DFW_INCIDENTPROXYMXBEAN_ADD_INC_FILE", "F\u00fcgt dem angegebenen Ereignis eine Datei in dem vorgegebenen ADR-Standardverzeichnis auf den " +
                        "angegebenen Servern hinzu"},
            {"DFW_INCIDENTPROXYMXBEAN_ADD_INC_FILE_ADR", "F\u00fcgt dem angegebenen Ereignis eine Datei in dem angegebenen ADR-Standardverzeichnis " +
                        "auf dem angegebenen Server hinzu"},
            {"DFW_INCIDENTPROXYMXBEAN_CREATE_INCIDENT", "Erstellt ein Ereignis auf dem angegebenen Server, wobei die angegebenen Informationen zur " +
                        "Festlegung der zu erfassenden Diagnosegruppe verwendet werden"},
            {"DFW_INCIDENTPROXYMXBEAN_CREATE_INCIDENT_ADR", "Erstellt ein Ereignis auf dem angegebenen Server, wobei die angegebenen Informationen zur " +
                        "Festlegung der zu erfassenden Diagnosegruppe verwendet werden. Das Ereignis wird im angegebenen ADR-Standardverzeichnis erstellt"},
            {"DFW_INCIDENTPROXYMXBEAN_GET_ADR_HOMES", "Die Liste der ADR-Standardverzeichnisse auf allen Servern"},
            {"DFW_INCIDENTPROXYMXBEAN_GET_INCIDENT", "Gibt das Ereignis mit der angegebenen ID im vorgegebenen ADR-Standardverzeichnis auf den " +
                        "angegebenen Servern zur\u00fcck"},
            {"DFW_INCIDENTPROXYMXBEAN_GET_INCIDENT_ADR", "Gibt das Ereignis mit der angegebenen ID im angegebenen ADR-Standardverzeichnis auf dem " +
                        "angegebenen Server zur\u00fcck"},
            {"DFW_INCIDENTPROXYMXBEAN_GET_INCIDENTS", "Gibt alle Ereignisse, die mit der angegebenen Problem-ID verkn\u00fcpft sind, in dem " +
                        "vorgegebenen ADR-Standardverzeichnis auf den angegebenen Servern zur\u00fcck"},
            {"DFW_INCIDENTPROXYMXBEAN_GET_INCIDENTS_ADR", "Gibt alle Ereignisse, die mit der angegebenen Problem-ID verkn\u00fcpft sind, in dem " +
                        "angegebenen ADR-Standardverzeichnis auf den angegebenen Servern zur\u00fcck"},
            {"DFW_INCIDENTPROXYMXBEAN_GET_PROBLEM", "Gibt das Problem mit der angegebenen ID in dem vorgegebenen ADR-Standardverzeichnis auf den " +
                        "angegebenen Servern zur\u00fcck"},
            {"DFW_INCIDENTPROXYMXBEAN_GET_PROBLEM_ADR", "Gibt das Problem mit der angegebenen ID in dem angegebenen ADR-Standardverzeichnis auf " +
                        "dem angegebenen Server zur\u00fcck"},
            {"DFW_INCIDENTPROXYMXBEAN_GET_PROBLEMS", "Gibt alle Probleme in dem vorgegebenen ADR-Standardverzeichnis auf den einzelnen " +
                        "Servern zur\u00fcck"},
            {"DFW_INCIDENTPROXYMXBEAN_GET_PROBLEMS_ADR", "Gibt alle Probleme in dem angegebenen ADR-Standardverzeichnis auf den einzelnen " +
                        "Servern zur\u00fcck"},
            {"DFW_INCIDENTPROXYMXBEAN_GET_PROBLEMS_SERVER", "Gibt alle Probleme in dem vorgegebenen ADR-Standardverzeichnis auf den angegebenen " +
                        "Servern zur\u00fcck"},
            {"DFW_INCIDENTPROXYMXBEAN_GET_PROBLEMS_SERVER_ADR", "Gibt alle Probleme in dem angegebenen ADR-Standardverzeichnis auf dem angegebenen " +
                        "Server zur\u00fcck"},
            {"DFW_INCIDENTPROXYMXBEAN_GET_INC_FILE_CONTENTS", "Gibt ein Token zur\u00fcck, das zusammen mit dem Streaming MBean zum Abrufen der " +
                        "angegebenen Ereignisdatei aus dem vorgegebenen ADR-Standardverzeichnis auf den angegebenen Servern verwendet werden kann"},
            {"DFW_INCIDENTPROXYMXBEAN_GET_INC_FILE_CONTENTS_ADR", "Gibt ein Token zur\u00fcck, das zusammen mit dem Streaming MBean zum Abrufen der " +
                        "angegebenen Ereignisdatei aus dem angegebenen ADR-Standardverzeichnis auf dem angegebenen Server verwendet werden kann"},
            {"DFW_INCIDENTPROXYMXBEAN_QUERY_INCIDENTS", "Fragt Ereignisse mit der angegebenen Abfrage ab"},
            {"DFW_INCIDENTPROXYMXBEAN_AGGREGATE_INCIDENTS", "Erstellt ein aggregiertes Ereignis mit Ereignissen, " +
                        "die von der angegebenen Abfrage zur\u00fcckgegeben wurden"},
            {"DFW_INCIDENTPROXYMXBEAN_AGGREGATE_SINGLE_INCIDENT", "Abfrage hat einen einzelnen Vorfall zur\u00fcckgegeben. " +
                        "Aggregierte Vorf\u00e4lle werden nur erstellt, wenn mindestens zwei Vorf\u00e4lle vorliegen."},
            {"DFW_STREAMMBEAN_DESCRIPTION", "Das Diagnose-Framework Streaming MBean stellt ein Verfahren f\u00fcr das Streaming von Diagnose-Dumps " +
                        "und Ereignisdateien bereit"},
            {"DFW_STREAMMBEAN_STREAM_OP", "F\u00fchrt ein Streaming des angegebenen Handles aus"},
            {"DFW_CONFIGMBEAN_DESCRIPTION", "Dieses Konfigurations-MBean stellt Attribute f\u00fcr das Konfigurieren des " +
                        "Diagnose-Framework bereit"},
            {"DFW_CONFIGMBEAN_INCIDENT_CREATION_ENABLED", "Ereigniserstellung aktiviert/deaktiviert"},
            {"DFW_CONFIGMBEAN_INCIDENT_LOG_DETECTION_ENABLED", "Ereignis-Log-Filtererkennung aktiviert/deaktiviert"},
            {"DFW_CONFIGMBEAN_FLOOD_CONTROL_ENABLED", "Ereignis-Flood-Kontrolle aktiviert/deaktiviert"},
            {"DFW_CONFIGMBEAN_FLOOD_CONTROL_INCIDENT_COUNT", "Die Anzahl der Ereignisse, die mit demselben Problemschl\u00fcssel innerhalb eines " +
                        "Zeitraums auftreten k\u00f6nnen, der \u00fcber die Einstellung \"Flood-Kontrollereigniszeitraum\" vorgegeben wird"},
            {"DFW_CONFIGMBEAN_FLOOD_CONTROL_INCIDENT_TIME_PERIOD", "Zeitspanne der Flood-Kontrolle in Minuten"},
            {"DFW_CONFIGMBEAN_MAX_TOTAL_INCIDENT_SIZE", "Maximaler Speicherplatz, der f\u00fcr alle Ereignisse unter " +
                        "dem aktiven ADR-Hauptverzeichnis reserviert werden muss"},
            {"DFW_CONFIGMBEAN_MAX_TEMP_SIZE", "Maximaler tempor\u00e4rer Datentr\u00e4ger-Speicherplatz, der f\u00fcr alle manuellen Dumps reserviert werden muss"},
            {"DFW_CONFIGMBEAN_TEMP_CLEANUP_INTERVAL", "Cleanup-Intervall f\u00fcr tempor\u00e4ren Speicherplatz"},
            {"DFW_CONFIGMBEAN_RESERVED_MEMORY_KB", "Reservierter Speicher (in KB), der freigegeben wird, sobald ein OutOfMemoryError auftritt."},
            {"DFW_CONFIGMBEAN_USE_EXTERNAL_THREAD_COMMAND", "Verwendung von externem Thread Dump-Befehl aktiviert/deaktiviert"},
            {"DFW_CONFIGMBEAN_DUMPSAMPLING_ENABLED", "Sampling f\u00fcr Diagnose-Dump aktiviert/deaktiviert"},
            {"DFW_CONFIGMBEAN_DUMPSAMPLING_IDLE_WHEN_HEALTHY", "Dump Sampling wird nicht genutzt oder basiert nicht auf der Systemintegrit\u00e4t."},
            {"DFW_CONFIGMBEAN_DUMPSAMPLING_HEALTHY_PERIOD", "Der Mindestzeitraum, der zur Bestimmung der Systemintegrit\u00e4t verwendet wird"},
            {"DFW_CONFIGMBEAN_DUMPSAMPLING_SET_ENABLED", "Sampling f\u00fcr Diagnose-Dump aktivieren/deaktivieren"},
            {"DFW_CONFIGMBEAN_GET_DUMPSAMPLE", "Ruft den Deskriptor eines Diagnose-Dumps ab, der f\u00fcr periodisches Sampling konfiguriert ist"},
            {"DFW_CONFIGMBEAN_GET_DUMPSAMPLES", "Ruft ein Array von Deskriptoren f\u00fcr den Diagnose-Dump ab, die f\u00fcr periodisches Sampling konfiguriert sind"},
            {"DFW_CONFIGMBEAN_ADD_DUMPSAMPLE", "F\u00fcgt einen Diagnose-Dump f\u00fcr periodisches Sampling hinzu"},
            {"DFW_CONFIGMBEAN_UPDATE_DUMPSAMPLE", "Aktualisiert einen Diagnose-Dump, der f\u00fcr periodisches Sampling konfiguriert ist"},
            {"DFW_CONFIGMBEAN_REMOVE_DUMPSAMPLE", "Entfernt einen Diagnose-Dump, der f\u00fcr periodisches Sampling konfiguriert ist"},
            {"DFW_CONFIGMBEAN_DUMPSAMPLE_INFO", "Ein Deskriptor eines Diagnose-Dumps f\u00fcr periodisches Sampling"},
            {"DFW_CONFIGMBEAN_DUMPSAMPLE_NAME", "Der Name f\u00fcr das Diagnose-Dump-Sampling"},
            {"DFW_CONFIGMBEAN_UNCAUGHT_EXCEPTION_ENABLED", "Erfassung nicht abgefangener Ausnahmen aktiviert/deaktiviert"},
            {"DFW_CONFIGMBEAN_PROBLEM_KEY_FILTERS", "Gruppe konfigurierter Problemschl\u00fcsselfilter"},
            {"DFW_CONFIGMBEAN_PROBLEM_KEY_FILTER_ID", "Ruft den Problemschl\u00fcsselfilter ab, der der angegebenen Filter-ID zugeordnet ist"},
            {"DFW_CONFIGMBEAN_REMOVE_PROBLEM_KEY_FILTER", "Entfernt den Problemschl\u00fcsselfilter, der der angegebenen Filter-ID zugeordnet ist"},
            {"DFW_CONFIGMBEAN_ADD_PROBLEM_KEY_FILTER", "F\u00fcgt einen neuen Problemschl\u00fcsselfilter mit dem angegebenen Filtermuster (d. h. " +
                        "SOA-4500.*) hinzu. Hierbei wird eine ID f\u00fcr den hinzugef\u00fcgten Filter zur\u00fcckgegeben"},
           {DiagnosticsCategory.MEMORY.toString(), "Speicher"},
           {DiagnosticsCategory.PERFORMANCE.toString(), "Performance"},
           {DiagnosticsCategory.CONFIGURATION.toString(), "Konfiguration"},
           {DiagnosticsCategory.LOGGING.toString(), "Logging"},
           {DiagnosticsCategory.NETWORK.toString(), "Netzwerkbetrieb"},
           {DiagnosticsCategory.PROCESS.toString(), "Prozess"},
           {DiagnosticsCategory.PORTS.toString(), "Ports"},
           {DiagnosticsCategory.TIMEOUT.toString(), "Timeouts"},
           {DiagnosticsCategory.THREADS.toString(), "Threads"},
           {DiagnosticsCategory.TOPOLOGY.toString(), "Topologie"},
           {DiagnosticsCategory.OTHER.toString(), "Weitere"},
           
           // Field Descriptions for ArgumentDescriptorType
           {"DFW_ARGUMENT_DESCRIPTOR_TYPE_FIELDS", new String[] {"Name", "Typ", "Beschreibung"}},
           
           // Field Descriptions for CompositeDumpDescriptorType
           {"DFW_COMPOSITE_DUMP_DESCRIPTOR_TYPE_FIELD_DESCRIPTIONS", 
               new String[] {"Name", "Beschreibung", "Typ", "Kategorien", "Obligatorische Argumente", "Optionale Argumente", 
                       "Anwendbare Topologieknoten", "Anwendbare Topologieknotentypen"
               }},
           
           // Field Descriptions for IncidentCompositeType
           {"DFW_INCIDENT_COMPOSITE_TYPE_FIELD_DESCRIPTIONS", 
               new String[] {"Vorfall-ID", "Zeitpunkt des Vorfalls", "Fehlermeldung", "Vorfallquelle", "Ausf\u00fchrungskontext-ID", 
                       "Vorfallstatus", "Vorfallbeschreibung", "Problemschl\u00fcssel", "Auswirkungen"
               }},
           
           // Field Descriptions for IncidentSummaryCompositeType
           {"DFW_INCIDENT_SUMMARY_COMPOSITE_TYPE_FIELD_DESCRIPTIONS", 
               new String[] {"Vorfall-ID", "Zeitpunkt des Vorfalls", "Vorfallstatus", "Problemschl\u00fcssel"}},
           
           // Descriptions for Commonly Used Arguments
           {"oracle.dfw.ADRBase_description", "ADR-Basispfad"},
           {"oracle.dfw.ADRHome_description", "ADR-Standardverzeichnis"},
           {"oracle.dfw.incidentId_description", "Ereignis-ID"},
           {"oracle.dfw.problemKey_description", "Problemschl\u00fcssel"},
           {"oracle.dfw.appName_description", "Anwendungsname"},
           {"oracle.dfw.dumpArguments_description", "Dumpargumente"},
      
    };
}
