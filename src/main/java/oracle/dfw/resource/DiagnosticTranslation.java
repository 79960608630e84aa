/*
 * Supplies the English text for the diagnostic framework as key/value pairs in one static table.
 * The text covers labels, dump and argument descriptions, notification and command messages, MBean
 * attribute and operation descriptions, and composite-type field descriptions. Callers reach it
 * through the standard ResourceBundle lookup under this class's fully qualified name.
 * ListResourceBundle then reads getContents to build its key map, and serves getString,
 * getStringArray or getObject from that map. Most values are plain strings, some hold numbered
 * placeholders in java.text.MessageFormat syntax, and four are String arrays.
 */
package oracle.dfw.resource;

import java.util.ListResourceBundle;

import oracle.dfw.common.DiagnosticsCategory;

/**
 * This class is a ListResourceBundle whose name has no locale suffix, so it acts as the base
 * bundle of its family. ResourceBundle.getBundle returns it for a locale that has no more specific
 * class or properties file under the same base name. It also serves as the parent that supplies
 * any key a locale-specific bundle leaves out. Only getContents has to be written here, because
 * ListResourceBundle provides key lookup, key enumeration and the fall-back to the parent.
 */
public class DiagnosticTranslation extends ListResourceBundle
  implements DiagnosticConstants
{
  /**
   * Returns the contents table itself, the same array object on every call and on every instance,
   * rather than building a new one. ListResourceBundle reads it when a key is first needed and
   * turns each two-element row into a map entry, with column 0 as the key and column 1 as the
   * value. That lookup requires every key to be a String and rejects a null key or a null value
   * with a NullPointerException. Any row added to the table must therefore keep both columns
   * non-null and the first one a String.
   */
  @Override
  public Object[][] getContents() 
  {
    // The array is static and final, so it is fully built during class initialization, before any
    // instance can call this method. Every instance of this bundle therefore reads the same rows.
    return contents; 
  }

  /**
   * Each row is written as {key, value}. The rows are created once, when the class is initialized,
   * and that includes the DiagnosticsCategory rows. Their keys are whatever toString returns for
   * each constant at that moment, so they follow the enum's string form rather than a fixed
   * literal. A value with {0} or {1} is a pattern whose arguments are substituted by number. For
   * example, DFW_INCIDENT_MANAGER_NOTIF_DESC puts its first argument after "Incident" and its
   * second after "Problem Key". In a row that is passed through MessageFormat, a literal single
   * quote must be written as two quotes, because MessageFormat treats a single quote as the start
   * of quoted text. The four String[] rows must be read with getStringArray or getObject, since
   * getString casts the value to String and throws a ClassCastException for an array.
   */
  static final Object[][] contents = 
  {
     // General labels
  {"DFW_ARGUMENT_DESCRIPTOR", "Argument Descriptor"},
  {"DFW_ARGUMENT_DESCRIPTORS", "Argument Descriptors"},
  {"DFW_ARGUMENTS", "ARGUMENTS"},
  {"DFW_APPLICABLE_TOPOLOGY_NODE_TYPES", "APPLICABLE TOPOLOGY NODE TYPES"},
  {"DFW_APPLICABLE_TOPOLOGY_NODES", "APPLICABLE TOPOLOGY NODES"},
  {"DFW_DESCRIPTION", "DESCRIPTION"},
  {"DFW_DUMP_DESCRIPTOR", "Dump Descriptor"},
  {"DFW_INCIDENT", "Incident"},
  {"DFW_INCIDENT_SUMMARY", "Incident Summary"},
  {"DFW_NAME", "NAME"},
  {"DFW_SYNOPSIS", "SYNOPSIS"},
  {"DFW_TYPE", "TYPE"},

  // Text associated with dump descriptors
  {"DFW_JFRDUMP_DESCRIPTION", "Dumps the active JRockit Flight Recording."},
  {"DFW_ECIDCTX_ECID_ARG", "Execution context identifier to dump"},
  {"DFW_ECIDCTX_DESCRIPTION", "Dumps the data associated with a specific Execution Context " +
     "identifier if specified otherwise all available Execution Context identifers will be dumped."},
  {"DFW_THREADS_DESCRIPTION", "Dumps summary statistics about the threads running in a " +
     "JVM as well as performing a full thread dump."},
  {"DFW_THREADS_TIMING_ARG", "Java Thread Timing Information"},
  {"DFW_THREADS_CONTEXT_ARG", "Java Thread Execution Context Information"},
  {"DFW_THREADS_PROGRESSIVE_ARG", "Java Progressive Thread Dump"},
  {"DFW_THREADS_STACKTRACE_DEPTH_ARG", "Maximum depth of stacktraces"},
  {"DFW_THREADS_SAMETHRGRP_ARG", "Dumps Java Threads of same group of the executeDump thread"},
  {"DFW_THREADS_THRESHOLD_ARG", "Progressive Thread Dump threshold increment in milliseconds"},
  {"DFW_THREADS_EXTERNAL_ARG", "Overrides the default configurations and uses external JVM " +
     "utilities to perform thread dump"},
  {"DFW_THREADS_IDS_ARG", "A list of thread IDs, separated by comma, for which the " +
     "associated threads to be dumped."},
  {"DFW_THREADS_EVENT_ARG", "DMS Event Stack and Sensor Information"},
  {"DFW_WLDF_DESCRIPTION", "Dumps the WLDF (WebLogic Diagnostics Framework) server image dump."},
  {"DFW_CLASSHISTOGRAM_DESCRIPTION", "Dumps a JVM class histogram, the output of which " +
    "will vary depending on the JVM vendor."},
  {"DFW_CLASSHISTOGRAM_MODE_ARG", "Java class histogram mode: CLASSHISTOGRAM or HEAP " +
      "(default is CLASSHISTOGRAM)"},
  {"DFW_DMS_METRICS_DESCRIPTION", "Dumps DMS (Dynamic Monitoring Service) metrics."},
  {"DFW_DMS_CONFIGURATION_DESCRIPTION", "Dumps the DMS (Dynamic Monitoring Service) configuration."},
  {"DFW_HTTP_REQUESTS_DESCRIPTION", "Dumps a summary of the currently active http requests."},
  {"DFW_HTTP_REQUESTS_NOTRACK", "HTTP Requests are not being tracked. To enable HTTP request " +
    "tracking enable the DMS oracle.dms.event.HTTPRequestTrackerDestination in dms_config.xml."},
  {"DFW_HTTP_REQUESTS_ECID_ARG", "Execution context identifier of HTTP request to dump"},
  {"DFW_DMS_METRICS_DUMP_ARG", "How much to dump"},
  {"DFW_DMS_METRICS_FORMAT_ARG", "Format of the dump output; raw or xml"},
  {"DFW_DMS_METRICS_NOUN_TYPE_ARG", "Type of DMS noun"},
  {"DFW_DMS_METRICS_NAME_ARG", "Name of DMS noun or metric"},
  {"DFW_DMS_METRICS_SERVER_ARG", "Server names"},
  {"DFW_ONS_DESCRIPTION", "Dumps Oracle Notification Service (ONS) state and statistics."},
  {"DFW_ONS_LOCAL_ARG", "Only get local diagnostics or farm wide diagnostics. Defaults to true (local)"},
  {"DFW_ONS_TIMEOUT_ARG", "Timeout (in seconds) to wait for responses. Defaults to 10."},
  {"DFW_ONS_COMPONENTS_ARG", "The components to get diagnostics for. Available values are: {0}"},
  {"DFW_DUMPSAMPLEARCHIVE_SAMPLENAME_ARG", "Name of the Diagnositc Dump that is currently " +
    "configured for sampling"},
  {"DFW_DUMPARCHIVE_DESCRIPTION", "Dumps the Diagnostic Dump Archives."},

  // Text associated with messages sent through standard notifications
  {"DFW_INCIDENT_MANAGER_NOTIFICATION", "Notification sent when a diagnostic incident has been created"},
  {"DFW_INCIDENT_MANAGER_NOTIF_DESC", "Incident {0} created with Problem Key {1}"},
  
  // Text that is associated with WLST commands
  {"DFW_WLST_NOT_CONNECTED", "Not connected to a server. This command requires a connection to a server."},
  {"DFW_WLST_MISSING_ARGUMENT", "This command requires a value for argument \"{0}\"."},
  {"DFW_WLST_MISSING_ARGUMENT_1", "Argument \"{0}\" requires a value for argument \"{1}\"."},
  {"DFW_WLST_UNEXPECTED_PARAM", "The argument \"{0}\" is not valid for this command."},
  {"DFW_WLST_EXECUTEDUMP_IO", "An IOException has occurred during the {0} operation."
    + " Use the command \"dumpStack()\" for more information."},
  {"DFW_WLST_EXECUTEDUMP", "No dump information was found using the parameters provided."},
  {"DFW_WLST_INCIDENT_MGR_DISABLED", "The server, \"{0}\", cannot be found, or the incident management is disabled. Check server logs for details."},
  {"DFW_WLST_DESCRIBEDUMP_MSG", "Use the command describeDump(name='<dumpName>') for help on a specific dump."},
  {"DFW_WLST_WRONG_SERVER", "The \"{0}\" parameter is not valid on this server. The domain "
    + "MBeanServer is not available on a managed server, connect to the AdminServer."},
  {"DFW_WLST_SERVER_NOT_FOUND", "The server, \"{0}\", cannot be found."},
  {"DFW_WLST_MORE_ARGUMENTS_NEED", "This command, \"{0}\", requires more arguments."},
  {"DFW_WLST_MAN_SERVER", "You are connected to a managed server." 
     + " You must be connected to the AdminServer to specify a server name."},
  {"DFW_WLST_UNSUPPORTED_SERVER", "The 'server' parameter is not supported on this platform."},
  {"DFW_WLST_ORACLEADMINSERVER_NOT_UP", "The OracleAdminServer managed server must be up to use this command."},
  {"DFW_WLST_NO_INCIDENTS_FOUND", "No incidents found."},
  {"DFW_WLST_AGGREGATED_INCIDENT_NUMBER", "Aggregated incident \"{0}\" created, containing the following incidents:"},
  {"DFW_RELOAD_SUCCESS", "Successfully reloaded the following custom rules files:"},
  {"DFW_RELOAD_FAILURE", "Failure reloading the following custom rules files:"},
  
  // Diagnostic Framework MBeans
  {"DFW_DUMPMXBEAN_DESCRIPTION", "The Diagnostic Framework Dump Manager MBean provides " +
    "attributes and operations for querying and executing Diagnostic Dumps"},
  {"DFW_DUMPMXBEAN_GET_DUMP_PATH", "The temporary path used to store dump output"},
  {"DFW_DUMPMXBEAN_GET_SYS_DUMPS", "The list of system scoped diagnostic dumps"},
  {"DFW_DUMPMXBEAN_GET_APP_DUMPS", "The list of dumps scoped to the specified application"},
  {"DFW_DUMPMXBEAN_GET_DUMP_CONTENTS", "Returns a token that can be used, with the Streaming MBean, to retrieve the specified dump file"},
  {"DFW_DUMPMXBEAN_EXECUTE_DUMP", "Executes the specified Diagnostic Dump"},
  {"DFW_DUMPMXBEAN_EXECUTE_DUMP_INCIDENT", "Executes the specified Diagnostic Dump adding the dump output to the specified Incident"},
  {"DFW_DUMPMXBEAN_EXECUTE_DUMP_INCIDENT_ADR", "Executes the specified Diagnostic Dump adding the dump output to the specified " +
     "Incident in the specified ADR Home"},

  {"DFW_INCIDENTMXBEAN_DESCRIPTION", "The Diagnostic Framework Incident Manager MBean" +
     " provides attributes and operations for managing Problems and Incidents"},
  {"DFW_INCIDENTMXBEAN_ADD_INC_FILE", "Adds a file to the specified Incident in the default " +
     "ADR Home"},
  {"DFW_INCIDENTMXBEAN_ADD_INC_FILE_ADR", "Adds a file to the specified Incident in the " +
     "specified ADR Home"},
  {"DFW_INCIDENTMXBEAN_CREATE_INCIDENT", "Creates an incident using the specified " +
    "information to determine the set of diagnostics to capture"},
  {"DFW_INCIDENTMXBEAN_CREATE_INCIDENT_ADR", "Creates an incident using the specified " +
    "information to determine the set of diagnostics to capture. The Incident will be " +
    "created in the specified ADR Home"},
  {"DFW_INCIDENTMXBEAN_GET_ADR_BASE", "The ADR Base location"},
  {"DFW_INCIDENTMXBEAN_GET_ADR_HOME", "The default ADR Home location"},
  {"DFW_INCIDENTMXBEAN_GET_ADR_HOME_ABS_PATH", "The default ADR Home location as an " +
    "absolute path"},
  {"DFW_INCIDENTMXBEAN_GET_ADR_HOMES", "The list of available ADR Homes"},
  {"DFW_INCIDENTMXBEAN_GET_ADR_HOMES_ABS_PATH", "The list of available ADR Homes, as " +
    "absolute paths"},
  {"DFW_INCIDENTMXBEAN_GET_ADR_INSTANCE_ID", "Converts the input string to a valid ADR " +
    "Instance Id"},
  {"DFW_INCIDENTMXBEAN_GET_ADR_ORACLE_HOME", "The Oracle Home location that is being used " +
    "to access the ADR binaries"},
  {"DFW_INCIDENTMXBEAN_GET_ADR_PRODUCT_ID", "Converts the input string to a valid ADR " +
    "Product Id"},
  {"DFW_INCIDENTMXBEAN_GET_INCIDENT", "Returns the Incident with the specified Id, in the " +
    "default ADR Home"},
  {"DFW_INCIDENTMXBEAN_GET_INCIDENT_ADR", "Returns the Incident with the specified Id, " +
    "in the specified ADR Home"},
  {"DFW_INCIDENTMXBEAN_GET_INCIDENTS", "Returns all Incidents that are associated with the " +
    "specified Problem Id, in the default ADR Home"},
  {"DFW_INCIDENTMXBEAN_GET_INCIDENTS_ADR", "Returns all Incidents that are associated " +
    "with the specified Problem Id, in the specified ADR Home"},
  {"DFW_INCIDENTMXBEAN_GET_PROBLEM", "Returns the Problem with the specified Id, in the " +
    "default ADR Home"},
  {"DFW_INCIDENTMXBEAN_GET_PROBLEM_ADR", "Returns the Problem with the specified Id, in the" +
    " specified ADR Home"},
  {"DFW_INCIDENTMXBEAN_GET_PROBLEMS", "All Problems in the default ADR Home"},
  {"DFW_INCIDENTMXBEAN_GET_PROBLEMS_ADR", "Returns all Problems in the specified ADR Home"},
  {"DFW_INCIDENTMXBEAN_GET_INC_FILE_CONTENTS", "Returns a token that can be used, with " +
    "the Streaming MBean, to retrieve the specified incident file"},
  {"DFW_INCIDENTMXBEAN_GET_INC_FILE_CONTENTS_ADR", "Returns a token that can be used," +
    " with the Streaming MBean, to retrieve the specified incident file in the specified " +
    "ADR Home"},
  {"DFW_INCIDENTMXBEAN_QUERY_INCIDENTS", "Queries Incidents using the given query string"},
  {"DFW_INCIDENTMXBEAN_GET_ZIPPED_INCIDENT", "Returns a token that can be used, with the " +
    "Streaming MBean, to retrieve a zip of the specified incident"},
  {"DFW_INCIDENTMXBEAN_RELOAD_CUSTOM_RULES", "Reloads the named or all custom diagnostic rules"},

  {"DFW_INCIDENTPROXYMXBEAN_DESCRIPTION", "The Diagnostic Framework Incident Manager MBean " +
    "provides attributes and operations for managing Problems and Incidents across the " +
    "entire domain"},
  {"DFW_INCIDENTPROXYMXBEAN_ADD_INC_FILE", "Adds a file to the specified incident in the " +
    "specified servers default ADR Home"},
  {"DFW_INCIDENTPROXYMXBEAN_ADD_INC_FILE_ADR", "Adds a file to the specified incident in " +
    "the specified ADR Home on the specified server"},
  {"DFW_INCIDENTPROXYMXBEAN_CREATE_INCIDENT", "Creates an incident, on the specified " +
    "server, using the specified information to determine the set of diagnostics to capture"},
  {"DFW_INCIDENTPROXYMXBEAN_CREATE_INCIDENT_ADR", "Creates an incident, on the specified " +
    "server, using the specified information to determine the set of diagnostics to capture." +
    " The Incident will be created in the specified ADR Home"},
  {"DFW_INCIDENTPROXYMXBEAN_GET_ADR_HOMES", "The list of ADR Homes across all servers"},
  {"DFW_INCIDENTPROXYMXBEAN_GET_INCIDENT", "Returns the Incident with the specified Id in the " +
    "specified servers default ADR Home"},
  {"DFW_INCIDENTPROXYMXBEAN_GET_INCIDENT_ADR", "Returns the Incident with the specified Id " +
    "in the specified ADR Home on the specified server"},
  {"DFW_INCIDENTPROXYMXBEAN_GET_INCIDENTS", "Returns all incidents that are associated " +
    "with the specified Problem Id, in the specified servers default ADR Home"},
  {"DFW_INCIDENTPROXYMXBEAN_GET_INCIDENTS_ADR", "Returns all incidents that are associated " +
    "with the specified Problem Id in the specified ADR Home on the specified servers"},
  {"DFW_INCIDENTPROXYMXBEAN_GET_PROBLEM", "Returns the Problem with the specified Id in the " +
    "specified servers default ADR Home"},
  {"DFW_INCIDENTPROXYMXBEAN_GET_PROBLEM_ADR", "Returns the Problem with the specified Id in " +
    "the specified ADR Home on the specified server"},
  {"DFW_INCIDENTPROXYMXBEAN_GET_PROBLEMS", "Returns all Problems in each servers default " +
    "ADR Home"},
  {"DFW_INCIDENTPROXYMXBEAN_GET_PROBLEMS_ADR", "Returns all Problems in the specified " +
    "ADR Home on each server"},
  {"DFW_INCIDENTPROXYMXBEAN_GET_PROBLEMS_SERVER", "Returns all Problems in the specified " +
    "servers default ADR Home"},
  {"DFW_INCIDENTPROXYMXBEAN_GET_PROBLEMS_SERVER_ADR", "Returns all Problems in the specified " +
    "ADR Home on the specified server"},
  {"DFW_INCIDENTPROXYMXBEAN_GET_INC_FILE_CONTENTS", "Returns a token that can be used, " +
    "with the Streaming MBean, to retrieve the specified incident file from the specified" +
    " servers default ADR Home"},
  {"DFW_INCIDENTPROXYMXBEAN_GET_INC_FILE_CONTENTS_ADR", "Returns a token that can be used," +
    " with the Streaming MBean, to retrieve the specified incident file from the specified" +
    " ADR Home on the specified server"},
  {"DFW_INCIDENTPROXYMXBEAN_QUERY_INCIDENTS", "Queries incidents using the given query"},
  {"DFW_INCIDENTPROXYMXBEAN_AGGREGATE_INCIDENTS", "Creates an aggregated incident containing " +
     "the incidents returned from the given query"},
  {"DFW_INCIDENTPROXYMXBEAN_AGGREGATE_SINGLE_INCIDENT", "Query returned a single incident; aggregated " +
     "incidents are only created when there are at least two incidents."},

  {"DFW_STREAMMBEAN_DESCRIPTION", "The Diagnostic Framework Streaming MBean provides a way " +
    "to stream diagnostic dump and incident files"},
  {"DFW_STREAMMBEAN_STREAM_OP", "Performs a streaming operation on the given handle"},

  {"DFW_CONFIGMBEAN_DESCRIPTION", "This configuration MBean provides attributes for " +
    "configuring the Diagnostic Framework"},
  {"DFW_CONFIGMBEAN_INCIDENT_CREATION_ENABLED", "Incident creation enabled/disabled"},
  {"DFW_CONFIGMBEAN_INCIDENT_LOG_DETECTION_ENABLED", "Incident log filter detection enabled/disabled"},
  {"DFW_CONFIGMBEAN_FLOOD_CONTROL_ENABLED", "Incident flood control enabled/disabled"},
  {"DFW_CONFIGMBEAN_FLOOD_CONTROL_INCIDENT_COUNT", "The number of incidents that can occur " +
    "with the same problem key within the time period specified by the 'flood control " +
    "incident time period' setting"},
  {"DFW_CONFIGMBEAN_FLOOD_CONTROL_INCIDENT_TIME_PERIOD", "The time span of flood control in minutes"},
  {"DFW_CONFIGMBEAN_MAX_TOTAL_INCIDENT_SIZE", "Maximum disk space to set aside for all " +
    "incidents under the active ADR Base"},
  {"DFW_CONFIGMBEAN_MAX_TEMP_SIZE", "Maximum temporary disk space to set aside for all manual dumps"},
  {"DFW_CONFIGMBEAN_TEMP_CLEANUP_INTERVAL", "Temporary space cleanup interval"},
  {"DFW_CONFIGMBEAN_RESERVED_MEMORY_KB", "Reserved memory, in KB, that will be released when " +
    "an OutOfMemoryError occurs."},
  {"DFW_CONFIGMBEAN_USE_EXTERNAL_THREAD_COMMAND", "Use of external thread dump command enabled/disabled"},
  {"DFW_CONFIGMBEAN_DUMPSAMPLING_ENABLED", "Diagnostic Dump Sampling enabled/disabled"},
  {"DFW_CONFIGMBEAN_DUMPSAMPLING_IDLE_WHEN_HEALTHY", "Dump Sampling is idle or not based on the system's health."},
  {"DFW_CONFIGMBEAN_DUMPSAMPLING_HEALTHY_PERIOD", "The minimum period that is used for determining the system's health"},
  {"DFW_CONFIGMBEAN_DUMPSAMPLING_SET_ENABLED", "Enable/Disable Diagnostic Dump Sampling"},
  {"DFW_CONFIGMBEAN_GET_DUMPSAMPLE", "Gets the descriptor of a diagnostic dump that are configured for periodic sampling"},
  {"DFW_CONFIGMBEAN_GET_DUMPSAMPLES", "Gets an array of descriptors of the diagnostic dump that are configured for periodic sampling"},
  {"DFW_CONFIGMBEAN_ADD_DUMPSAMPLE", "Adds a diagnostic dump for periodic sampling"},
  {"DFW_CONFIGMBEAN_UPDATE_DUMPSAMPLE", "Updates a diagnostic dump that is configured for periodic sampling"},
  {"DFW_CONFIGMBEAN_REMOVE_DUMPSAMPLE", "Removes a diagnostic dump that is configured for periodic sampling"},
  {"DFW_CONFIGMBEAN_DUMPSAMPLE_INFO", "A descriptor of a diagnostic dump for periodic sampling"},
  {"DFW_CONFIGMBEAN_DUMPSAMPLE_NAME", "The name of the diagnostic dump sampling"},
  {"DFW_CONFIGMBEAN_UNCAUGHT_EXCEPTION_ENABLED", "Uncaught exception detection enabled/disabled"},
  {"DFW_CONFIGMBEAN_PROBLEM_KEY_FILTERS", "Set of configured Problem Key filters"},
  {"DFW_CONFIGMBEAN_PROBLEM_KEY_FILTER_ID", "Gets the Problem Key filter associated with the given filter id"},
  {"DFW_CONFIGMBEAN_REMOVE_PROBLEM_KEY_FILTER", "Removes the Problem Key filter associated with the given filter id"},
  {"DFW_CONFIGMBEAN_ADD_PROBLEM_KEY_FILTER", "Adds a new Problem Key filter, with the " +
    "specified filter pattern (i.e. SOA-4500.*), returning an id for the added filter"},

  // Descriptions of DFW categories
  {DiagnosticsCategory.MEMORY.toString(), "Memory"},
  {DiagnosticsCategory.PERFORMANCE.toString(), "Performance"},
  {DiagnosticsCategory.CONFIGURATION.toString(), "Configuration"},
  {DiagnosticsCategory.LOGGING.toString(), "Logging"},
  {DiagnosticsCategory.NETWORK.toString(), "Networking"},
  {DiagnosticsCategory.PROCESS.toString(), "Process"},
  {DiagnosticsCategory.PORTS.toString(), "Ports"},
  {DiagnosticsCategory.TIMEOUT.toString(), "Timeouts"},
  {DiagnosticsCategory.THREADS.toString(), "Threads"},
  {DiagnosticsCategory.TOPOLOGY.toString(), "Topology"},
  {DiagnosticsCategory.OTHER.toString(), "Other"},

  // field descriptors for ArgumentDescriptor CompositeType
  {"DFW_ARGUMENT_DESCRIPTOR_TYPE_FIELDS", new String[] {"Name", "Type", "Description"}},

  // field descriptors for CompositeDumpDescriptor CompositeType
  {"DFW_COMPOSITE_DUMP_DESCRIPTOR_TYPE_FIELD_DESCRIPTIONS",
     new String[] {"Name",
                   "Description",
                   "Type",
                   "Categories",
                   "Mandatory arguments",
                   "Optional arguments",
                   "Applicable topology nodes",
                   "Applicable topology node types"
                   }},

  // field descriptors for Incident CompositeType
  {"DFW_INCIDENT_COMPOSITE_TYPE_FIELD_DESCRIPTIONS",
     new String[] {"Incident Id",
                   "Incident Time",
                   "Error message",
                   "Incident source",
                   "Execution Context identifier",
                   "Incident status",
                   "Incident description",
                   "Problem key",
                   "Impacts"
                   }},

  // field descriptors for IncidentSummary CompositeType
  {"DFW_INCIDENT_SUMMARY_COMPOSITE_TYPE_FIELD_DESCRIPTIONS",
    new String[] {"Incident Id",
                  "Incident Time",
                  "Incident status",
                  "Problem key"
                  }},

  // descriptions of arguments
  {"oracle.dfw.ADRBase_description", "ADR Base path"},
  {"oracle.dfw.ADRHome_description", "ADR Home"},
  {"oracle.dfw.incidentId_description", "Incident ID"},
  {"oracle.dfw.problemKey_description", "Problem Key"},
  {"oracle.dfw.appName_description", "Application name"},
  {"oracle.dfw.dumpArguments_description", "Dump arguments"}
  };
}
