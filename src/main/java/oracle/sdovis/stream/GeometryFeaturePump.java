/*
 * Runs a geometry theme's data preparation on its own thread, then turns the producer's styled
 * features into a FeatureGroup for streaming. The constructor accepts only predefined, dynamic or
 * custom geometry themes. run() calls prepareData on the theme's producer and records any
 * exception in the success and exception fields instead of throwing it. Callers start the thread,
 * wait for it, check isSuccessful and then call getFeatures, which reads the styled features back
 * from that same producer. toFeatureGroup builds one FeatureDescriptor from the first feature and
 * converts each feature through toSimpleFeature and toSimpleGeometry.
 */
package oracle.sdovis.stream;

import java.awt.geom.Rectangle2D;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Random;
import java.util.logging.Logger;

import oracle.mapviewer.share.BasicFeatureDescriptor;
import oracle.mapviewer.share.FeatureDescriptor;
import oracle.mapviewer.share.FeatureGroup;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.SimpleFeature;
import oracle.mapviewer.share.SimpleFeatureI;
import oracle.mapviewer.share.SimpleGeometry;
import oracle.mapviewer.share.SimpleStyledFeature;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.CustomGeomTheme;
import oracle.sdovis.DynamicGeometryTheme;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.PredefinedGeometryTheme;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.util.JDBCUtil;
import oracle.spatial.geometry.JGeometry;

/**
 * GeometryFeaturePump provides methods to retrieve geometry features
 * for the specified theme and query window.
 * @see GeometryGateway
 * 
 * 
 */
public class GeometryFeaturePump extends Thread
{
	private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
	
	/**
	 * Name given to the extra attribute added for a feature's label; createFeatureType declares it
	 * and toSimpleFeature lists it as the labeling column.
	 */
	private static String PSEUDO_LABEL_COL = "_label_";

	Theme theme;
	Rectangle2D queryWindow = null;
	VisContext vc = null;
	/**
	 * Starts true and becomes false only in the constructor's type check, in run on an exception,
	 * or in abort; nothing sets it back to true.
	 */
	boolean success = true;
	Throwable exception = null;

