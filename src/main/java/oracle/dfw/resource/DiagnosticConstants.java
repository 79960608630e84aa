/*
 * Declares the diagnostics framework's string keys as constants, grouped by feature: generic
 * descriptor and incident keys, dump descriptions with their argument keys, WLST message keys, and
 * keys for the MXBEAN, MBEAN and CONFIGMBEAN groups. There are no methods and no state. Callers
 * either write DiagnosticConstants.X or implement the interface and use the names unqualified.
 * Most values simply repeat their own constant name, so the text being matched can be read
 * straight off the declaration; the lines where name and value differ are noted below.
 */
package oracle.dfw.resource;

/**
 * This file contains resource keys for use in diagnostics framework only. All
 * keys also start with DFW_* convention
 * 
 */
public interface DiagnosticConstants {

    /**
     * Interface fields are implicitly public, static and final, so the written modifiers change
     * nothing. Each field is a compile-time constant initialised from a literal, so the compiler
     * copies the text into every class that uses it. A changed value therefore reaches callers
     * only after they are recompiled.
     */
    static final String DFW_COMPOSITE_DUMP_DESCRIPTOR_TYPE_FIELD_DESCRIPTIONS = "DFW_COMPOSITE_DUMP_DESCRIPTOR_TYPE_FIELD_DESCRIPTIONS";
    /**
     * These keys, down to DFW_INCIDENT_SUMMARY, carry no feature segment after DFW_, unlike the
     * prefixed groups further on. DFW_ARGUMENT_DESCRIPTOR and DFW_ARGUMENT_DESCRIPTORS differ only
     * by the trailing S, and each has its own value.
     */
    static final String DFW_ARGUMENT_DESCRIPTOR_TYPE_FIELDS = "DFW_ARGUMENT_DESCRIPTOR_TYPE_FIELDS";
    static final String DFW_NAME = "DFW_NAME";
    static final String DFW_SYNOPSIS = "DFW_SYNOPSIS";
    static final String DFW_DESCRIPTION = "DFW_DESCRIPTION";
    static final String DFW_ARGUMENTS = "DFW_ARGUMENTS";
    static final String DFW_TYPE = "DFW_TYPE";
    static final String DFW_APPLICABLE_TOPOLOGY_NODES = "DFW_APPLICABLE_TOPOLOGY_NODES";
    static final String DFW_APPLICABLE_TOPOLOGY_NODE_TYPES = "DFW_APPLICABLE_TOPOLOGY_NODE_TYPES";
    static final String DFW_ARGUMENT_DESCRIPTOR = "DFW_ARGUMENT_DESCRIPTOR";
    static final String DFW_ARGUMENT_DESCRIPTORS = "DFW_ARGUMENT_DESCRIPTORS";
    static final String DFW_DUMP_DESCRIPTOR = "DFW_DUMP_DESCRIPTOR";
    static final String DFW_INCIDENT = "DFW_INCIDENT";
    /**
     * The incident and incident-summary field-description keys parallel DFW_INCIDENT and
     * DFW_INCIDENT_SUMMARY. All four strings are distinct, so the two shapes never resolve to the
     * same entry.
     */
    static final String DFW_INCIDENT_COMPOSITE_TYPE_FIELD_DESCRIPTIONS = "DFW_INCIDENT_COMPOSITE_TYPE_FIELD_DESCRIPTIONS";
    static final String DFW_INCIDENT_SUMMARY_COMPOSITE_TYPE_FIELD_DESCRIPTIONS = "DFW_INCIDENT_SUMMARY_COMPOSITE_TYPE_FIELD_DESCRIPTIONS";
    static final String DFW_INCIDENT_SUMMARY = "DFW_INCIDENT_SUMMARY";
    
    /**
     * JFRDUMP has a description key but no _ARG keys.
     */
    static final String DFW_JFRDUMP_DESCRIPTION = "DFW_JFRDUMP_DESCRIPTION";

