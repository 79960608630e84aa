/*
 * Draws one kind of topology primitive (nodes, edges or faces, chosen by an integer type code)
 * from an IndexedTopologyModel onto a map canvas, and supports hit testing, snapping, hover,
 * selection and node/edge editing over that model. Drawing goes through an off-screen ARGB image
 * that doRealRendering rebuilds whenever imgUpToDate is false. render then copies that image, or a
 * shifted or scaled copy while data is pending or the data window has moved, and paints the
 * hovered object on top. fromXMLElement looks up or creates the TopologyModel,
 * IndexedTopologyModel and TopologyPrimitivesProducer in TopologySetLayer's static maps, keyed by
 * upper-cased topology name, so primitive layers loaded that way share them. Each edit method
 * wraps its model change in an undo change block, drops affected edge segment trees from the
 * index, and marks this layer and its sibling primitive layers for repainting.
 */
package oracle.spatial.edit.layer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import oracle.lbs.mapclient.ThemeDescriptor;
import oracle.maps.core.AttributeDataProducer;
import oracle.maps.core.DataProducer;
import oracle.maps.core.DefaultSelectionManager;
import oracle.maps.core.Drawable;
import oracle.maps.core.EditChangeListener;
import oracle.maps.core.EditableLayer;
import oracle.maps.core.GeoDataProducer;
import oracle.maps.core.GeoObject;
import oracle.maps.core.HoverableLayer;
import oracle.maps.core.Layer;
import oracle.maps.core.MVThemeLayer;
import oracle.maps.core.MapCanvas;
import oracle.maps.core.MapRegion;
import oracle.maps.core.MapRegionEvent;
import oracle.maps.core.MapUndoManager;
import oracle.maps.core.SelectableLayer;
import oracle.maps.core.SelectionListener;
import oracle.maps.core.SnappableLayer;
import oracle.maps.geoobject.AbstractFeature;
import oracle.maps.geoobject.GeometryFeature;
import oracle.maps.geoobject.WorkSpace;
import oracle.maps.graphics.ShadowRenderer;
import oracle.maps.layer.ActiveFeaturesLayer;
import oracle.maps.layer.BasicLayer;
import oracle.maps.util.RenderUtils;
import oracle.maps.util.StyleModelUtils;
import oracle.mapviewer.share.FeatureConflictDescriptor;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mdeditor.session.layer.WorkspaceLayer;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.StyleFactory;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.TextLabeler;
import oracle.sdovis.VisContext;
import oracle.sdovis.edit.util.JGeometrySegmentPoint;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleNotApplicableException;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.util.RectArray;
import oracle.spatial.edit.index.topology.IndexedTopologyModel;
import oracle.spatial.edit.model.AbstractDataSet;
import oracle.spatial.edit.model.AbstractDataSource;
import oracle.spatial.edit.model.MDSException;
import oracle.spatial.edit.model.topology.TopologyModel;
import oracle.spatial.edit.producer.TopologyPrimitivesProducer;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.topo.Edge;
import oracle.spatial.topo.Face;
import oracle.spatial.topo.Node;

import org.w3c.dom.Element;

