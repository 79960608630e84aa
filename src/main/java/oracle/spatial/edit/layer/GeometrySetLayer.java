package oracle.spatial.edit.layer;

import java.awt.Component;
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
import java.util.List;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JPanel;

import oracle.lbs.mapclient.ThemeDescriptor;
import oracle.maps.core.GeoObject;
import oracle.maps.core.MapCanvas;
import oracle.maps.core.SnappableLayer;
import oracle.maps.geoobject.AbstractFeature;
import oracle.maps.geoobject.GeometryFeature;
import oracle.maps.graphics.ShadowRenderer;
import oracle.maps.util.RenderUtils;
import oracle.maps.util.StyleModelUtils;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mdeditor.resources.icons.Icons;
import oracle.mdeditor.session.EditSession;
import oracle.mdeditor.session.layer.ConfigurableLayer;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.sdovis.StyleFactory;
import oracle.sdovis.edit.util.JGeometrySegmentPoint;
import oracle.sdovis.edit.util.JGeometryUtil;
import oracle.sdovis.style.Style;
import oracle.sdovis.util.ShapeUtil;
import oracle.sdovis.util.Util;
import oracle.spatial.edit.index.geometry.IndexedGeometrySet;
import oracle.spatial.edit.model.geometry.GeometrySet;
import oracle.spatial.edit.producer.GeometrySetProducer;
import oracle.spatial.edit.ui.GeometryLayerPropertyPanel;
import oracle.spatial.geometry.JGeometry;

import org.w3c.dom.Element;