    /**
     * From here on, a dump usually has one _DESCRIPTION key plus zero or more _ARG keys sharing
     * its prefix. ECIDCTX, for example, has exactly one argument key.
     */
    static final String DFW_ECIDCTX_DESCRIPTION = "DFW_ECIDCTX_DESCRIPTION";
    static final String DFW_ECIDCTX_ECID_ARG = "DFW_ECIDCTX_ECID_ARG";
    
    /**
     * Nine _ARG keys follow the THREADS description, from TIMING through EVENT. The spaces before
     * the equals sign are layout only and never enter the string value.
     */
    static final String DFW_THREADS_DESCRIPTION                   = "DFW_THREADS_DESCRIPTION";
    static final String DFW_THREADS_TIMING_ARG                    = "DFW_THREADS_TIMING_ARG";
    static final String DFW_THREADS_CONTEXT_ARG                   = "DFW_THREADS_CONTEXT_ARG";
    static final String DFW_THREADS_PROGRESSIVE_ARG               = "DFW_THREADS_PROGRESSIVE_ARG";
    static final String DFW_THREADS_STACKTRACE_DEPTH_ARG          = "DFW_THREADS_STACKTRACE_DEPTH_ARG";
    static final String DFW_THREADS_SAMETHRGRP_ARG                = "DFW_THREADS_SAMETHRGRP_ARG";
    static final String DFW_THREADS_THRESHOLD_ARG                 = "DFW_THREADS_THRESHOLD_ARG";
    static final String DFW_THREADS_EXTERNAL_ARG                  = "DFW_THREADS_EXTERNAL_ARG";
    static final String DFW_THREADS_IDS_ARG                       = "DFW_THREADS_IDS_ARG";
    static final String DFW_THREADS_EVENT_ARG                     = "DFW_THREADS_EVENT_ARG";
    
    /**
     * WLDF has a description key with no arguments, and CLASSHISTOGRAM has one argument key, MODE.
     */
    static final String DFW_WLDF_DESCRIPTION = "DFW_WLDF_DESCRIPTION";
    
    static final String DFW_CLASSHISTOGRAM_DESCRIPTION = "DFW_CLASSHISTOGRAM_DESCRIPTION";
    static final String DFW_CLASSHISTOGRAM_MODE_ARG = "DFW_CLASSHISTOGRAM_MODE_ARG";

    /**
     * There are two DMS description keys, METRICS and CONFIGURATION. DFW_HTTP_REQUESTS_DESCRIPTION
     * sits here, while the other two HTTP_REQUESTS keys come after the ONS group, so a prefix
     * search finds all three but reading by position does not.
     */
    static final String DFW_DMS_METRICS_DESCRIPTION = "DFW_DMS_METRICS_DESCRIPTION";
    static final String DFW_DMS_CONFIGURATION_DESCRIPTION = "DFW_DMS_CONFIGURATION_DESCRIPTION";
    static final String DFW_HTTP_REQUESTS_DESCRIPTION = "DFW_HTTP_REQUESTS_DESCRIPTION";
    /**
     * All five argument keys carry the DMS_METRICS prefix. None carries DMS_CONFIGURATION.
     */
    static final String DFW_DMS_METRICS_DUMP_ARG = "DFW_DMS_METRICS_DUMP_ARG";
    static final String DFW_DMS_METRICS_FORMAT_ARG = "DFW_DMS_METRICS_FORMAT_ARG";
    static final String DFW_DMS_METRICS_NOUN_TYPE_ARG = "DFW_DMS_METRICS_NOUN_TYPE_ARG";
    static final String DFW_DMS_METRICS_NAME_ARG = "DFW_DMS_METRICS_NAME_ARG";
    static final String DFW_DMS_METRICS_SERVER_ARG = "DFW_DMS_METRICS_SERVER_ARG";

    /**
     * ONS has one description and three argument keys: LOCAL, TIMEOUT and COMPONENTS.
     */
    static final String DFW_ONS_DESCRIPTION = "DFW_ONS_DESCRIPTION";
    static final String DFW_ONS_LOCAL_ARG = "DFW_ONS_LOCAL_ARG";
    static final String DFW_ONS_TIMEOUT_ARG = "DFW_ONS_TIMEOUT_ARG";
    static final String DFW_ONS_COMPONENTS_ARG = "DFW_ONS_COMPONENTS_ARG";


