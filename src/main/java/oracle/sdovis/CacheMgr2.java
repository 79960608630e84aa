/*
 * Keeps one process-wide, in-memory cache of spatial data, organised as named sub-regions that
 * each hold cache groups, with all state held in static fields. A caller must run init() first,
 * and most other methods return null, false or nothing unless the cache is both initialised and
 * enabled (see isReady). Sub-region names come from a connection's user and URL, or from a data
 * source name, and are used to create a SubRegion and look up its groups. Objects are put into and
 * read from groups by sub-region and group name. A byte counter, which callers raise and lower, is
 * checked against the size limit. destroy() or invalidate() clears everything, and an optional
 * background thread logs statistics.
 */
package oracle.sdovis;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.cache.CacheGroup;
import oracle.sdovis.cache.SubRegion;

public class CacheMgr2
{
    private static Logger log=
                LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    /**
     * Used only in the log line printed by init().
     */
    static final String ROOT_REGION = "SDOVIS_DATA";

    /**
     * Default limit of 32 MB (33,554,432 bytes); setMaxCacheSize replaces it.
     */
    static long MAX_CACHE_SIZE = 1024*1024*32;
    static int MAX_OBJECTS = 80000000;
    static int REFRESH_INTERVAL = 40;
    /**
     * Set by init() and cleared by destroy(); enabled is toggled only by setMaxCacheSize, and both
     * must be true for isReady() and for most operations to act.
     */
    private static boolean initialized  = false;
    private static boolean enabled  = true;

    /* ---------------------------------------------------------------
     * This flag controls writing statistical cache information to the log.
     * To turn on this feature, make the '_poll_statistics' flag true.
     * --------------------------------------------------------------- */
    static boolean _poll_statistics = false;
    static PollerThread pollerThread = null;


    private static int count = 0;
    /**
     * Running byte total kept by callers through increaseSize/decreaseSize; init() and the
     * no-argument invalidate() reset it to 0.
     */
    private static long currentCacheSize=0;

    /**
     * Maps each sub-region name to its SubRegion; it stays null until the first init() call.
     */
    static Hashtable subRegions  = null;

    public static boolean isReady()
    {
        return (initialized && enabled);
    }

    /**
     * The 1024L factors make the product a long, so a large value such as 4096 MB gives
     * 4,294,967,296 without int overflow; 64 gives 67,108,864. A value of zero or less stores a
     * limit of 0 or below and disables the cache.
     */
    public static void setMaxCacheSize(int mb)
    {
        CacheMgr2.MAX_CACHE_SIZE = mb * 1024L *1024L;
        if(mb<=0)
        {
            CacheMgr2.enabled=false;
            log.warning("In memory cache will be disabled.");
        }
        else
        {
            CacheMgr2.enabled=true;
            log.info("In memory cache limit set to: "+mb+"MB");
        }
    }

    public static long getMaxCacheSize()
    {
        return CacheMgr2.MAX_CACHE_SIZE;
    }

    public static void setMaxObjects(int num)
    {
        CacheMgr2.MAX_OBJECTS= num;
    }

    public static int getMaxObjects()
    {
        return CacheMgr2.MAX_OBJECTS;
    }

    public static void setReportStats(boolean v)
    {
        CacheMgr2._poll_statistics =v;
    }

    /**
     * Synchronized and idempotent: a second call returns at once, so the map and counters are only
     * reset after destroy(). The stats poller starts only if setReportStats(true) ran before this
     * call.
     */
    public synchronized static void init()
    {
        if(initialized)
            return;
        try
        {
            subRegions = new Hashtable(11, (float) 0.95);
            count = 0;
            currentCacheSize = 0;
            initialized = true;
            log.info("Spatial Data Cache opened. Region=" + ROOT_REGION +".");
            log.info("\tmax_cache_size="+(MAX_CACHE_SIZE/1024/1024)+" MB.");

            if( _poll_statistics )
                startStatsPoller();
        }
        catch(Exception e)
        {
            log.log(Level.SEVERE, "Error initializing cache manager.", e);
        }
    }

    /**
     * Stops the poller and then clears each sub-region's contents before emptying the map. The
     * finally block resets initialized even if clearing throws, so a later init() builds a fresh
     * map.
     */
    public static void destroy()
    {
        /* Kill any polling thread */
        if( pollerThread != null )
            pollerThread.stopMe();
        pollerThread = null;

        // Sub regions are cleared whenever the cache is initialized, even if it is disabled.
        if(initialized)
        {
            try
            {
                Enumeration enumer = subRegions.elements();
                while(enumer.hasMoreElements())
                {
                    SubRegion sr = (SubRegion)enumer.nextElement();
                    sr.clear();
                }
                subRegions.clear();
            }
            catch(Exception ex)
            {
                log.severe(ex.getMessage());
            }
            finally
            {
                initialized = false;
            }
        }
    }