	/**
	 * Creates a pump for the given geometry theme, vis-context and query window.
	 * @param theme
	 * @param vc
	 * @param queryWindow
	 */
	public GeometryFeaturePump(Theme theme, VisContext vc, Rectangle2D queryWindow)
	{
	    super();
	    
	    // A null window becomes one starting at negative infinity with infinite width and height,
	    // so the query is not bounded.
	    if (queryWindow == null)
	    	queryWindow = new Rectangle2D.Double(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
		    Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
	    
	    this.queryWindow = queryWindow;
	    this.vc = vc;
	    
	    // Any other theme type sets the failure state and throws the IllegalArgumentException, so
	    // the caller never receives a pump for it.
	    if(!(theme instanceof PredefinedGeometryTheme) && !(theme instanceof DynamicGeometryTheme) 
	    		&& !(theme instanceof CustomGeomTheme))
	    {
	    	this.success = false;
	    	this.exception = new IllegalArgumentException("Only geometry themes are supported.");
	    	throw (RuntimeException)exception;
	    }

	    this.theme = theme;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Thread#run()
	 */
	public void run()
	{
		try
		{
	    	// The prepared data stays inside the producer; getFeatures reads it later through
	    	// theme.getProducer().getStyledFeatures().
	    	theme.getProducer().prepareData(queryWindow, vc);
		}
		catch(Exception  e)
		{
			this.success = false;
			this.exception = e;
		}
	}

	/**
	 * Aborts a feature preparation.
	 */
	public void abort()
	{
		// The thread is not interrupted here; the theme is asked to stop and the pump is marked
		// failed, so getFeatures returns null even if run later finishes without error.
		theme.abortPreparation();
		this.exception = new Exception("Feature pump process aborted voluntarily.");
		this.success = false;
	}

	/**
	 * Returns wether the request was successful.
	 * 
	 * @return true if successful
	 */
	public boolean isSuccessful()
	{
		return success;
	}

	/**
	 * Returns the exception object for unsuccessful requests.
	 * 
	 * @return Exception thrown during the request
	 */
	public Throwable getException()
	{
		return exception;
	}

	/**
	 * @return the theme used by this feature pump
	 */
	public Theme getTheme()
	{
		return theme;
	}

	/**
	 * @param theme the theme to set
	 */
	public void setTheme(Theme theme)
	{
		this.theme = theme;
	}

	/**
	 * Returns the styled geometry features retrieved from data source for the
	 * query window specified during the construction of this pump object.
	 * 
	 * @return FeatureGroup
	 */
	public FeatureGroup getFeatures()
	{
	    if(!success)
		return null;
		
		// Each call builds a new group from the producer's current styled features.
		return toFeatureGroup(theme.getProducer().getStyledFeatures(), theme);
	}

	public SimpleFeature[] getFeatures(JGeometry filter, String distParams)
	{
		log.finest("getFeatures(filter, mask) not implemented.");
		return (new SimpleFeature[0]);
	}

	public final FeatureGroup toFeatureGroup(StyledFeatureI[] sfs, Theme theme)
	{
		String themeName = theme.getName();
		// Null or empty input yields an empty group that still carries the theme name, and
		// createFeatureType, which reads sfs[0], is never reached.
		if (sfs == null || sfs.length == 0)
			return (new FeatureGroup(0, themeName));

		FeatureDescriptor ft = createFeatureType(sfs, theme);
		FeatureGroup fg = new FeatureGroup(sfs.length, themeName);
		fg.setType(ft);

		// The SRS cache is checked at most once: for the first feature that has a data source once
		// the group reports a positive SRID, and lookedUpSrid is set even when the cache or SRS is
		// missing.
		boolean lookedUpSrid = false;
		for (int i = 0; i < sfs.length; i++)
		{
			StyledFeatureI sf = sfs[i];
			fg.addFeature(toSimpleFeature(sf, theme));

			if (lookedUpSrid == false && fg.getSrid() > 0 && sf.getDataSource() != null)
			{
				SRSCache srsCache = DSManager.getSRSCache(sf.getDataSource());
				if(srsCache != null)
				{
					SRS theSRS = srsCache.get(fg.getSrid());
					if(theSRS != null)
						fg.setIsGeodeticSrid(theSRS.isGeodetic());
				}
				lookedUpSrid = true;
			}
		}

		log.finest("Streaming geometry features: "+sfs.length+".");

		return fg;
	}

	static java.util.Random random = new java.util.Random(System.currentTimeMillis());

	public SimpleFeatureI toSimpleFeature(StyledFeatureI feature, Theme theme)
	{
		if (feature == null)
			return null;

		SimpleStyledFeature ssf = new SimpleStyledFeature();
		ssf.setGeometry(toSimpleGeometry(feature.getGeometry()));
		ssf.setFeatureType(null);

		// One slot per attribute plus one for the label; for example 2 renderable and 1
		// identifiable attributes with a label give length 4, attributes at 0 to 2 and the label
		// at index 3.
		int len = feature.getNumAttributes()
		    + ((feature.getLabel() != null) ? 1 : 0);
		Field[] fields = new Field[len];

		if (feature.getNumAttributes() > 0)
		{
			int offset = 0;
			for (int a = 0; a < feature.getNumRenderableAttributes(); a++)
			{
				fields[offset] = feature.getRenderableAttribute(a);
				offset++;
			}
			for (int a = 0; a < feature.getNumIdentifiableAttributes(); a++)
			{
				fields[offset] = feature.getIdentifiableAttribute(a);
				offset++;
			}

		}

		// Append the pseduo label attribute
		if (feature.getLabel() != null)
		{
			Field f = new Field();
			f.setString(feature.getLabel());
			fields[len-1] = f;
		}

		// The key falls back from the feature ID to the label, and then to a random "auto-key-"
		// value when both are null.
		ssf.setKey(feature.getID());
		if (ssf.getKey() == null)
		{
			if (feature.getLabel() != null)
				ssf.setKey(feature.getLabel());
			else
				ssf.setKey("auto-key-" + new Random().nextLong());
		}

		ssf.setAttributes(fields);

		ssf.setRenderingStyleName(feature.getFeatureStyleName());
		Field[] flds = feature.getRenderableAttributes();
		if (flds != null && flds.length > 0)
		{
			String[] renderingCols = new String[flds.length];
			for (int i = 0; i < renderingCols.length; i++)
			{
				renderingCols[i] = flds[i].getName();
			}
			ssf.setRenderingColumns(renderingCols);
		}

		ssf.setLabelingStylename(feature.getLabelStyleName());

		// Append the pseduo label attribute
		ssf.setLabeingColumns(new String[]
				{
				PSEUDO_LABEL_COL
				});

		return (ssf);
	}

	public static final SimpleGeometry toSimpleGeometry(JSDOGeometry geom)
	{
		SimpleGeometry sg = new SimpleGeometry();
		// The JSDOGeometry is used directly as a JGeometry; only geometries with circular arcs are
		// replaced by a densified copy using tolerance 5e-5.
		JGeometry geom2 = geom;
		// densify the arcs
		if (geom.hasCircularArcs())
			geom2 = geom.densifyArcs(5e-5);

		sg.dim = geom2.getDimensions();
		sg.setGtype(geom2.getType());
		sg.setSrid(geom2.getSRID());
		sg.setElemInfo(geom2.getElemInfo());
		sg.setOrdinates(geom2.getOrdinatesArray());
		
		double[] labpxyz = geom2.getLabelPointXYZ();
		// The label point is copied only when it exists and its X is not NaN, and Z only when more
		// than two values are present.
		if(labpxyz !=null && !Double.isNaN(labpxyz[0]))
		{
			sg.setX(labpxyz[0]);
			sg.setY(labpxyz[1]);
			if(labpxyz.length > 2)
				sg.setZ(labpxyz[2]);
		}
		
		sg.setLinfo(geom2.getLRMDimension());
		sg.setMbr(geom2.getMBR());
		return (sg);
	}

	/**
	 * The descriptor comes from the first feature alone, so its field list matches only features
	 * with the same attribute layout; the label field is declared with name PSEUDO_LABEL_COL and
	 * type 8.
	 */
	FeatureDescriptor createFeatureType(StyledFeatureI[] sfs, Theme theme)
	{
		FeatureDescriptor ft = new BasicFeatureDescriptor();
		Connection con = null;
		StyledFeatureI f = sfs[0];

		Field[] fields = new Field[f.getNumAttributes()
		    + ((f.getLabel() != null) ? 1 : 0)];
		if (f.getNumAttributes() > 0)
		{
			int offset = 0;
			for (int a = 0; a < f.getNumRenderableAttributes(); a++)
			{
				fields[offset] = f.getRenderableAttribute(a);
				offset++;
			}
			for (int a = 0; a < f.getNumIdentifiableAttributes(); a++)
			{
				fields[offset] = f.getIdentifiableAttribute(a);
				offset++;
			}
		}
		// Append the pseduo label attribute
		if (f.getLabel() != null)
		{
			Field f2 = new Field();
			f2.setName(PSEUDO_LABEL_COL);
			f2.setType(8);
			fields[fields.length-1] = f2;
		}
		ft.setAttributeTypes(fields);

		// identify not null attributes
		if(f.getDataSource() != null && fields.length > 0)
		{
			try
			{
				con = DSUtil.getDBConnection(f.getDataSource(), null);		
				if(con != null && theme.getDefinition().getBasicThemeInfo().getBaseTable() != null)
				{
					String[] notNullAttrs = JDBCUtil.getNonNullAttributes(con, theme.getDefinition().getBasicThemeInfo().getBaseTable());
					if(notNullAttrs != null && notNullAttrs.length > 0)
					{
						int l = fields.length;
						ArrayList<String> recognizedNotNullAttrs = new ArrayList<String> ();
						for(int i=0;i<l;i++)
						{
							String fName = fields[i].getName();
							for(int j=0;j<notNullAttrs.length;j++)
							{
								// Names match regardless of case, but the database spelling is
								// stored, each only once; a field "name" and a column "NAME"
								// record "NAME".
								if(fName.equalsIgnoreCase(notNullAttrs[j]))
								{
									// just match the case
									if(!recognizedNotNullAttrs.contains(notNullAttrs[j]))
										recognizedNotNullAttrs.add(notNullAttrs[j]);

									break;
								}
							}
						}
	
						if (recognizedNotNullAttrs.size() > 0)
							ft.setNotNullAttributes(recognizedNotNullAttrs
							            .toArray(new String[recognizedNotNullAttrs.size()]));
					}
				}
			}
			catch(Exception e)
			{
				log.warning("Unable to check for non null attributes.");
			}
			finally
			{
				if(con != null)
				{
					try
					{
						DSUtil.closeDBConnection(con, f.getDataSource());
					}
					catch(Exception e)
					{
					}
				}
			}
		}
	
		return ft;
	}
	
	/**
	 * Returns the vis-context of this pump.
	 * @return vis-context
	 */
	public VisContext getVisContext()
	{
		return vc;
	}
}