    /**
     * DFW_HTTP_REQUESTS_NOTRACK is the only key in this pair without an _ARG or _DESCRIPTION
     * suffix.
     */
    static final String DFW_HTTP_REQUESTS_NOTRACK                 = "DFW_HTTP_REQUESTS_NOTRACK";
    static final String DFW_HTTP_REQUESTS_ECID_ARG                 = "DFW_HTTP_REQUESTS_ECID_ARG";
    
    /**
     * The description uses the DUMPARCHIVE prefix but the argument key uses DUMPSAMPLEARCHIVE.
     * Code that pairs keys by a shared prefix would not match these two.
     */
    static final String DFW_DUMPARCHIVE_DESCRIPTION               = "DFW_DUMPARCHIVE_DESCRIPTION";
    static final String DFW_DUMPSAMPLEARCHIVE_SAMPLENAME_ARG      = "DFW_DUMPSAMPLEARCHIVE_SAMPLENAME_ARG";
	
	/**
	 * These two incident manager notification keys are the only ones under that prefix.
	 */
	static final String DFW_INCIDENT_MANAGER_NOTIFICATION = "DFW_INCIDENT_MANAGER_NOTIFICATION";
   	static final String DFW_INCIDENT_MANAGER_NOTIF_DESC = "DFW_INCIDENT_MANAGER_NOTIF_DESC";

   	/**
   	 * WLST message keys. DFW_WLST_MISSING_ARGUMENT and DFW_WLST_MISSING_ARGUMENT_1 have different
   	 * values, so they resolve to separate texts.
   	 */
   	static final String DFW_WLST_NOT_CONNECTED             = "DFW_WLST_NOT_CONNECTED";
   	static final String DFW_WLST_MISSING_ARGUMENT          = "DFW_WLST_MISSING_ARGUMENT";
   	static final String DFW_WLST_MISSING_ARGUMENT_1        = "DFW_WLST_MISSING_ARGUMENT_1";
   	static final String DFW_WLST_UNEXPECTED_PARAM          = "DFW_WLST_UNEXPECTED_PARAM";
   	static final String DFW_WLST_EXECUTEDUMP_IO            = "DFW_WLST_EXECUTEDUMP_IO";
   	static final String DFW_WLST_EXECUTEDUMP               = "DFW_WLST_EXECUTEDUMP";
   	static final String DFW_WLST_INCIDENT_MGR_DISABLED     = "DFW_WLST_INCIDENT_MGR_DISABLED";
   	static final String DFW_WLST_DESCRIBEDUMP_MSG          = "DFW_WLST_DESCRIBEDUMP_MSG";
   	static final String DFW_WLST_WRONG_SERVER              = "DFW_WLST_WRONG_SERVER";
   	static final String DFW_WLST_UNSUPPORTED_SERVER        = "DFW_WLST_UNSUPPORTED_SERVER";
   	static final String DFW_WLST_SERVER_NOT_FOUND          = "DFW_WLST_SERVER_NOT_FOUND";
   	static final String DFW_WLST_MORE_ARGUMENTS_NEED       = "DFW_WLST_MORE_ARGUMENTS_NEED";
   	static final String DFW_WLST_MAN_SERVER                = "DFW_WLST_MAN_SERVER";
	/**
	 * The constant name starts with DFW_WAS_ but the value starts with DFW_WLST_. Any lookup
	 * matches the value, so search for the value string when tracing where this text is defined.
	 */
	static final String DFW_WAS_ORACLEADMINSERVER_NOT_UP   = "DFW_WLST_ORACLEADMINSERVER_NOT_UP";
	static final String DFW_WLST_NO_INCIDENTS_FOUND        = "DFW_WLST_NO_INCIDENTS_FOUND";
	static final String DFW_WLST_AGGREGATED_INCIDENT_NUMBER= "DFW_WLST_AGGREGATED_INCIDENT_NUMBER";
	/**
	 * The names include the WLST segment but the values are DFW_RELOAD_SUCCESS and
	 * DFW_RELOAD_FAILURE, so searching for the constant name will not find their entries.
	 */
	static final String DFW_WLST_RELOAD_SUCCESS         = "DFW_RELOAD_SUCCESS";
	static final String DFW_WLST_RELOAD_FAILURE         = "DFW_RELOAD_FAILURE";
	
