/*
 * Serves map features through another SDataProvider while keeping every fetched feature in a
 * Coherence NamedCache, keyed by one feature attribute. The same cache holds an R-Tree over the
 * feature bounding boxes, the union of windows already fetched, and the filter those fetches used.
 * init opens the cache and restores that state from the special entries. buildDataSet searches the
 * R-Tree over the part of a window the cached area covers, asks the provider only for the
 * uncovered rest, and stores what comes back. Metadata calls go straight to the wrapped provider,
 * and the nested SSObject and JGeometryPOF classes form the stored entry format.
 */
package oracle.sdovis;

import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.aggregator.AbstractAggregator;
import com.tangosol.util.extractor.AbstractExtractor;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Logger;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.ext.SDataProvider;
import oracle.mapviewer.share.ext.SDataSet;
import oracle.mapviewer.share.ext.SObject;
import oracle.mapviewer.share.util.LogFactory;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.RTree;

/**
 * A wrapper for SDataProvider implementations, which uses Oracle Coherence
 * cache to store data and, optionally, as an R-Tree spatial index.
 * 
 * Init properties: {@link #PARAM_CACHENAME}, {@link #PARAM_KEYATTRIBUTE}.
 * Both parameters are mandatory if {@link #provider} is not null.
 * 
 */

public class CoherenceDataProvider implements SDataProvider
{
  /**
	 * Name of a Coherence cache to be used
	 */
	public static final String PARAM_CACHENAME    = "cacheName";
	/**
	 * Name of a feature attribute used as the cache key
	 */
	public static final String PARAM_KEYATTRIBUTE = "keyAttribute";
	
	/**
	 * The special keys share the cache with the feature entries, so every loop over the cache
	 * keys has to skip them.
	 */
	private static final String KEY_INDEX = "oracle.sdovis.CoherenceDataProvider.index";
	private static final String KEY_AREA  = "oracle.sdovis.CoherenceDataProvider.area";
	private static final String KEY_FILTER = "oracle.sdovis.CoherenceDataProvider.filter";
	/**
	 * buildSpatialIndex walks every cache key and compares each one against this array, so a new
	 * special key must be added here as well.
	 */
	private static final String[] specialKeys = { KEY_INDEX, KEY_AREA, KEY_FILTER };
	
  protected static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
	
	/**
	 * Holds each feature's bounding span with its cache key as payload, and is written back to the
	 * cache under KEY_INDEX after entries are added.
	 */
	protected RTree       index;    
	/**
	 * Union of every window remainder the provider was queried for; null means nothing has been
	 * fetched yet. It is stored under KEY_AREA as a plain Shape.
	 */
	protected Area        cachedArea;     
	/**
	 * Attribute list, where clause, bind values and fetch options under which the cached features
	 * were fetched. Only requests with the same ones are served from the cache.
	 */
	protected Object[]    cachedFilter;
	/**
	 * Set only by a successful init; clearCache, destroy and buildDataSet dereference it, so they
	 * depend on init having returned true.
	 */
	protected NamedCache  cache;
	/**
	 * Compared case-insensitively with feature field names, and that field's toString value
	 * becomes the feature's cache key.
	 */
	protected String      keyAttribute;
  protected SDataProvider provider; // underlying provider
  
	/**
	 * Without a wrapped provider the instance works in cache-only mode: windows are answered
	 * purely from stored features, and getDataExtents falls back to the cached area's bounds.
	 */
	public CoherenceDataProvider()
	{
		this(null);
	}
	
  public CoherenceDataProvider(SDataProvider prvdr)
	{
    index     = null;
    cachedArea = null;
		cache     = null;
		keyAttribute = null;
    provider   = prvdr;
	}
		
