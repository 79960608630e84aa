package oracle.dfw.common;

import java.util.logging.Logger;

import oracle.dfw.resource.DiagnosticsResourceBundle;

/**
 * Gives the logger of the diagnostics framework. Its messages are DFW message ids, localized
 * through DiagnosticsResourceBundle.
 */
public class LoggerFactory {

    /** the name of the framework's logger */
    public static final String FRAMEWORK_LOGGER_NAME = "oracle.dfw.framework";

    private LoggerFactory() {
    }

    public static Logger getFrameworkLogger() {
        return Logger.getLogger(FRAMEWORK_LOGGER_NAME, DiagnosticsResourceBundle.class.getName());
    }
}