   	/*****************************************************************/
   	/***************	DFW MXBEANS RESOURCES **********************/
   	/*****************************************************************/
	static final String DFW_DUMPMXBEAN_DESCRIPTION = "DFW_DUMPMXBEAN_DESCRIPTION";
   	/**
   	 * The DUMPMXBEAN group has one description key and one key per operation. Only
   	 * EXECUTE_DUMP_INCIDENT has an _ADR companion.
   	 */
   	static final String DFW_DUMPMXBEAN_GET_DUMP_PATH = "DFW_DUMPMXBEAN_GET_DUMP_PATH";
   	static final String DFW_DUMPMXBEAN_GET_SYS_DUMPS = "DFW_DUMPMXBEAN_GET_SYS_DUMPS";
   	static final String DFW_DUMPMXBEAN_GET_APP_DUMPS = "DFW_DUMPMXBEAN_GET_APP_DUMPS";
   	static final String DFW_DUMPMXBEAN_GET_DUMP_CONTENTS = "DFW_DUMPMXBEAN_GET_DUMP_CONTENTS";
   	static final String DFW_DUMPMXBEAN_EXECUTE_DUMP = "DFW_DUMPMXBEAN_EXECUTE_DUMP";
   	static final String DFW_DUMPMXBEAN_EXECUTE_DUMP_INCIDENT = "DFW_DUMPMXBEAN_EXECUTE_DUMP_INCIDENT";
   	static final String DFW_DUMPMXBEAN_EXECUTE_DUMP_INCIDENT_ADR = "DFW_DUMPMXBEAN_EXECUTE_DUMP_INCIDENT_ADR";
	