  /**
   * Lists the wrapped provider's parameter names first, then this class's two, so one Properties
   * object can carry both sets.
   */
  public String[] getInitParameterNames()
  {
    ArrayList inames = new ArrayList(1);
    if (provider != null)
    {
      String[] pinames = provider.getInitParameterNames();
      if (pinames != null)
        for (String n : pinames)
          inames.add(n);
    }
    inames.add(PARAM_CACHENAME);
    inames.add(PARAM_KEYATTRIBUTE);
    return (String[])inames.toArray(new String[inames.size()]);
  }

  /**
   * This and the other pass-through metadata methods return null when no provider is wrapped.
   */
  public String[] getRuntimeParameterNames()
  {
    return (provider != null)?provider.getRuntimeParameterNames():null;
  }

  public String getRuntimeParameterHintValue(String param)
  {
    return (provider != null)?provider.getRuntimeParameterHintValue(param):null;
  }

  public Field[] getAttributeList(Properties params)
  {
    return (provider != null)?provider.getAttributeList(params):null;
  }

  public java.awt.geom.Rectangle2D getDataExtents(Properties params)
  {
    java.awt.geom.Rectangle2D mbr = null;
    if (provider != null)
      mbr = provider.getDataExtents(params);
    else
      if (cachedArea != null)
        mbr = cachedArea.getBounds2D();
    return mbr;
  }

	/**
	 * Empties the whole cache, special entries included. The following buildSpatialIndex sees an
	 * empty cache, so it does not rewrite KEY_INDEX, and that entry stays absent until
	 * buildDataSet adds features.
	 */
	public void clearCache()
	{
	  if (provider != null)
	    provider.clearCache();
		cache.clear();
		cachedArea = null;
		buildSpatialIndex(null);
	}
	
  public boolean canBuildSpatialIndex()
	{
    return  true;  // TODO: should we support building of the index without provider?
	}
  
	/**
	 * Discards the current index and rebuilds it from every feature entry in the cache. Always
	 * returns true.
	 */
	public boolean buildSpatialIndex(Properties indexParameters)
	{
		index = new RTree(2, 8, 1);
		if (cache != null && cache.size() > 0)
		{
			Iterator it = cache.keySet().iterator();
			KEYS: while (it.hasNext() == true)
			{
				// skip special keys used to store R-Tree and Area
				String key = (String)it.next();
				for (String s : specialKeys)
				  if (key.equals(s))
				    continue KEYS;
				SSObject obj = (SSObject)cache.get(key);
				JGeometry jg = obj.geom.getGeometry();
				try
				{
					// When adding a geometry fails, that feature stays in the cache but gets no
					// index entry, so buildDataSet's window search will not find it.
					index.addEntry(getSpan(jg), key);
				}
				catch (Exception e)
				{
					e.printStackTrace();  // TODO: log
				}
			}
			cache.put(KEY_INDEX, index);
		}
		return true;
	}
	
  public String[] getParametersToQuerySpatialMetadata()
	{
    return (provider != null)?provider.getParametersToQuerySpatialMetadata():null;
	}

  public String[][] getSpatialTables(Properties params)
	{
    return (provider != null)?provider.getSpatialTables(params):null;
	}

