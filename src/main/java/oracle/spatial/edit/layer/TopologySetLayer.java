/*
 * Loads and edits a topology-backed feature layer and draws it together with optional styled
 * nodes, edges and faces of the underlying topology. Static registries keyed by the upper-cased
 * topology name let every layer of one topology share a single TopologyModel, IndexedTopologyModel
 * and TopologyPrimitivesProducer. fromXMLElement must run before rendering or editing: it loads
 * the model and the set, builds the producers, and links parent and child layers by their topology
 * layer ids in whichever order they arrive. Primitive edits go through the shared model inside a
 * change block and then discard affected edge segment trees. Feature edits replace a cloned
 * TopologyGeometry through the indexed set, and canRemoveFeatures checks the parent layer, or
 * stored relations for a top-most layer, before features are deleted.
 */
package oracle.spatial.edit.layer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.event.ChangeEvent;

import oracle.lbs.mapclient.ThemeDescriptor;
import oracle.maps.core.Drawable;
import oracle.maps.core.GeoObject;
import oracle.maps.core.Layer;
import oracle.maps.core.MapCanvas;
import oracle.maps.geoobject.AbstractFeature;
import oracle.maps.graphics.ShadowRenderer;
import oracle.maps.util.RenderUtils;
import oracle.maps.util.StyleModelUtils;
import oracle.mapviewer.share.TopoChildFeatureDescriptor;
import oracle.mapviewer.share.TopologyMetadata;
import oracle.mapviewer.share.TopologyRelation;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mdeditor.resources.icons.Icons;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.StyleFactory;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.TextLabeler;
import oracle.sdovis.VisContext;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleNotApplicableException;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.util.RectArray;
import oracle.sdovis.util.ShapeUtil;
import oracle.spatial.edit.index.topology.IndexedTopologyModel;
import oracle.spatial.edit.index.topology.IndexedTopologySet;
import oracle.spatial.edit.model.AbstractDataAccessObject;
import oracle.spatial.edit.model.AbstractDataSet;
import oracle.spatial.edit.model.MDSException;
import oracle.spatial.edit.model.topology.TopologyFeature;
import oracle.spatial.edit.model.topology.TopologyGeometry;
import oracle.spatial.edit.model.topology.TopologyModel;
import oracle.spatial.edit.model.topology.TopologySet;
import oracle.spatial.edit.producer.TopologyPrimitivesProducer;
import oracle.spatial.edit.producer.TopologySetProducer;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.topo.Edge;
import oracle.spatial.topo.Face;
import oracle.spatial.topo.Node;

import org.w3c.dom.Element;

/**
 * A data-set layer whose features are topology features. Its own drawing happens in
 * doRealRendering into an off-screen image, and every edit ends in fireStateChanged so that
 * listeners repaint.
 */
public class TopologySetLayer extends AbstractDataSetLayer
{
  /**
   * getModelString reads this key, while fromXMLElement and getThemeDescriptor read the plain
   * "topology" property.
   */
  public static final String PROPERTY_TOPOLOGY = "oracle.spatial.edit.layer.TopologySetLayer.topology";

  /**
   * After fromXMLElement this is the instance stored in indexedTopoModels for the topology, so
   * every layer of the same topology holds the same object.
   */
  private IndexedTopologyModel indexedModel = null;
  /**
   * Names of styles for drawing and labelling topology primitives. A null name means that kind of
   * primitive is not drawn or not labelled, and doRealRendering allocates and fetches only the
   * kinds that have at least one non-null name.
   */
  private String nodeRenderStyle = null;
  private String nodeLabelStyle = null;
  private String edgeRenderStyle = null;
  private String edgeLabelStyle = null;
  private String faceRenderStyle = null;
  private String faceLabelStyle = null;

  /**
   * Set only in pairs by setChildLayer. A null parentLayer marks a top-most layer, and
   * canRemoveFeatures uses this to choose between a database relation check and a check of parent
   * features.
   */
  private TopologySetLayer childLayer = null;
  private TopologySetLayer parentLayer = null;

  /**
   * Counts down from -1, so every id handed out by getNextTemporaryTopoGeometryId is negative.
   */
  private static int nextGeomID = -1;

  /**
   * The registries below are static and shared by every layer instance. All string keys are
   * topology names after toUpperCase, so "Land" and "LAND" resolve to the same entry.
   */
  private static Hashtable<String, TopologyModel> topoModels = new Hashtable<String, TopologyModel>();
  private static Hashtable<String, IndexedTopologyModel> indexedTopoModels = new Hashtable<String, IndexedTopologyModel>();
  private static Hashtable<String, TopologyPrimitivesProducer> topoPrimProducers = new Hashtable<String, TopologyPrimitivesProducer>();
  private static Vector<TopologyPrimitiveLayer> topoPrimLayers = new Vector<TopologyPrimitiveLayer>();
  /**
   * Every call to fromXMLElement appends its layer here, so a layer loaded twice appears twice.
   */
  private static Vector<TopologySetLayer> topoSetLayers = new Vector<TopologySetLayer>();
  /**
   * Maps "TOPOLOGYNAME_layerId" to the layer loaded for that topology layer id. For example,
   * topology "t" with layer id 3 gives the key "T_3".
   */
  private static Hashtable<String, TopologySetLayer> topoModelLayerIds = new Hashtable<String, TopologySetLayer>();
  /**
   * Holds parents whose child layer was not loaded yet, keyed by the child's
   * "TOPOLOGYNAME_childLayerId". When the child loads later, fromXMLElement finds the parent here
   * and links the two layers.
   */
  private static Hashtable<String, TopologySetLayer> missingChildLayerIdLink = new Hashtable<String, TopologySetLayer>();

  /**
   * Creates an instance of TopologySetLayer.
   * @param canvas map canvas that holds this topology set layer
   * @param indexedSet indexed topology set
   * @param model indexed topology model
   */
  public TopologySetLayer(MapCanvas canvas, IndexedTopologySet indexedSet, IndexedTopologyModel model) {
    super(canvas);
    this.indexedSet = indexedSet;
    // Registering this layer on the set lets the set refer back to the layer that draws it. A null
    // set skips registration.
    if (this.indexedSet != null)
      indexedSet.setDataSetLayer(this);
    indexedModel = model;
  }
  
  public TopologySetLayer() {
    // Leaves the canvas, set and model null. fromXMLElement builds the set and model from XML
    // properties.
    this(null,null,null);
  }

  /**
   * Gets icon to be used in the UI to represent this topology set layer.
   * @return icon to be used in the UI to represent this topology set layer
   */
  public Icon getIcon() {
    return Icons.getIcon("ora_topoThemeItem.png");
  }