	/**
	 * Several INCIDENTMXBEAN operation keys come in pairs: a plain key and the same key with an
	 * _ADR suffix, each with its own value. Examples are ADD_INC_FILE, CREATE_INCIDENT and
	 * GET_INCIDENT.
	 */
	static final String DFW_INCIDENTMXBEAN_DESCRIPTION = "DFW_INCIDENTMXBEAN_DESCRIPTION";
   	static final String DFW_INCIDENTMXBEAN_ADD_INC_FILE = "DFW_INCIDENTMXBEAN_ADD_INC_FILE";
   	static final String DFW_INCIDENTMXBEAN_ADD_INC_FILE_ADR = "DFW_INCIDENTMXBEAN_ADD_INC_FILE_ADR";
   	static final String DFW_INCIDENTMXBEAN_CREATE_INCIDENT = "DFW_INCIDENTMXBEAN_CREATE_INCIDENT";
   	static final String DFW_INCIDENTMXBEAN_CREATE_INCIDENT_ADR = "DFW_INCIDENTMXBEAN_CREATE_INCIDENT_ADR";
   	/**
   	 * The GET_ADR_ keys have no _ADR-suffixed partner. GET_ADR_HOME and GET_ADR_HOMES each have an
   	 * _ABS_PATH variant instead.
   	 */
   	static final String DFW_INCIDENTMXBEAN_GET_ADR_BASE = "DFW_INCIDENTMXBEAN_GET_ADR_BASE";
   	static final String DFW_INCIDENTMXBEAN_GET_ADR_HOME = "DFW_INCIDENTMXBEAN_GET_ADR_HOME";
   	static final String DFW_INCIDENTMXBEAN_GET_ADR_HOME_ABS_PATH = "DFW_INCIDENTMXBEAN_GET_ADR_HOME_ABS_PATH";
   	static final String DFW_INCIDENTMXBEAN_GET_ADR_HOMES = "DFW_INCIDENTMXBEAN_GET_ADR_HOMES";
   	static final String DFW_INCIDENTMXBEAN_GET_ADR_HOMES_ABS_PATH = "DFW_INCIDENTMXBEAN_GET_ADR_HOMES_ABS_PATH";
   	static final String DFW_INCIDENTMXBEAN_GET_ADR_INSTANCE_ID = "DFW_INCIDENTMXBEAN_GET_ADR_INSTANCE_ID";
   	static final String DFW_INCIDENTMXBEAN_GET_ADR_ORACLE_HOME = "DFW_INCIDENTMXBEAN_GET_ADR_ORACLE_HOME";
   	static final String DFW_INCIDENTMXBEAN_GET_ADR_PRODUCT_ID = "DFW_INCIDENTMXBEAN_GET_ADR_PRODUCT_ID";
   	/**
   	 * GET_INCIDENT, GET_INCIDENTS, GET_PROBLEM, GET_PROBLEMS and GET_INC_FILE_CONTENTS each appear
   	 * twice, plain and with _ADR. Singular and plural forms are separate keys.
   	 */
   	static final String DFW_INCIDENTMXBEAN_GET_INCIDENT = "DFW_INCIDENTMXBEAN_GET_INCIDENT";
   	static final String DFW_INCIDENTMXBEAN_GET_INCIDENT_ADR = "DFW_INCIDENTMXBEAN_GET_INCIDENT_ADR";
   	static final String DFW_INCIDENTMXBEAN_GET_INCIDENTS = "DFW_INCIDENTMXBEAN_GET_INCIDENTS";
   	static final String DFW_INCIDENTMXBEAN_GET_INCIDENTS_ADR = "DFW_INCIDENTMXBEAN_GET_INCIDENTS_ADR";
   	static final String DFW_INCIDENTMXBEAN_GET_PROBLEM = "DFW_INCIDENTMXBEAN_GET_PROBLEM";
   	static final String DFW_INCIDENTMXBEAN_GET_PROBLEM_ADR = "DFW_INCIDENTMXBEAN_GET_PROBLEM_ADR";
   	static final String DFW_INCIDENTMXBEAN_GET_PROBLEMS = "DFW_INCIDENTMXBEAN_GET_PROBLEMS";
   	static final String DFW_INCIDENTMXBEAN_GET_PROBLEMS_ADR = "DFW_INCIDENTMXBEAN_GET_PROBLEMS_ADR";
   	static final String DFW_INCIDENTMXBEAN_GET_INC_FILE_CONTENTS = "DFW_INCIDENTMXBEAN_GET_INC_FILE_CONTENTS";
   	static final String DFW_INCIDENTMXBEAN_GET_INC_FILE_CONTENTS_ADR = "DFW_INCIDENTMXBEAN_GET_INC_FILE_CONTENTS_ADR";
   	/**
   	 * QUERY_INCIDENTS, GET_ZIPPED_INCIDENT and RELOAD_CUSTOM_RULES stand alone, with no _ADR
   	 * companion.
   	 */
   	static final String DFW_INCIDENTMXBEAN_QUERY_INCIDENTS = "DFW_INCIDENTMXBEAN_QUERY_INCIDENTS";
   	static final String DFW_INCIDENTMXBEAN_GET_ZIPPED_INCIDENT = "DFW_INCIDENTMXBEAN_GET_ZIPPED_INCIDENT";
   	static final String DFW_INCIDENTMXBEAN_RELOAD_CUSTOM_RULES = "DFW_INCIDENTMXBEAN_RELOAD_CUSTOM_RULES";
   	