  /**
   * Returns false when there are no properties, when cacheName is blank, or when a provider is
   * wrapped and keyAttribute is blank. Otherwise it joins the cluster, opens the named cache and
   * restores the stored state.
   */
  public boolean init(Properties initParameters)
  {
    // check we have init compatible, all required parameters given
    if (initParameters == null)
      return false;
    String s;
    //
    s = initParameters.getProperty(PARAM_CACHENAME);
    if (s == null || s.trim().isEmpty() == true)
    {
      log.fine("Init properties does not define \"" + PARAM_CACHENAME + "\" parameter.");
      return false;
    }
    // keyAttribute mandatory if there is underlying provider
    keyAttribute = initParameters.getProperty(PARAM_KEYATTRIBUTE);
    if (provider != null && (keyAttribute == null || keyAttribute.trim().isEmpty() == true))
    {
      keyAttribute = null;
      log.fine("Init properties does not define \"" + PARAM_KEYATTRIBUTE + "\" parameter.");
      return false;
    }
		
		CacheFactory.ensureCluster();
		cache = CacheFactory.getCache(s);
    try
    {
      // A missing KEY_INDEX entry yields null, and the index is then rebuilt from the stored
      // features further down.
      index = (RTree)cache.get(KEY_INDEX);
    } catch (Exception e) { }
    try
    {
    // When KEY_AREA is absent, constructing the Area from null throws, and the catch swallows it.
    // cachedArea then stays null and cachedFilter is not read either, because it sits in the same
    // try block.
    cachedArea = new Area((Shape)cache.get(KEY_AREA));
    cachedFilter = (Object[])cache.get(KEY_FILTER);
    } catch (Exception e) { }
		if (index == null) // doesn't exists, create empty one
		  buildSpatialIndex(null);
		return true;
  }

  public boolean destroy()
	{
		// Releases this member's handle on the cache before the wrapped provider is destroyed.
		cache.release();
    if (provider != null)
      provider.destroy();
    return true;
	}
	
	public SDataSet buildDataSet(java.awt.geom.Rectangle2D mbr,
			String[] attributeList, String whereClause,
			Object[] nonAreaSpatialParameters, Properties fetchOptions)
	{
		// query cache for known geometries, if underlying provider is
    // available then query it for uknown objects.
    SDataSet dset = new SDataSet();
    // A request without a window or under another filter than the cached features goes to the
    // provider alone.
    Object[] filter = { attributeList, whereClause, nonAreaSpatialParameters, fetchOptions };
    // With a provider, a request without a window goes to the provider uncached. So does a request
    // whose filter differs from the one the cached area was fetched under. Before any area is
    // recorded, the filter is not compared, so the first windowed request is cached under whatever
    // filter it carries.
    if (provider != null && (mbr == null || cachedArea != null && !Arrays.deepEquals(filter, cachedFilter)))
      return provider.buildDataSet(mbr, attributeList, whereClause, nonAreaSpatialParameters, fetchOptions);
		// A sorted set of the keys already placed in the result. It removes duplicates across grid
		// rectangles and makes provider results skip features that were already served from the
		// cache.
		TreeSet  hlks = new TreeSet(); // keys
		// check available area in the cache
		Area aoi = new Area(mbr);
		if (cachedArea != null)
		  aoi.intersect(cachedArea);
		// query index for objects
		if (aoi.isEmpty() == false)
		{
  		// qualify whole AOI,
      Iterator ri = areaToRectangles(aoi).iterator(); // list of rectangles
      while (ri.hasNext() == true)
      {
        // qualify envelope
        ArrayList lks = new ArrayList(index.getEntryCount()); // keys
        if (index.search(getSpan((java.awt.geom.Rectangle2D)ri.next()), lks) == true)
        { // treeset to avoid duplicates
          Iterator li = lks.iterator();
          while (li.hasNext() == true)
            hlks.add((String)li.next());
        }        
      } // for rectangles
      // TODO: shall we big memory peaks here? Optimize, query cache directly
      Map mobjs = cache.getAll(hlks);
      Iterator oi = mobjs.values().iterator();
      while (oi.hasNext() == true)
      {
        SSObject o = (SSObject)oi.next();
        dset.addObject(new SObject(o.geom.getGeometry(), o.attributes));
      }
		}
    // check need to involve the provider
    if (provider != null)
    {
      // The window minus the cached area is the part never fetched. Example: with 0..10 x 0..10
      // cached and a window of 5..15 x 0..10, the remainder is 10..15 x 0..10, and only that
      // rectangle is requested from the provider.
      Area aoi0 = new Area(mbr);
      if (cachedArea != null)
        aoi0.subtract(cachedArea);
      if (aoi0.isEmpty() == false)
      {
        // buffered objects
        boolean indexChanged = false;
        Iterator ri = areaToRectangles(aoi0).iterator();
        while (ri.hasNext() == true)
        {
          SDataSet ds = provider.buildDataSet((java.awt.geom.Rectangle2D)ri.next(), 
                          attributeList, whereClause, nonAreaSpatialParameters, fetchOptions);
          if (ds != null)
            for (int i = 0; i < ds.getSize(); i++)
            {
              SObject o = ds.getObject(i);
              // store corresponding SSObject
              Field[] flds = o.getAtttributes();
              // The key is taken from the first field whose name matches keyAttribute. A feature
              // without such a field is logged and dropped; it is neither cached nor returned.
              String p = null;
              for (Field fld :flds)
                if (fld.getName().equalsIgnoreCase(keyAttribute))
                {
                  p = fld.toString();
                  break;
                }
              if (p == null)
              {
                log.fine("No key attribute found in feature, skipping");
                continue;
              }
              // filter out duplicated objects
              if (hlks.contains(p) == false)
              {
                JGeometry jg = (JGeometry)o.getObject();
                SSObject obj = new SSObject(new JGeometryPOF(jg), o.getAtttributes());
                // The index entry is added before the cache put. If addEntry throws, the feature
                // is neither cached nor included in the result.
                try
                {
                  index.addEntry(getSpan(jg), p);
                  indexChanged = true;
                  cache.put(p, obj);
                  hlks.add(p); // be sure we return unique set
                  dset.addObject(o);
                }
                catch (Exception e)
                {
                  e.printStackTrace();  // TODO: log
                }
              }
            } // for objects
        } // for rectangles
        // update R-Tree
        if(indexChanged == true)
          cache.put(KEY_INDEX, index);
        // save new area
        if (cachedArea == null)
          cachedArea = new Area();
        // The filter is recorded whenever a non-empty remainder was fetched, so later requests
        // under a different filter bypass the cache entirely.
        cachedFilter = filter;
        cache.put(KEY_FILTER, filter);
        // The area grows by the whole remainder, even when some of its features were dropped for
        // lacking a key.
        cachedArea.add(aoi0);
        saveCachedArea(); // TODO: call only when area is really changed
      } // area0 is not empty
    } // provider != null
		//
		return dset;
	}
	