public class TopologyPrimitiveLayer extends BasicLayer
		implements EditableLayer, SelectableLayer, HoverableLayer, MVThemeLayer, WorkspaceLayer, 
		ChangeListener, SnappableLayer {
	/**
	 * Last complete canvas-sized image built by doRealRendering. It is swapped in only after
	 * drawing ends, so render never copies a half-drawn image.
	 */
	protected BufferedImage img = null;
	/**
	 * False means the next render rebuilds img. Only the end of doRealRendering sets it true.
	 * Selection changes, data arrival, style setters, edits, refreshPaint and setToUpdate all
	 * clear it.
	 */
	protected boolean imgUpToDate = false;
	
	/**
	 * Style name resolved through StyleModelUtils. While it is null, doRealRendering returns at
	 * once, so img stays as it was and imgUpToDate stays false.
	 */
	protected String renderStyle = null;
	/**
	 * Labels in doRealRendering need both labelAttribute and labelStyle, but their text is the
	 * primitive id. Only the hover label uses the value of this attribute.
	 */
	protected String labelAttribute = null;
	protected String labelStyle = null;
	
	/**
	 * Fill for hovered polygon shapes and hover point discs. The border colour and stroke outline
	 * hovered shapes.
	 */
	protected Color hoverColor = new Color(255, 255, 0, 200);
	protected Color hoverBorderColor = Color.darkGray;
	protected Stroke hoverStroke = new BasicStroke(2.0f);
	
	protected AbstractDataSource dataSource = null;
	protected GeoDataProducer geoProducer = null;
	/**
	 * Set by reloadData and cleared only by onDataReady or onDataException in this class. While it
	 * is true, render draws the transition image instead of img.
	 */
	protected boolean waitingOnServer = false;
	/**
	 * Data window captured right after each rebuild in render. regionChanged compares against it,
	 * and drawTransitionImage uses it to place the old image.
	 */
	protected Rectangle2D lastQueryWindow = null;
	
	/**
	 * Hover reuses the selection manager type through a second instance. Only changes to this
	 * selection instance clear imgUpToDate, because hover is repainted on top at every render.
	 */
	protected DefaultSelectionManager selectionManager = new DefaultSelectionManager<>(this);
	protected DefaultSelectionManager hoverManager = new DefaultSelectionManager<>(this);
	
	protected MapUndoManager undoManager = null;
	
	/**
	 * Holds EditChangeListener entries, which fireStateChanged notifies after edits and after undo
	 * or redo.
	 */
	protected EventListenerList listenerList = new EventListenerList();
	
	/**
	 * Type codes stored in primitiveType. Only 1 to 3 are accepted by the constructor.
	 */
	public static int UNKNOWN_TYPE = 0;
	public static int NODE_TYPE = 1;
	public static int EDGE_TYPE = 2;
	public static int FACE_TYPE = 3;
	
	private IndexedTopologyModel indexedModel = null;
	
	/**
	 * Stays UNKNOWN_TYPE unless the constructor gets 1 to 3 or fromXMLElement recognises the base
	 * table suffix. While it is unknown, doRealRendering draws nothing and both hitTest methods
	 * return empty lists.
	 */
	private int primitiveType = UNKNOWN_TYPE;

	/**
	 * The editable property defaults to "false". The model may be null and is then supplied later
	 * by fromXMLElement.
	 */
	public TopologyPrimitiveLayer ( MapCanvas canvas, IndexedTopologyModel model, int type )
	{
		super(canvas);
		
		// Set default properties
		properties.setDefaultProperty(
				"oracle.maps.core.EditableLayer.editable", 
				Boolean.toString(false) );
		
		indexedModel = model;
		
		// only node, edge and face types are accepted
		if ( type > 0 && type < 4 )
			primitiveType = type;
	}
	
    /**
     * Leaves canvas and model null. A layer built this way needs a canvas and fromXMLElement
     * before it can render or edit.
     */
    public TopologyPrimitiveLayer( ) {
        this(null, null, UNKNOWN_TYPE);
    }
	
	@Override
	public Point2D snapTo( Point2D point, double tolerance, int granularity ){
		// provide the closest point on the edges 
    	Point2D r = null;
     	if ( indexedModel != null )
     	{
     		JGeometrySegmentPoint segPt = indexedModel.getEdgeSegmentPoint(point, tolerance);
  		  if ( segPt != null ) 
  			r = segPt.getPoint();
     	}
		return r;
    }	

	@Override
	public boolean isVersionEnabled( ) throws Exception {
		throw new Exception();
	}

	@Override
	public boolean enableVersioning( ) throws Exception {
		throw new Exception();
	}

	@Override
	public boolean canDisableVersioning( ) throws Exception {
		throw new Exception();
	}

	@Override
	public boolean disableVersioning( ) throws Exception {
		throw new Exception();
	}

	@Override
	public WorkSpace getWorkspace( ) {
		return new WorkSpace(getProperty("oracle.mdeditor.session.layer.WorkspaceLayer.workspacename"));
	}

	public void setWorkspace(String workspace) {
		setProperty("oracle.mdeditor.session.layer.WorkspaceLayer.workspacename", workspace);
	}

	@Override
	public Vector<FeatureConflictDescriptor> getConflicts( ) {
		throw new IllegalArgumentException( "not implemented" );
	}

	@Override
	public boolean resolveConflicts( Vector<FeatureConflictDescriptor> conflicts) {
		throw new IllegalArgumentException( "not implemented" );
	}

	@Override
	public boolean mergeWorkspace( ) {
		throw new IllegalArgumentException( "not implemented" );
	}
	
	
	
	@Override 
	public void fromXMLElement(Element element)
	{
		super.fromXMLElement(element);
		
		// The topology property is required. Upper-casing it makes names that differ only in case
		// share one set of models.
		String topology = getProperty("topology");
		
		TopologyModel topoModel =
				TopologySetLayer.getTopoModels().get(topology.toUpperCase());
		
		boolean newTopoModel = false;
		if ( topoModel == null )
		{
			// A new model is tied to the canvas undo manager, so the canvas must already be set
			// here.
			topoModel = new TopologyModel(topology, canvas.getUndoManager());
			TopologySetLayer.getTopoModels().put(topology.toUpperCase(), topoModel);
			
			newTopoModel = true;
		}
		
		int mode = AbstractDataSet.READ_ONLY_SET;
		if ( isEditable() )
			mode = AbstractDataSet.READ_WRITE_SET;
		
		// Prepare IndexModel
		indexedModel =
				TopologySetLayer.getIndexedTopoModels().get(topology.toUpperCase());
		if ( indexedModel == null )
		{
			indexedModel = new IndexedTopologyModel(topoModel);
			
			TopologySetLayer.getIndexedTopoModels().put(topology.toUpperCase(), indexedModel);
		}
		
		// The type comes from the base table name, ignoring case. For example "roads_edge$" gives
		// EDGE_TYPE. Any other suffix resets primitiveType to UNKNOWN_TYPE, overriding the
		// constructor's value.
		int topoType = UNKNOWN_TYPE;
		String baseTable = getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable");
		if ( baseTable.toUpperCase().endsWith("_NODE$"))
			topoType = NODE_TYPE;
		else if ( baseTable.toUpperCase().endsWith("_EDGE$"))
			topoType = EDGE_TYPE;
		else if ( baseTable.toUpperCase().endsWith("_FACE$"))
			topoType = FACE_TYPE;
		primitiveType = topoType;
		
		// Record the primitive layers
		TopologySetLayer.getTopoPrimLayers().add(this);
		
		// Prepare Producer(indexer feature control)
		TopologyPrimitivesProducer idxprod =
				TopologySetLayer.getTopoPrimProducers().get(topology.toUpperCase());
		
		// One producer serves all primitive layers of a topology. Because setTargetSRID runs on
		// the shared instance, the SRID of the last layer loaded wins.
		if ( idxprod == null )
		{
			idxprod = new TopologyPrimitivesProducer(dataSource, indexedModel);
			TopologySetLayer.getTopoPrimProducers().put(topology.toUpperCase(), idxprod);
		}		
		
		idxprod.setTargetSRID(getSRID());
		// Must follow the primitiveType assignment, because setGeoDataProducer registers this
		// layer on the producer as its node, edge or face layer according to that type.
		setGeoDataProducer(idxprod);		
	}
	
	@Override
	public ThemeDescriptor getThemeDescriptor( ) {
		ThemeDescriptor td = new ThemeDescriptor();

		td.name = getName();
		
		if ( primitiveType == FACE_TYPE )
		{
			td.isDebugTheme = true;
			td.topologyName = getProperty("topology");
			td.type = 7;
		}
		else td.type = 2;
		
		td.featureTableName = getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable");
		
		td.spatialColumn = getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn");
		
		td.renderStyleName = getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.renderStyle");
		
		td.labelColumn = getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.labelColumn");
		
		td.labelStyleName = getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.labelStyle");
		
		td.SRID = getSRID();
		
		if ( ! td.isDebugTheme )
		{
			// Example: spatial column GEOM, label column " NAME ", table T_EDGE$ and condition
			// "ID>5" give "select GEOM,NAME from T_EDGE$ where ID>5". Only the label column and
			// the condition are trimmed, and a blank label column or condition is left out.
			String query = "select "+td.spatialColumn;
			if ( td.labelColumn != null && td.labelColumn.trim().length() >0 )
				query +=","+td.labelColumn.trim();			
			query +=" from "+td.featureTableName;
			   
			// Filter condition if provided
		    td.WFS_queryCondition = getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.queryCondition");
		    if ( td.WFS_queryCondition != null && td.WFS_queryCondition.trim().length() > 0 )
		    	query += " where " + td.WFS_queryCondition.trim(); 
		    td.query = query;
		    
			// rendering styles
			td.nodeStyle = getProperty("nodeRenderStyle");
			td.nodeLabelStyle = getProperty("nodeLabelStyle");
		
			td.linkStyle = getProperty("edgeRenderStyle");
			td.edgeLabelStyle = getProperty("edgeLabelStyle");
			
			td.faceStyle = getProperty("faceRenderStyle");
			td.faceLabelStyle = getProperty("faceLabelStyle");
		}
			
		return td;
	}

	@Override
	public void setEditable(boolean editable) {
		setProperty("oracle.maps.core.EditableLayer.editable", Boolean.toString(editable));	
	}

	@Override
	public boolean isEditable() {
		// Boolean.parseBoolean gives true only for "true" in any letter case. A missing or other
		// value reads as not editable.
		return Boolean.parseBoolean(getProperty("oracle.maps.core.EditableLayer.editable" ));
	}

	@Override
	public boolean save() {
	    try {
	    	dataSource.getDataAccessObject().saveDataModel(indexedModel.getTopologyModel());
	        return true;
	    } catch (MDSException ex) {
	        ex.printStackTrace();
	        return false;
	    } catch (Exception ex ) {
	    	ex.printStackTrace();
	    	return false;
	    }
	}

	@Override
	public void clearChanges() {
		// Clears changes on the shared model, which also resets isModified for the sibling
		// primitive layers of the same type checks.
		indexedModel.getTopologyModel().clearChanges();
	}

	public IndexedTopologyModel getIndexedTopologyModel () { return indexedModel; }
	
	public int getPrimitiveType ( ) { return primitiveType; }
	
    protected void renderHoverPoint(Point2D pt, final Graphics2D g)
    {
    	Color oc = g.getColor();

    	g.setColor(hoverColor);    	
    	g.fillOval((int)(pt.getX()-6.5), (int)(pt.getY()-6.5),13,13);
    	
    	g.setColor(oc);
    }
	
	
	@Override
	public long render(Graphics2D g) {
		
		if ( indexedModel == null || indexedModel.getTopologyModel() == null )
			return 0;

		long t1 = System.currentTimeMillis();
		
		// The rebuild runs synchronously. The window is captured after it so that regionChanged is
		// false immediately after a rebuild.
		if ( ! imgUpToDate) 
		{
			// try to do immediate rendering for fast render
			doRealRendering();
			
			// backup current qwindow for the time when not loaded yet
			lastQueryWindow = canvas.getMapRegion().getDataWindow();
		}
		
		// A moved window makes the stored image stale in position, so a shifted or scaled copy is
		// drawn until the next rebuild.
		if (waitingOnServer || regionChanged()) 
		{
			// if not loaded yet - render only the image rendered
			drawTransitionImage(g);
		} else
			g.drawImage(img, 0, 0, null);
		
		// rendering hover shape
	    AffineTransform xfm = canvas.getViewportTransform();
		// Only the first hovered object is painted, and only when it belongs to this layer and is
		// not selected.
		if (numHovered() > 0) {
           GeoObject hoverShape = getHover().get(0);
            // draw a hover shape if it belongs to this layer 
            if (hoverShape.getLayer() == this && !isSelected(hoverShape)) {
            	
            	
            	// A drawable may be a chain of parts. Each part is painted either as a shape with
            	// shadow or as a point disc.
            	for ( Drawable drawable = hoverShape.getDrawable(xfm); drawable != null; 
            			drawable = drawable.getNext() )
            	{
            		Point2D shppt = null;
            		Shape shp = drawable.getShape();
            		
            		if ( shp != null )
            		  renderHoverShape(hoverShape, shp, g, xfm);
            		else 
            		{
                		shppt = drawable.getPoint();
            			if ( shppt != null ) 
                		   renderHoverPoint(shppt, g);
            		}
            		
            		// The label text is the hovered feature's attribute value, unlike the id
            		// labels in doRealRendering. The hovered object must be an AbstractFeature for
            		// this cast, and the text style is rebuilt from XML for each part.
            		if ( labelAttribute != null && labelStyle != null )
            		{
            			AbstractFeature feat = (AbstractFeature)hoverShape;
            			
            			Field label = feat.getAttribute(labelAttribute);
            			if ( label != null )
            			{
            				StyleModel txtmodel = StyleModelUtils.getStyleModel(labelStyle);
            				
            				StyleText style = (StyleText) StyleFactory.createStyleFromXML(txtmodel.toXMLString());

            				// The anchor is the shape's bounding-box centre, or for a point 5
            				// pixels left and 12 below. For example, point (100,50) gives (95,62).
            				float px = 0f, py = 0f;
            				
            				if ( shp != null )
            				{
            					Rectangle2D rect = shp.getBounds2D();
            					px = (float)rect.getCenterX();
            					py = (float)rect.getCenterY();
            				} 
            				else if ( shppt != null )
            				{
            					px = (float)shppt.getX() - 5;
            					py = (float)shppt.getY() + 12;
            				}
            				
            				// Label failures are printed and do not stop the rest of the hover
            				// painting.
            				try {
            					
            					if ( shp != null || shppt != null )
            					style.apply( g, px, py, label.getValue().toString(), null );
            					
							} catch (Exception e) {
								e.printStackTrace();
							}
            			}
            		}
            	}
            }
        }
		
		long t2 = System.currentTimeMillis();

		return t2 - t1;
	}

	private void doRealRendering () {
		
		if ( renderStyle == null || primitiveType == UNKNOWN_TYPE )
			return;
		
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		
		BufferedImage tmpImg = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
		
	    StyleModel styModel =  StyleModelUtils.getStyleModel(renderStyle); 
	    
	    StyleFactory.createStyleFromXML(styModel.toXMLString());
	    
	    long t1 = System.currentTimeMillis();
		
		  Graphics2D g = tmpImg.createGraphics();
		
		
	    AffineTransform xfm = canvas.getViewportTransform();
	    
	    // Antialiasing is off for the whole primitive image.
	    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_OFF);

	  VisContext vc = null;  
	 // A VisContext is made only when a label style is set. Label styles are built only when
	 // labelAttribute is also set, so vc is non-null whenever TextLabeler receives it.
	 if ( labelStyle != null ) 
	{
		  vc = new VisContext();
  			
		  vc.setCRArray(new RectArray(10));
		  vc.setMarkerCRArray(new RectArray(10));
		  vc.setRenderedMarkerCRArray(new RectArray(10));
	
			try { 
				// The label device window covers the full canvas. A failure here is ignored, and
				// labelling still proceeds.
				vc.setDeviceWindow(new Rectangle2D.Double(0,0,canvas.getWidth(),canvas.getHeight()) );
			} catch (Exception ex) { }
	}
	
	  
	  
	
	  Rectangle2D rect = canvas.getMapRegion().getDataWindow();
	  
	  // Only the list for this layer's type is allocated, and the other two are passed to
	  // getTopologyPrimitives as null.
	  ArrayList faces = null, edges = null, nodes= null;

	  // retrieve all relevant primitives
	  if ( primitiveType == TopologyPrimitiveLayer.NODE_TYPE  )
	  {
		  nodes = new ArrayList();
	  } else if ( primitiveType == TopologyPrimitiveLayer.EDGE_TYPE )
	  {
		  edges = new ArrayList();
	  } else if ( primitiveType == TopologyPrimitiveLayer.FACE_TYPE )
	  {
		  faces = new ArrayList();
	  }
	  else return;
	  
	  indexedModel.getTopologyModel().getTopologyPrimitives(rect, nodes, edges, faces);
		
	  if ( primitiveType == TopologyPrimitiveLayer.FACE_TYPE )
	  {
	  Style fcStyle = null;
	  StyleText fclbstyle = null;
	
	    if ( renderStyle != null )
	    {
	    	StyleModel fcstyModel =  StyleModelUtils.getStyleModel(renderStyle);
    		fcStyle = StyleFactory.createStyleFromXML(fcstyModel.toXMLString());
	    }
    	
    	if ( labelStyle != null && labelAttribute != null )
    	{
    		StyleModel txtmodel = StyleModelUtils.getStyleModel(labelStyle);
    		
    		fclbstyle = (StyleText) StyleFactory.createStyleFromXML(txtmodel.toXMLString());
    	}
	
	  for ( int i=0; i<faces.size(); i++ )
	  {
		// Each face's geometry is fetched by id from the model rather than taken from the
		// primitive object.
		int fid = ((Face)faces.get(i)).getID();
		
		JGeometry geom = indexedModel.getTopologyModel().getFaceGeometry(fid);
		
		if ( geom != null )
		{
			
			// The viewport transform converts world coordinates to canvas pixels. Faces with no
			// drawable shape are skipped.
			Drawable dr = Drawable.createDrawable(geom, xfm);
			
			if ( dr != null && dr.getShape() != null )
			{
				if ( fcStyle != null )
				{
					try {
						fcStyle.apply( null, g, dr.getShape(), geom.getType(), null, null, null, null, null );
					} catch (StyleNotApplicableException ex) {
					}
				}
				
				if ( fclbstyle != null )
				{
					StyledFeature sf = new StyledFeature();
					
					sf.setGeometry(JSDOGeometry.recast(geom));
					sf.setShape(dr.getShape());
					
					try {
						// The label text is the face id, for example "12".
						TextLabeler.applyTextLabel(g, sf, fclbstyle, ""+fid, true, true, false, vc);
					} catch (StyleNotApplicableException ex) { }
				}
			}
		}
	  }
	  }
	  
   	  if ( primitiveType == TopologyPrimitiveLayer.EDGE_TYPE )
   	  {
   		    Style edStyle = null;
   	  		StyleText edlbstyle = null;
   	  		
   		   if ( renderStyle != null )
   		    {
   		    	StyleModel edstyModel =  StyleModelUtils.getStyleModel(renderStyle);
   	    		edStyle = StyleFactory.createStyleFromXML(edstyModel.toXMLString());
   		    }
   	    	
   	    	if ( labelStyle != null && labelAttribute != null )
   	    	{
   	    		StyleModel txtmodel = StyleModelUtils.getStyleModel(labelStyle);
   	    		
   	    		edlbstyle = (StyleText) StyleFactory.createStyleFromXML(txtmodel.toXMLString());
   	    	}
   	    	
   	    	
   	    	  for ( int i=0; i<edges.size(); i++ )
   	    	  {
   	    		// Edges use getId while faces use getID, following their respective classes.
   	    		int eid = ((Edge)edges.get(i)).getId();
   	    		
   	    		JGeometry geom = indexedModel.getTopologyModel().getEdgeGeometry(eid);
   	    		
   	    		if ( geom != null )
   	    		{
   	    			Drawable dr = Drawable.createDrawable(geom, xfm);
   	    			
   	    			if ( dr != null && dr.getShape() != null )
   	    			{
   	    				if ( edStyle != null )
   	    				{
   	    					try {
   	    						edStyle.apply( null, g, dr.getShape(), geom.getType(), null, null, null, null, null );
   	    					} catch (StyleNotApplicableException ex) {
   	    					}
   	    				}
   	    				
   	    				if ( edlbstyle != null )
   	    				{
   	    					StyledFeature sf = new StyledFeature();
   	    					
   	    					sf.setGeometry(JSDOGeometry.recast(geom));
   	    					sf.setShape(dr.getShape());
   	    					
   	    					try {
   	    						TextLabeler.applyTextLabel(g, sf, edlbstyle, ""+eid, true, true, false, vc);
   	    					} catch (StyleNotApplicableException ex) { }
   	    				}
   	    			}
   	    		}
   	    	  }
   	  }
   	  
   	  if ( primitiveType == TopologyPrimitiveLayer.NODE_TYPE )
   	  {
   		    Style ndStyle = null;
   	  		StyleText ndlbstyle = null;
   	  		
   		   if ( renderStyle != null )
   		    {
   		    	StyleModel ndstyModel =  StyleModelUtils.getStyleModel(renderStyle);
   	    		ndStyle = StyleFactory.createStyleFromXML(ndstyModel.toXMLString());
   		    }
   	    	
   	    	if ( labelStyle != null && labelAttribute != null )
   	    	{
   	    		StyleModel txtmodel = StyleModelUtils.getStyleModel(labelStyle);
   	    		
   	    		ndlbstyle = (StyleText) StyleFactory.createStyleFromXML(txtmodel.toXMLString());
   	    	}
   	    	
   	    	
   	    	  for ( int i=0; i<nodes.size(); i++ )
   	    	  {
   	    		int nid = ((Node)nodes.get(i)).getId();
   	    		
   	    		JGeometry geom = indexedModel.getTopologyModel().getNodeGeometry(nid);
   	    		
   	    		if ( geom != null )
   	    		{
   	    			Drawable dr = Drawable.createDrawable(geom, xfm);
   	    			
   	    			// Nodes draw from the drawable's point, not a shape. Nodes with no point are
   	    			// skipped.
   	    			if ( dr != null && dr.getPoint() != null )
   	    			{
   	    				if ( ndStyle != null )
   	    					RenderUtils.renderStyledPoint(g, ndStyle, dr.getPoint(), 0.0);
   	    				
   	    				if ( ndlbstyle != null )
   	    				{
   	    					StyledFeature sf = new StyledFeature();
   	    					
   	    					sf.setGeometry(JSDOGeometry.recast(geom));
   	    					sf.setPoint(dr.getPoint());
   	    					
   	    					try {
   	    						TextLabeler.applyTextLabel(g, sf, ndlbstyle, ""+nid, true, true, false, vc);
   	    					} catch (StyleNotApplicableException ex) { }
   	    				}
   	    			}
   	    		}
   	    	  }
   	  
   	  }
   	  
   	  // Graphics are released before the new image is published, and only then is imgUpToDate set
   	  // true.
   	  g.dispose();
   	  imgUpToDate = true;
	  
   	  img = tmpImg;
   	  
		    long t2 = System.currentTimeMillis();
			
			System.out.println(this.getName()+"("
					+this.getClass().getSimpleName()+"): Time spent on actual rendering: "+(t2-t1)+"ms.");
   	  
	}
	
	@Override
	public void repaint ( ){
		// do not set dirty flag, just do immediate painting
		doRealRendering();
	}
	
	private boolean regionChanged() {
		
		boolean regionChanged = false;

		Rectangle2D currentQueryWin = canvas.getMapRegion().getDataWindow();
		
		if ( lastQueryWindow != null && (
				lastQueryWindow.getMinX() != currentQueryWin.getMinX() ||
 				lastQueryWindow.getMinY() != currentQueryWin.getMinY() ||
 				lastQueryWindow.getWidth() != currentQueryWin.getWidth() ||
 				lastQueryWindow.getHeight() != currentQueryWin.getHeight()	) ) 
		{
			regionChanged = true;
		}
		
		return regionChanged;
	}
	
	private void drawTransitionImage(Graphics2D g) {
		
		if ( lastQueryWindow == null )
		{
			// at least avoid the whole screen flashing...
			if ( img != null )
				g.drawImage(img, 0, 0, null);
			return;
		}
		
		Rectangle2D currentQW = canvas.getMapRegion().getDataWindow();
		
		boolean isPan = false;
	    if (lastQueryWindow.getWidth() == currentQW.getWidth()
	            && lastQueryWindow.getHeight() == currentQW.getHeight())
	            isPan = true;
		
	    AffineTransform xfm = canvas.getViewportTransform();
	    
	    // Both corners are projected and then normalised with min and abs, because the viewport
	    // transform may flip y. Example: on an 800x600 canvas after zooming out by 2, the old
	    // window projects to x=200, y=150, w=400, h=300, and the image is drawn into
	    // (200,150)-(600,450).
	    Point2D p1 = new Point2D.Double(lastQueryWindow.getMinX(), lastQueryWindow.getMinY());
	    xfm.transform(p1, p1);
	    
	    Point2D p2 = new Point2D.Double(lastQueryWindow.getMaxX(), lastQueryWindow.getMaxY());
	    xfm.transform(p2, p2);
	    
	    double x = Math.min(p1.getX(), p2.getX());
	    double y = Math.min(p1.getY(), p2.getY());
	    double w = Math.abs(p2.getX() - p1.getX());
	    double h = Math.abs(p2.getY() - p1.getY());
	    
		// draw image on the screen
	    if(isPan) {
	        g.drawImage(img, (int)x, (int)y, null);
	    } else {
	        // window has zoomed in or out: scale the old image
	        Rectangle2D currentRect = new Rectangle2D.Double(x, y, w, h);
	        int dw = canvas.getWidth();
	        int dh = canvas.getHeight();
	        g.drawImage(img, (int)x, (int)y, (int)(x+w), (int)(y+h), 0, 0, dw, dh, canvas);
	    }
		
	}

	@Override
	public Rectangle2D getDataMBR() {
		if ( indexedModel != null && indexedModel.getTopologyModel() != null )
		   return indexedModel.getTopologyModel().getPrimitivesMBR();
		
		return null;
	}
	
    protected void renderHoverShape(GeoObject object, Shape shape, Graphics2D dest, AffineTransform transf) {

        Rectangle2D mbr = shape.getBounds2D();
        
        int x = (int) mbr.getMinX(), y = (int) mbr.getMinY(), 
        		w = (int) mbr.getWidth()+1, h = (int) mbr.getHeight() +1;
        
        // The hovered object must be a GeometryFeature, which is what both hitTest methods
        // produce.
        JGeometry geom = ((GeometryFeature)object).getSpatialAttribute();
        int gType = geom.getType();
        
        // Example: canvas width 800, shape minX -100 and width 1000 give w=1001 and offset
        // 200-101=99. The image is 800 wide, the translation is +1, and the image is placed at
        // x=-1, covering -1 to 799.
        int cvw_offset = 0;
        if ( canvas.getWidth() < (int) mbr.getWidth() )
        	cvw_offset = (int)mbr.getWidth()-canvas.getWidth();
        if ( x+w > canvas.getWidth() )
        	cvw_offset -= (x+w-canvas.getWidth());
        
        int cvh_offset = 0;
        if ( canvas.getHeight() < (int) mbr.getHeight() )
        	cvh_offset = (int)mbr.getHeight()-canvas.getHeight();
        if ( y+h > canvas.getHeight() )
        	cvh_offset -= (y+h-canvas.getHeight());
        
        int imgW = w, imgH = h;
        
        if ( imgW > canvas.getWidth() )
        	imgW = canvas.getWidth();
        if ( imgH > canvas.getHeight() )
        	imgH = canvas.getHeight();
        
        // BufferedImage rejects zero or negative sizes, so at least 1 pixel is used.
        if ( imgW <= 0 ) imgW = 1;//hovered geometry is outside of canvas
        if ( imgH <= 0 ) imgH = 1;
        
        BufferedImage image = new BufferedImage(imgW,imgH,
        		BufferedImage.TYPE_INT_ARGB);
        
        Graphics2D g = image.createGraphics();

        g.translate(-x-cvw_offset, -y-cvh_offset);
        
        // Type 3 is filled and outlined, and type 2 is only outlined. Any other type draws
        // nothing, though an empty image and its shadow are still composited.
        if (gType == 3 ) {
            g.setColor(hoverColor);
            g.fill(shape);

            // draw outline for hover shape 
            g.setColor( hoverBorderColor );
            g.setStroke( hoverStroke );
            g.draw( shape );
        } 
        else if (gType == 2 ) {
        	
            g.setColor( hoverBorderColor );
            g.setStroke( hoverStroke );
            g.draw( shape );
        } 
        g.dispose();
        
        ShadowRenderer sr = new ShadowRenderer();

        // The shadow is drawn first so that the shape sits on top of it.
        BufferedImage shadow = sr.createShadow(image);
        dest.drawImage(shadow, (int) mbr.getMinX()+cvw_offset, (int) mbr.getMinY()+cvh_offset, null);
        dest.drawImage(image, (int) mbr.getMinX()+cvw_offset, (int) mbr.getMinY()+cvh_offset, null);
        
        shadow = null;
        image = null;
    }
	
	@Override
	public boolean isSelected(GeoObject obj ) {
		return selectionManager.isSelected(obj);
	}

	@Override
	public boolean clearSelection( ) {
		boolean res = selectionManager.clear();
		if (res) {
			imgUpToDate = false;
		}
		return res;
	}

	@Override
	public int numSelected( ) {
		return selectionManager.size();
	}

	@Override
	public List<GeoObject> getSelection( ) {
		return selectionManager.getSelection();
	}

	@Override
	public List<GeoObject> getSelection( GeoObject obj ) {
		return selectionManager.getSelection(obj);
	}

	@Override
	public boolean setSelection( List<GeoObject> objs ) {
		boolean res = selectionManager.setSelection(objs);
		if (res) {
			imgUpToDate = false;
		}
		
		return res;
	}

	@Override
	public boolean select( List<GeoObject> objs ) {
		boolean res = selectionManager.select(objs);
		if (res) {
			imgUpToDate = false;
		}
		return res;
	}

	@Override
	public boolean unselect( List<GeoObject> objs ) {
		boolean res = selectionManager.unselect(objs);
		if (res) {
			imgUpToDate = false;
		}
		return res;
	}

	@Override
	public void addSelectionListener(SelectionListener l ) {
		selectionManager.addSelectionListener(l);
	}

	@Override
	public void removeSelectionListener(SelectionListener l ) {
		selectionManager.removeSelectionListener(l);
	}

	@Override
	public boolean setHover( List<GeoObject> objs ) {
		return hoverManager.setSelection(objs);
	}

	@Override
	public boolean clearHover( ) {
		return hoverManager.clear();
	}

	@Override
	public List<GeoObject> getHover( ) {
		return hoverManager.getSelection();
	}

	@Override
	public boolean isHover( GeoObject obj ) {
		return hoverManager.isSelected(obj);
	}

	@Override
	public int numHovered( ) {
		return hoverManager.size();
	}

	@Override
	public GeoObject updateObject(Object key, GeoObject changedObject )
	{
         return null;
	}

	@Override
	public GeoObject deleteObject( Object key )
	{
        return null;
	}

	@Override
	public boolean insertObject(Object key, GeoObject obj)
			throws Exception
	{
         return false;
	}

	@Override
	public GeoObject newObject(Object spatialObject, Object[] params)
			throws Exception
	{
         return null;
	}

	@Override
	public boolean appendToObject( Object key, Object spatialObject ) throws Exception 
	{
		throw new Exception("Do not apply to this class.");
	}
	
	@Override
	public GeoObject getObject( Object key )
	{
		return null;
	}

	@Override
	public GeoObject[] getObjects( )
	{
		return null;
	}
	
	
	
	public GeoDataProducer getGeoDataProducer() {
		return geoProducer;
	}

	/**
	 * Associates specified GeoDataProducer instance with this layer
	 */
	public void setGeoDataProducer(GeoDataProducer producer) {
		
		this.geoProducer = producer;

		// A layer of unknown type is not registered with the producer. Registration lets
		// refreshOtherPrimitives reach sibling layers.
		if (producer != null && producer instanceof TopologyPrimitivesProducer)
		{
			if ( primitiveType == NODE_TYPE )
				((TopologyPrimitivesProducer)producer).setNodesLayer(this);
			else if ( primitiveType == EDGE_TYPE )
				((TopologyPrimitivesProducer)producer).setEdgesLayer(this);
			else if ( primitiveType == FACE_TYPE )
				((TopologyPrimitivesProducer)producer).setFacesLayer(this);
		}

		// Reload data to reflect associated producer
		if (canvas != null && canvas.getMapRegion() != null
				&& canvas.getMapRegion().getDataWindow() != null) {
			// Runs only once a data window exists. It only marks the layer as waiting.
			reloadData();
		}
	}
	
	/**
	 * Reloads data using MapRegion of the Canvas
	 */
	private void reloadData() {
		// Mark the layer as waiting until the producer delivers data
		if (geoProducer != null
				&& (geoProducer instanceof TopologyPrimitivesProducer )) {
			// Only a TopologyPrimitivesProducer with a current data window puts the layer into the
			// waiting state. No request is issued from here.
			MapRegion region = canvas.getMapRegion();
			if (region != null && region.getDataWindow() != null) {
				waitingOnServer = true;
			}
		}
	}	
	
	@Override
	public void mapRegionChanged(MapRegionEvent e) {
		reloadData();
	}

	/**
	 * Gets AttributeDataProducer instance associated with the layer. Default
	 * implementation always returns null
	 */
	public AttributeDataProducer getAttributeDataProducer() {
		return null;
	}

	/**
	 * Sets AttributeDataProducer instance for the layer. Default
	 * implementation does nothing
	 */
	public void setAttributeDataProducer(AttributeDataProducer producer) {

	}	
	
	/**
	 * New data forces a rebuild at the next render.
	 */
	public void onDataReady(DataProducer producer) {

		waitingOnServer = false;
		imgUpToDate = false;
	}

	/**
	 * The image stays marked current, so render keeps showing the old image, shifted or scaled if
	 * the window moved, until something else clears imgUpToDate.
	 */
	public void onDataException(DataProducer producer, Throwable exception) {

		waitingOnServer = false;
	}
	
	@Override
	public void setCanvas(MapCanvas parent) {
		this.canvas = parent;
	}
	
	@Override
	public MapCanvas getCanvas() {
		return canvas;
	}

	@Override
	public List<GeoObject> hitTest( Rectangle2D box, int granularity ) 
	{
		List<GeoObject> result = new Vector<GeoObject>();

		if ( primitiveType == UNKNOWN_TYPE 
				|| indexedModel == null || indexedModel.getTopologyModel() == null )
			return result;
		else
		{
			try
			{
		AffineTransform xfm;
			
			// A non-invertible viewport transform prints its stack trace, and an empty list is
			// returned.
			xfm = canvas.getMapRegion().getViewportTransform().createInverse();
			
			Rectangle2D searchMBR = xfm.createTransformedShape(box).getBounds2D();
			
			JGeometry geom = null;
			String objId =null;
			String keyCol = null;
			
			if ( primitiveType == NODE_TYPE )
			{
				Node[] nodes = indexedModel.getNodes(searchMBR);
				if ( nodes != null )
				{
					keyCol = "NODE_ID";
					
					for ( int i=0; i<nodes.length; i++ )
					{
						geom = indexedModel.getTopologyModel().getNodeGeometry(nodes[i].getId());
						objId = ""+nodes[i].getId();
	
						GeometryFeature gf = new GeometryFeature ();
						Field keyField = Field.createField(objId, "integer");
						gf.setAttribute(keyCol, keyField);
						gf.setSpatialAttribute(geom);
						gf.setLayer(this);
	
						GeoObject obj = (GeoObject)gf;
						result.add(obj);
					}
				}
			}
			else if ( primitiveType == EDGE_TYPE )
			{
				Edge[] edges = indexedModel.getEdges(searchMBR);
				if ( edges != null )
				{
					keyCol = "EDGE_ID";
					
					for ( int i=0; i<edges.length; i++ )
					{
						geom = indexedModel.getTopologyModel().getEdgeGeometry(edges[i].getId());
						objId = ""+edges[i].getId();
						
						GeometryFeature gf = new GeometryFeature ();
						Field keyField = Field.createField(objId, "integer");
						gf.setAttribute(keyCol, keyField);
						gf.setSpatialAttribute(geom);
						gf.setLayer(this);
	
						GeoObject obj = (GeoObject)gf;
						result.add(obj);
					}
				}
			}
			else if ( primitiveType == FACE_TYPE )
			{
				Face[] faces = indexedModel.getFaces(searchMBR);
				if ( faces != null )
				{
					keyCol = "FACE_ID";
					
					for ( int i=0; i<faces.length; i++ )
					{
						geom = indexedModel.getTopologyModel().getFaceGeometry(faces[i].getID());
						objId = ""+faces[i].getID();
						
						GeometryFeature gf = new GeometryFeature ();
						Field keyField = Field.createField(objId, "integer");
						gf.setAttribute(keyCol, keyField);
						gf.setSpatialAttribute(geom);
						gf.setLayer(this);
	
						GeoObject obj = (GeoObject)gf;
						result.add(obj);
					}
				}
			}
			
			} catch ( NoninvertibleTransformException ex )
			{
				ex.printStackTrace();
				
			}
			
		}
		return result;
	}
	
	@Override
	public List<GeoObject> hitTest( int x, int y, int granularity ) {
		
		List<GeoObject> result = new Vector<GeoObject>();

		if ( primitiveType == UNKNOWN_TYPE 
				|| indexedModel == null || indexedModel.getTopologyModel() == null )
			return result;
		else {
			
		   // retrieve pixel to world tolerance here
		   AffineTransform xfm = canvas.getMapRegion().getViewportTransform();
			
		   try {
					xfm = xfm.createInverse();
				} catch (Exception ex ){
					ex.printStackTrace();
					return result;
				}
		   
		   // offset of approximately 3 pixels
		   double searchTolerance = 3.0d;
			
		   Point2D ptC = new Point2D.Double(0, 0);
		   
		   xfm.transform( new Point2D.Double(x,y), ptC );
		   
		   Point2D ptUL = new Point2D.Double(0, 0);
		   xfm.transform( new Point2D.Double(
				   x-searchTolerance,
				   y-searchTolerance), ptUL);
		  
		   // The tolerance is 3 pixels expressed in world units. Example: at 2 world units per
		   // pixel with y flipped, click (100,100) and offset (97,97) differ by 6 in x and 6 in y,
		   // so the tolerance is 6.
		   double tolerance = Math.max(ptC.getX()-ptUL.getX(), ptUL.getY()-ptC.getY());

		   JGeometry geom = null;
		   
		   String objId =null;
		   String keyCol = null;
				   
		   if ( primitiveType == NODE_TYPE )
		   {
			Node node = indexedModel.identifyNode(ptC, tolerance);
			if ( node != null )
			{
				geom = indexedModel.getTopologyModel().getNodeGeometry(node.getId());
				
				objId = ""+node.getId();
				
				keyCol = "NODE_ID";
			}	
		   } else if ( primitiveType == EDGE_TYPE )
		   {
			Edge edge = indexedModel.identifyEdge(ptC, tolerance);
			if ( edge != null )
			{
			  geom = indexedModel.getTopologyModel().getEdgeGeometry(edge.getId());
				
			  objId = ""+edge.getId();
				
			  keyCol = "EDGE_ID";
			}
		   } else if ( primitiveType == FACE_TYPE )
		   {
			Face face = indexedModel.identifyFace(ptC, tolerance);
			if ( face != null )
			{
			  geom = indexedModel.getTopologyModel().getFaceGeometry(face.getID());
			
			  objId = ""+face.getID();
			
		      keyCol = "FACE_ID";
			}
		   }		   		   
		   
			if ( geom != null )
			{
			  GeometryFeature gf = new GeometryFeature ();
			  Field keyField = Field.createField(objId, "integer");
			
			  gf.setAttribute(keyCol, keyField);
			  gf.setSpatialAttribute(geom);
			  gf.setLayer(this);

			  GeoObject obj = (GeoObject)gf;
			  result.add(obj);
			}
		   
		return result;
		}
	}
	
	@Override
	public void setVisible(boolean v) {
		super.setVisible(v);
		if ( v )
		  reloadData();
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		Object src = e.getSource();
		
		if ( src instanceof MapUndoManager )
		{
			if ( ((MapUndoManager)src).undoORredoPerfomed() )
			{
				// For updating action component properly
				
				if ( canvas != null && ( primitiveType == NODE_TYPE
					|| primitiveType == EDGE_TYPE ) )
				{
					Layer ly = canvas.getLayerManager().getLayerByTag("toolLayer");
				
					if ( ly != null && ly instanceof ActiveFeaturesLayer )
					{
						ActiveFeaturesLayer featureLayer = (ActiveFeaturesLayer)ly;
						if ( featureLayer != null )
						{
							GeometryFeature activeFeature = (GeometryFeature)featureLayer.getActiveFeature();
							if ( activeFeature != null && this == activeFeature.getLayer() )
							{
								try
								{
								   int edgeId = Integer.parseInt(activeFeature.getKey().toString());
								
								   JGeometry geom = ( primitiveType == NODE_TYPE )
										   ? indexedModel.getTopologyModel().getNodeGeometry(edgeId)
										   : indexedModel.getTopologyModel().getEdgeGeometry(edgeId);
								   if ( geom != null )
									  activeFeature.setSpatialAttribute(geom);
								} catch ( Exception ex )
								{
							}
							}
						}
					}
				}
				
				setToUpdate();
			}
		}
	}
	
	public void setToUpdate ( )
	{
		imgUpToDate = false;  
		
		fireStateChanged();
	}
	
	/*** Override some methods to make events wired properly */
	@Override
	public void addEditChangeListener(EditChangeListener l ) {
		listenerList.add(EditChangeListener.class,l);
	}

	@Override
	public void removeEditChangeListener(EditChangeListener l ) {
		listenerList.remove(EditChangeListener.class, l);
	}

	protected void fireStateChanged() {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		ChangeEvent changeEvent = null;
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == EditChangeListener.class) {
				if (changeEvent == null)
					changeEvent = new ChangeEvent(this);
				((EditChangeListener) listeners[i + 1])
						.editStateChanged(changeEvent);
			}
		}
	}
	
	@Override
	public boolean isModified()
	{
		if ( indexedModel != null )
		{
			TopologyModel model = indexedModel.getTopologyModel();
			if ( model != null )
			{
				if ( primitiveType == NODE_TYPE &&
					model.hasNodeChanges() )
					return true;
				
				if ( primitiveType == EDGE_TYPE &&
						model.hasEdgeChanges() )
						return true;	
				
				if ( primitiveType == FACE_TYPE &&
						model.hasFaceChanges() )
						return true;
			}
		}
		
		return false;
	}
	
    public void setRenderStyle ( String style) {
    	
    	
    	if ( renderStyle != null && renderStyle.equalsIgnoreCase(style))
    		return;
    	
    	renderStyle = style;
    	
    	if (imgUpToDate) 
         	imgUpToDate = false;
    }
	
	public void setLabelAttribute ( String attr) {
    	
    	if ( labelAttribute != null && labelAttribute.equalsIgnoreCase(attr))
    		return;

    	labelAttribute = attr;
    	
    	if (imgUpToDate) 
          imgUpToDate = false;
    }
	
    public void setLabelStyle ( String style) {
    	
    	if ( labelStyle != null && labelStyle.equalsIgnoreCase(style))
    		return;

    	labelStyle = style;
    	
    	if (imgUpToDate) 
          imgUpToDate = false;
    }	
	
    public boolean addPrimitive ( JGeometry primitive) throws Exception {
    	// Validates the geometry before touching the model. Null geometry, face layers and types
    	// other than point, curve and polygon are rejected. A point needs a node layer, while a
    	// curve or polygon needs an edge layer.
    	if ( primitive == null )
    		throw new Exception("Null topology primitive.");
    	if ( primitiveType == FACE_TYPE )
    		throw new Exception("Thsi operation does not apply to face layer.");
    	
    	if (primitive.getType() != JGeometry.GTYPE_POINT &&
    		primitive.getType() != JGeometry.GTYPE_CURVE &&
    		primitive.getType() != JGeometry.GTYPE_POLYGON )
    		throw new Exception("Invalid geometry type for this operation.");    	
    	
    	if ((primitive.getType() == JGeometry.GTYPE_POINT && primitiveType != NODE_TYPE) ||
    		(primitive.getType() == JGeometry.GTYPE_CURVE && primitiveType != EDGE_TYPE) ||
    		(primitive.getType() == JGeometry.GTYPE_POLYGON && primitiveType != EDGE_TYPE))
    		throw new Exception("Invalid operation for layer type."); 

    	TopologyModel tpmodel = indexedModel.getTopologyModel();
    	
    	if ( tpmodel == null )
    		throw new Exception("Topology model is null.");
    	
    	// The MBR is taken before the add, as [minX, minY, maxX, maxY]. For example [0,0,10,5]
    	// becomes a rectangle at (0,0) with width 10 and height 5.
    	double [] mbr = primitive.getMBR();
    	
    	boolean status = false;
    	
    	// The change block groups every model change of this add into one undo step. The finally
    	// clause ends it even when the add throws.
    	canvas.getUndoManager().startChangeBlock("topo node add");
    	
    	try
    	{
    	status = tpmodel.addPrimitiveGeometry(primitive);
      	if ( status )
    	{
    		// Now remove segment tree index for edges affected, only with MBR retrieved
      		if ( mbr != null )
      		{
      			// Edges overlapping the new primitive's rectangle lose their cached segment trees,
      			// so the index holds no segment data computed from the old geometry.
      			Edge[] edges = tpmodel.searchEdges 
      					(new Rectangle2D.Double(mbr[0], mbr[1], mbr[2]-mbr[0], mbr[3]-mbr[1]));
      		
      			if ( edges != null && edges.length >0 )
      			{
      				for ( int i=0; i<edges.length; i++ )
      					indexedModel.removeEdgeSegmentTree(edges[i].getId());
      			}
      		}
      		
      		// imgUpToDate must be false before refreshOtherPrimitives, which does nothing while
      		// this layer's image is still current.
      		imgUpToDate = false;
    	    fireStateChanged();
    	    
    	    refreshOtherPrimitives();
    	}
    	} catch ( Exception ex ) { throw ex; }
    	finally { canvas.getUndoManager().endChangeBlock("topo node add"); } 
    	
    	return status;
    }
    
    public boolean removeNode ( int nodeId ) throws Exception {
    	
    	if ( primitiveType != NODE_TYPE )
    		throw new Exception("Invalid operation for layer type."); 

    	TopologyModel tpmodel = indexedModel.getTopologyModel();
    	
    	if ( tpmodel == null )
    		throw new Exception("Topology model is null.");
    	
    	// The node's MBR is read before removal, while the node still exists, so that edges around
    	// it can be found afterwards.
    	Rectangle2D mbr = tpmodel.getNodeMBR(nodeId);
    	
    	canvas.getUndoManager().startChangeBlock("topo node remove");
    	boolean status = false;
    	
    	try
    	{
    	status = tpmodel.removeNode(nodeId);
      	if ( status )
    	{
      		// Now remove segment tree indexes
      		if ( mbr != null )
      		{
      			Edge[] edges = tpmodel.searchEdges (mbr);
    		
      			if ( edges != null && edges.length >0 )
      			{
      				for ( int i=0; i<edges.length; i++ )
      			      indexedModel.removeEdgeSegmentTree(edges[i].getId());
      			}
      		}
    		    		
      		imgUpToDate = false;
    	    fireStateChanged();
    	    
    	    refreshOtherPrimitives();
    	}
    	}catch ( Exception ex ) { throw ex; }
    	finally 
    	{ canvas.getUndoManager().endChangeBlock("topo node remove"); } 

    	
    	return status;
    }
    
    /**
     * Moves a node and returns the ids of the edges affected by the move.
     */
    public int [] moveNode ( int nodeId, Point2D newLocation ) throws Exception {
    	
    	if (newLocation == null)
    		throw new Exception("New node location is null.");
    	
    	TopologyModel tpmodel = indexedModel.getTopologyModel();
    	
    	if ( tpmodel == null )
    		throw new Exception("Topology model is null.");
    	
    	int [] edgeIds = null;

    	canvas.getUndoManager().startChangeBlock("topo node move");
    	
    	try
    	{
    	edgeIds = tpmodel.moveNode(nodeId, newLocation);
      		
      	if ( edgeIds != null )    
      	{
      		for ( int i=0; i<edgeIds.length; i++ )
      			// Positive or negative does not matter, just cancel their segment trees
      			indexedModel.removeEdgeSegmentTree(Math.abs(edgeIds[i]));
   		    		
      		imgUpToDate = false;
    	    fireStateChanged();
    	    
    	    refreshOtherPrimitives();
    	}
    	}catch ( Exception ex ) { throw ex; }
    	finally 
    	{ canvas.getUndoManager().endChangeBlock("topo node move"); } 
    	
    	return edgeIds;
    }
    
    public boolean removeEdge ( int edgeId ) throws Exception {
    	
    	if ( primitiveType != EDGE_TYPE )
    		throw new Exception("Invalid operation for layer type."); 

    	TopologyModel tpmodel = indexedModel.getTopologyModel();
    	
    	if ( tpmodel == null )
    		throw new Exception("Topology model is null.");
    	
    	canvas.getUndoManager().startChangeBlock("topo edge remove");
    	boolean status = false;
    	
    	try
    	{
    	status = tpmodel.removeEdge(edgeId);
      	if ( status )
    	{    		
      		indexedModel.removeEdgeSegmentTree(edgeId);
      		    		
      		imgUpToDate = false;
    	    fireStateChanged();
    	    
    	    refreshOtherPrimitives();
    	}
    	}catch ( Exception ex ) { throw ex; }
    	finally 
    	{ canvas.getUndoManager().endChangeBlock("topo edge remove");} 
    	
    	return status;
    }    
    
    public boolean changeEdgeGeometry ( int edgeId, JGeometry newGeometry ) throws Exception {
    	
    	if ( primitiveType != EDGE_TYPE )
    		throw new Exception("Invalid operation for layer type."); 
    	
    	if (newGeometry == null)
    		throw new Exception("New edge geometry is null.");

    	TopologyModel tpmodel = indexedModel.getTopologyModel();
    	
    	if ( tpmodel == null )
    		throw new Exception("Topology model is null.");
    	
    	canvas.getUndoManager().startChangeBlock("topo change edge");
    	boolean status = false;
    	
    	try
    	{
    	status = tpmodel.changeEdgeGeometry(edgeId, newGeometry);
      	if ( status )
    	{    		
      		indexedModel.removeEdgeSegmentTree(edgeId);
      		    		
      		imgUpToDate = false;
    	    fireStateChanged();
    	    
    	    refreshOtherPrimitives();
    	}
    	}catch ( Exception ex ) { throw ex; }
    	finally 
    	{ canvas.getUndoManager().endChangeBlock("topo change edge"); } 
    	
    	return status;
    }  
    
    /**
     * After a change to the topology model, marks the other primitive layers for repainting
     */
    private void refreshOtherPrimitives() {
    	
  	  if (! imgUpToDate && geoProducer != null && 
		    (geoProducer instanceof TopologyPrimitivesProducer) )
  	  {
  		if ( primitiveType == NODE_TYPE )
  		{
  		  if ( ((TopologyPrimitivesProducer)geoProducer).getFacesLayer() != null )
  		     ((TopologyPrimitivesProducer)geoProducer).getFacesLayer().refreshPaint();
  		  
  		  if ( ((TopologyPrimitivesProducer)geoProducer).getEdgesLayer() != null )
    	      ((TopologyPrimitivesProducer)geoProducer).getEdgesLayer().refreshPaint();
  		}
  		else if ( primitiveType == EDGE_TYPE )
  		{
  		  if ( ((TopologyPrimitivesProducer)geoProducer).getFacesLayer() != null )
    		   ((TopologyPrimitivesProducer)geoProducer).getFacesLayer().refreshPaint();
  		  
  		  if ( ((TopologyPrimitivesProducer)geoProducer).getNodesLayer() != null )
    		   ((TopologyPrimitivesProducer)geoProducer).getNodesLayer().refreshPaint();
  		}
  		
  	  }
  }
    
    /**
     * Marks the layer image as out of date
     */
    public void refreshPaint () { imgUpToDate = false; }
}