  /**
   * Loads topology layer data from XML.
   * @param element element that represents this topology set layer in XML
   */
  public void fromXMLElement(Element element) {
    // The superclass call comes first because it fills the properties that every getProperty call
    // below reads.
    super.fromXMLElement(element);
    
    // This name must be present, because toUpperCase is called on it to build each registry key.
    String topology = getProperty("topology");
    
    // Only the first layer of a topology creates and loads the model. Later layers reuse it unless
    // loading failed, so the model's read mode is fixed by whichever layer loaded first.
    TopologyModel topoModel = topoModels.get(topology.toUpperCase());
    boolean newTopoModel = false;
    if (topoModel == null) {
      topoModel = new TopologyModel(topology,canvas.getUndoManager());
      topoModels.put(topology.toUpperCase(), topoModel);
      newTopoModel = true;
    }

    // The same mode is passed to both the model load and the set load.
    int mode = AbstractDataSet.READ_ONLY_SET;
    if (isEditable())
      mode = AbstractDataSet.READ_WRITE_SET;
    if (newTopoModel) {
      try {
        // The model is loaded for the map region's current data window and the workspace name.
        topoModel.load(dataSource.getDataAccessObject(),canvas.getMapRegion().getDataWindow(),getWorkspace().getName(),mode);
      }
      catch (MDSException ex) {
        // Removing the entry lets the next layer of this topology create a fresh model and try
        // again. This layer keeps going with the model that failed to load.
        topoModels.remove(topology.toUpperCase());
        ex.printStackTrace();
      }
      catch (Exception ex) {
        topoModels.remove(topology.toUpperCase());
        System.out.println(MessagesBundle.getFormattedMessage("Unable_toload_topology_model",topology));
        ex.printStackTrace();
      }
    }

    // The set is named after the layer and is bound to the shared model.
    TopologySet topoSet = new TopologySet(getName(),topoModel);
    
    String baseTable = getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable");
    String keyColumn = getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.keyColumn");
    String spatialColumn = getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn");
    topoSet.setSpatialInfo(baseTable,keyColumn,spatialColumn);
    String queryCondition = getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.queryCondition");
    topoSet.setQueryCondition(queryCondition);
    
    String keySequence = getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.keySequence");
    topoSet.setSequenceName(keySequence);
    
    try {
      topoSet.loadData(dataSource.getDataAccessObject(),canvas.getMapRegion().getDataWindow(),getWorkspace(),mode);
      // Runs only when loadData returned normally, because an exception jumps straight to the
      // catch blocks.
      topoModel.updateTopologySetChildHierarchy(topoSet);
    }
    catch (MDSException ex) {
      ex.printStackTrace();
    }
    catch (Exception ex) {
      System.out.println(MessagesBundle.getFormattedMessage("Unable_toload_topology_set",getName()));
      ex.printStackTrace();
    }
    
    // Makes sure the topology geometry sequence named in the set metadata exists, creating it with
    // start value 1 when it is absent. The connection is opened just for this check.
    TopologyMetadata topoMeta = null;
    AbstractDataAccessObject da = null;
    try {
      topoMeta = topoSet.getMetadata();
      da = dataSource.getDataAccessObject();
      da.openConnection();
      if (!da.sequenceExists(topoMeta.getTopoGeometrySequence()))
        da.createSequence(topoMeta.getTopoGeometrySequence(),1);
    }
    catch (MDSException ex) {
      ex.printStackTrace();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      try {
        // Errors from closing the connection are swallowed so that loading goes on.
        da.closeConnection();
      }
      catch (Exception ex) {}
    }
    
    // A fresh indexed set is built around the set loaded above and registered with this layer.
    IndexedTopologySet indexedSet = new IndexedTopologySet(topoSet);
    indexedSet.setDataSetLayer(this);
    indexedModel = indexedTopoModels.get(topology.toUpperCase());
    // An indexed model and producer left by a layer whose model failed to load are replaced.
    if (indexedModel == null || indexedModel.getTopologyModel() != topoModel) {
      indexedModel = new IndexedTopologyModel(topoSet.getTopologyModel());
      indexedTopoModels.put(topology.toUpperCase(), indexedModel);
      // Dropping the producer makes the lookup below build a new one bound to the replaced indexed
      // model, rather than reuse one tied to the old model.
      topoPrimProducers.remove(topology.toUpperCase());
    }
    topoSetLayers.add(this);
    
    // A single primitives producer is shared per topology name, while each layer wraps it in its
    // own TopologySetProducer.
    TopologyPrimitivesProducer primProducer = topoPrimProducers.get(topology.toUpperCase());
    if (primProducer == null) {
      primProducer = new TopologyPrimitivesProducer(dataSource,indexedModel);
      topoPrimProducers.put(topology.toUpperCase(), primProducer);
    }
    TopologySetProducer idxprod = new TopologySetProducer(this, primProducer);
    
    setGeoDataProducer(idxprod);
    
    // Without metadata there are no layer ids, so the layer is neither linked nor registered in
    // topoModelLayerIds.
    if (topoMeta == null)
      return;
    int layerId = topoMeta.getTopoLayerId();
    // A child layer id of 0 means this layer has no child layer.
    int childLayerId = topoMeta.getChildLayerId();
    if (childLayerId != 0) {
      // If the child was loaded earlier it is linked now. Otherwise this layer waits in
      // missingChildLayerIdLink under the child's key.
      TopologySetLayer ly = topoModelLayerIds.get(topology.toUpperCase()+"_"+childLayerId);
      if (ly != null)
        setChildLayer(ly); 
      else
        missingChildLayerIdLink.put(topology.toUpperCase()+"_"+childLayerId,this);
    }
    // Covers the opposite load order. For example, parent layer 2 with child layer 1 loads first
    // and parks under "T_1". When layer 1 loads, this lookup of "T_1" finds the parent and links
    // it.
    TopologySetLayer parently = missingChildLayerIdLink.get(topology.toUpperCase()+"_"+layerId);
    if (parently != null)
      parently.setChildLayer(this);
    topoModelLayerIds.put(topology.toUpperCase()+"_"+layerId,this);
  }
  
