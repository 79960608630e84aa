package oracle.mapviewer.share.util;

import java.util.logging.Logger;

/**
 * Hands out the java.util.logging loggers of the product, one per part that logs: the
 * rendering engine, the map server pieces, the map data editor and the map builder panels.
 * The loggers sit below "oracle.mapviewer", so one level set there reaches them all.
 */
public class LogFactory
{
    public enum LoggerEnum
    {
        SDOVIS("oracle.mapviewer.sdovis"),
        MAPVIEWER("oracle.mapviewer"),
        MAPEDITOR("oracle.mapviewer.mapeditor"),
        MAPBUILDER("oracle.mapviewer.mapbuilder");

        private final String loggerName;

        LoggerEnum(String loggerName) {
            this.loggerName = loggerName;
        }
    }

    public static Logger getLogger(LoggerEnum type) {
        return Logger.getLogger(type.loggerName);
    }
}
