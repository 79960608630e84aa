package oracle.sdovis.stream;

import java.awt.geom.Rectangle2D;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.logging.Logger;

import oracle.mapviewer.share.BasicFeatureDescriptor;
import oracle.mapviewer.share.FeatureDescriptor;
import oracle.mapviewer.share.FeatureGroup;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.AnnotationTextTheme;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.VisContext;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.text.AnnotationTextFeature;
import oracle.sdovis.theme.AnnotationTextThemeProducer;
import oracle.sdovis.util.JDBCUtil;

/**
 * AnnotationTextFeaturePump provides methods to retrieve annotation text features
 * for the specified annotation text theme and query window.
 *
 */
public class AnnotationTextFeaturePump extends Thread
{
	private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

	AnnotationTextTheme theme;
	Rectangle2D queryWindow = null;
	VisContext vc = null;
	boolean success = true;
	Throwable exception = null;
	AnnotationTextFeature[] features = null;

	/**
	 * Creates a pump for the given theme, vis-context and query window.
	 * @param theme
	 * @param vc
	 * @param queryWindow
	 */
	public AnnotationTextFeaturePump(AnnotationTextTheme theme, VisContext vc, Rectangle2D queryWindow)
	{
	    super();
	    if (queryWindow == null)
	    	queryWindow = new Rectangle2D.Double(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
		    Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
	    this.queryWindow = queryWindow;
	    this.vc = vc;
	    this.theme = theme;
	}

	public void run()
	{
		try
		{
			this.features = null; // -- to allow gc
			this.features = ((AnnotationTextThemeProducer)theme.getProducer()).getAnnotationTextFeatures(queryWindow, vc);
		}
		catch(Exception  e)
		{
			this.success = false;
			this.exception = e;
			this.features = null;
		}
	}

	/**
	 * Aborts a feature preparation.
	 */
	public void abort()
	{
		theme.abortPreparation();
		// These fields are set after abortPreparation returns. If run finishes later it may still
		// store features, but success stays false.
		this.exception = new Exception("Feature pump process aborted voluntarily.");
		this.features = null;
		this.success = false;
	}

	/**
	 * Returns wether the request was successful.
	 * @return true if successful
	 */
	public boolean isSuccessful()
	{
		return success;
	}

	/**
	 * Returns the exception object for unsuccessful requests.
	 * @return Exception thrown during the request
	 */
	public Throwable getException()
	{
		return exception;
	}

	/**
	 * Returns the annotation text features retrieved from data source for the query window
	 * specified during the construction of this pump object. Multiple calls to this
	 * method return the same features.
	 * @return AnnotationTextFeature array
	 */
	public AnnotationTextFeature[] getFeatures()
	{
	    // Returns null after a failure or an abort even if run stored an array, because success is
	    // never set back to true.
	    if(!success)
		return null;

	    return features;
	}

	/**
	 * Returns the annotation text features retrieved from data source for the query window
	 * specified during the construction of this pump object.
	 * Multiple calls to this method will regenerate the returned feature group.
	 * @return FeatureGroup
	 */
	public final FeatureGroup getFeatureGroup()
	{
		if(theme == null || !success)
			return null;

		String themeName = theme.getName();
		if (this.features == null || this.features.length == 0)
			return (new FeatureGroup(0, themeName));

		FeatureDescriptor ft = createFeatureType();
		FeatureGroup fg = new FeatureGroup(features.length, themeName);
		fg.setType(ft);

		// The group's SRID is read from the first feature's envelope only; the other features are
		// not checked.
		fg.setSrid(features[0].getAnnotationTextObject().getEnvelope().getSRID());

		// The geodetic flag is looked up only when the definition has a positive SRID and a data
		// source name; otherwise it is left untouched.
		if (theme.getDefinition().getSrid() > 0 && theme.getDefinition().getDataSourceName() != null)
		{
			SRSCache srsCache = DSManager.getSRSCache(theme.getDefinition().getDataSourceName());
			if(srsCache != null)
			{
				SRS theSRS = srsCache.get(fg.getSrid());
				if(theSRS != null)
					fg.setIsGeodeticSrid(theSRS.isGeodetic());
			}
		}

		log.finest("Streaming annotation text features: "+features.length+".");

		return fg;
	}

	private FeatureDescriptor createFeatureType()
	{
		FeatureDescriptor ft = new BasicFeatureDescriptor();
		// Attribute types come from the first feature alone. getFeatureGroup returns before this
		// call when the array is null or empty, so index 0 exists.
		AnnotationTextFeature f = this.features[0];
		Connection con = null;
		Field[] fields = null;
		if (f.getAttributes() == null)
			fields = new Field[0];
		else
			fields = new Field[f.getAttributes().length];
		if (f.getAttributes() != null && f.getAttributes().length > 0)
		{
			for (int i = 0; i < f.getAttributes().length; i++)
			{
				fields[i] = f.getAttributes()[i];
			}
		}
		ft.setAttributeTypes(fields);

		// identify not null attributes
		if(theme.getDefinition().getDataSourceName() != null && fields.length > 0)
		{
			try
			{
				con = DSUtil.getDBConnection(theme.getDefinition().getDataSourceName(), null);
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
								// Names match ignoring case, but the database spelling is the one
								// recorded, once per column. The break stops at the first match
								// for each field.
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
				// A failed not-null lookup is only logged, and the descriptor is still returned
				// with its attribute types.
				log.warning("Unable to check for non null attributes.");
			}
			finally
			{
				if(con != null)
				{
					try
					{
						// Close errors are swallowed so they cannot replace the descriptor being
						// returned.
						DSUtil.closeDBConnection(con, theme.getDefinition().getDataSourceName());
					}
					catch(Exception e)
					{
					}
				}
			}
		}
		return ft;
	}
}