  /**
   * Builds a descriptor from the layer's stored properties only. The type code is set to 7 and the
   * SRID comes from getSRID.
   */
  public ThemeDescriptor getThemeDescriptor() {
    ThemeDescriptor td = new ThemeDescriptor();
    
    td.name = getName();
    td.type = 7;
    
    td.topologyName = this.getProperty("topology");
    td.featureTableName = this.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable");
    td.spatialColumn = this.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn");
    
    td.renderStyleName = this.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.renderStyle");
    
    //loading label rule
    td.labelColumn = this.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.labelColumn");
    td.labelStyleName = this.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.labelStyle");

    td.SRID = getSRID();

    // For example, spatial column GEOM, label column " NAME ", table PARCELS and condition "ID>5"
    // give "select GEOM,NAME from PARCELS where ID>5". The label column and the condition are
    // trimmed and left out when blank, while the column and table names are used as stored.
    String query = "select " + td.spatialColumn;
    if (td.labelColumn !=null && td.labelColumn.trim().length() > 0)
      query = query + "," + td.labelColumn.trim();
    query = query + " from "+td.featureTableName;
    td.WFS_queryCondition = this.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.queryCondition");
    if (td.WFS_queryCondition !=null && td.WFS_queryCondition.trim().length() > 0)
      query = query + " where " + td.WFS_queryCondition.trim();
    td.query = query;

    // These values come from properties, not from the style fields changed by the setters or by
    // updateTopologyPrimitiveStyles.
    td.nodeStyle = getProperty("nodeRenderStyle");
    td.nodeLabelStyle = getProperty("nodeLabelStyle");
    td.linkStyle = getProperty("edgeRenderStyle");
    td.edgeLabelStyle = getProperty("edgeLabelStyle");
    td.faceStyle = getProperty("faceRenderStyle");
    td.faceLabelStyle = getProperty("faceLabelStyle");

    return td;
  }

  protected String getModelString() {
    // For example, a topology property value of T gives "topology:T".
    return "topology:"+getProperty(PROPERTY_TOPOLOGY);
  }
  
  /**
   * Gets indexed topology model for this topology set.
   * @return indexed topology model for this topology set
   */
  public IndexedTopologyModel getIndexedTopologyModel() {
    return indexedModel;
  }


  public TopologySetLayer getChildLayer() {
    return childLayer;
  } 

  public void setChildLayer(TopologySetLayer layer) {
    // Sets both directions of the link. The argument must be non-null, because its parentLayer
    // field is written.
    this.childLayer = layer;
    layer.parentLayer = this;
  }

  /**
   * Renders all feature geometries for this topology set layer.
   */
  public long render(Graphics2D g) {
    // Returns 0 without drawing until a model with a loaded TopologyModel is present.
    if (indexedModel != null && indexedModel.getTopologyModel() != null)
      return super.render(g);
    return 0;
  }

  /**
   * Does nothing; topology features are drawn in doRealRendering.
   * @param g graphics on which to render
   * @param feat feature to render
   * @param trans transform to be used to render the feature
   * @param style style to render the feature with
   */
  public void renderFeature(Graphics2D g, AbstractFeature feat, AffineTransform trans, Style style) {
    return;
  }

  protected void doRealRendering() {
    // With no render style the method returns before drawing anything, so liveImg keeps its
    // previous image.
    String renderStyle = getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.renderStyle");
    if (renderStyle == null)
      return;
    
    int w = canvas.getWidth();
    int h = canvas.getHeight();
    // Everything is drawn into a new transparent image the size of the canvas. liveImg is switched
    // to it only after all drawing is done.
    BufferedImage tmpImg = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);

    StyleModel styModel = StyleModelUtils.getStyleModel(renderStyle);
    // The named style model is turned into XML and parsed back into a renderable Style. The three
    // primitive passes below do the same with their own styles.
    Style style = StyleFactory.createStyleFromXML(styModel.toXMLString());
        
    long t1 = System.currentTimeMillis();

    Graphics2D g = tmpImg.createGraphics();

    AffineTransform xfm = canvas.getViewportTransform();

    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
    
    Layer targetLayer = canvas.getLayerManager().getLayerByTag("targetLayer");
    // Only features inside the map region's current data window are fetched from the indexed set.
    List<GeoObject> data = this.indexedSet.getFeatures(canvas.getMapRegion().getDataWindow());
    Iterator<GeoObject> it = data.iterator();
    GeoObject o = null;
    while (it.hasNext()) {
      o = it.next();
      // Skips features whose key is in myDeleteObjects. It also skips selected features when there
      // is no target layer or this layer is the target.
      if ((myDeleteObjects.size() >0 && myDeleteObjects.get(o.getKey().toString())!=null) || 
          ((targetLayer==null || targetLayer==this) && isSelected(o)))
        continue;
      RenderUtils.renderTopologyObject(g,xfm,(TopologyFeature)o,style);
    }
    //always draws newly inserted object in last
    Enumeration enumer = this.myNewObjects.elements();
    while (enumer.hasMoreElements()) {
      o = (GeoObject)enumer.nextElement();
      // This test is the same as skipping selected objects when targetLayer is null or is this
      // layer. New objects are not checked against myDeleteObjects.
      if (!(targetLayer!=null && this!=targetLayer) && isSelected(o)) {
        continue;
      }
      RenderUtils.renderTopologyObject(g,xfm,(TopologyFeature)o,style);
    }

