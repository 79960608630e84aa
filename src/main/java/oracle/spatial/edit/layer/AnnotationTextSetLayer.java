/*
 * Provides a map layer for annotation text data sets. It builds a theme descriptor whose query
 * selects the spatial column of the base table. It resolves each feature's display text from the
 * set's metadata, which is either a literal expression or the value of an attribute whose name
 * matches that expression, and draws indexed and newly added features into an off-screen image
 * that then becomes the live image. Metadata for the descriptor is loaded lazily through the data
 * source's access object and cached in a field, while the text style is rebuilt from the
 * metadata's XML text attributes on every render. Edit methods check their inputs, delegate to the
 * indexed set and then fire a state change, and feature transforms run inside a named change block
 * that is closed even when an update throws.
 */
package oracle.spatial.edit.layer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.List;

import javax.swing.Icon;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;

import oracle.lbs.mapclient.ThemeDescriptor;
import oracle.maps.core.GeoObject;
import oracle.maps.core.MapCanvas;
import oracle.maps.geoobject.AbstractFeature;
import oracle.maps.graphics.ShadowRenderer;
import oracle.maps.util.RenderUtils;
import oracle.maps.util.StyleModelUtils;
import oracle.mapviewer.share.AnnotationTextMetadata;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mdeditor.resources.icons.Icons;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.sdovis.StyleFactory;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.text.AnnotationText;
import oracle.sdovis.text.AnnotationTextElement;
import oracle.sdovis.text.jaxb.TextAttributesType;
import oracle.sdovis.theme.AnnotationTextThemeProducer;
import oracle.spatial.edit.index.annotationtext.IndexedAnnotationTextSet;
import oracle.spatial.edit.model.AbstractDataAccessObject;
import oracle.spatial.edit.model.MDSException;
import oracle.spatial.edit.model.annotationtext.AnnotationTextFeature;
import oracle.spatial.edit.model.annotationtext.AnnotationTextSet;
import oracle.spatial.edit.producer.AnnotationTextSetProducer;
import oracle.spatial.geometry.JGeometry;

import org.w3c.dom.Element;

public class AnnotationTextSetLayer extends AbstractDataSetLayer
{
    /**
     * Cache filled by getAnnotationTextMetadata; null means either not loaded yet or the last load
     * failed, so a failed load is tried again on the next call.
     */
    protected AnnotationTextMetadata atextMetadata = null;
    public AnnotationTextSetLayer()
    {
		// Builds a layer with no canvas and no set; fromXMLElement later creates the set.
		this(null, null);
	}

    public AnnotationTextSetLayer(MapCanvas canvas, IndexedAnnotationTextSet set)
    {
		super(canvas);
		// The layer registers itself on the set so the set can refer back to it; a null set skips
		// this, as the no-argument constructor does.
		indexedSet = set;
		if (indexedSet != null)
		{
		    indexedSet.setDataSetLayer(this);
		}
	}
	    
    public Icon getIcon()
    {
	return Icons.getIcon("annotext.png");
    }

    public void fromXMLElement(Element element)
    {
		// getName() is read only after the superclass call, so the new empty set takes whatever
		// name that call left on the layer.
		super.fromXMLElement(element);
		AnnotationTextSet atset = new AnnotationTextSet();
		atset.setName( this.getName());
		indexedSet = new IndexedAnnotationTextSet(atset);
		indexedSet.setDataSetLayer( this );
		// Runs after indexedSet is assigned and linked, so the spatial info update sees the new
		// set.
		updateDataSetSpatialInfo();
		
		liveProducer = new AnnotationTextSetProducer(this);
	}


