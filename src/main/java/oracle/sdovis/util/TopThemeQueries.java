package oracle.sdovis.util;

import java.util.ArrayList;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;

/**
 * Keeps the slowest theme queries (the top MAX_ENTRIES by time) for diagnostics, and logs each
 * query's time at FINE level.
 */
public class TopThemeQueries
{
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    static final int MAX_ENTRIES = 50;

    /** One recorded query. */
    static class Entry
    {
        final long   time;
        final String theme;
        final String dataSource;
        final String query;
        final String info;

        Entry(long time, String theme, String dataSource, String query, String info)
        {
            this.time = time;
            this.theme = theme;
            this.dataSource = dataSource;
            this.query = query;
            this.info = info;
        }
    }

    /** Sorted by time, slowest first. */
    private static final ArrayList<Entry> entries = new ArrayList<Entry>();

    /**
     * Records a query of a theme.
     *
     * @param time milliseconds the query took
     * @param theme theme name
     * @param dataSource data source name
     * @param query the query (SQL or request description)
     * @param info what the query returned
     */
    public static synchronized void add(long time, String theme, String dataSource, String query,
                                        String info)
    {
        log.fine("theme " + theme + " (" + dataSource + "): " + time + " ms, " + info);
        int i = 0;
        while (i < entries.size() && entries.get(i).time >= time)
            i++;
        if (i >= MAX_ENTRIES)
            return;
        entries.add(i, new Entry(time, theme, dataSource, query, info));
        if (entries.size() > MAX_ENTRIES)
            entries.remove(entries.size() - 1);
    }
}
