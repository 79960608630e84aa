/*
 * Supplies the default English texts of the diagnostics framework messages as a ListResourceBundle
 * keyed by DFW message ids. ListResourceBundle takes its key-value pairs from getContents, which
 * hands it the static contents table. Help texts sit under the id joined with the CAUSE or ACTION
 * suffix inherited from DiagnosticsMessageKeys, so "DFW-40004" + CAUSE is the key
 * "DFW-40004-CAUSE". DiagnosticsConfigurationException formats a row as the id, ": ", and then the
 * text with its {n} tokens filled in, and falls back to the bare id when the key is missing. The
 * framework logger is created with this bundle's class name, so log calls can pass ids instead of
 * text.
 */
package oracle.dfw.resource;

import java.util.ListResourceBundle;

/**
 * The default (English) message text for the diagnostics messages. The locale variants fall back
 * to this bundle for any id they do not hold.
 */
public class DiagnosticsResourceBundle extends ListResourceBundle
    implements DiagnosticsMessageKeys
{
    /**
     * ListResourceBundle calls this when it builds its key lookup, and serves every getString or
     * getObject from that lookup. Each row must therefore be a two-element pair with a String key;
     * a row of another shape makes the bundle fail to load.
     */
    @Override
    public Object[][] getContents()
    {
        // This returns the shared static table itself, so every instance of the bundle sees the
        // same rows.
        return contents;
    }

    /**
     * Each key should appear once, because ListResourceBundle puts the rows into a map in order
     * and a repeated key replaces the earlier row without any error. The id ranges in the block
     * comments group the rows by area, and a message's CAUSE and ACTION rows follow it directly.
     * Texts that go through MessageFormat follow its pattern rules: {0}, {1} and so on are
     * replaced by the tokens in order, and a single quote starts a quoted section, so a literal
     * quote must be written as two. A CAUSE or ACTION text may take tokens as well, as the
     * DFW-40112 cause does. The comma after the last row is legal in a Java array initializer, so
     * new rows can be added at the end.
     */
    static final Object[][] contents =
    {
        { "oracle.core.ojdl.logging.MessageIdKeyResourceBundle", "" },

        /* 40000-40011: Dump handling */
        { "DFW-40000", "Diagnostic dump {0} was registered with system scope." },
        { "DFW-40001", "Diagnostic dump {0} was registered with the scope of application {1}." },
        { "DFW-40003", "Executing diagnostic dump {0}" },
        { "DFW-40004", "The requested diagnostic dump {0} is not known." },
        { "DFW-40004" + CAUSE, "Either the diagnostic dump {0} is not registered or the name given is wrong." },
        { "DFW-40004" + ACTION, "Make sure that a valid dump name is given." },
        { "DFW-40005", "The mandatory dump argument {0} was not given." },
        { "DFW-40005" + CAUSE, "A dump was requested to run without all of its mandatory arguments." },
        { "DFW-40005" + ACTION, "Make sure that all mandatory arguments are given." },
        { "DFW-40006", "ignoring dump argument {0} because it is not defined for diagnostic dump {1}" },
        { "DFW-40006" + CAUSE, "The dump does not take the given argument." },
        { "DFW-40006" + ACTION, "Give only the arguments the dump defines." },
        { "DFW-40007", "The diagnostic dump argument {0} must be of type {1}." },
        { "DFW-40007" + CAUSE, "The given argument is of the wrong type." },
        { "DFW-40007" + ACTION, "Check that the arguments are of the right types." },
        { "DFW-40008", "failure executing diagnostic dump {0}" },
        { "DFW-40008" + CAUSE, "An error occurred while the dump was running." },
        { "DFW-40008" + ACTION, "See the process logs for more information." },
        { "DFW-40009", "failure creating the dump file" },
        { "DFW-40009" + CAUSE, "An error occurred while the dump file was created." },
        { "DFW-40009" + ACTION, "See the underlying error for the root cause and the process logs for more information." },
        { "DFW-40010", "failure registering the Java Flight Recorder diagnostic dump" },
        { "DFW-40011", "The dump {0} cannot be run manually." },
        { "DFW-40011" + CAUSE, "Dumps that are meant to run synchronously when an incident is created cannot be run manually." },
        { "DFW-40011" + ACTION, "No action is needed." },

        /* 40100-40131: Incident handling */
        { "DFW-40100", "failure creating the ADR base directory {0}" },
        { "DFW-40100" + CAUSE, "An error occurred creating the ADR base directory that holds the captured diagnostic data. This can be due to file or process permissions." },
        { "DFW-40100" + ACTION, "Check that the process is allowed to create the directory." },
        { "DFW-40101", "An incident was signalled with the incident facts: {0}" },
        { "DFW-40102", "failure processing the rules of incident {0}" },
        { "DFW-40102" + CAUSE, "An error occurred while the incident rules were processed." },
        { "DFW-40102" + ACTION, "See the underlying error for the root cause and the process logs for more information." },
        { "DFW-40103", "failure executing a dump while creating incident {0}" },
        { "DFW-40103" + CAUSE, "An error occurred while the diagnostic dump was running." },
        { "DFW-40103" + ACTION, "See the underlying error for the root cause and the process logs for more information." },
        { "DFW-40104", "incident {0} created with problem key \"{1}\"" },
        { "DFW-40105", "failure executing dump {0} while creating incident {1}" },
        { "DFW-40105" + CAUSE, "An error occurred while the dump was running." },
        { "DFW-40105" + ACTION, "See the underlying error for the root cause and the process logs for more information." },
        { "DFW-40106", "failure loading the diagnostic rules schema {0}" },
        { "DFW-40106" + CAUSE, "The diagnostic rules schema could not be loaded." },
        { "DFW-40106" + ACTION, "Check that the given schema exists and can be read." },
        { "DFW-40107", "failure parsing the diagnostic rules" },
        { "DFW-40107" + CAUSE, "The diagnostic rules do not conform to the schema." },
        { "DFW-40107" + ACTION, "Correct the diagnostic rules XML file so that it is valid." },
        { "DFW-40108", "invalid diagnostic rules document" },
        { "DFW-40108" + CAUSE, "The diagnostic rules document holds invalid elements." },
        { "DFW-40108" + ACTION, "See the underlying error for the root cause and the process logs for more information." },
        { "DFW-40109", "failure writing and registering the readme file of incident {0} with ADR" },
        { "DFW-40109" + CAUSE, "A problem occurred registering the readme file. This does not affect the data of the related diagnostic dump." },
        { "DFW-40109" + ACTION, "Make sure that the process writing the readme file has enough privileges." },
        { "DFW-40110", "failure parsing the XML file" },
        { "DFW-40110" + CAUSE, "The XML returned by the ADRCI show incidents command could not be parsed." },
        { "DFW-40110" + ACTION, "See the process logs for more information." },
        { "DFW-40111", "failure finding the incident id and path in the adrci output \"{0}\"" },
        { "DFW-40111" + CAUSE, "Error running the command that creates an incident with ADRCI." },
        { "DFW-40111" + ACTION, "Check that the adrci command line tool can be run from the command line." },
        { "DFW-40112", "failure executing the adrci commands \"{0}\"" },
        { "DFW-40112" + CAUSE, "Error executing the adrci commands; the following errors were found: \"{0}\"" },
        { "DFW-40112" + ACTION, "Check that the adrci command line tool can be run from the command line." },
        { "DFW-40113", "failure executing the adrci commands. adrci returned \"{0}\"" },
        { "DFW-40113" + CAUSE, "Error executing the adrci commands." },
        { "DFW-40113" + ACTION, "Check that the adrci command line tool can be run from the command line." },
        { "DFW-40114", "The ADR product id is longer than the maximum allowed length ({0})." },
        { "DFW-40114" + CAUSE, "The given ADR product id is too long." },
        { "DFW-40114" + ACTION, "The given ADR product id will be truncated automatically. No other action is needed." },
        { "DFW-40115", "The ADR instance id is longer than the maximum allowed length ({0})." },
        { "DFW-40115" + CAUSE, "The given ADR instance id is too long." },
        { "DFW-40115" + ACTION, "The ADR instance id will be truncated automatically. No other action is needed." },
        { "DFW-40116", "failure creating the incident" },
        { "DFW-40116" + CAUSE, "An error occurred while an incident was created." },
        { "DFW-40116" + ACTION, "See the underlying error for the root cause and the process logs for more information." },
        { "DFW-40117", "Invalid fact name \"{0}\" given for rule \"{1}\"" },
        { "DFW-40118", "ADR incident creation is disabled. The incident was not created." },
        { "DFW-40119", "cannot add file {0} to incident {1} because its name is longer than the maximum of {2} characters" },
        { "DFW-40119" + CAUSE, "The given file name is longer than ADR allows." },
        { "DFW-40119" + ACTION, "Give a file name no longer than the allowed maximum." },
        { "DFW-40120", "failure initializing the log filter for incident detection" },
        { "DFW-40121", "failure creating an incident from the WLDF notification" },
        { "DFW-40122", "incident {0} does not exist" },
        { "DFW-40123", "file {0} is not registered with incident {1}" },
        { "DFW-40123" + CAUSE, "The given file name is not associated with the incident" },
        { "DFW-40123" + ACTION, "Give the name of a file registered with the incident" },
        { "DFW-40124", "failure adding file {0} to incident {1}" },
        { "DFW-40125", "incident flood controlled with problem key \"{0}\"" },
        { "DFW-40126", "cannot create incident with problem key \"{0}\" because the disk space set aside "
            + "for incidents is used up. The configured maximum is {1} bytes and {2} bytes are used" },
        { "DFW-40127", "incidents filtered with problem key \"{0}\"" },
        { "DFW-40128", "invalid problem key filter pattern \"{0}\"" },
        { "DFW-40129", "failure parsing the incident query \"{0}\"" },
        { "DFW-40130", "failure loading the custom rules file \"{0}\": {1}" },
        { "DFW-40131", "the version of the ADR binaries in use is not compatible with the existing "
            + "ADR data files. Backing up the existing data from {0} to {1}" },

        /* 40200-40210: Configuration */
        { "DFW-40200", "failure loading the diagnostics configuration schema {0}" },
        { "DFW-40200" + CAUSE, "The diagnostics configuration schema could not be loaded. See the underlying exception for the root cause." },
        { "DFW-40200" + ACTION, "Check that the given schema exists and can be read." },
        { "DFW-40201", "failure parsing the diagnostics configuration" },
        { "DFW-40201" + CAUSE, "The diagnostics configuration document does not conform to the schema." },
        { "DFW-40201" + ACTION, "Correct the diagnostics configuration XML file so that it is valid." },
        { "DFW-40202", "failure creating the diagnostics configuration XML file" },
        { "DFW-40203", "failure initializing the diagnostics security context" },
        { "DFW-40204", "invalid ADR base path {0}" },
        { "DFW-40204" + CAUSE, "The path given for the ADR base directory is not valid." },
        { "DFW-40204" + ACTION, "Give a valid path for the ADR base directory in the form diag/<productType>/<productId>/<instanceId>" },
        { "DFW-40205", "failure loading the diagnostics framework configuration file {0}; the default configuration will be used." },
        { "DFW-40206", "failure registering the diagnostic rules file {0}" },
        { "DFW-40207", "Failure getting the WebSphere cell name to use as ADR product id; defaulting to 'cell'" },
        { "DFW-40208", "failure setting the default uncaught exception handler" },
        { "DFW-40209", "SYNCHRONOUS dump {0} cannot be configured for sampling" },
        { "DFW-40210", "Not allowed to configure {0} for sampling" },
    };
}