    public ThemeDescriptor getThemeDescriptor()
    {
		ThemeDescriptor td = new ThemeDescriptor();
		td.name = getName();
		td.type = 12;
		
		td.featureTableName = this.getProperty( "oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable" );		
		td.spatialColumn =  this.getProperty( "oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn" );	   
		td.renderStyleName = this.getProperty( "oracle.spatial.edit.layer.AbstractDataSetLayer.renderStyle" );
		
		// Stays null unless the metadata text expression matches a non-complex attribute name, so
		// a literal expression gives the theme no label column.
		td.labelColumn = getAnnotationTextExpressionColumn();
		
		// Example: spatial column GEOM, table ROADS and condition " a=1 " give "select GEOM from
		// ROADS where a=1"; a null or blank condition adds no where clause.
		String query = "select " +   td.spatialColumn + " from " + td.featureTableName;

		td.WFS_queryCondition = this.getProperty( "oracle.spatial.edit.layer.AbstractDataSetLayer.queryCondition" );
		if( td.WFS_queryCondition != null && td.WFS_queryCondition.trim().length() >0)
		{
		    query += " where " + td.WFS_queryCondition.trim();
		}
		td.query = query;
		td.SRID = this.getSRID();		
		return td;
	}
    
    /**
     * Compares ignoring case and returns the attribute name as it is spelled in the attribute
     * list, so an expression "label" matching attribute "LABEL" returns "LABEL"; the first match
     * wins, and missing metadata, a null expression or no attributes give null.
     */
    private String getAnnotationTextExpressionColumn()
	{
		// Label Expression is one of the columns of the data table.
		String exprColumn = null;
		AnnotationTextMetadata atextMetadata =  getAnnotationTextMetadata();
		if( atextMetadata != null )
		{
		    String textExpr = atextMetadata.getTextExpression();
		    String[] attrs = getNonComplexAttributes();
		    if( textExpr != null && attrs != null && attrs.length > 0 )
			{
				for( int i=0; i< attrs.length; i++ )
				{
		 	        if( textExpr.equalsIgnoreCase( attrs[i] ))
					{
				    	exprColumn = attrs[i];
					    break;				    
					}			    
				}
			    
			}
		}
		return exprColumn;
	}    
    
            
    /**
     * return data model specific string to be used for structural event.
     * @return model string
     **/
    protected String getModelString() 
	{	    
		return "annotationtext";	    
	};
	
	private AnnotationTextMetadata getAnnotationTextMetadata()
	{
		// A cached non-null value is returned without touching the data source.
		if(  atextMetadata!= null )
		{
		    return atextMetadata;
		}
			
		if( getDataSource() == null )
		{
		    return null;
		}

		AbstractDataAccessObject da = getDataSource().getDataAccessObject();
		try
		{
			// The connection is opened before the load and closed in the finally block whether the
			// load succeeds or throws; an error while closing is only printed.
			da.openConnection();
			atextMetadata = da.loadAnnotationTextMetadata( this.getProperty( "oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable" ),			
			this.getProperty( "oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn" ) );			
		}
		catch( MDSException ex )
		{
			// Any failure leaves the cache null, so callers see the same result as for a missing
			// data source.
			atextMetadata = null;
		}
		catch( Exception ex )
		{
		    atextMetadata = null;
		}	
		finally
		{
			try
			{
			da.closeConnection();
			}catch( Exception ee){ee.printStackTrace();}
		}
		
		return atextMetadata;
	}
    
    /** override propagateEvent, help caller to see whether further handling
     *  of event is needed.
     * 
     *@param evt The event object to be propagated.
     **/
    public boolean propagateEvent(EventObject evt) 
	{
		// Always reports that no further handling of the event is needed.
		return false;
    }
    