	/**
	 * The INCIDENTPROXYMXBEAN group repeats most of the INCIDENTMXBEAN operation keys under its
	 * own prefix. It leaves out the GET_ADR_ keys other than GET_ADR_HOMES, as well as the zipped
	 * and reload keys. It adds GET_PROBLEMS_SERVER and two AGGREGATE keys. Because the prefixes
	 * differ, no value is shared between the two groups.
	 */
	static final String DFW_INCIDENTPROXYMXBEAN_DESCRIPTION = "DFW_INCIDENTPROXYMXBEAN_DESCRIPTION";
   	static final String DFW_INCIDENTPROXYMXBEAN_ADD_INC_FILE = "DFW_INCIDENTPROXYMXBEAN_ADD_INC_FILE";
   	static final String DFW_INCIDENTPROXYMXBEAN_ADD_INC_FILE_ADR = "DFW_INCIDENTPROXYMXBEAN_ADD_INC_FILE_ADR";
   	static final String DFW_INCIDENTPROXYMXBEAN_CREATE_INCIDENT = "DFW_INCIDENTPROXYMXBEAN_CREATE_INCIDENT";
   	static final String DFW_INCIDENTPROXYMXBEAN_CREATE_INCIDENT_ADR = "DFW_INCIDENTPROXYMXBEAN_CREATE_INCIDENT_ADR";
   	static final String DFW_INCIDENTPROXYMXBEAN_GET_ADR_HOMES = "DFW_INCIDENTPROXYMXBEAN_GET_ADR_HOMES";
   	static final String DFW_INCIDENTPROXYMXBEAN_GET_INCIDENT = "DFW_INCIDENTPROXYMXBEAN_GET_INCIDENT";
   	static final String DFW_INCIDENTPROXYMXBEAN_GET_INCIDENT_ADR = "DFW_INCIDENTPROXYMXBEAN_GET_INCIDENT_ADR";
   	static final String DFW_INCIDENTPROXYMXBEAN_GET_INCIDENTS = "DFW_INCIDENTPROXYMXBEAN_GET_INCIDENTS";
   	static final String DFW_INCIDENTPROXYMXBEAN_GET_INCIDENTS_ADR = "DFW_INCIDENTPROXYMXBEAN_GET_INCIDENTS_ADR";
   	static final String DFW_INCIDENTPROXYMXBEAN_GET_PROBLEM = "DFW_INCIDENTPROXYMXBEAN_GET_PROBLEM";
   	static final String DFW_INCIDENTPROXYMXBEAN_GET_PROBLEM_ADR = "DFW_INCIDENTPROXYMXBEAN_GET_PROBLEM_ADR";
   	static final String DFW_INCIDENTPROXYMXBEAN_GET_PROBLEMS = "DFW_INCIDENTPROXYMXBEAN_GET_PROBLEMS";
   	static final String DFW_INCIDENTPROXYMXBEAN_GET_PROBLEMS_ADR = "DFW_INCIDENTPROXYMXBEAN_GET_PROBLEMS_ADR";
   	/**
   	 * GET_PROBLEMS_SERVER has its own _ADR partner, like the other problem keys.
   	 */
   	static final String DFW_INCIDENTPROXYMXBEAN_GET_PROBLEMS_SERVER = "DFW_INCIDENTPROXYMXBEAN_GET_PROBLEMS_SERVER";
   	static final String DFW_INCIDENTPROXYMXBEAN_GET_PROBLEMS_SERVER_ADR = "DFW_INCIDENTPROXYMXBEAN_GET_PROBLEMS_SERVER_ADR";
   	static final String DFW_INCIDENTPROXYMXBEAN_GET_INC_FILE_CONTENTS = "DFW_INCIDENTPROXYMXBEAN_GET_INC_FILE_CONTENTS";
   	static final String DFW_INCIDENTPROXYMXBEAN_GET_INC_FILE_CONTENTS_ADR = "DFW_INCIDENTPROXYMXBEAN_GET_INC_FILE_CONTENTS_ADR";
   	static final String DFW_INCIDENTPROXYMXBEAN_QUERY_INCIDENTS = "DFW_INCIDENTPROXYMXBEAN_QUERY_INCIDENTS";
   	/**
   	 * The two AGGREGATE keys have no _ADR variant. AGGREGATE_INCIDENTS and
   	 * AGGREGATE_SINGLE_INCIDENT are distinct values.
   	 */
   	static final String DFW_INCIDENTPROXYMXBEAN_AGGREGATE_INCIDENTS = "DFW_INCIDENTPROXYMXBEAN_AGGREGATE_INCIDENTS";
   	static final String DFW_INCIDENTPROXYMXBEAN_AGGREGATE_SINGLE_INCIDENT = "DFW_INCIDENTPROXYMXBEAN_AGGREGATE_SINGLE_INCIDENT";
   	