  /**
   * Area is not Serializable, so it is stored as the Path2D produced by an identity transform.
   * Readers rebuild an Area from that Shape.
   */
  private Object saveCachedArea()
  {
    return cache.put(KEY_AREA, AffineTransform.getTranslateInstance(0, 0).createTransformedShape(cachedArea));
  }
  
  private Area getCachedArea()
  {
    // Throws when KEY_AREA is absent, because the Area constructor receives null.
    return new Area((Shape)cache.get(KEY_AREA));
  }
	
	/////////////////////////////////////////////////////////////////////////////////
	//
	// Coherence POF and entity processors
	//
	/////////////////////////////////////////////////////////////////////////////////

	private static class AreaExtractor implements ValueExtractor, Serializable
	{
		static final long serialVersionUID = 0;

		public AreaExtractor() { }
		
		/**
		 * Expects a JGeometry and returns its bounding rectangle as a serializable Path2D, using
		 * the same identity-transform conversion as saveCachedArea.
		 */
		public Object extract(Object o)
		{
				JGeometry jg = (JGeometry)o;
				return AffineTransform.getTranslateInstance(0, 0).createTransformedShape(new Area(getRectangleMBR(jg))); // TODO: special cases, ex. rect, point 
		}
	}
	
	/**
	 * Unions the rectangle shapes extracted from entries into one Area, ignoring null values, and
	 * returns the result as a serializable Path2D.
	 */
	private static class AreaAggregator extends AbstractAggregator
	{
		static final long serialVersionUID = 0;

		/**
		 * Transient, so the running union is not serialized with the aggregator; init creates a
		 * new one for each run.
		 */
		private transient Area ra;