    /** render individual annotation feature 
     * override RenderFeature in AbstractDataSetLayer
     * 
     *@param g The graphics to render to.
     *@param at transform from distance to screen
     *@param feat rendered feature
	 *@param leaderlineStyle leader line style
     **/
    protected void renderFeature(Graphics2D g, AbstractFeature feat, AffineTransform at, Style leaderlineStyle)
	{
		// Text is resolved this way: if the expression names a column, that feature attribute's
		// value is used; if the attribute exists but its value is null, the text becomes null; if
		// the feature lacks the attribute, the expression string itself is used.
		StyleText metaStyle = getMetadataTextStyle();
		double metaScale = ((AnnotationTextSet)indexedSet.getDataSet()).getMetadata().getMapBaseScale();
		String defaultText = ((AnnotationTextSet)indexedSet.getDataSet()).getMetadata().getTextExpression();
		boolean isDefaultTextFromColumn  = isMetadataTextExpressionFromTableColumn();
		String textexpr = defaultText;
		if (isDefaultTextFromColumn)
		{
		    Field attr = ((AnnotationTextFeature)feat).getAttribute(defaultText);
		    if (attr != null) 
			{
			if (attr.getValue() != null)
			{
			    textexpr = attr.getValue().toString();
			}
			else
			{
			    textexpr = null;
			}
		    }
		}
		
		// The screen rectangle covers the whole canvas, and the current data window and SRS are
		// passed along for drawing.
		RenderUtils.renderAnnotationtextObject(g, at, (AnnotationTextFeature)feat, metaStyle, textexpr, metaScale, leaderlineStyle, new Rectangle2D.Double(0,0,canvas.getWidth(), canvas.getHeight()), canvas.getMapRegion().getDataWindow(),canvas.getMapRegion().getSRS());
    }
        
    /** override abstract dataset layer real rendering. 
     * renders the indexed and the newly added annotation text features
     * into the live image.
     **/ 
    protected void doRealRendering() 
	{
		String renderStyle = this.getProperty( "oracle.spatial.edit.layer.AbstractDataSetLayer.renderStyle" );
		if( renderStyle == null )
		{
		    // Without a render style nothing is drawn and liveImg keeps its previous image.
		    return;
		}
		
		StyleText metaStyle = getMetadataTextStyle();
		double metaScale = ((AnnotationTextSet)indexedSet.getDataSet()).getMetadata().getMapBaseScale();
		String defaultText = ((AnnotationTextSet)indexedSet.getDataSet()).getMetadata().getTextExpression();
		boolean isDefaultTextFromColumn  = isMetadataTextExpressionFromTableColumn();		
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		// Drawing goes to a fresh image that is assigned to liveImg only after every feature is
		// drawn, so the live image is never swapped in half-drawn.
		BufferedImage tmpImg = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

		StyleModel styModel = StyleModelUtils.getStyleModel(renderStyle);
		// The render style named in the layer properties is turned into a Style and passed to each
		// render call as the leader line style.
		Style leaderlineStyle = StyleFactory.createStyleFromXML(styModel.toXMLString());
		
		long t1 = System.currentTimeMillis();	
		Graphics2D g = tmpImg.createGraphics();
		AffineTransform xfm = canvas.getViewportTransform();
		
		g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );
		
		String textexpr = defaultText;
		// Only indexed features in the current data window are fetched; features whose keys are in
		// myDeleteObjects are skipped, and the size check avoids a lookup when nothing is deleted.
		List<GeoObject> data = indexedSet.getFeatures(canvas.getMapRegion().getDataWindow());
		for (GeoObject o : data)
		{
		    if (myDeleteObjects.size() > 0 &&					myDeleteObjects.get(o.getKey().toString()) != null)
			{
			    continue;
			}
			// Reset for each feature so one feature's column value never carries over to a later
			// feature that lacks the attribute.
			textexpr = defaultText;
			if (isDefaultTextFromColumn)
			{
			    Field attr = ((AnnotationTextFeature)o).getAttribute(defaultText);
			    if (attr != null) 
				{
				if (attr.getValue() != null)
				{
				    textexpr = attr.getValue().toString();
				}
				else
				{
				    textexpr = null;
				}
			    }
			}
		    RenderUtils.renderAnnotationtextObject(g, xfm, (AnnotationTextFeature)o, metaStyle, textexpr, metaScale, leaderlineStyle, new Rectangle2D.Double(0,0,canvas.getWidth(), canvas.getHeight()), canvas.getMapRegion().getDataWindow(),canvas.getMapRegion().getSRS());
		}
		
		// New objects are drawn after the indexed ones, so they appear on top; this loop applies
		// neither the delete filter nor the data window.
		Enumeration enumer = myNewObjects.elements();
		