    // The primitive pass runs only if at least one node, edge or face style name is set.
    if (nodeRenderStyle != null || edgeRenderStyle != null || faceRenderStyle != null || 
        nodeLabelStyle != null || edgeLabelStyle != null || faceLabelStyle != null) {
      VisContext vc = null;
      // A labelling context exists only when some label style is set. Labels are drawn only when a
      // label style is set, so whenever vc is passed it is non-null. The device window covers the
      // whole canvas, and an error while setting it is ignored.
      if (nodeLabelStyle != null || edgeLabelStyle != null || faceLabelStyle != null) {
        vc = new VisContext();
        vc.setCRArray(new RectArray(10));
        vc.setMarkerCRArray(new RectArray(10));
        vc.setRenderedMarkerCRArray(new RectArray(10));
        try {
          vc.setDeviceWindow(new Rectangle2D.Double(0,0,canvas.getWidth(),canvas.getHeight()));
        }
        catch (Exception ex) {}        
      }
        
      Rectangle2D rect = canvas.getMapRegion().getDataWindow();
      ArrayList faces = null;
      ArrayList edges = null;
      ArrayList nodes = null;
      // Lists are created only for the primitive kinds that have a style. Kinds without one are
      // passed as null to getTopologyPrimitives.
      if (nodeRenderStyle != null || nodeLabelStyle != null){
        nodes = new ArrayList();
      }
      if (edgeRenderStyle != null || edgeLabelStyle != null) {
        edges = new ArrayList();
      }
      if (faceRenderStyle != null || faceLabelStyle != null) {
        faces = new ArrayList();
      }
      indexedModel.getTopologyModel().getTopologyPrimitives(rect,nodes,edges,faces);
      
      // Faces are drawn first, then edges, then nodes, so nodes end up on top of edges and edges
      // on top of faces.
      if (faceRenderStyle != null || faceLabelStyle != null) {
        Style fcStyle = null;
        StyleText fclbstyle = null;
        if (faceRenderStyle != null) {
          StyleModel fcstyModel = StyleModelUtils.getStyleModel(faceRenderStyle);
          fcStyle = StyleFactory.createStyleFromXML(fcstyModel.toXMLString());
        }
        if (faceLabelStyle != null) {
          StyleModel txtmodel = StyleModelUtils.getStyleModel(faceLabelStyle);
          fclbstyle = (StyleText) StyleFactory.createStyleFromXML(txtmodel.toXMLString());
        }
        for (int i = 0; i < faces.size(); i++) {
          int fid = ((Face)faces.get(i)).getID();
          // Each face geometry is fetched from the model by id and mapped to screen space with the
          // viewport transform. Faces without geometry or without a drawable shape are skipped.
          JGeometry geom = indexedModel.getTopologyModel().getFaceGeometry(fid);
          if (geom != null) {
            Drawable dr = Drawable.createDrawable(geom,xfm);
            if (dr != null && dr.getShape() != null) {
              if (fcStyle != null) {
                try {
                  // A style that does not apply to a geometry is ignored, so one face cannot stop
                  // the rest from drawing.
                  fcStyle.apply(null,g,dr.getShape(),geom.getType(),null,null,null,null,null);
                }
                catch (StyleNotApplicableException ex) {}
              }
              if (fclbstyle != null) {
                StyledFeature sf = new StyledFeature();
                sf.setGeometry(JSDOGeometry.recast(geom));
                sf.setShape(dr.getShape());
                try {
                  // The label text is the face id as a decimal string, for example face 12 is
                  // labelled "12".
                  TextLabeler.applyTextLabel(g,sf,fclbstyle,""+fid,true,true,false,vc);
                }
                catch (StyleNotApplicableException ex) {}
              }
            }
          }
        }
      }
      
      if (edgeRenderStyle != null || edgeLabelStyle != null) {
        Style edStyle = null;
        StyleText edlbstyle = null;
        if (edgeRenderStyle != null) {
          StyleModel edstyModel = StyleModelUtils.getStyleModel(edgeRenderStyle);
          edStyle = StyleFactory.createStyleFromXML(edstyModel.toXMLString());
        }
        if (edgeLabelStyle != null) {
          StyleModel txtmodel = StyleModelUtils.getStyleModel(edgeLabelStyle);
          edlbstyle = (StyleText) StyleFactory.createStyleFromXML(txtmodel.toXMLString());
        }
        for (int i = 0; i < edges.size(); i++) {
          int eid = ((Edge)edges.get(i)).getId();
          // Edges follow the same steps as faces: fetch the geometry by id, map it with xfm,
          // stroke it, then label it with its id.
          JGeometry geom = indexedModel.getTopologyModel().getEdgeGeometry(eid);
          if (geom != null) {
            Drawable dr = Drawable.createDrawable(geom,xfm);
            if (dr != null && dr.getShape() != null) {
              if (edStyle != null) {
                try {
                  edStyle.apply(null,g,dr.getShape(),geom.getType(),null,null,null,null,null);
                }
                catch (StyleNotApplicableException ex) {}
              }
              if (edlbstyle != null) {
                StyledFeature sf = new StyledFeature();
                sf.setGeometry(JSDOGeometry.recast(geom));
                sf.setShape(dr.getShape());
                try {
                  TextLabeler.applyTextLabel(g,sf,edlbstyle,""+eid,true,true,false,vc);
                }
                catch (StyleNotApplicableException ex) {}
              }
            }
          }
        }
      }

      if (nodeRenderStyle != null || nodeLabelStyle != null) {
        Style ndStyle = null;
        StyleText ndlbstyle = null;
        if (nodeRenderStyle != null) {
          StyleModel ndstyModel = StyleModelUtils.getStyleModel(nodeRenderStyle);
          ndStyle = StyleFactory.createStyleFromXML(ndstyModel.toXMLString());
        }
        if (nodeLabelStyle != null) {
          StyleModel txtmodel = StyleModelUtils.getStyleModel(nodeLabelStyle);
          ndlbstyle = (StyleText) StyleFactory.createStyleFromXML(txtmodel.toXMLString());
        }
        for (int i = 0; i < nodes.size(); i++) {
          int nid = ((Node)nodes.get(i)).getId();
          JGeometry geom = indexedModel.getTopologyModel().getNodeGeometry(nid);
          if (geom != null) {
            Drawable dr = Drawable.createDrawable(geom,xfm);
            // Nodes are handled as points, not shapes, so a node is drawn only when the drawable
            // yields a point.
            if (dr != null && dr.getPoint() != null) {
              if (ndStyle != null) {
                RenderUtils.renderStyledPoint(g,ndStyle,dr.getPoint(),0.0);
              }
              if (ndlbstyle != null) {
                StyledFeature sf = new StyledFeature();
                sf.setGeometry(JSDOGeometry.recast(geom));
                sf.setPoint(dr.getPoint());
                try {
                  TextLabeler.applyTextLabel(g,sf,ndlbstyle,""+nid,true,true,false,vc);
                }
                catch (StyleNotApplicableException ex) {}
              }
            }
          }
        }
      }
    }