	/**
	 * STREAMMBEAN has a description key and a single operation key, STREAM_OP.
	 */
	static final String DFW_STREAMMBEAN_DESCRIPTION = "DFW_STREAMMBEAN_DESCRIPTION";
   	static final String DFW_STREAMMBEAN_STREAM_OP = "DFW_STREAMMBEAN_STREAM_OP";

	/**
	 * The CONFIGMBEAN group is the longest. Its plain setting keys come first, followed by the
	 * GET, ADD, UPDATE and REMOVE keys for dump samples and for problem key filters.
	 */
	static final String DFW_CONFIGMBEAN_DESCRIPTION = "DFW_CONFIGMBEAN_DESCRIPTION";
   	static final String DFW_CONFIGMBEAN_INCIDENT_CREATION_ENABLED = "DFW_CONFIGMBEAN_INCIDENT_CREATION_ENABLED";
   	static final String DFW_CONFIGMBEAN_INCIDENT_LOG_DETECTION_ENABLED = "DFW_CONFIGMBEAN_INCIDENT_LOG_DETECTION_ENABLED";
   	static final String DFW_CONFIGMBEAN_FLOOD_CONTROL_ENABLED = "DFW_CONFIGMBEAN_FLOOD_CONTROL_ENABLED";
   	static final String DFW_CONFIGMBEAN_FLOOD_CONTROL_INCIDENT_COUNT = "DFW_CONFIGMBEAN_FLOOD_CONTROL_INCIDENT_COUNT";
	static final String DFW_CONFIGMBEAN_FLOOD_CONTROL_INCIDENT_TIME_PERIOD = "DFW_CONFIGMBEAN_FLOOD_CONTROL_INCIDENT_TIME_PERIOD";
   	static final String DFW_CONFIGMBEAN_MAX_TOTAL_INCIDENT_SIZE = "DFW_CONFIGMBEAN_MAX_TOTAL_INCIDENT_SIZE";
   	static final String DFW_CONFIGMBEAN_MAX_TEMP_SIZE = "DFW_CONFIGMBEAN_MAX_TEMP_SIZE";
   	static final String DFW_CONFIGMBEAN_TEMP_CLEANUP_INTERVAL = "DFW_CONFIGMBEAN_TEMP_CLEANUP_INTERVAL";
   	static final String DFW_CONFIGMBEAN_RESERVED_MEMORY_KB = "DFW_CONFIGMBEAN_RESERVED_MEMORY_KB";
   	static final String DFW_CONFIGMBEAN_USE_EXTERNAL_THREAD_COMMAND = "DFW_CONFIGMBEAN_USE_EXTERNAL_THREAD_COMMAND";
   	static final String DFW_CONFIGMBEAN_SAMPLING_INTERVAL = "DFW_CONFIGMBEAN_SAMPLING_INTERVAL";
   	static final String DFW_CONFIGMBEAN_SAMPLING_FILE_ROTATION = "DFW_CONFIGMBEAN_SAMPLING_FILE_ROTATION";
   	static final String DFW_CONFIGMBEAN_UNCAUGHT_EXCEPTION_ENABLED = "DFW_CONFIGMBEAN_UNCAUGHT_EXCEPTION_ENABLED";
   	/**
   	 * The DUMPSAMPLING keys and the DUMPSAMPLE keys differ only in their endings.
   	 * DUMPSAMPLING_ENABLED and DUMPSAMPLING_SET_ENABLED are separate entries with separate values.
   	 */
   	static final String DFW_CONFIGMBEAN_DUMPSAMPLING_ENABLED = "DFW_CONFIGMBEAN_DUMPSAMPLING_ENABLED";
   	static final String DFW_CONFIGMBEAN_DUMPSAMPLING_IDLE_WHEN_HEALTHY = "DFW_CONFIGMBEAN_DUMPSAMPLING_IDLE_WHEN_HEALTHY";
   	static final String DFW_CONFIGMBEAN_DUMPSAMPLING_HEALTHY_PERIOD = "DFW_CONFIGMBEAN_DUMPSAMPLING_HEALTHY_PERIOD";
   	static final String DFW_CONFIGMBEAN_DUMPSAMPLING_SET_ENABLED = "DFW_CONFIGMBEAN_DUMPSAMPLING_SET_ENABLED";
   	/**
   	 * GET_DUMPSAMPLE and GET_DUMPSAMPLES differ only by the trailing S and map to different
   	 * entries.
   	 */
   	static final String DFW_CONFIGMBEAN_GET_DUMPSAMPLE = "DFW_CONFIGMBEAN_GET_DUMPSAMPLE";
   	static final String DFW_CONFIGMBEAN_GET_DUMPSAMPLES = "DFW_CONFIGMBEAN_GET_DUMPSAMPLES";
   	static final String DFW_CONFIGMBEAN_ADD_DUMPSAMPLE = "DFW_CONFIGMBEAN_ADD_DUMPSAMPLE";
   	static final String DFW_CONFIGMBEAN_UPDATE_DUMPSAMPLE = "DFW_CONFIGMBEAN_UPDATE_DUMPSAMPLE";
   	static final String DFW_CONFIGMBEAN_REMOVE_DUMPSAMPLE = "DFW_CONFIGMBEAN_REMOVE_DUMPSAMPLE";
   	static final String DFW_CONFIGMBEAN_DUMPSAMPLE_INFO = "DFW_CONFIGMBEAN_DUMPSAMPLE_INFO";
   	static final String DFW_CONFIGMBEAN_DUMPSAMPLE_NAME = "DFW_CONFIGMBEAN_DUMPSAMPLE_NAME";
   	/**
   	 * The problem key filter keys are PROBLEM_KEY_FILTERS, PROBLEM_KEY_FILTER_ID,
   	 * REMOVE_PROBLEM_KEY_FILTER and ADD_PROBLEM_KEY_FILTER. The plural form appears only in
   	 * PROBLEM_KEY_FILTERS.
   	 */
   	static final String DFW_CONFIGMBEAN_PROBLEM_KEY_FILTERS = "DFW_CONFIGMBEAN_PROBLEM_KEY_FILTERS";
   	static final String DFW_CONFIGMBEAN_PROBLEM_KEY_FILTER_ID = "DFW_CONFIGMBEAN_PROBLEM_KEY_FILTER_ID";
   	static final String DFW_CONFIGMBEAN_REMOVE_PROBLEM_KEY_FILTER = "DFW_CONFIGMBEAN_REMOVE_PROBLEM_KEY_FILTER";
   	static final String DFW_CONFIGMBEAN_ADD_PROBLEM_KEY_FILTER = "DFW_CONFIGMBEAN_ADD_PROBLEM_KEY_FILTER";

   	@Deprecated //unused field
	static final String DFW_DUMP_RESULT_COMPOSITE_TYPE_FIELD_DESCRIPTIONS = "unused";
   	@Deprecated
 	static final String DFW_CONFIGMBEAN_INCIDENT_PURGE_ENABLED = "unused";
   	@Deprecated
   	static final String DFW_WLST_DESCRIBEHEALTHCHECK_MSG = "unused";

   	@Deprecated
	static final String DFW_HEALTHMXBEAN_DESCRIPTION = "unused";
   	@Deprecated
   	static final String DFW_HEALTHMXBEAN_GET_SYS_HCS = "unused";
   	@Deprecated
   	static final String DFW_HEALTHMXBEAN_GET_APP_HCS = "unused";
   	@Deprecated
   	static final String DFW_HEALTHMXBEAN_GET_HC_PAYLOAD = "unused";
   	@Deprecated
   	static final String DFW_HEALTHMXBEAN_EXECUTE_HC = "unused";
   	@Deprecated
   	static final String DFW_HEALTHMXBEAN_EXECUTE_HC_INCIDENT = "unused";
   	@Deprecated
   	static final String DFW_HEALTHMXBEAN_EXECUTE_HC_INCIDENT_ADR = "unused";
}