    /**
     * The test is strict, so with the default limit and 33,554,000 bytes in use, a size of 432
     * reaches exactly 33,554,432 and is refused. With the limit at 0 and nothing cached, every
     * non-negative size is refused.
     */
    public static boolean hasRoom(int size)
    {
        return (currentCacheSize + size) < MAX_CACHE_SIZE;
    }

    public static void increaseSize(long size)
    {
        currentCacheSize += size;
    }

    public static void decreaseSize(long size)
    {
        currentCacheSize -= size;
    }

    public static long getCurrentSize()
    {
        return currentCacheSize;
    }

    /**
     * Reads the user and URL from the connection's metadata; any failure, such as a closed
     * connection, is logged and gives null.
     */
    public static String getSubRegionName(Connection conn)
    {
        try
        {
            DatabaseMetaData md = conn.getMetaData();
            String user = md.getUserName();
            String url = md.getURL();
            return getSubRegionName(user, url);
        }
        catch(Exception ex)
        {
            log.severe(ex.getMessage());
            return null;
        }
    }

    /**
     * The user is lower-cased, a null user becomes "default" and a null URL becomes "url". For
     * example, user "SCOTT" with URL "u1" gives "sdovis_subreg_scott_u1".
     */
    public static String getSubRegionName(String user, String url)
    {
        return (new StringBuilder())
                .append("sdovis_subreg_")
                .append(user != null ? user.toLowerCase() : "default")
                .append("_")
                .append(url != null ? url : "url").toString();
    }

    /**
     * The name is upper-cased, so "mvdemo" gives "sdovis_subreg_MVDEMO_catalogs"; a null ds throws
     * NullPointerException.
     */
    public static String getSubRegionNameforCatalogDS(String ds)
    {
        return (new StringBuilder())
                .append("sdovis_subreg_")
                .append(ds.toUpperCase())
                .append("_catalogs").toString();
    }

    /**
     * Returns null when the metadata cannot be read or the cache is not ready.
     */
    public synchronized static String createSubRegion(Connection conn)
    {
        try
        {
            DatabaseMetaData md = conn.getMetaData();
            String user = md.getUserName();
            String url = md.getURL();
            return createSubRegion(user, url);
        }
        catch(Exception ex)
        {
            log.severe(ex.getMessage());
        }
        return null;
    }

    public synchronized static String createSubRegion(String user, String url)
    {

        if(!(initialized && enabled))
            return null;

        String subRegionName = getSubRegionName(user, url);
        return createSubRegion(subRegionName);
    }

    /**
     * Idempotent: an existing name is returned without replacing its SubRegion, so groups already
     * in it survive. Returns null when the cache is not ready or the name is null.
     */
    public synchronized static String createSubRegion(String subRegionName)
    {
        if(!(initialized && enabled) ||
           subRegionName==null )
            return null;

        if(subRegionExists(subRegionName))
            return subRegionName;

        SubRegion sr = new SubRegion(subRegionName);
        subRegions.put(subRegionName, sr);

        log.info("sub region " + subRegionName + " created in cache.");
        return subRegionName;
    }

    public synchronized static boolean subRegionExists(String sr)
    {
        if(!(initialized && enabled))
            return false;
        return subRegions.containsKey(sr);
    }

    /**
     * Unlike its neighbours this does no readiness check, so it needs init() to have created the
     * map first.
     */
    public synchronized static SubRegion getSubRegion(String sr)
    {
        return (SubRegion)subRegions.get(sr);
    }

    public synchronized static boolean groupExists(String subRegion, String gr)
    {
        if(!(initialized && enabled))
            return false;

        SubRegion sr = getSubRegion(subRegion);
        if(sr == null)
            return false;

        return sr.groupExists(gr);
    }

    /**
     * Returns null when the cache is not ready or the sub-region is unknown; otherwise the answer
     * comes from the sub-region.
     */
    public synchronized static CacheGroup getGroup(String subRegion, String gr)
    {
        if(!(initialized && enabled))
            return null;

        SubRegion sr = getSubRegion(subRegion);
        if(sr == null)
            return null;

        return sr.getGroup(gr);
    }

    public synchronized static void removeGroup(String subRegion, String gr)
    {
        if(!(initialized && enabled))
            return;

        SubRegion sr = getSubRegion(subRegion);
        if(sr == null)
            return;

        sr.removeGroup(gr);
    }