    g.dispose();
    // Swapping in the finished image in a single assignment means liveImg never holds a half-drawn
    // frame from this method.
    liveImg = tmpImg;
    long t2 = System.currentTimeMillis();
    // Printed after every rendering, with the elapsed time since the style was parsed.
    System.out.println(getName()+"("+getClass().getSimpleName()+"): Time spent on actual rendering: "+(t2-t1)+"ms.");
  }

  protected void renderHoverShape(GeoObject object, Shape shape, Graphics2D dest, AffineTransform transf) {
    // The hover image covers only the shape's pixel bounds, with one extra pixel in each direction
    // so that the stroke on the far edges still fits.
    Rectangle2D mbr = shape.getBounds2D();
    int x = (int)mbr.getMinX();
    int y = (int)mbr.getMinY();
    int w = (int)mbr.getWidth()+1;
    int h = (int)mbr.getHeight()+1;
    // Features that have no topology geometry, or whose model resolves no geometries, draw no
    // hover at all.
    TopologyGeometry tpgeom = ((TopologyFeature)object).getSpatialAttribute();
    if (tpgeom == null)
      return;
    JGeometry[] geoms = tpgeom.getGeometries(((TopologyFeature)object).getTopologyModel());
    if (geoms == null || geoms.length == 0)
      return;
    int cvw_offset = 0;
    // The first adjustment applies only when the shape is wider than the canvas. The second shifts
    // the image left by however far it would run past the right edge. The vertical offset is
    // computed the same way from the height.
    if (canvas.getWidth() < (int)mbr.getWidth())
      cvw_offset = (int)mbr.getWidth() - canvas.getWidth();
    if (x+w > canvas.getWidth())
      cvw_offset -= (x+w)-canvas.getWidth();
    int cvh_offset = 0;
    if (canvas.getHeight() < (int)mbr.getHeight())
      cvh_offset = (int)mbr.getHeight() - canvas.getHeight();
    if (y+h > canvas.getHeight())
      cvh_offset -= (y+h)-canvas.getHeight();
      
    // The image is never larger than the canvas and is at least 1x1, because BufferedImage rejects
    // a width or height of zero or less.
    int imgW = Math.min(w,canvas.getWidth());
    int imgH = Math.min(h,canvas.getHeight());
    if (imgW <= 0)
      imgW = 1;
    if (imgH <= 0)
      imgH = 1;
    BufferedImage image = new BufferedImage(imgW,imgH,BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    // Worked example on an 800-pixel-wide canvas. A shape at x=700 with width 200 gives w=201 and
    // x+w=901, so cvw_offset=-101 and the 201-pixel image is placed at 599, ending at the canvas
    // edge. The translate by -(700-101) lines the shape up so that its visible part, 700..799,
    // lands at the same canvas pixels.
    g.translate(-x-cvw_offset,-y-cvh_offset);
    // Each resolved geometry triggers a pass over the whole screen shape. Its type decides whether
    // the shape is filled and outlined, outlined only, split into parts, or drawn as vertices.
    for (int j = 0; j < geoms.length; j++) {
      int gType = geoms[j].getType();

      if (gType == JGeometry.GTYPE_POLYGON || gType == JGeometry.GTYPE_MULTIPOLYGON) {
        g.setColor(hoverColor);
        g.fill(shape);
        g.setColor(hoverBorderColor);
        g.setStroke(hoverStroke);
        g.draw(shape);
      }
      else if (gType == JGeometry.GTYPE_CURVE || gType == JGeometry.GTYPE_MULTICURVE) {
        g.setColor(hoverBorderColor);
        g.setStroke(hoverStroke);
        g.draw(shape);
      }
      else if (gType == JGeometry.GTYPE_COLLECTION) {
        // A collection's screen shape is split into open lines and closed rings. Rings are filled
        // and outlined, and lines are only outlined.
        GeneralPath lines = new GeneralPath();
        GeneralPath rings = new GeneralPath();
        ShapeUtil.extractLinesAndRings(shape,lines,rings);
        
        g.setColor(hoverColor);
        g.fill(rings);
        
        g.setColor(hoverBorderColor);
        g.setStroke(hoverStroke);
        g.draw(rings);
        
        g.setColor(hoverBorderColor);
        g.setStroke(hoverStroke);
        g.draw(lines);

        // Point elements of the collection are mapped with the caller's transform and drawn as
        // hover points on their own, on top of the lines and rings.
        JGeometry[] elems = geoms[j].getElements();
        if (elems != null && elems.length > 0) {
          for (int i = 0; i < elems.length; i++) {
            if (elems[i].getType() == JGeometry.GTYPE_POINT) {
              Point2D p2 = elems[i].getJavaPoint();
              // Cloning gives a destination of the same Point2D class. Transforming into it leaves
              // the geometry's own point unchanged.
              Point2D p2new = (Point2D)p2.clone();
              transf.transform(p2,p2new);
              renderHoverPoint(p2new,g);
            }
          }
        }
      }
      else if (gType == JGeometry.GTYPE_MULTIPOINT) {
        // Each move-to or line-to vertex of the shape's path becomes one hover point. Other
        // segment types are passed over.
        float[] segCoords = new float[6];
        PathIterator pi = shape.getPathIterator(null);
        int index = 0;
        while(!pi.isDone()) {
          int t = pi.currentSegment(segCoords);
          if (t == PathIterator.SEG_MOVETO || t == PathIterator.SEG_LINETO) {
            Point2D pt = new Point2D.Double((double)segCoords[0],(double)segCoords[1]);
            renderHoverPoint(pt,g);
          }
          pi.next();
          index++;
        }
      }
    }
    g.dispose();
    
    // The shadow is drawn before the image and at the same origin, so the highlight sits on top of
    // its shadow.
    ShadowRenderer sr = new ShadowRenderer();
    BufferedImage shadow = sr.createShadow(image);

    dest.drawImage(shadow,(int)mbr.getMinX()+cvw_offset,(int)mbr.getMinY()+cvh_offset,null);
    dest.drawImage(image,(int)mbr.getMinX()+cvw_offset,(int)mbr.getMinY()+cvh_offset,null);
    
    shadow = null;
    image = null;
  }
  
  /**
   * Does not transform topology features.
   * @param features features whose geometries would be transformed
   * @param transform transformation to apply
   * @return always 0
   */
  public int transformFeatures(GeoObject[] features, AffineTransform transform) {
    // Features are never changed. Both the empty case and the non-empty case return 0.
    int count = 0;
    if (features == null || features.length == 0)
      return count;
    return count;
  }

  /**
   * These setters change a field without firing a state change, unlike
   * updateTopologyPrimitiveStyles.
   */
  public void setNodeRenderStyle(String style) {
    this.nodeRenderStyle = style;
  }
  public void setNodeLabelStyle(String style) {
    this.nodeLabelStyle = style;
  }
  public void setEdgeRenderStyle(String style) {
    this.edgeRenderStyle = style;
  }
  public void setEdgeLabelStyle(String style) {
    this.edgeLabelStyle = style;
  }
  public void setFaceRenderStyle(String style) {
    this.faceRenderStyle = style;
  }
  public void setFaceLabelStyle(String style) {
    this.faceLabelStyle = style;
  }
  
  public void updateTopologyPrimitiveStyles(String ndRenderStyle,String ndLabelStyle,
                                            String egRenderStyle,String egLabelStyle,
                                            String fcRenderStyle,String fcLabelStyle) {
    boolean hasChanges = false;
    // A change means a null and a non-null value, or two names that differ when case is ignored.
    // Node, edge and face styles are checked in the same way.
    if ((this.nodeRenderStyle==null && ndRenderStyle!=null) || (this.nodeRenderStyle!=null && ndRenderStyle==null) ||
        (this.nodeRenderStyle!=null&&ndRenderStyle!=null&&!this.nodeRenderStyle.equalsIgnoreCase(ndRenderStyle)) ||
        (this.nodeLabelStyle==null && ndLabelStyle!=null) || (this.nodeLabelStyle!=null && ndLabelStyle==null) ||
        (this.nodeLabelStyle!=null&&ndLabelStyle!=null&&!this.nodeLabelStyle.equalsIgnoreCase(ndLabelStyle)))
      hasChanges = true;

    if ((this.edgeRenderStyle==null && egRenderStyle!=null) || (this.edgeRenderStyle!=null && egRenderStyle==null) ||
        (this.edgeRenderStyle!=null&&egRenderStyle!=null&&!this.edgeRenderStyle.equalsIgnoreCase(egRenderStyle)) ||
        (this.edgeLabelStyle==null && egLabelStyle!=null) || (this.edgeLabelStyle!=null && egLabelStyle==null) ||
        (this.edgeLabelStyle!=null&&egLabelStyle!=null&&!this.edgeLabelStyle.equalsIgnoreCase(egLabelStyle)))
      hasChanges = true;

    if ((this.faceRenderStyle==null && fcRenderStyle!=null) || (this.faceRenderStyle!=null && fcRenderStyle==null) ||
        (this.faceRenderStyle!=null&&fcRenderStyle!=null&&!this.faceRenderStyle.equalsIgnoreCase(fcRenderStyle)) ||
        (this.faceLabelStyle==null && fcLabelStyle!=null) || (this.faceLabelStyle!=null && fcLabelStyle==null) ||
        (this.faceLabelStyle!=null&&fcLabelStyle!=null&&!this.faceLabelStyle.equalsIgnoreCase(fcLabelStyle)))
      hasChanges = true;

    // All six fields are overwritten even when nothing changed. For example, replacing "red" with
    // "RED" stores "RED" but fires no event.
    this.nodeRenderStyle = ndRenderStyle;
    this.nodeLabelStyle = ndLabelStyle;
    this.edgeRenderStyle = egRenderStyle;
    this.edgeLabelStyle = egLabelStyle;
    this.faceRenderStyle = fcRenderStyle;
    this.faceLabelStyle = fcLabelStyle;

    if (hasChanges)
      this.fireStateChanged();
  }
  
  public boolean addPrimitiveGeometry(JGeometry primitive) throws Exception {
    // Only single point, curve and polygon geometries are accepted, so multi-part and collection
    // types are rejected with an exception.
    if (primitive == null || !(primitive.getType() == JGeometry.GTYPE_POINT ||
                               primitive.getType() == JGeometry.GTYPE_CURVE ||
                               primitive.getType() == JGeometry.GTYPE_POLYGON)) {
      throw new Exception("Null topology primitive or invalid primitive type.");
    }
    
    TopologyModel tpmodel = indexedModel.getTopologyModel();
    if (tpmodel == null) {
      throw new Exception("Topology model is null.");
    }
    
    // The MBR is read before the model changes. It is laid out as minX, minY, maxX, maxY, so
    // [0,0,10,5] becomes a rectangle at (0,0) that is 10 wide and 5 high.
    double[] mbr = primitive.getMBR();
    boolean status = false;
    // The change block is closed in the finally clause, so it ends even when the model throws.
    this.startChangeBlock("topo add",null);
    try {
      status = tpmodel.addPrimitiveGeometry(primitive);
      if (status) {
        if (mbr != null) {
          // Edges found in the primitive's MBR after the add have their segment trees removed from
          // the indexed model. This way no tree built before the edit is kept for an edge the add
          // may have touched.
          Edge[] edges = tpmodel.searchEdges(new Rectangle2D.Double(mbr[0],mbr[1],mbr[2]-mbr[0],mbr[3]-mbr[1]));
          if (edges != null && edges.length > 0) {
            for (int i = 0; i < edges.length; i++) {
              indexedModel.removeEdgeSegmentTree(edges[i].getId());
            }
          }
        }
        // Listeners are notified and the primitive layers repainted only when the model reports
        // success. A false result leaves everything untouched apart from the change block.
        this.fireStateChanged();
        refreshPrimitives();
      }
    }
    catch (Exception ex) {
      // Rethrowing unchanged keeps the caller's exception type, and the finally clause still
      // closes the block.
      throw ex;
    }
    finally {
      this.endChangeBlock("topo add",null);
    }
    return status;
  }

  public boolean removeNode(int nodeId) throws Exception {
    TopologyModel tpmodel = indexedModel.getTopologyModel();
    if (tpmodel == null) {
      // A missing topology model is reported as false rather than as an exception.
      return false;
    }

    // The node's MBR is read before removeNode, while the node still exists in the model. It is
    // then used to find the edges touching that area.
    Rectangle2D mbr = tpmodel.getNodeMBR(nodeId);
    
    this.startChangeBlock("node remove",null);
    
    boolean status = false;
    try {
      status = tpmodel.removeNode(nodeId);
      if (status) {
        if (mbr != null) {
          Edge[] edges = tpmodel.searchEdges(mbr);
          if (edges != null && edges.length > 0) {
            for (int i = 0; i < edges.length; i++) {
              indexedModel.removeEdgeSegmentTree(edges[i].getId());
            }
          }
        }
        this.fireStateChanged();
        refreshPrimitives();
      }
    }
    catch (Exception ex) {
      throw ex;
    }
    finally {
      this.endChangeBlock("node remove",null);
    }
    return status;
  }

  public boolean removeEdge(int edgeId) throws Exception {
    TopologyModel tpmodel = indexedModel.getTopologyModel();
    if (tpmodel == null) {
      return false;
    }
    
    this.startChangeBlock("edge remove",null);
    
    boolean status = false;
    try {
      status = tpmodel.removeEdge(edgeId);
      if (status) {
        // Only the removed edge's segment tree is discarded, since no area search is needed for a
        // single known edge.
        indexedModel.removeEdgeSegmentTree(edgeId);
        this.fireStateChanged();
        refreshPrimitives();
      }
    }
    catch (Exception ex) {
      throw ex;
    }
    finally {
      this.endChangeBlock("edge remove",null);
    }
    
    return status;
  }
  
  public boolean assignPrimitiveToFeature(String key, int topoId, int topoType) throws Exception {
    // Every failure below throws an exception with a message, so the method either returns true or
    // throws.
    if (key == null) {
      throw new Exception("Feature key is null.");
    }
    
    TopologyFeature feature = null;
    feature = (TopologyFeature)indexedSet.getDataSet().getFeature(key);
    if (feature == null) {
      throw new Exception("Unable to get feature for key ["+key+"].");
    }
    
    TopologyGeometry tpgeom = feature.getSpatialAttribute();
    if (tpgeom == null) {
      throw new Exception("Feature topology geometry is null.");
    }
    
    if (tpgeom.hasTopoPrimitive(topoId,topoType)) {
      throw new Exception("Topo primitive is already assigned to feature.");    
    }
    
    // The change is made on a clone, so the feature's current geometry is never modified in place.
    // Any failure before updateSpatialAttribute leaves the feature as it was.
    TopologyGeometry tpgeomChange = (TopologyGeometry)tpgeom.clone();
    if (tpgeomChange == null) {
      throw new Exception("Unable to copy feature topology geometry.");
    }
    
    if (tpgeomChange.addTopoPrimitive(topoId,topoType) == false) {
      throw new Exception("Unable to add topology primitive to feature.");
    }
    
    // The cached MBR and resolved geometries are cleared because the primitive list changed. The
    // clone then replaces the feature's spatial attribute in the indexed set, looked up by key.
    tpgeomChange.clearMBR();
    tpgeomChange.clearGeometries();
    this.indexedSet.updateSpatialAttribute(key,tpgeomChange);
    this.fireStateChanged();
    
    return true;
  }

  public boolean removePrimitiveFromFeature(String key, int topoId, int topoType) throws Exception {
    if (key == null) {
      throw new Exception("Feature key is null.");
    }
    
    TopologyFeature feature = null;
    feature = (TopologyFeature)indexedSet.getDataSet().getFeature(key);
    if (feature == null) {
      throw new Exception("Unable to get feature for key ["+key+"].");
    }
    
    TopologyGeometry tpgeom = feature.getSpatialAttribute();
    if (tpgeom == null) {
      throw new Exception("Feature topology geometry is null.");
    }
    
    // Mirrors assignPrimitiveToFeature: it fails if the primitive is absent and otherwise applies
    // the removal to a clone.
    if (!tpgeom.hasTopoPrimitive(topoId,topoType)) {
      throw new Exception("Topo primitive is not assigned to feature.");
    }
    
    TopologyGeometry tpgeomChange = (TopologyGeometry)tpgeom.clone();
    if (tpgeomChange == null) {
      throw new Exception("Unable to copy feature topology geometry.");
    }
    
    if (tpgeomChange.removeTopoPrimitive(topoId,topoType) == false) {
      throw new Exception("Unable to remove topology primitive from feature.");
    }
    
    tpgeomChange.clearMBR();
    tpgeomChange.clearGeometries();
    this.indexedSet.updateSpatialAttribute(key,tpgeomChange);
    this.fireStateChanged();
    
    return true;
  }
  
  public boolean assignChildFeatureToFeature(String key, int layerId, int childfeatureId) throws Exception {
    if (key == null) {
      throw new Exception("Feature key is null.");
    }
    
    TopologyFeature feature = null;
    feature = (TopologyFeature)indexedSet.getDataSet().getFeature(key);
    if (feature == null) {
      throw new Exception("Unable to get feature for key ["+key+"].");
    }
    
    TopologyGeometry tpgeom = feature.getSpatialAttribute();
    if (tpgeom == null) {
      throw new Exception("Feature topology geometry is null.");
    }
    
    // Child features are identified by the pair of layer id and feature id. Assigning the same
    // pair twice is rejected before any copy is made.
    if (tpgeom.hasChildFeature(layerId,childfeatureId)) {
      throw new Exception("Topo child feature is already assigned to feature.");    
    }
    
    TopologyGeometry tpgeomChange = (TopologyGeometry)tpgeom.clone();
    if (tpgeomChange == null) {
      throw new Exception("Unable to copy feature topology geometry.");
    }
    
    if (tpgeomChange.addChildFeature(layerId,childfeatureId) == false) {
      throw new Exception("Unable to add topology child feature to feature.");
    }
    
    tpgeomChange.clearMBR();
    tpgeomChange.clearGeometries();
    this.indexedSet.updateSpatialAttribute(key,tpgeomChange);
    this.fireStateChanged();
    
    return true;
  }

  public boolean assignChildFeaturesToFeature(String key, TopoChildFeatureDescriptor[] childFeatures) throws Exception {
    if (key == null) {
      throw new Exception("Feature key is null.");
    }
    
    // An empty or null descriptor array is an error, not a no-op.
    if (childFeatures == null || childFeatures.length == 0) {
      throw new Exception("There are no child feature to assign.");
    }
    
    TopologyFeature feature = null;
    feature = (TopologyFeature)indexedSet.getDataSet().getFeature(key);
    if (feature == null) {
      throw new Exception("Unable to get feature for key ["+key+"].");
    }
    
    TopologyGeometry tpgeom = feature.getSpatialAttribute();
    if (tpgeom == null) {
      throw new Exception("Feature topology geometry is null.");
    }
    
    TopologyGeometry tpgeomChange = (TopologyGeometry)tpgeom.clone();
    if (tpgeomChange == null) {
      throw new Exception("Unable to copy feature topology geometry.");
    }
    
    int layerId;
    int childfeatureId;
    
    int processed = 0;
    for (int i = 0; i < childFeatures.length; i++) {
      layerId = childFeatures[i].getLayerId();
      childfeatureId = childFeatures[i].getFeatureId();
      // Whether a pair is already present is tested against the original geometry, not the growing
      // clone. For example, with three descriptors of which one is already assigned, two are added
      // and processed becomes 2.
      if (tpgeom.hasChildFeature(layerId,childfeatureId))
        continue;
      if (tpgeomChange.addChildFeature(layerId,childfeatureId) == false) {
        throw new Exception("Unable to add topology child feature ["+layerId+","+childfeatureId+"] to feature.");
      }
      processed++;
    }
    // If every descriptor was already assigned, nothing changes and the method throws. A failure
    // partway through also leaves the feature untouched, because only the clone was changed.
    if (processed == 0) {
      throw new Exception("No features were added.");
    }
    
    tpgeomChange.clearMBR();
    tpgeomChange.clearGeometries();
    this.indexedSet.updateSpatialAttribute(key,tpgeomChange);
    this.fireStateChanged();
    
    return true;
  }
  
  public boolean removeChildFeatureFromFeature(String key, int layerId, int childfeatureId) throws Exception {
    if (key == null) {
      throw new Exception("Feature key is null.");
    }
    
    TopologyFeature feature = null;
    feature = (TopologyFeature)indexedSet.getDataSet().getFeature(key);
    if (feature == null) {
      throw new Exception("Unable to get feature for key ["+key+"].");
    }
    
    TopologyGeometry tpgeom = feature.getSpatialAttribute();
    if (tpgeom == null) {
      throw new Exception("Feature topology geometry is null.");
    }
    
    // Mirrors assignChildFeatureToFeature: it fails if the pair is absent and otherwise removes it
    // from a clone.
    if (!tpgeom.hasChildFeature(layerId,childfeatureId)) {
      throw new Exception("Topo child feature is not assigned to feature.");
    }
    
    TopologyGeometry tpgeomChange = (TopologyGeometry)tpgeom.clone();
    if (tpgeomChange == null) {
      throw new Exception("Unable to copy feature topology geometry.");
    }
    
    if (tpgeomChange.removeChildFeature(layerId,childfeatureId) == false) {
      throw new Exception("Unable to remove topology child feature from feature.");
    }
    
    tpgeomChange.clearMBR();
    tpgeomChange.clearGeometries();
    this.indexedSet.updateSpatialAttribute(key,tpgeomChange);
    this.fireStateChanged();
    
    return true;
  }
  
  public boolean isModified() {
    // The model is shared by every layer of the topology, so an edit made through any of those
    // layers makes this layer report itself as modified.
    if (indexedModel != null) {
      TopologyModel model = indexedModel.getTopologyModel();
      if (model != null && model.isModified())
        return true;
    }
    return super.isModified();
  }

  public boolean canRemoveFeatures(String[] featKeys) throws Exception {
    // Never returns false: the method either returns true or throws an exception whose message
    // names the blocking feature or the missing piece.
    if (featKeys == null || featKeys.length == 0) {
      throw new Exception("No features to be verified. Input feature array is null or empty.");
    }
    if (indexedModel == null) {
      throw new Exception("Indexed topology model is null.");
    }
    TopologyModel model = indexedModel.getTopologyModel();
    if (model == null) {
      throw new Exception("Topology model is null.");
    }
    if (indexedSet.getDataSet() == null) {
      throw new Exception("Data set is null for this topology layer.");
    }
    if (this.parentLayer == null) { //current layer is the top most layer
                                   //check stored relations to make sure no feature is related to a high level layer
      TopologySet set = (TopologySet)this.indexedSet.getDataSet();
      TopologyMetadata meta = set.getMetadata();
      if (meta == null) {
        throw new Exception("Topology set metadata is null.");
      }
      // A top-most layer has no parent layer in memory, so the stored relations are queried over
      // one open connection, feature by feature. Keys that are not found in the set are skipped.
      AbstractDataAccessObject da = model.getDataAccess();
      if (da == null) {
        throw new Exception("Data access for topology model is null");
      }
      try {
        da.openConnection();
        for (int i = 0; i < featKeys.length; i++) {
          TopologyFeature lf = (TopologyFeature)this.indexedSet.getDataSet().getFeature(featKeys[i]);
          if (lf != null) {
            TopologyGeometry tpgeom = lf.getSpatialAttribute();
            if (tpgeom != null) {
              TopologyRelation[] relations = da.getRelationsForTopologyChildFeature(model.getName(),tpgeom.getLayerId(),tpgeom.getId(),this.getWorkspace());
              if (relations != null && relations.length > 0)
                throw new Exception("Feature "+featKeys[i]+" cannot be removed as it is assigned to a high level feature");
            }
          }
        }
      }
      catch (MDSException me) {
        // Database errors are rethrown as plain exceptions that carry the same message.
        throw new Exception(me.getMessage());
      }
      catch (Exception ex) {
        throw ex;
      }
      finally {
        try {
          da.closeConnection();
        }
        catch (Exception e) {}
      }
      return true;
    }
    else { // current layer is not the top most layer
        // first, gets MBR of all feats to be deleted
      Rectangle2D searchMbr = null;
      // The search area is the union of the MBRs of all features found with an MBR. If none has
      // one, the method returns true without searching.
      for (int i = 0; i < featKeys.length; i++) {
        TopologyFeature feature = (TopologyFeature)this.indexedSet.getDataSet().getFeature(featKeys[i]);
        if (feature != null) {
          Rectangle2D mbr = feature.getMBR();
          if (mbr != null) {
            if (searchMbr == null)
              searchMbr = mbr;
            else
              searchMbr.add(mbr);
          }
        }
      }
        // next, search this search MBR for features in the higher level parent layer
      if (searchMbr == null)
        return true;
      // Only parent features inside that area are candidates. For each feature to delete, its
      // layer id and id are looked up in every candidate's child list.
      List<GeoObject> features = parentLayer.getIndexedDataSet().getFeatures(searchMbr);
      if (features == null || features.size() == 0)
        return true;
        // finally, loop thru features to be deleted to check if any of them is assigned to a high level feature
      for (int i = 0; i < featKeys.length; i++) {
        TopologyFeature lf = (TopologyFeature)this.indexedSet.getDataSet().getFeature(featKeys[i]);
        if (lf != null) {
          TopologyGeometry tpgeom = lf.getSpatialAttribute();
          if (tpgeom != null) {
            int featureId = tpgeom.getId();
            int layerId = tpgeom.getLayerId();
            for (int j = 0; j < features.size(); j++) {
              TopologyFeature hf = (TopologyFeature)features.get(j);
              TopologyGeometry tg = hf.getSpatialAttribute();
              if (tg != null && tg.hasChildFeature(layerId,featureId))
                throw new Exception("Feature "+featKeys[i]+" cannot be removed as it is assigned to a high level feature");
            }
          }
        }
      }
    }
    return true;
  }
  
  /**
   * Repaints the faces, edges and nodes layers of the shared primitives producer. Nothing happens
   * when the live producer is not a TopologySetProducer or has no primitives producer.
   */
  private void refreshPrimitives() {
    if (liveProducer != null) {
      if (liveProducer instanceof TopologySetProducer) {
        TopologyPrimitivesProducer primProd = ((TopologySetProducer)liveProducer).getTopologyPrimitivesProducer();
        if (primProd == null) {
          return;
        }
        if (primProd.getFacesLayer() != null) {
          primProd.getFacesLayer().refreshPaint();
        }
        if (primProd.getEdgesLayer() != null) {
          primProd.getEdgesLayer().refreshPaint();
        }
        if (primProd.getNodesLayer() != null) {
          primProd.getNodesLayer().refreshPaint();
        }
      }
    }
  }

  public void stateChanged(ChangeEvent e) {
    // Changes coming from a primitive layer only mark this layer for update. Every other source
    // goes to the superclass handler.
    Object src = e.getSource();
    if (src instanceof TopologyPrimitiveLayer)
      setToUpdate();
    else
      super.stateChanged(e);
  }

  public static int getNextTemporaryTopoGeometryId() {
    // Post-decrement returns the current value and then lowers it. The first call returns -1, the
    // second -2, and so on for the lifetime of the class.
    return nextGeomID--;
  }

  /**
   * These getters return the live static registries, not copies, so changes made through them
   * affect every layer of every topology.
   */
  public static Hashtable<String, TopologyModel> getTopoModels() {
    return topoModels;
  }
  
  public static Hashtable<String, IndexedTopologyModel> getIndexedTopoModels() {
    return indexedTopoModels;
  }
  
  public static Vector<TopologyPrimitiveLayer> getTopoPrimLayers() {
    return topoPrimLayers;
  }
  
  public static Hashtable<String, TopologyPrimitivesProducer> getTopoPrimProducers() {
    return topoPrimProducers;
  }
}