		while (enumer.hasMoreElements())
		{
		    GeoObject o = (GeoObject)enumer.nextElement();
			textexpr = defaultText;
			if (isDefaultTextFromColumn)
			{
			    Field attr = ((AnnotationTextFeature)o).getAttribute(defaultText);
			    if (attr != null) 
					{
					 if (attr.getValue() != null)
					 {
					    textexpr = attr.getValue().toString();
					 }
					 else
					 {
					    textexpr = null;
					 }
				    }
			}
		    RenderUtils.renderAnnotationtextObject(g, xfm, (AnnotationTextFeature)o, metaStyle, textexpr, metaScale, leaderlineStyle, new Rectangle2D.Double(0,0,canvas.getWidth(), canvas.getHeight()), canvas.getMapRegion().getDataWindow(),canvas.getMapRegion().getSRS());
		}

		g.dispose();
			
		liveImg = tmpImg;
		
		long t2 = System.currentTimeMillis();
		// Prints the render time to standard output on every call.
		System.out.println(getName() + "(" + getClass().getSimpleName() +"): Time spent on actual rendering: " + (t2-t1) + "ms.");
    }

	/**
	 * Returns true only when the set and its metadata exist, the text expression is non-null and
	 * it equals one of the set's attribute names ignoring case; renderFeature and doRealRendering
	 * use this to choose between the literal and the per-feature value.
	 */
	public boolean isMetadataTextExpressionFromTableColumn()
	{
		if (indexedSet != null && indexedSet.getDataSet() != null && 
			((AnnotationTextSet)indexedSet.getDataSet()).getMetadata() != null)
		{
			String defaultText = ((AnnotationTextSet)indexedSet.getDataSet()).getMetadata().getTextExpression();
			boolean isDefaultTextFromColumn = false;
			String[] attrs = ((AnnotationTextSet)indexedSet.getDataSet()).getAttributeNames();
			if (defaultText != null)
			{
			   for (int i=0; i < attrs.length; i++)
			   {
			    if (defaultText.equalsIgnoreCase(attrs[i]))
			    {
				isDefaultTextFromColumn = true;
				break;
		         	} 
			    }
			}
			return isDefaultTextFromColumn;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns the raw expression from the metadata, or null when the set, its data set or its
	 * metadata is missing.
	 */
	public String getMetadataTextExpression()
	{
		if (indexedSet != null && indexedSet.getDataSet() != null && 
			((AnnotationTextSet)indexedSet.getDataSet()).getMetadata() != null)
		{
			return  ((AnnotationTextSet)indexedSet.getDataSet()).getMetadata().getTextExpression();
		}
		else
		{
			return null;
		}
	}    
    


	/**
	 * Returns the default text style when the metadata or its text attributes are null or when
	 * parsing throws; otherwise it builds the style from the parsed attributes.
	 */
	private StyleText getMetadataTextStyle()
	{
		JAXBContext jc = null;
		Unmarshaller u = null;
		AnnotationTextMetadata metadata = 
		((AnnotationTextSet)indexedSet.getDataSet()).getMetadata();
		
		if (metadata == null)
		{
		    return (StyleText)StyleFactory.getDefaultTextStyle();
		}

		String metaattrs = metadata.getTextAtttributes();
		if (metaattrs == null)
		{
		    return (StyleText)StyleFactory.getDefaultTextStyle();
		}

		try
		{
    		if ( jc == null )
    		{
    			// A JAXB context for the text attributes package is created and an unmarshaller
    			// taken from it; the metadata XML is then unmarshalled into a JAXBElement whose
    			// value holds the text attributes.
    			jc = JAXBContext.newInstance("oracle.sdovis.text.jaxb");		  	
    			u = jc.createUnmarshaller();
    		}

    		StringBuffer xmlStr = new StringBuffer(metaattrs);
    				JAXBElement jaxbEl = (JAXBElement)u.unmarshal( new 
    				StringReader(xmlStr.toString()) );		    
    		TextAttributesType txtattrs = (TextAttributesType)jaxbEl.getValue();
    		
    		// Get text style from text attributes
    		return AnnotationTextThemeProducer.getTextStyle( txtattrs );
		}
		catch( Exception e)
		{
			e.printStackTrace();
			System.out.println("Unable to build text style for metadata.");
			return (StyleText)StyleFactory.getDefaultTextStyle();
		}
	}
	// labelfeature function is not required for annotation text
	// rendering is done through rendering functions
	protected void labelFeature(Graphics2D g, AffineTransform xfm, AbstractFeature feat) 
	{
		// Annotation text carries its own placement, so labels are not drawn by this layer.
		return;
	}  
	
	protected void renderHoverShape(GeoObject object, Shape shape, Graphics2D dest, AffineTransform transf)
	{
		// Example: bounds at x 10.6 with width 20.3 give x 10 and w 21; a 5000 pixel wide shape on
		// an 800 pixel canvas gets an 800 pixel image and the rest is clipped.
		Rectangle2D mbr = shape.getBounds2D();
		int x = (int)mbr.getMinX();
		int y = (int)mbr.getMinY();
		// These are the bounds plus one pixel; the image below is sized from them.
		int w = (int)mbr.getWidth()+1;
		int h = (int)mbr.getHeight()+1;
		// The image is capped at the canvas size. A size that ends up 0 or less is raised to 1
		// because BufferedImage rejects a zero or negative size.
		int imgW = Math.min(w, canvas.getWidth());
		int imgH = Math.min(h, canvas.getHeight());
		if( imgW <=0 )
		{
		    imgW = 1;
		}

		if( imgH <=0 )
		{
		   imgH = 1; 
		}

		BufferedImage image = new BufferedImage(imgW, imgH, BufferedImage.TYPE_INT_ARGB);

		Graphics2D g = image.createGraphics();
		// Shifts drawing so the shape's top-left corner lands at the image origin; the image is
		// later drawn back at that corner.
		g.translate( -x, -y );
		
		g.setColor(hoverBorderColor);
		g.setStroke(hoverStroke);
		g.draw(shape);

		g.dispose();
		
		// draw final image to dest
		ShadowRenderer sr = new ShadowRenderer();
		// The shadow is drawn before the outline at the same position, so the outline sits on top
		// of its shadow.
		BufferedImage shadow = sr.createShadow(image);
		dest.drawImage( shadow, (int)mbr.getMinX(), (int)mbr.getMinY(), null);
		dest.drawImage( image,  (int)mbr.getMinX(), (int)mbr.getMinY(), null );
		shadow = null;
		image = null;
	}

	/**
	 * add an annotation text element
	 *
	 * @param key key string of the object
	 * @param atelem annotation text element
	 *
	 */	
	public boolean addTextElement(String key, AnnotationTextElement atelem) throws Exception
	{
		// A missing set, a null key or a null element throws a plain Exception with message
		// "null"; on success the set is updated, listeners are notified and true is returned.
		if (indexedSet == null || indexedSet.getDataSet() == null)
        {
		    throw new Exception( "null" );
        }

		if (key == null || atelem == null) 
        {
		    throw new Exception( "null" );
        }

		((IndexedAnnotationTextSet) indexedSet).addTextElement(key, atelem);

        fireStateChanged();		
		return true;
	}

	/**
	 * remove an annotation text element
	 *
	 * @param key key string of the object
	 * @param elemIndex element index
	 *
	 */	
	public boolean removeTextElement(String key, int elemIndex) throws Exception
	{
		if (indexedSet == null || indexedSet.getDataSet() == null)
        {
		    throw new Exception( "null" );
        }

		// Only a negative index is rejected here; an index past the element count is left to the
		// indexed set.
		if (key == null || elemIndex < 0) 
        {
		    throw new Exception( "null" );
        }

		((IndexedAnnotationTextSet) indexedSet).removeTextElement(key, elemIndex);

        fireStateChanged();		
		return true;
	}


	/**
	 * remove a leader line from an annotation text element
	 *
	 * @param key key string of the object
	 * @param elemIndex element index
	 *
	 */	
	public boolean removeTextElementLeaderLine(String key, int elemIndex) throws Exception
	{
		// Removing a leader line is an update with a null geometry.
		return updateTextElementLeaderLine(key, elemIndex , null);
	}

	/**
	 * update leader line of a text element
	 *
	 * @param key key string of the object
	 * @param elemIndex element index
	 * @param geom geometry of the leader line in world coordinate
	 *
	 */	
	public boolean updateTextElementLeaderLine(String key, int elemIndex, 
	JGeometry geom)
	throws Exception
	{
		if (indexedSet == null || indexedSet.getDataSet() == null)
        {
		    throw new Exception( "null" );
        }

		if (key == null || elemIndex < 0) 
        {
		    throw new Exception( "null" );
        }

		((IndexedAnnotationTextSet) indexedSet).
		updateTextElementLeaderLine(key, elemIndex, geom);

        fireStateChanged();		
		return true;
	}

	/**
	 * update location of an text element
	 * the old original location information is overwritten
	 *
	 * @param key key string of the object
	 * @param elemIndex element index
	 * @param geom geometry of the location in world coordinate
	 *
	 */	
	public boolean updateTextElementLocation(String key, int elemIndex, 
	JGeometry geom)
	throws Exception
	{
		if (indexedSet == null || indexedSet.getDataSet() == null)
        {
		    throw new Exception( "null" );
        }

		// Unlike a leader line update, a null location is rejected, because a location cannot be
		// removed this way.
		if (geom == null ) 
        {
		    throw new Exception( "null" );
        }

		if (key == null || elemIndex < 0) 
        {
		    throw new Exception( "null" );
        }

		((IndexedAnnotationTextSet) indexedSet).
		updateTextElementLocation(key, elemIndex, geom);

        fireStateChanged();		
		return true;
	}


	/**
	 * Transform features & update data store. The spatial attribute of each
	 * feature is taken from the data model and transformed.
	 *
	 * @param features objects to be transformed
	 * @param at an affine transform
	 *
	 **/
    public int transformFeatures(GeoObject[] features, AffineTransform at) throws Exception
	{
    if (features == null || features.length == 0) 
	 {
	    // Nothing is processed and no change block is opened for null or empty input.
	    return 0;
	 }
			
	    String changeName = MessagesBundle.getMessage("Change_transform_features");
	    Icon changeIcon = null;
	    // Every update below is grouped under one named change; endChangeBlock runs in the finally
	    // block even if a cast or lookup throws.
	    startChangeBlock(changeName, changeIcon);
						
	 int processed = 0;
	 try
	 {
	 for (GeoObject f : features)
	 {
	    if (f == null)
		{
		    continue;
		}

	    // Each non-null element must be an AnnotationTextFeature or the cast throws, which ends
	    // the loop after the change block is closed.
	    AnnotationTextFeature feature = (AnnotationTextFeature)f;

		 // always use the definition from data model, not from selection
		 feature.setSpatialAttribute( 
                ((AnnotationTextFeature)getObject(f.getKey())).getSpatialAttribute() );
	    // The transform is applied to the geometry copied from the data model; a null result
	    // leaves that feature unchanged and uncounted.
	    AnnotationText text =
		feature.createTransformedSpatialAttribute(at);

		 // Update database
	    if(text != null) 
		 {
		    // Update annotation text envelope
		    ((IndexedAnnotationTextSet) getIndexedDataSet()).updateEnvelope(text);
		    // A failed store update is printed and skipped, so the rest of the features are still
		    // processed.
		    try
			{
                         getIndexedDataSet().updateSpatialAttribute(feature.getKey(), text);
		     processed++;
			}
		    catch (Exception ex)
			{
		     ex.printStackTrace();
			}
		}
			
	 }
	 }
	 finally
	 {
    endChangeBlock(changeName, changeIcon);
	 }
    // Example: three features where one is null and one fails to update return 1 and fire one
    // state change; with no successful updates nothing is fired.
    if (processed > 0) fireStateChanged();
    return processed;
 }

}