    /**
     * Unlike the other group creators, a group that already exists is replaced when its pinned
     * flag differs from the one requested.
     */
    public static void createGeomGroup(String subRegion,
                                       String group,
                                       int initialCapacity,
                                       boolean pinned)
    {
        if(!(initialized && enabled))
            return;

        // an existing group is kept only if its pinned state already matches
        if(groupExists(subRegion, group))
        {
            // Cannot be null here, because groupExists just found the sub-region.
            CacheGroup cg = getSubRegion(subRegion).getGroup(group);
            if(cg.isPinned()==pinned)
                return;
        }

        log.info(
           "Creating/replacing a geometry cache group: " + subRegion + " : " +
          group + "."
        );

        try
        {
            SubRegion sr = getSubRegion(subRegion);
            // Throwing here sends a missing sub-region into the same log path as a failure in
            // createNewGroup.
            if( sr == null )
                throw new Exception(
                  "cannot find the specified subregion: "+subRegion
                );
            sr.createNewGroup(group, initialCapacity, pinned);
        }
        catch(Exception ce)
        {
            log.severe(ce.getMessage());
        }
    }

    /**
     * An existing group is left alone. If the sub-region is missing, sr is null and the resulting
     * exception is caught and logged below.
     */
    public static void createImageGroup(String subRegion, String group)
    {
        if(!(initialized && enabled))
            return;

        if(!groupExists(subRegion, group))
        {
            log.info(
              "creating an image cache group: " + subRegion + " : " + group + "."
            );
        }
        else
            return;

        try
        {
            SubRegion sr = getSubRegion(subRegion);
            sr.createNewGroup(group, 0, false);
        }
        catch(Exception ce)
        {
            log.severe(ce.getMessage());
        }
    }

    /**
     * Same flow as createImageGroup: the group is created unpinned with initial capacity 0, only
     * if it does not already exist.
     */
    public static void createGeoRasterGroup(String subRegion, String group)
    {
        if(!(initialized && enabled))
            return;

        if(!groupExists(subRegion, group))
        {
            log.info("creating an image cache group: " + subRegion + " : " + group + "." );
        }
        else
            return;

        try
        {
            SubRegion sr = getSubRegion(subRegion);
            sr.createNewGroup(group, 0, false);
        }
        catch(Exception ce)
        {
            log.severe(ce.getMessage());
        }
    }

    public static void createImageURLGroup(String subRegion, String group)
    {
        if(!(initialized && enabled))
            return;

        if(!groupExists(subRegion, group))
        {
            log.info(
              "creating an image URL cache group: " + subRegion + " : " + group + "."
            );
        }
        else
            return;

        try
        {
            SubRegion sr = getSubRegion(subRegion);
            sr.createNewGroup(group, 0, false);
        }
        catch(Exception ce)
        {
            log.severe(ce.getMessage());
        }
    }

    /**
     * Same flow as the image creators, but a missing sub-region gets an explicit message instead
     * of a null-pointer error.
     */
    public static void createGroup(String subRegion, String group)
    {
        if(!(initialized && enabled))
            return;

        if(!groupExists(subRegion, group))
        {
            log.info("creating a cache group: " + subRegion + " : " + group + ".");
        }
        else
            return;

        try
        {
            SubRegion sr = getSubRegion(subRegion);
            if(sr==null)
                throw new Exception(
                  "cannot find the specified subregion: " + subRegion
                );
            sr.createNewGroup(group, 0, false);
        }
        catch(Exception ce)
        {
            log.severe(ce.getMessage());
        }
    }

    /**
     * A missing group makes getGroup return null, and the exception from cg.get is caught, so that
     * case also ends in a warning and null.
     */
    public synchronized static Object getWFSCapabilities(String name,
            String subRegion, String group)
    {
        if(!initialized) return null;
        if(!enabled) return null;
        try
        {
            CacheGroup cg = getGroup(subRegion, group);
            return cg.get(name);
        }
        catch(Exception oe)
        {
            log.warning("cannot get object using WFS cache loader.");
        }
        return null;
    }

    /**
     * Does nothing when the cache is not ready or the group does not exist, because getGroup
     * returns null in both cases; the size is handed to the group.
     */
    public synchronized static void put(String subRegion, String group, Object key, Object obj,
            long size)
    {
        try
        {
            CacheGroup cg = getGroup(subRegion, group);
            if(cg == null)
            {
                return;
            }
            cg.put(key, obj, size);
        }
        catch(Exception e)
        {
            log.severe(e.getMessage());
        }
    }


    /**
     * Same lookup as getWFSCapabilities: the value is fetched by name from the group, and a
     * failure is logged and gives null.
     */
    public synchronized static Object getGeometry(String name, Object arg, String subRegion,
            String group)
    {
        if(!initialized) return null;
        if(!enabled) return null;
        try
        {
            CacheGroup cg = getGroup(subRegion, group);
            return cg.get(name);
        }
        catch(Exception oe)
        {
            log.warning("cannot get object using geom cache loader.");
        }
        return null;
    }