		public AreaAggregator()
		{
			this(new AreaExtractor());
		}

		public AreaAggregator(ValueExtractor extractor)
		{
			super(extractor);
		}

		public AreaAggregator(String sMethod)
		{
			super(sMethod);
		}

		protected void init(boolean isFinal)
		{
				ra = new Area();
		}

		protected void process(Object o, boolean fFinal)
		{
			if (o != null)
			{
				ra.add(new Area((Shape)o));
			}
		}

		protected Object finalizeResult(boolean fFinal)
		{
			return AffineTransform.getTranslateInstance(0, 0).createTransformedShape(ra);
		}
	}

	/**
	 * Merges per-entry maps of key to bounding rectangle into a single Hashtable. When two maps
	 * share a key, the later one wins.
	 */
	private static class IndexMapAggregator extends AbstractAggregator
	{
		private transient Map mro;

		public IndexMapAggregator()
		{
			this(new AbstractExtractor() {
				   public Object extractFromEntry(Map.Entry e)
				   {
				        String key = (String)e.getKey();
				        // getMBR gives minX, minY, maxX, maxY. For example, {1,2,4,6} becomes a
				        // rectangle at (1,2) with width 3 and height 4.
				        double[] mbr = ((SSObject)e.getValue()).geom.getGeometry().getMBR();
				        Hashtable h = new Hashtable(1);
				        h.put(key, new Rectangle2D.Double(mbr[0], mbr[1], mbr[2]-mbr[0], mbr[3]-mbr[1]));
				        return h;
				   }
			   });
		}

		public IndexMapAggregator(ValueExtractor extractor)
		{
			super(extractor);
		}

		public IndexMapAggregator(String sMethod)
		{
			super(sMethod);
		}

		protected void init(boolean isFinal)
		{
				mro = new Hashtable();
		}

		protected void process(Object o, boolean fFinal)
		{
			if (o != null)
			{
			  Map m = (Map)o;
		    mro.putAll(m);
			}
		}

		protected Object finalizeResult(boolean fFinal)
		{
			return mro;
		}
	}

	/**
	 * Serialization helper object to map JGeometry between Java / POF objects.
	 */
	private static class JGeometryPOF implements PortableObject, Serializable
	{
		static final long serialVersionUID = 0;
		/**
		 * POF property indices used by readExternal and writeExternal.
		 */
		public static final int IDX_GTYPE = 0;
		public static final int IDX_SRID = 1;
		public static final int IDX_ELEMINFO = 2;
		public static final int IDX_ORDINATES = 3;
		public static final int IDX_MBR = 4;
		private JGeometry geom;
		
		public JGeometryPOF()
		{
			geom = null;
		}
		
		public JGeometryPOF(JGeometry g)
		{
			geom = g;
		}
		
		public JGeometry getGeometry()
		{
			return geom;
		}

		@Override
		public void readExternal(PofReader pofReader) throws IOException
		{
      int gtype = pofReader.readInt(IDX_GTYPE);
      int srid = pofReader.readInt(IDX_SRID);
      int[] eia = pofReader.readIntArray(IDX_ELEMINFO);
      double[] coo = pofReader.readDoubleArray(IDX_ORDINATES);
      // The geometry is rebuilt from its type, SRID, element info and ordinates; the MBR written
      // at IDX_MBR is not read here.
      geom = new JGeometry(gtype, srid, eia, coo);
		}

		@Override
		public void writeExternal(PofWriter pofWriter) throws IOException
		{
      pofWriter.writeInt(IDX_GTYPE, geom.getType()); // gtype
      pofWriter.writeInt(IDX_SRID, geom.getSRID()); // srid
      pofWriter.writeIntArray(IDX_ELEMINFO, geom.getElemInfo());
      pofWriter.writeDoubleArray(IDX_ORDINATES, geom.getOrdinatesArray());
      pofWriter.writeDoubleArray(IDX_MBR, geom.getMBR());
		}
		
	}
	