public class GeometrySetLayer
  extends AbstractDataSetLayer implements SnappableLayer, ConfigurableLayer
{
  private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPEDITOR);

  /** Property used to indicate if polygon features share boundary */
  public static final String PROPERTY_SHAREBOUNDARY =
    GeometrySetLayer.class.getName() + ".shareboundary";

  /** Property used to indicate polygon outer ring orientation of shapes returned from rendering style */
  public static final String PROPERTY_POLYGON_OUTER_RING_ORIENTATION =
    GeometrySetLayer.class.getName() + ".polygonOuterRingOrientation";

  public GeometrySetLayer(MapCanvas canvas, IndexedGeometrySet geomSet)
  {
    super(canvas);
    setIndexedDataSet(geomSet);
    // Defaults: features do not share boundaries, and rendered polygon outer rings are
    // counterclockwise.
    properties.setDefaultProperty(PROPERTY_SHAREBOUNDARY, Boolean.toString(false));

	properties.setDefaultProperty(PROPERTY_POLYGON_OUTER_RING_ORIENTATION,
                                  "counterclockwise");
  }

  public GeometrySetLayer(MapCanvas canvas)
  {
    this(canvas, null);
  }
  
  public GeometrySetLayer()
  {
   this(null, null);
  }


  /**
   * Provides all implementing classes with an opportunity to snap
   * to this layer. We will invoke the getSegmentPoint
   * method on the data set and return the result to the caller. Note
   * that the granularity setting is not used.
   * 
   * @param point The point the user wishes to snap to. This point is in 
   * world coordinates
   * @param snapDistance The search distance to find linkage points. The value 
   * is in the same coordinate system as the point. 
   * @param granularity This parameter is ignored.
   * @return a Point2D instance or null if no snap is possible.
   */
  public Point2D snapTo(Point2D point,
                        double snapDistance,
                        int granularity)
  {
    // Initialize, assume no match as the default....
    Point2D r = null;
    
    // A null indexedSet or one of another type fails the instanceof test, so snapTo returns null.
    if (indexedSet instanceof  IndexedGeometrySet)
    {
      JGeometrySegmentPoint segPt = 
        ((IndexedGeometrySet)indexedSet).getSegmentPoint(point,
                                                         snapDistance,
                                                         true,
                                                         true,
                                                         true,
                                                         true);
      if (segPt != null)
      {
        // Get a point...
        r = segPt.getPoint();
      }
    }
    
    return (r);
  }
  
  public Icon getIcon()
  {
    return Icons.getIcon("ora_geomThemeItem.png");
  }

  public void fromXMLElement(Element xmlElement)
  {
    super.fromXMLElement(xmlElement);
  }

  /**
   * The data set is rebuilt only when the layer is added to an EditSession. Other sources only get
   * the superclass handling.
   */
  public void added(Object src)
  {
    super.added(src);
    if (src instanceof EditSession)
    {
      buildDataSet();
    }
  }

  /**
   * All per-data-set state is reset before a fresh GeometrySet named after the layer replaces
   * indexedSet. Cached images, transform and window are dropped so the next paint cannot reuse
   * pixels from the old set.
   */
  public void buildDataSet()
  {
    myNewObjects.clear();
    myDeleteObjects.clear();
    selectionManager.clear();
    hoverManager.clear();

    liveImg = null;
    mvImg = null;
    lastViewXFM = null;
    lastDataWindow = null;

    nonComplexAttrs = null;

    GeometrySet geomSet = new GeometrySet();
    geomSet.setName(getName());
    indexedSet = new IndexedGeometrySet(geomSet);
    indexedSet.setDataSetLayer(this);

    // If the spatial info cannot be updated, the new empty set stays in place, liveProducer is
    // cleared, and metadata is not loaded.
    if (!updateDataSetSpatialInfo())
    {
      log.warning("Unable to update spatial information for layer [" + getName() +
                  "]. Build data set not completed.");
      liveProducer = null;
      return;
    }

    //update feature field metadata
    loadMetadata();

    // The producer is created only after the field metadata has been loaded.
    liveProducer = new GeometrySetProducer(this);

    //refresh data set
    mapRegionChanged(null);
  }

  public ThemeDescriptor getThemeDescriptor()
  {
    ThemeDescriptor td = new ThemeDescriptor();
    
    td.name = getName();
    td.type = 2; //not simple shape.
    
    td.featureTableName = getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable");
    td.spatialColumn = getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn");
    td.renderStyleName = getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.renderStyle");
    td.labelColumn = getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.labelColumn");
    td.labelStyleName = getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.labelStyle");
    

    //Get workspace name...
    try {
      td.workspaceName = getWorkspace().getName();
    } catch (Exception ex )
    {
      //Use LIVE workspace as the default when the workspace name is unavailable.
      log.warning("Unable to get workspace name: " + ex.getMessage() + ". LIVE is used as default.");
      // Falls back to LIVE whenever the workspace or its name cannot be obtained.
      td.workspaceName = "LIVE";
    }

    //Get SRID...
    td.SRID = getSRID();
    
    
    //Build query...
    String query = "select " + td.spatialColumn;
    if (td.labelColumn != null && td.labelColumn.trim().length() > 0)
    {
      query += "," + td.labelColumn.trim();
    }

    query += " from " + td.featureTableName;
    td.WFS_queryCondition = getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.queryCondition");
    if (td.WFS_queryCondition != null && td.WFS_queryCondition.trim().length() > 0)
    {
      query += " where " + td.WFS_queryCondition.trim();
    }
    td.query = query;
    //End build query...

    return(td);
  }

  protected void renderFeature(Graphics2D g, 
                               AbstractFeature feat, 
                               AffineTransform at, 
                               Style style)
  {
    // suppress selected features.
    if (isSelected(feat)) return;    
    
    RenderUtils.renderGeometryObject(g, at, (GeometryFeature)feat, style);
    labelFeature(g, at, (GeometryFeature)feat);
  }  

  /**
   * With no render style configured, nothing is drawn and liveImg keeps its previous value. The
   * frame is drawn into a canvas-sized temporary image, and it replaces liveImg only after drawing
   * has finished.
   */
  protected void doRealRendering(){
      String renderStyle = getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.renderStyle");
      if(renderStyle == null)
          return;
      
      int w = canvas.getWidth();
      int h = canvas.getHeight();

      BufferedImage tmpImg = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

      StyleModel styModel = StyleModelUtils.getStyleModel(renderStyle);
      Style style = StyleFactory.createStyleFromXML(styModel.toXMLString());
      
      long t1 = System.currentTimeMillis();
      
      Graphics2D g = tmpImg.createGraphics();
      AffineTransform xfm = canvas.getViewportTransform();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                         RenderingHints.VALUE_ANTIALIAS_OFF);
	  
	  List<GeoObject> data = indexedSet.getFeatures(canvas.getMapRegion().getDataWindow());
      for(GeoObject o : data)
          if ((myDeleteObjects.size()==0 || myDeleteObjects.get(o.getKey().toString()) == null)&& !isSelected(o)) {
              RenderUtils.renderGeometryObject(g, xfm, (GeometryFeature)o, style);
              labelFeature(g, xfm, (GeometryFeature)o);
          }
      // Features created in this session are drawn after the indexed ones, and without the
      // data-window filter.
      Enumeration enumer = myNewObjects.elements();
      while (enumer.hasMoreElements()) {
          GeoObject o = (GeoObject)enumer.nextElement();
          if(!isSelected(o)){
              RenderUtils.renderGeometryObject(g, xfm, (GeometryFeature)o, style);
              labelFeature(g, xfm, (GeometryFeature)o);
          }
      }
      g.dispose();

      liveImg = tmpImg;

      long t2 = System.currentTimeMillis();
      System.out.println(getName() + "(" + getClass().getSimpleName() + "): Time spent on actual rendering: "+ (t2 - t1) + "ms.");
      log.info(getName() + "(" + getClass().getSimpleName() + "): Time spent on actual rendering: "+ (t2 - t1) + "ms.");

  }

  /**
   * Find out if the polygon features share boundary lines or not.
   * @return true if polygon features share boundary lines.
   */
  public boolean featuresShareBoundary()
  {
    // Parses with Boolean.parseBoolean, so a null or unrecognised value means false.
    return Boolean.parseBoolean(getProperty(PROPERTY_SHAREBOUNDARY));
    
    
  }

  /**
   * Add new vertexes to an existing feature.
   * @param linkSeg Line segment tha vertex(s) being added on.
   * @throws Exception if failed.
   */
  public void addVertexes(String key, 
                          JGeometrySegmentPoint[] linkSeg) throws Exception
  {
    // Null or empty input is silently ignored. Segment points whose id matches key, ignoring case,
    // are applied. Other features' points are applied only when features share boundaries.
    if(indexedSet != null && 
       indexedSet.getDataSet() != null && 
       key != null && 
       linkSeg != null && 
       linkSeg.length != 0)
    {
      //change name.
      String changeName = MessagesBundle.getMessage("Change_add_vertexes");
      //change icon
      Icon changeIcon = null;
      int processed = 0;
      startChangeBlock(changeName, changeIcon);
      try{
            for(int i = 0; i < linkSeg.length; i++){
              // Only segment points with location 2 are used for adding. removeVertex uses exactly
              // the complementary set.
              if(linkSeg[i].getPointLocation() == 2){
                String id = linkSeg[i].getId();
                if(id != null && (id.equalsIgnoreCase(key) || featuresShareBoundary()) )
                {
                  ((IndexedGeometrySet)indexedSet).addVertex(id, linkSeg[i]);
                  ++processed;
                }
              }//if
            }//for
      }catch(Exception ex){
        throw ex;
      }finally{
        endChangeBlock(changeName, changeIcon);
        if(processed > 0)
          fireStateChanged();
      }
    }
  }
  

  /**
   * Removes existing vertex on a line.
   * @param key The key of feature being modified.
   * @param linkSeg The line segment info as the position of vertex to be removed.
   * @throws Exception
   */
  public void removeVertex(String key, 
                           JGeometrySegmentPoint[] linkSeg) throws Exception
  {
    if(indexedSet != null && indexedSet.getDataSet() != null && 
       key != null && linkSeg != null && linkSeg.length != 0)
    {
      //change name.
      String changeName = MessagesBundle.getMessage("Change_remove_vertex");
      //change icon
      Icon changeIcon = null;  
      int processed = 0;
      startChangeBlock(changeName, changeIcon);
      try{
        for(int i = 0; i < linkSeg.length; i++){
          // Only segment points whose location is not 2 are removed. This is the complement of the
          // set addVertexes uses.
          if(linkSeg[i].getPointLocation() != 2){
            String id = linkSeg[i].getId();
            if(id != null && (id.equalsIgnoreCase(key) || featuresShareBoundary()) )
            {
              ((IndexedGeometrySet)indexedSet).removeVertex(id, linkSeg[i]);
              ++processed;
            }
          }//if
        }//for
      }catch(Exception ex){
        throw ex;
      }finally{
        endChangeBlock(changeName, changeIcon);
        if(processed > 0)
          fireStateChanged();
      }
    }
  }


    /**
    * Removes existing vertexes on a line.
    * @param key The key of feature being modified.
    * @param featSegs The vertexes to be removed, keyed by feature ID.
    * @throws Exception
    */
    public void removeVertexes(String key,  Hashtable<String, JGeometrySegmentPoint[]> featSegs
    		) throws Exception
    {
        if(indexedSet != null && indexedSet.getDataSet() != null &&
           key != null && featSegs != null && featSegs.size() != 0)
        {
          int processed = 0;
          String changeName = MessagesBundle.getMessage("Change_remove_vertexes");
          Icon changeIcon = null;
          startChangeBlock(changeName, changeIcon);
          try{
            Enumeration enumer = featSegs.keys();
            while (enumer.hasMoreElements())
            {
              String id = (String)enumer.nextElement();
              // Each feature id in featSegs is handled once. It counts only when the data set
              // reports that vertices were removed.
              if(id != null && (id.equalsIgnoreCase(key) || featuresShareBoundary())){
                if(((IndexedGeometrySet)indexedSet).removeVertexes(id, featSegs.get(id)))
                ++processed;
              }
            }//while
          }catch(Exception ex){
            throw ex;
          }finally{
            endChangeBlock(changeName, changeIcon);
            if(processed > 0)
                fireStateChanged();
          }
        }
    }
  

  /**
   * Move positions of given vertexes on lines in feature.
   * @param key The key of feature being modified.
   * @param featSegs The vertexes specified with feature ID and position.
   * @param newVertex The new vertex location.
   * @throws Exception
   */
  public void moveVertexes(String key, 
                           JGeometrySegmentPoint[] featSegs, 
                           Point2D newVertex) throws Exception
  {
    if(indexedSet != null && 
       indexedSet.getDataSet() != null && key != null &&
       featSegs != null && featSegs.length != 0 && newVertex != null)
    {
        int processed = 0;
        String changeName = MessagesBundle.getMessage("Change_move_vertexes");
        Icon changeIcon = null;
        startChangeBlock(changeName, changeIcon);
        try{
            for(int i = 0; i < featSegs.length; i ++){
                String id = featSegs[i].getId();
                if(id != null && (id.equalsIgnoreCase(key) || featuresShareBoundary()))
                {
                  // All matching segment points move to the same newVertex. Only moves the data
                  // set confirms are counted.
                  if(((IndexedGeometrySet)indexedSet).moveVertex(id, featSegs[i], newVertex))
                      ++processed;
                }
            }//for
        }catch(Exception ex){
         throw ex;
        }finally{
         endChangeBlock(changeName, changeIcon);
         if(processed > 0)
           fireStateChanged();
        }
    }
  }

  /**
   * Adds new point element to the feature.
   * @param key The feature's key value.
   * @param point The point element, JGeometry type must be JGeometry.GTYPE_POINT.
   * @return true if added successfully.
   * @throws Exception
   */
  public boolean addPointElement(String key, JGeometry point) throws Exception {
    // The type check comes before the call, so a geometry of the wrong type returns false without
    // touching the data set. None of the element edits open a change block. They notify listeners
    // only on success.
    if(key != null && point != null && point.getType() == JGeometry.GTYPE_POINT){
        boolean status = ((IndexedGeometrySet)indexedSet).addPoint(key, point);
        if(status) fireStateChanged();
        return status;
    }
    return false;
  }

  /**
   * Removes point element from the feature.
   * @param key The feature's key value.
   * @param elementIndex The point element's index in the feature.
   * @return true if removed successfully.
   * @throws Exception
   */
  public boolean removePointElement(String key, int elementIndex) throws Exception
  {
    // Negative element indexes return false without calling the data set.
    if(key != null && elementIndex >= 0)
    {
        boolean status = ((IndexedGeometrySet)indexedSet).removePoint(key, elementIndex);
        if(status) fireStateChanged();
        return status;
    }
    return false;
  }

  /**
   * Adds new line element to the feature.
   * @param key The feature's key value.
   * @param line The new line element, JGeometry type must be JGeometry.GTYPE_CURVE.
   * @return true if added successfully.
   * @throws Exception
   */
  public boolean addLineElement(String key, JGeometry line) throws Exception
  {
    if(key != null && line != null && 
        line.getType() == JGeometry.GTYPE_CURVE)
    {
        boolean status = ((IndexedGeometrySet)indexedSet).addLine(key, line);
        if(status) fireStateChanged();
        return status;
    }
    return false;
  }

  /**
   * Removes the line element from the feature.
   * @param key The feature's key value.
   * @param elementIndex The line element's index in the feature.
   * @return true if removed successfully.
   * @throws Exception
   */
  public boolean removeLineElement(String key, int elementIndex) throws Exception
  {
    if(key != null && elementIndex >= 0){
        boolean status = ((IndexedGeometrySet)indexedSet).removeLine(key, elementIndex);
        if(status) fireStateChanged();
        return status;
    }
    return false;
  }


  /**
   * Adds a new polygon element to the feature.
   * @param key The feature's key value.
   * @param polygon The new polygon element. JGeometry type must be JGeometry.GTYPE_POLYGON.
   * @return true if added successfully.
   * @throws Exception
   */
  public boolean addPolygonElement(String key, JGeometry polygon) throws Exception
  {
    if(key != null && polygon != null && 
      polygon.getType() == JGeometry.GTYPE_POLYGON){
        boolean status = ((IndexedGeometrySet)indexedSet).addPolygon(key, polygon);
        if(status) fireStateChanged();
        return status;
    }
    return false;
  }

  /**
   * Removes a polygon element from the feature.
   * @param key The feature's key value.
   * @param elementIndex The polygon element's index in the feature.
   * @return true if removed successfully.
   * @throws Exception
   */
  public boolean removePolygonElement(String key, int elementIndex) throws Exception
  {
    if(key != null && elementIndex >= 0){
        boolean status = ((IndexedGeometrySet)indexedSet).removePolygon(key, elementIndex);
        if(status) fireStateChanged();
        return status;
    }
    return false;
  }

  /**
   * Adds a polygon as hole of an existing polygon of a feature.
   * @param key The feature's key value.
   * @param polygonIndex The polygon index in the feature.
   * @param polygon The polygon being added as hole. Must be type of JGeometry.GTYPE_POLYGON.
   * @return true if added successfully.
   * @throws Exception
   */
  public boolean addVoidPolygonElement(String key, 
                                      int polygonIndex, 
                                      JGeometry polygon) throws Exception
  {
    if(key != null && polygon != null && polygonIndex >= 0 && 
      polygon.getType() == JGeometry.GTYPE_POLYGON){
        boolean status = 
            ((IndexedGeometrySet)indexedSet).addVoidPolygon(key, polygonIndex, polygon);
        if(status) fireStateChanged();
        return status;
    }
    return false;
  }


  /**
   * Removes a hole of a polygon element in the feature.
   * @param key The feature's key value.
   * @param elementIndex The polygon element index in the feature.
   * @param voidIndex The void index inside the polygon.
   * @return true if removed successfully.
   * @throws Exception
   */
  public boolean removeVoidPolygonElement(String key, 
                                          int elementIndex, 
                                          int voidIndex) throws Exception
  {
    if(key != null && elementIndex >= 0 && voidIndex >= 0){
        boolean status = 
            ((IndexedGeometrySet)indexedSet).removeVoidPolygon(key, elementIndex, voidIndex);
        if(status) fireStateChanged();
        return status;
    }
   return false;
  }


  /**
   * Breaks a line feature into two lines.
   * A new feature will be created with new geometry and NewAttributes. And 
   * the original line feature will be updated with updateGeometry, but keep
   * all attributes as is.
   * @param key The key of the original feature being updated.
   * @param updateGeometry The geometry to be applied to original line.
   * @param newGeometry The geometry for the new feature.
   * @param newAttributes The attributes for the new feature.
   */
  public boolean breakLine(String key, 
                           JGeometry updateGeometry,
                           JGeometry newGeometry,
                           Field[] newAttributes) throws Exception
  {
    
    if(key != null && updateGeometry != null &&
       newGeometry != null && newAttributes != null){
        //1. get the feature (line) being break from cache
        GeometryFeature feature = 
            (GeometryFeature)indexedSet.getDataSet().getFeature(key);
        if(feature == null)
            throw new Exception("null");
        //2.validate feature type and new geometry type
        String keyColumn = indexedSet.getDataSet().getKeyColumn();
        JGeometry geom = feature.getSpatialAttribute();
        // Only curve and multicurve features can be broken. Any other type, or a null geometry,
        // throws.
        if(geom == null || (geom.getType() != JGeometry.GTYPE_CURVE & 
                            geom.getType() != JGeometry.GTYPE_MULTICURVE) )
            throw new Exception("null");
        //3. add a new feature with split line
        //change name.
        String changeName = MessagesBundle.getMessage("Change_break_line");
        //change icon
        Icon changeIcon = null;
        GeometryFeature gfeat = new GeometryFeature();
        gfeat.setSpatialAttribute(newGeometry);
        gfeat.setAttributes(newAttributes);
        Field newkey = gfeat.getAttribute(keyColumn);
        // The key is checked before startChangeBlock, so a bad key throws without opening a change
        // block.
        if(newkey == null || newkey.getValue() == null)
            throw new Exception("Key value is null.");
        startChangeBlock(changeName, changeIcon);
        try{          
           indexedSet.addFeature(gfeat);
           gfeat.setKey(newkey);
           gfeat.setLayer(this);
           myNewObjects.put(newkey.toString(), gfeat);
           //update the original line
           ((IndexedGeometrySet)indexedSet).updateSpatialAttribute(key, updateGeometry);
           fireStateChanged();
        }catch(Exception ex){
        throw ex;
        }finally{
           endChangeBlock(changeName, changeIcon);
        }
        return true;  
    }//if
    // Any null argument throws instead of returning false.
    throw new Exception("null");
  }

  /**
   * Splits a polygon element from a polygon or multipolygon feature.
   * A new feature will be created with newGeometry and NewAttributes. And 
   * the original feature will be updated with updateGeometry, but keep
   * all attributes as is.
   * @param key The feature's key value.
   * @param geomElemIndex The element index in the feature.
   * @param firstPart The geometry for first polygon part.
   * @param secondPart The geometry for second polygon part.
   * @param newAttributes The attributes for the new feature.
   */
  public boolean splitPolygon(String key,
                              int geomElemIndex,
                              JGeometry firstPart,
                              JGeometry secondPart,
                              Field[] newAttributes) throws Exception
  {
    if(key != null && geomElemIndex >= 0 && firstPart != null &&
        secondPart != null && newAttributes != null)
    {
        //1. get the feature (polygon or multipolygon) being split from cache
        GeometryFeature feature = 
            (GeometryFeature)indexedSet.getDataSet().getFeature(key);
        if(feature == null)
            throw new Exception("null");
        //2.validate feature type and new geometry type
        String keyColumn = indexedSet.getDataSet().getKeyColumn();
        JGeometry geom = feature.getSpatialAttribute();
        if(geom == null || (geom.getType() != JGeometry.GTYPE_POLYGON & 
           geom.getType() != JGeometry.GTYPE_MULTIPOLYGON && 
           geom.getType() != JGeometry.GTYPE_COLLECTION ) )
            throw new Exception("null");
        //3. get the geometry to be used for updating original feature
        //first part must be NOT null
        JGeometry updateGeometry = firstPart; 
        // For a multi-element geometry, the chosen element is removed and firstPart is added to
        // the remainder. For a single-element geometry, firstPart replaces the whole geometry and
        // geomElemIndex is not used.
        if(geom.getElements().length > 1)
        {
            //remove selected element from original feature geometry
            JGeometry tempGeom = JGeometryUtil.removePolygon(geom, geomElemIndex);
            if(tempGeom == null)
                throw new Exception("null");
            //then add first part into existing geometry
            updateGeometry = JGeometryUtil.addPolygon(tempGeom, firstPart);
            if(updateGeometry == null)
                throw new Exception("null");
        }
        //4. add a new feature with second geometry
        //change name.
        String changeName = MessagesBundle.getMessage("Change_split_polygon");
        //change icon
        Icon changeIcon = null;
        GeometryFeature gfeat = new GeometryFeature();
        gfeat.setSpatialAttribute(secondPart);
        gfeat.setAttributes(newAttributes);
        // The new feature's key must come from newAttributes under the data set's key column. The
        // check happens before the change block opens, so a missing key leaves no block open.
        Field newkey = gfeat.getAttribute(keyColumn);
        if(newkey == null || newkey.getValue() == null)
            throw new Exception("Key value is null.");
        // Order matters: the new feature is added and keyed, then tracked in myNewObjects under
        // its key string, and only then is the original feature's geometry replaced.
        startChangeBlock(changeName, changeIcon);
        try{
              indexedSet.addFeature(gfeat);
              gfeat.setKey(newkey);
              gfeat.setLayer(this);
              myNewObjects.put(newkey.toString(), gfeat);
              //update the original feature with new geometry.
              ((IndexedGeometrySet)indexedSet).updateSpatialAttribute(key, updateGeometry);
              fireStateChanged();
        }catch(Exception ex){
           throw ex;
        }finally{
            endChangeBlock(changeName, changeIcon);
        }
        return true; 
    }//if
    // Any null argument or a negative element index throws instead of returning false.
    throw new Exception("null");
  }



  /**
   * Scales specified features on the GeometrySetLayer.
   * @param keys The features key being scaled.
   * @param center The center of the scale
   * @param scaleFactor Scale factor in both X and Y. 
   * @throws Exception for unexpected errors.
   */
  public int scaleFeatures(String[] keys, 
                           Point2D center, 
                           double scaleFactor) throws Exception
  {
     // Zero and negative scale factors are rejected. Null or empty keys, or a null center, return
     // 0 without opening a change block.
     if(keys != null && keys.length != 0 && 
        center != null && !(scaleFactor <= 0.0))
     {
        int processed = 0;
        String changeName = MessagesBundle.getMessage("Change_scale_features");
        //change icon
        Icon changeIcon = null;
        startChangeBlock(changeName, changeIcon);
        try{
            for(int i = 0; i< keys.length; i ++){
                //get the feature from dataset
                GeometryFeature feature = 
                    (GeometryFeature)indexedSet.getDataSet().getFeature(keys[i]);
                if(feature == null){
                    continue;
                }
                JGeometry geom = feature.getSpatialAttribute();
                JGeometry scGeom = Util.scaleGeometry(geom, 
                                                      center.getX(), 
                                                      center.getY(), 
                                                      scaleFactor, 
                                                      scaleFactor, 0);
                // Results without an MBR are not applied. Only updates that report success are
                // counted, and unknown keys are skipped.
                if(scGeom != null && scGeom.getMBR() != null)
                    if(((IndexedGeometrySet)indexedSet).
                        updateSpatialAttribute(keys[i], scGeom)
                      ) ++ processed;        
            }//for
        }catch(Exception ex){
            throw ex;
        }finally{
            endChangeBlock(changeName, changeIcon);
            if(processed > 0)
                fireStateChanged();
        }
        return processed;
     }//if
     return 0;
  }



  /**
   * Rotates specified features on the GeometrySetLayer.
   * @param keys The features key being rotated.
   * @param center The center of the rotate
   * @param angle The angle to rotate. In degric.
   * @throws Exception for unexpected errors
   */
  public int rotateFeatures(String[] keys, 
                            Point2D center, 
                            double angle) throws Exception
  {
     // The angle is in degrees and must lie within -360 to 360 inclusive. Otherwise nothing
     // happens and 0 is returned.
     if(keys != null && keys.length != 0 && center != null &&
        !(angle < -360.0) && !(angle > 360.0))
     {
        int processed = 0;
        String changeName = MessagesBundle.getMessage("Change_rotate_features");
        //change icon
        Icon changeIcon = null;
        startChangeBlock(changeName, changeIcon);
        try{
            for(int i = 0; i< keys.length; i ++){
                //get the feature from dataset
                GeometryFeature feature = 
                    (GeometryFeature)indexedSet.getDataSet().getFeature(keys[i]);
                if(feature == null)
                    continue;
                JGeometry geom = feature.getSpatialAttribute();
                JGeometry scGeom = Util.rotateGeometry(geom, 
                                                       center.getX(), 
                                                       center.getY(), 
                                                       angle); 
                if(scGeom != null && scGeom.getMBR() != null)
                    if(((IndexedGeometrySet)indexedSet).
                        updateSpatialAttribute(keys[i], scGeom)
                      ) ++processed;        
            }//for
        }catch(Exception ex){
            throw ex;
        }finally{
          endChangeBlock(changeName, changeIcon);
          if(processed > 0)
            fireStateChanged();
        }
        return processed;
     }//if
     return 0;
  }


  /**
   * Translates the feature.
   * @param keys Feature keys
   * @param offsetX The offset on X 
   * @param offsetY The offset on Y
   * @throws Exception for unexpected errors
   */
  public int translateFeatures(String[] keys, 
                              double offsetX, 
                              double offsetY) throws Exception
  {
     // NaN offsets are rejected and 0 is returned.
     if(keys != null && keys.length != 0 && 
        !Double.isNaN(offsetX) && !Double.isNaN(offsetY))
     {
        int processed = 0;
        String changeName = MessagesBundle.getMessage("Change_translate_features");
        //change icon
        Icon changeIcon = null;
        startChangeBlock(changeName, changeIcon);
        try{
            for(int i = 0; i< keys.length; i ++){
                //get the feature from dataset
                GeometryFeature feature = 
                    (GeometryFeature)indexedSet.getDataSet().getFeature(keys[i]);
                if(feature == null)
                    continue;
                JGeometry geom = feature.getSpatialAttribute();
                JGeometry movegeom = JGeometryUtil.moveGeometry(geom, offsetX, offsetY);
                // A moved geometry is applied only if it has an MBR. The returned count includes
                // only successful updates.
                if(movegeom != null && movegeom.getMBR() != null)
                    if(((IndexedGeometrySet)indexedSet).
                        updateSpatialAttribute(keys[i], movegeom)
                        ) ++processed;
            }//for
        }catch(Exception ex){
           throw ex;
        }finally{
            endChangeBlock(changeName, changeIcon);
            if(processed > 0)
                fireStateChanged();
        }
        return processed;
     }//if
     return 0;
  }


  /**
   * Transforms the geometry of features by given transformation matrix.
   * @param features
   * @param transform
   * @return The number of features being transformed be success.
   */
  @Override
  public int transformFeatures(GeoObject[] features, 
                               AffineTransform transform) 
  {
     if(features == null || features.length == 0) 
        return 0;
     String keyColumn = indexedSet.getDataSet().getKeyColumn();  
     String changeName = MessagesBundle.getMessage("Change_transform_features");
     //change icon
     Icon changeIcon = null;
     // Only transforms of more than one feature are wrapped in a change block. A single feature is
     // updated without one.
     if(features.length > 1) 
        startChangeBlock(changeName, changeIcon);
     int processed = 0;
     try{
         for(GeoObject f : features){
            if(f == null) continue;
            GeometryFeature feature = (GeometryFeature)f;
            //get the feature key value
            String key = feature.getAttribute(keyColumn).getValue().toString();
            JGeometry geom = feature.getSpatialAttribute();
            JGeometry newGeom = null;
            try{
                // The last argument is true only for a single feature whose geometry has exactly
                // one element.
                newGeom = JGeometryUtil.transformGeometry(geom, 
                                                          transform, true, 
                                                          features.length == 1 &&
                                                          JGeometryUtil.getElements(geom).length == 1
                                                          );
            }catch(Exception ex){
            	ex.printStackTrace();
                continue;    
            }            
            if(newGeom != null){
                try{
                    ((IndexedGeometrySet)indexedSet).updateSpatialAttribute(key, newGeom);
                    processed ++;
                }catch(Exception ex){
                	ex.printStackTrace();
                }    
            }
         }//for
     }catch(Exception ex){      
      // The finally block still runs here, so the change block is closed and listeners are
      // notified whenever something was updated.
      return processed;
     }finally{
        if(features.length > 1) 
            endChangeBlock(changeName, changeIcon);
        if(processed > 0)
            fireStateChanged();
     }
     return processed;
  }


  /**
   * Sorts the input geometry features with polygon/multipolygon by descend order of it's area
   * size. The purpose is used for precise point selection, the small polygons should be
   * drawn (selected) after the large ones.
   * @param feats
   * @return the sorted features, or null if none are given.
   */
  static public AbstractFeature[] sortGeometryFeaturesByAreaDesc(AbstractFeature[] feats)
  {
    // Bounding-box area (MBR width times height) stands in for polygon area. Non-polygons keep
    // their input order. Each polygon is inserted before the first polygon already in the list
    // with a smaller MBR area, and equal areas go after earlier ones. Example: polygon MBR areas
    // 4, 9, 1 arrive in that order and come out as 9, 4, 1. Every element must be a
    // GeometryFeature because of the casts.
    ArrayList<AbstractFeature> features = new ArrayList<AbstractFeature>();
    
    // Null or empty input returns null rather than an empty array.
    if (feats == null || feats.length == 0)
      return null;

    for (int i = 0; i < feats.length; i ++)
    {
      JGeometry geom = ((GeometryFeature)feats[i]).getSpatialAttribute();
      int gtype = (geom == null) ? 0 : geom.getType();
      if (geom == null || (gtype != JGeometry.GTYPE_POLYGON && 
                           gtype != JGeometry.GTYPE_MULTIPOLYGON)
         ) 
      {
        features.add(feats[i]);
      } else
      {
        Rectangle2D rect = feats[i].getMBR();
        double area = rect.getWidth()*rect.getHeight();
        
        if (features.size() != 0)
        {
          int index = -1;
          for (int j = 0; j < features.size(); j ++)
          {
            GeometryFeature f = (GeometryFeature)features.get(j);
            JGeometry g = f.getSpatialAttribute();
            if(g != null && (g.getType() == JGeometry.GTYPE_POLYGON || 
               g.getType() ==  JGeometry.GTYPE_MULTIPOLYGON)){
              Rectangle2D fr = f.getMBR();
              double fa = fr.getWidth()*fr.getHeight();            
              if(area > fa){
                index = j;
                break;
              }//if
            }
          }//for
          if(index == -1){
            features.add(feats[i]);
          }else
          {
            features.add(index, feats[i]);
          }
        } else
        {
          features.add(feats[i]);
        }//if
      }//if
    }//for
    return features.toArray(new AbstractFeature[features.size()]);
  }   

  /**
   * Renders hover shape on the map with the layer's hover colors and stroke,
   * followed by a drop shadow.
   * 
   * @param object
   * @param shape
   * @param dest
   * @param transf
   */
  protected void renderHoverShape(GeoObject object,
                                  Shape shape,
                                  Graphics2D dest,
                                  AffineTransform transf)
  {
      // The hover image covers only the shape's bounds, clipped to the canvas, and is then drawn
      // back at the same device position. cvw_offset and cvh_offset shift that window so it stays
      // over the visible canvas. Example: canvas width 800, minX -100, bounds width 1000 gives w =
      // 1001. The offset becomes 1000 - 800 = 200, then 200 - (901 - 800) = 99. imgW is 800, and
      // the image is drawn at -100 + 99 = -1.
      Rectangle2D mbr = shape.getBounds2D();

      // Create the offscreen buffer into which to render the object.
      // Its size is the shape bounds, clipped to the canvas size.

      int x = (int)mbr.getMinX();
      int y = (int)mbr.getMinY();
      int w = (int)mbr.getWidth() + 1;
      int h = (int)mbr.getHeight() + 1;

      JGeometry geom = ((GeometryFeature)object).getSpatialAttribute();
      int gType = geom.getType();

      // Bounds of the curve or polygon will be bigger than the map canvas
      int cvw_offset = 0;
      if (canvas.getWidth() < (int)mbr.getWidth()){
          cvw_offset = (int)mbr.getWidth() - canvas.getWidth() ;
      }
      if (x + w > canvas.getWidth()){
          cvw_offset = cvw_offset -
              (x + w - canvas.getWidth());
      }

      int cvh_offset = 0;
      if (canvas.getHeight() < (int)mbr.getHeight()){
          cvh_offset = (int)mbr.getHeight() - canvas.getHeight();
      }
      if (y + h > canvas.getHeight()){
          cvh_offset = cvh_offset  - (y + h - canvas.getHeight());
      }
      int imgW = Math.min(w, canvas.getWidth());
      int imgH = Math.min(h, canvas.getHeight());
      // BufferedImage rejects zero or negative sizes, so thin or point-like bounds get at least
      // one pixel.
      if (imgW <= 0) imgW = 1 ;
      if (imgH <= 0) imgH = 1 ;

      BufferedImage image = new BufferedImage(imgW,
                                              imgH,
                                              BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = image.createGraphics();
      // Moves the shape's device coordinates into image space. Drawing the image at minX +
      // cvw_offset, minY + cvh_offset later undoes this shift.
      g.translate(-x - cvw_offset, -y - cvh_offset);


      if ((gType == JGeometry.GTYPE_POLYGON) || 
          (gType == JGeometry.GTYPE_MULTIPOLYGON))
      {
        g.setColor(hoverColor);
        g.fill(shape);
        g.setColor(hoverBorderColor);
        g.setStroke(hoverStroke);
        g.draw(shape);
      } else if ((gType == JGeometry.GTYPE_CURVE) || 
                 (gType == JGeometry.GTYPE_MULTICURVE))
      {
        g.setColor(hoverBorderColor);
        g.setStroke(hoverStroke);
        g.draw(shape);
      } else if (gType == JGeometry.GTYPE_COLLECTION)
      {
        GeneralPath lines = new GeneralPath();
        GeneralPath rings = new GeneralPath();
        ShapeUtil.extractLinesAndRings(shape, lines, rings);
        //1. draw polygons
        g.setColor(hoverColor);
        g.fill(rings);
        g.setColor(hoverBorderColor);
        g.setStroke(hoverStroke);
        g.draw(rings);
        //2.draw lines
        g.setColor(hoverBorderColor);
        g.setStroke(hoverStroke);
        g.draw(lines);
        //3.draw points
        JGeometry[] elems = geom.getElements();
        if (elems != null && elems.length > 0)
        {
          for (int i = 0; i < elems.length; i ++)
          {
            if (elems[i].getType() == JGeometry.GTYPE_POINT)
            {
              Point2D p2 = elems[i].getJavaPoint();
              // transf.transform writes into a copy, so p2 itself is not overwritten. The shape is
              // already in device space, but the element points are not, so they need the
              // transform.
              Point2D p2new = (Point2D)p2.clone();
              transf.transform(p2, p2new);
              renderHoverPoint(p2new, g);
            }
          }
        }

      } else if (gType == JGeometry.GTYPE_MULTIPOINT)
      {
        float[] segCoords = new float[6];
        PathIterator pi = shape.getPathIterator(null);
        int index = 0;
        while (!pi.isDone())
        {
          // Every MOVETO or LINETO vertex of a multipoint shape becomes one hover marker. Other
          // segment types are ignored.
          int t = pi.currentSegment(segCoords);
          if ((t == PathIterator.SEG_MOVETO) || (t == PathIterator.SEG_LINETO))
          {
            Point2D pt = new Point2D.Double((double)segCoords[0], (double)segCoords[1]);
            renderHoverPoint(pt, g);
          }
          pi.next();
          ++index;
        }
      }
      g.dispose(); // No longer in use

      // Apply drop shadow to the image.
      ShadowRenderer sr = new ShadowRenderer();
      // The shadow is drawn first so the hover image sits on top of it at the same offset.
      BufferedImage shadow = sr.createShadow(image);
      dest.drawImage(shadow, (int)mbr.getMinX() + cvw_offset, 
                             (int)mbr.getMinY() + cvh_offset, null);
      dest.drawImage(image, (int)mbr.getMinX() + cvw_offset, 
                            (int)mbr.getMinY() + cvh_offset, null);
      shadow = null;
      image = null;
  }
  
  /**
   * Creates the panel for application developer to configure this layer.
   * This panel is displayed in the Map Editor. 
   * @param parent The main frame.
   * @return the geometry layer property panel
   */
  public JPanel getConfigurationPanel(Component parent){
	  GeometryLayerPropertyPanel gpropPanel = new GeometryLayerPropertyPanel(this);
      // The panel opens in non-editing mode.
      gpropPanel.isEditingMode(false);
	  return gpropPanel;
  }

  /**
   * Creates the object that got created from the edit session.
   * The returned object will be added to the cached data set for further edit operation if not <code>null</code>. 
   * @param spatialObject
   * @param params
   * @return the the object that got created from the edit session. Return <code>null</code> if no need of caching the object. 
   * @throws Exception
   */
  public GeoObject newObject(Object spatialObject, Object[] params) throws Exception {
	  // Fields come from getFieldsForFeature(null, false). If there are none, null is returned and
	  // nothing is cached.
	  Field[] fields = null;
	  fields = getFieldsForFeature(null, false);
	  if(fields == null || fields.length == 0)
		  return null;
	  //create a new feature
	  String keyColumn = getIndexedDataSet().getDataSet().getKeyColumn();
      GeometryFeature gfeat = new GeometryFeature();
      gfeat.setSpatialAttribute(spatialObject);
      gfeat.setLayer(this);
      gfeat.setAttributes(fields);
      // The feature key is the string value of its key-column attribute. It is used both as the
      // feature's key and as the insert key.
      String fkey = gfeat.getAttribute(keyColumn).getValue().toString();
      gfeat.setKey(fkey);
      // If insertObject reports failure, null is returned so the object is not cached.
      if(!insertObject(fkey, gfeat))
    	  gfeat = null;
	  return gfeat;
  }

  /**
   * Appends a spatial object to an existing feature.
   * @param key The primary key value of the feature to be appended.
   * @param spatialObject The object to be appended.
   * @return <code>true</code> if successful.
   * @throws Exception
   */	
  public boolean appendToObject(Object key, Object spatialObject) throws Exception {
	  // Every appended object is treated as a polygon element. A non-polygon JGeometry returns
	  // false, and any other object type fails the cast.
	  return addPolygonElement(key.toString(), (JGeometry)spatialObject);	  
  }
}