    public synchronized static Object getImage(String name, Object arg, String subRegion,
            String group)
    {
        if(!initialized) return null;
        if(!enabled) return null;
        try
        {
            CacheGroup cg = getGroup(subRegion, group);
            return cg.get(name);
        }
        catch(Exception oe)
        {
            log.warning("cannot get image from cache.");
        }
        return null;
    }

    public synchronized static Object getGeoRasterBlock(String name, Object arg, String subRegion,
            String group)
    {
        if(!initialized) return null;
        if(!enabled) return null;
        try
        {
            CacheGroup cg = getGroup(subRegion, group);
            return cg.get(name);
        }
        catch(Exception oe)
        {
            log.warning("cannot load image using cache loader.");
        }
        return null;
    }

    /**
     * Empties the sub-region but leaves it registered in the map; an unknown name fails on
     * sr.clear() and is logged.
     */
    public static void invalidate(String subRegion)
    {
        if(!(initialized && enabled))
            return;
        try
        {
            SubRegion sr = getSubRegion(subRegion);
            sr.clear();
            log.info("Invalidated subregion " + subRegion);
        }
        catch(Exception ce)
        {
            log.severe(ce.getMessage());
        }
    }

    /**
     * Clears a single group; this and the per-sub-region form leave currentCacheSize unchanged
     * here.
     */
    public static void invalidate(String subRegion,
                                   String group)
    {
        if(!(initialized && enabled))
            return;

        try
        {
            CacheGroup cg = getGroup(subRegion, group);
            cg.clear();
            log.info(
               "Invalidated group "+group+" in subregion "+subRegion
            );
        }
        catch(Exception ce)
        {
            log.severe(ce.getMessage());
        }
    }

    /**
     * Calls invalidate() on every sub-region and then sets the byte counter to 0; only this
     * overload resets the counter.
     */
    public static void invalidate()
    {
        if(!(initialized && enabled))
            return;
        try
        {
            Enumeration enumer = subRegions.elements();
            while(enumer.hasMoreElements())
            {
                SubRegion sr = (SubRegion)enumer.nextElement();
                sr.invalidate();
            }
            currentCacheSize = 0;
        }
        catch(Exception ex)
        {
            log.severe(ex.getMessage());
        }
    }

    /**
     * Sizes are shown in kb by integer division, so the default limit prints as 32768kb. Each
     * sub-region then adds its own report, and on failure the exception message is returned in
     * place of the report.
     */
    public static String collectStatistics()
    {
        if(!(initialized && enabled))
            return "Cache Info: cache not initialized or enabled.";
        try
        {
            StringBuffer s = new StringBuffer(
                "\nMapViewer Spatial Data Cache info (upper limit="+(MAX_CACHE_SIZE/1024)+"kb):\n"+
                "\tIn Memory Cache Size:     "+(currentCacheSize/1024)+" kb\n"
            );

            Enumeration enumer = subRegions.elements();
            while(enumer.hasMoreElements())
            {
                SubRegion sr = (SubRegion)enumer.nextElement();
                s.append(sr.report(1));
            }
            return s.toString();
        }
        catch(Exception e)
        {
            log.severe(e.getMessage());
            return e.getMessage();
        }
    }

    /**
     * The stop flag is volatile so that a stopMe() call from another thread is seen by the loop.
     */
    static class PollerThread extends Thread
    {
        volatile boolean stop=false;

        public PollerThread()
        {
        }

        public void stopMe()
        {
            this.stop = true;
        }

        public boolean getStop()
        {
            return this.stop;
        }

        /**
         * The first pass sleeps five minutes (300,000 ms), and the next pass finds the interval
         * elapsed, logs statistics and restarts the clock, so a report comes out about every five
         * minutes. stopMe() takes effect only after the current sleep ends, and interruptions are
         * swallowed.
         */
        public void run()
        {
            long t0 = System.currentTimeMillis();
            while(!stop)
            {
                long t1 = System.currentTimeMillis();
                if((t1-t0)<(1000*60*5))
                { // 5 minutes
                    try
                    {
                        Thread.sleep(1000*60*5);
                    }
                    catch(Exception e){}
                    continue;
                }
                t0=t1;
                log.info(collectStatistics());
            }
        }
    }

    /**
     * Stops any poller still running before starting a new one, so only one is referenced at a
     * time.
     */
    private static void startStatsPoller()
    {
        if( pollerThread != null && !pollerThread.getStop() )
            pollerThread.stopMe();

        pollerThread = new PollerThread();
        pollerThread.start();
    }
}