	/**
	 * Stored object in coherence cache.
	 */
	private static class SSObject implements Serializable
	{
		static final long serialVersionUID = 0;
		/**
		 * Wrapping the geometry lets a stored entry carry it in the JGeometryPOF format, while
		 * attributes travel as the provider's Field array.
		 */
		public JGeometryPOF geom;
		public Field[] attributes;
		
		public SSObject()
		{
			geom = null;
			attributes = null;
		}
		
		public SSObject(JGeometryPOF g, Field[] a)
		{
			geom = g;
			attributes = a;
		}
	}

	private static double[][] getSpan(JGeometry geom)
	{
		return getSpan(getRectangleMBR(geom));
	}
    
	private static double[][] getSpan(java.awt.geom.Rectangle2D rc)
	{
    // Produces the per-dimension {min, max} pairs used for R-Tree entries and searches. For
    // example, a rectangle at (1,2) of size 3x4 gives {{1,4},{2,6}}.
    double[][] span = new double[2][];
    span[0] = new double[2];
    span[1] = new double[2];
    span[0][0] = rc.getMinX();
    span[0][1] = rc.getMaxX();
    span[1][0] = rc.getMinY();
    span[1][1] = rc.getMaxY();
		return span;		
	}
	
	private static Rectangle2D getRectangleMBR(JGeometry g)
	{
		double[] mbr = g.getMBR();
		return new Rectangle2D.Double(mbr[0], mbr[1], mbr[2]-mbr[0], mbr[3]-mbr[1]);
	}
  
  /**
   * Sorts every distinct x and y from the area's path and forms the grid cells between consecutive
   * values. A cell is kept when its center lies inside the area. Example: an L-shape of
   * (0,0)-(2,1) plus (0,1)-(1,2) gives xs {0,1,2} and ys {0,1,2}; three centers fall inside and
   * (1.5,1.5) does not, so three rectangles are returned.
   */
  private static List<Rectangle2D> areaToRectangles(Area ra)
  {
    TreeSet xs = new TreeSet();
    TreeSet ys = new TreeSet();
    if (ra != null && ra.isEmpty() == false)
    { // extract edge coordinates
      PathIterator pi = ra.getPathIterator(null);
      double[] coo = new double[6];
      while(pi.isDone() == false)
      {
        // Only the first point of each segment is read. A close segment leaves coo unchanged, so
        // it re-adds the previous point, which the sets absorb.
        pi.currentSegment(coo);
        xs.add(coo[0]);
        ys.add(coo[1]);
        pi.next();
      }
    }
    // default grid between min and max coordinates
    int xl = xs.size();
    int yl = ys.size();
    // Both sets grow together, so their sizes are both zero (capacity 1) or both at least one
    // (capacity zero or more), and the capacity is never negative.
    ArrayList rs = new ArrayList((xl-1)*(yl-1));
    if (xl >= 2 && yl >= 2)
    {
      Double[] dx = (Double[])xs.toArray(new Double[xl]);
      Double[] dy = (Double[])ys.toArray(new Double[yl]);
      Rectangle2D[][] grid = new Rectangle2D[xl - 1][yl - 1];
      for (int x = 0; x < xl - 1; x++)
        for (int y = 0; y < yl - 1; y++)
        {
          Rectangle2D r = new Rectangle2D.Double(dx[x], dy[y], dx[x + 1] - dx[x], dy[y + 1] - dy[y]);
          if (ra.contains(r.getCenterX(), r.getCenterY()) == true)
          {
            grid[x][y] = r;
            rs.add(r);
          }
        }
    }
    return rs;
  }

  @Override
  public String getGlobalDataDirectory()
  {
    // Has no data directory; the setter below ignores its argument.
    return null;
  }

  @Override
  public void setGlobalDataDirectory(String gddPath)
  {
  }

}
