package oracle.sdovis.util;

import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;

/**
 * Logs each theme query's time at FINE level, for diagnostics.
 */
public class TopThemeQueries
{
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    /**
     * Records a query of a theme.
     *
     * @param time milliseconds the query took
     * @param theme theme name
     * @param dataSource data source name
     * @param query the query (SQL or request description)
     * @param info what the query returned
     */
    public static void add(long time, String theme, String dataSource, String query, String info)
    {
        log.fine("theme " + theme + " (" + dataSource + "): " + time + " ms, " + info);
    }
}
