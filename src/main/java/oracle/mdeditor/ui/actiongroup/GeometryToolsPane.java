/*
 * Provides a toolbar pane with four geometry tools that act on the map canvas layer tagged
 * "targetLayer": validate selected geometries against the data source, view the elements of one
 * geometry, simplify the selection through an in-memory topology, and add a buffer around one
 * feature as a new feature. Each button listener looks up the canvas, the target layer and the
 * selection again on every click, and returns quietly when any of them is missing. Validation runs
 * in a SwingWorker and sends its results and warnings back to the event thread with invokeLater.
 * The other three tools run directly in their listeners. updateButtonsStatus enables tools based
 * on selection size and editability. validateGeometryFeatureForOperation is the shared check that
 * the simplify and buffer tools use to decide whether a feature can be processed.
 */
package oracle.mdeditor.ui.actiongroup;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import oracle.maps.core.EditableLayer;
import oracle.maps.core.GeoObject;
import oracle.maps.core.Layer;
import oracle.maps.core.LayerManager;
import oracle.maps.core.MapCanvas;
import oracle.maps.geoobject.AbstractFeature;
import oracle.maps.geoobject.GeometryFeature;
import oracle.mapviewer.share.Field;
import oracle.mdeditor.resources.icons.Icons;
import oracle.mdeditor.ui.EditSessionPanel;
import oracle.mdeditor.ui.ErrorDialog;
import oracle.mdeditor.ui.GeometryElementsPanel;
import oracle.mdeditor.ui.InvalidGeometryPanel;
import oracle.mdeditor.ui.MainAppPanel;
import oracle.mdeditor.ui.OlafDialog;
import oracle.mdeditor.ui.SimplifyPreviewPanel;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.sdovis.SRS;
import oracle.sdovis.edit.util.JGeometryUtil;
import oracle.spatial.edit.index.geometry.IndexedGeometrySet;
import oracle.spatial.edit.layer.GeometrySetLayer;
import oracle.spatial.edit.model.AbstractDataAccessObject;
import oracle.spatial.edit.model.MDSException;
import oracle.spatial.edit.model.geometry.GeometrySet;
import oracle.spatial.edit.util.SimplifyGeometrySet;
import oracle.spatial.geometry.JGeometry;

/**
 * The buttons array, getMapCanvas, getMainApp, getPropertyChangeSupport and updateUIStatus are
 * used without being declared in this class, so they come from BasicToolsPane or its ancestors.
 */
public class GeometryToolsPane extends BasicToolsPane 
{
  /**
   * All four tools are plain JButtons, not toggle buttons, so none of them joins the shared
   * "toolsBG" button group in the constructor loop.
   */
  private JButton validategeom = new JButton(Icons.getIcon("invalidgeom.png"));
  private JButton viewgeomelems = new JButton(Icons.getIcon("geomelements.png"));
  private JButton simplify = new JButton(Icons.getIcon("dual_y_line_graph.png"));
  private JButton buffer = new JButton(Icons.getIcon("buffer_dwn.png"));
  
  /**
   * The constructor fills the inherited buttons array before the registration loop at its end,
   * because that loop adds exactly the buttons listed there to the pane.
   */
  public GeometryToolsPane(MainAppPanel mainApp) 
  {
    super(mainApp);        
    //add buttons;
    buttons = new AbstractButton[]      {validategeom, viewgeomelems, simplify, buffer};
    
    this.setName(MessagesBundle.getMessage("Geometry_tools"));
    
    // need to add listeners for these buttons here
    validategeom.setToolTipText(MessagesBundle.getMessage("Tooltip_validate_geometries"));
    // Validation can wait on the database, so the listener moves the work into a SwingWorker
    // instead of running it on the event thread.
    validategeom.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          SwingWorker w = new SwingWorker<Void, Void>()
          {
            @Override
            public Void doInBackground()throws Exception
            {
              // The canvas and layer are looked up again on the worker thread, so the worker uses
              // whatever target layer is current when it starts.
              MapCanvas canvas = getMapCanvas();    
              if (canvas == null)
              {
                return null;
              }            
              // The tag lookup is cast directly to GeometrySetLayer; only a null result is handled
              // here.
              GeometrySetLayer layer = (GeometrySetLayer)(canvas.getLayerManager().getLayerByTag("targetLayer"));
              if (layer == null)
              {
                return null;
              }                  
              List<GeoObject> objects = layer.getSelection();
              if (objects == null || objects.size() == 0)
                return null;
              // Every selected object is cast to GeometryFeature, so the selection of a
              // GeometrySetLayer is expected to contain only geometry features.
              GeometryFeature[] features = new GeometryFeature[objects.size()];
              for (int i = 0; i < objects.size(); i++)
              {
                features[i] = (GeometryFeature)objects.get(i);
              }
              GeometrySet dset = ((GeometrySet)(layer.getIndexedDataSet().getDataSet()));
              if (dset == null || features == null || features.length == 0)
              {
                return null;
              }
              // Both tables use the feature key: invFeats maps a key to the status text returned
              // by validation, and invalidFeatures maps the same key to the feature, so the dialog
              // can show the reason and also reach the feature.
              Hashtable<String, String> invFeats = new Hashtable<String, String>();
              Hashtable<String, AbstractFeature> invalidFeatures = new Hashtable<String, AbstractFeature>();
      
              AbstractFeature[] feats = features;
              String keyColumn = dset.getKeyColumn();
                                
              int i;
              String key, valid;
              
              AbstractDataAccessObject da = null;
              Exception exception = null;         
              try
              {
                // The connection is opened before any progress is reported; the finally block
                // below closes it whether validation succeeds or throws.
                da = layer.getDataSource().getDataAccessObject();
                da.openConnection();
                // Listeners of this pane's property change support receive an indeterminate
                // progress flag and a status text while validation runs.
                getPropertyChangeSupport().firePropertyChange("progressIndeterminate", null, Boolean.valueOf(true));
                getPropertyChangeSupport().firePropertyChange("progressString", null, MessagesBundle.getMessage("Progressbar_validatinggeoms"));       
                // The numeric argument is the tolerance passed to validation. The result maps each
                // feature key to a status string, and a null result is reported as a failed
                // validation without showing any dialog of results.
                Hashtable<String,String> validation = da.validateFeatureGeometries(keyColumn, feats, 0.0000005);
                if (validation == null)
                {
                  showValidationWarningLater(null, canvas);
                  return null;
                }
                // Each feature's key is the string form of its key-column value. A missing or
                // empty status is skipped, "TRUE" in any case means valid, and any other text
                // marks the feature invalid. For example, {"5":"TRUE","8":"<error text>"} leaves
                // only key 8 in both tables.
                for (i=0; i < feats.length; i++)
                {
                  key = ((feats[i]).getAttribute(keyColumn)).getValue().toString();
                  valid = validation.get(key);
                  if (valid != null && valid.length() > 0)
                  {
                    if (!(valid.equalsIgnoreCase("TRUE")))
                    {                   
                      invFeats.put(key, valid);
                      invalidFeatures.put(key, feats[i]);
                    }
                  }
                }      
                // The results dialog is built on the event thread because Swing components must
                // not be created or shown from the worker thread.
                SwingUtilities.invokeLater(new ValidateDialogRunnable(canvas, layer, invalidFeatures, invFeats));
              }
              catch (MDSException dbe)
              {
                exception = dbe;          
              }
              catch (Exception e)
              {
                exception = e;          
              }     
              finally   
              {
                try
                {
                  // A failure while closing is only printed, so it cannot replace an exception
                  // already stored from validation.
                  da.closeConnection();
                }
                catch (Exception re)
                {
                  re.printStackTrace();
                }    
              }
              // A stored exception leads to a single warning, posted to the event thread together
              // with the exception.
              if (exception != null)
              {
                System.out.println(exception.getMessage());
                showValidationWarningLater(exception, canvas);
              }
              
              return null;
            }          
          };
          // The worker starts only when a canvas exists, and the canvas is registered first so it
          // receives the worker's property change events from the start.
          MapCanvas canvas = getMapCanvas();    
          if (canvas != null)
          {
            w.addPropertyChangeListener(canvas);
            w.execute();
          }
        }      
      });  
      
    viewgeomelems.setToolTipText(MessagesBundle.getMessage("Tooltip_view_geometry_elements"));
    // Element viewing works on one geometry: only the first selected object is shown, even when
    // more are selected.
    viewgeomelems.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          MapCanvas canvas = getMapCanvas();    
          if (canvas == null)
          {
            return;
          }            
          GeometrySetLayer layer = (GeometrySetLayer)(canvas.getLayerManager().getLayerByTag("targetLayer"));
          if (layer == null)
          {
            return;
          }             
          List<GeoObject> objects = layer.getSelection();
          if (objects == null || objects.size() == 0)
            return;
          GeometryFeature feat = (GeometryFeature)objects.get(0);
          ((IndexedGeometrySet)layer.getIndexedDataSet()).getGeometrySet().getKeyColumn();
          
          // This looks up the same tag as layer; the panel receives both the indexed geometry set
          // and this layer reference.
          Layer gsLayer = canvas.getLayerManager().getLayerByTag("targetLayer");
          GeometryElementsPanel ivp = new GeometryElementsPanel(((IndexedGeometrySet)layer.getIndexedDataSet()), feat, canvas, ((GeometrySetLayer)gsLayer));
          OlafDialog ivpDlg = new OlafDialog(canvas.getFrameForDialog(), MessagesBundle.getMessage("Geometry_elements"), ivp, ((float)0.9));
          ivpDlg.setAsCloseSelection(true);
          ivpDlg.setVisible(true);
          // Once the dialog has been shown and disposed, the highlight geometries on the target
          // layer are set to null, so no highlight remains on the map afterward.
          ivpDlg.dispose();
          if (gsLayer != null)
          {
            ((GeometrySetLayer)gsLayer).setHighliteGeometries(null);
          }        
        }      
      });     
      
      
    simplify.setToolTipText(MessagesBundle.getMessage("Tooltip_simplify_geometries"));
    // Simplification runs in stages: sort the features, keep the eligible ones, split lines from
    // areas, build a topology from the areas, preview and simplify its edges together with the
    // lines, rebuild the areas from the simplified edges, and write the results back by key.
    simplify.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          MapCanvas canvas = getMapCanvas();    
          if (canvas == null)
          {
            return;
          }            
          GeometrySetLayer layer = (GeometrySetLayer)(canvas.getLayerManager().getLayerByTag("targetLayer"));
          if (layer == null)
          {
            return;
          }             
          List<GeoObject> objs = layer.getSelection();          
          if (objs == null || objs.size() == 0)
            return;
                                         
          // The map region's spatial reference system is passed to the preview panel.
          SRS srs = canvas.getMapRegion().getSRS();
          SimplifyPreviewPanel spvp = new SimplifyPreviewPanel(srs);            
          
          SimplifyGeometrySet geomSimplify = new SimplifyGeometrySet();
          // The tool goes on only if the new simplifier reports a topology object; otherwise it
          // shows the "Unable to create simplify instance" warning.
          if (geomSimplify != null && geomSimplify.getTopology() != null)
          {
            String keyColumn = layer.getIndexedDataSet().getDataSet().getKeyColumn();
            Vector<JGeometry> geometries = new Vector<JGeometry>();
            AbstractFeature[] features = new AbstractFeature[objs.size()];
            int i;
            for (i = 0; i < objs.size(); i++)
            {
              features[i] = (AbstractFeature)objs.get(i);
            }              
            // Features are sorted by area, largest first, and this sorted order is reused when
            // results are matched back to keys at the end.
            AbstractFeature[] feats = GeometrySetLayer.sortGeometryFeaturesByAreaDesc(features);
            Hashtable<String, String> unableFeats = new Hashtable<String, String>();
            String key = null;
                        
            for (i=0; i < feats.length; i++)
            {
              // Ineligible features are rejected without a popup. Only their presence in
              // unableFeats matters later, so each key is stored as its own value.
              if (GeometryToolsPane.this.validateGeometryFeatureForOperation(feats[i], "simplify", false))
              {                
                geometries.add(((GeometryFeature)feats[i]).getSpatialAttribute());
              }
              else
              {
                key = ((feats[i]).getAttribute(keyColumn)).getValue().toString();
                unableFeats.put(key, key);
              }
            } 
            
            
            Vector<JGeometry> geometriesToSimplify = new Vector<JGeometry>();
            Vector<JGeometry> areaGeometries = new Vector<JGeometry>();
            Vector<JGeometry> lineGeometries = new Vector<JGeometry>();
            Hashtable<Integer, JGeometry> collectionGeoms = new Hashtable<Integer, JGeometry>();                                    
            
            // Geometries are split by gtype. Curves and multicurves are simplified directly, while
            // polygons, multipolygons and the polygon part of each collection go into the
            // topology. Eligibility already limits the input to these five types.
            for (i=0; i < geometries.size(); i++)
            {
              JGeometry geom = geometries.get(i);
              int gtype = geom.getType(); 
              if (gtype == JGeometry.GTYPE_CURVE || gtype == JGeometry.GTYPE_MULTICURVE)
              {
                lineGeometries.add(geom);
              }              
              else if (gtype == JGeometry.GTYPE_POLYGON || gtype == JGeometry.GTYPE_MULTIPOLYGON)
              {
                areaGeometries.add(geom);
              }
              else if (gtype == JGeometry.GTYPE_COLLECTION)
              {
                // keep the collection by its index among the area geometries
                // and simplify only its polygons; points and curves are
                // added back after the rebuild.
                
                JGeometry[] elems = geom.getElements();
                // The polygon elements of a collection are merged into one polygon geometry g.
                // Eligibility requires at least one polygon element, so g is set after the loop.
                int type;
                int k;
                JGeometry g = null;
                for (k=0; k < elems.length; k++)
                {
                  type = elems[k].getType();
                  if (type == JGeometry.GTYPE_POLYGON)
                  {
                    if (g == null)
                    {
                      // The gtype is dimensions*1000+3, the Oracle Spatial polygon code; for a 2D
                      // element this gives 2003. Element info and ordinates come from the first
                      // polygon, and later polygons are appended with addPolygon.
                      g = new JGeometry(elems[k].getDimensions()*1000+3, elems[k].getSRID(), elems[k].getElemInfo(), elems[k].getOrdinatesArray());
                    }
                    else
                    {
                      g = JGeometryUtil.addPolygon(g, elems[k]);
                    }                    
                  }
                } 
                // The key is the collection's position among the area geometries, recorded before
                // its polygon part is added. For areas [P1, C1, P2], C1 is stored under 1, and
                // that number is later used as the index into the rebuilt output list.
                collectionGeoms.put(new Integer(areaGeometries.size()), geom);
                areaGeometries.add(g);
              }
            }
                                                
            // A wait cursor is shown during the topology build, and the finally block restores the
            // default cursor on both success and failure.
            if (areaGeometries.size() > 0)
            {
              getMainApp().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
              System.out.println("Building in-memory topology for area geometries...");
              try
              {
                // If the topology build fails, the simplifier is reset and the action stops, since
                // results could no longer be matched to the selected features.
                geomSimplify.buildTopology(areaGeometries);
              }
              catch (Exception ex)
              {
                System.out.println("Exception: " + ex.getMessage());
                try
                {
                  geomSimplify.reset();
                }
                catch (Exception eg)
                {
                  eg.printStackTrace();
                }
                // After a failed build the simplifier is reset and the action ends without showing
                // the preview.
                ErrorDialog.showErrorDialog(null, canvas.getFrameForDialog(), "Unable to build topology for area geometries.", "Warning_message", 2);
                return;
              }
              finally
              {
                getMainApp().setCursor(Cursor.getDefaultCursor());
              }
              System.out.println("Done with topology.");
              // The topology edges are placed first in geometriesToSimplify, so edges come before
              // lines in the preview's list.
              spvp.setTopologySet(geomSimplify);
              Vector<JGeometry> edges = geomSimplify.getTopologyEdgeGeometries();
              if (edges != null)
              {
                for (i=0; i < edges.size(); i++)
                {
                  geometriesToSimplify.add(edges.get(i));
                }
              }
            } 
                      
            // Lines follow the edges. For example, 3 edges and 2 lines give indices 0–2 for edges
            // and 3–4 for lines, and the results are split again at the edge count.
            if (lineGeometries.size() > 0)
            {
              for (i=0; i < lineGeometries.size(); i++)
              {
                geometriesToSimplify.add(lineGeometries.get(i));
              }
            }
            
            // If all features were rejected, or the topology produced no edges and there are no
            // lines, only a warning is shown.
            if (geometriesToSimplify.size() == 0)
            {
              ErrorDialog.showErrorDialog(null, canvas.getFrameForDialog(), "There are no geometries to simplify", "Warning_message", 2);
              return;
            }
            
            // The preview receives the data source name and the combined array of edges and lines.
            spvp.setGeometries(layer.getDataSource().getName(), geometriesToSimplify.toArray(new JGeometry[geometriesToSimplify.size()]));

            // show preview panel
            OlafDialog smpDlg = new OlafDialog(canvas.getFrameForDialog(), "Simplify Geometry", spvp);
            smpDlg.setSize(700, 600);
            smpDlg.setVisible(true);        
    
            // Results are used only when the dialog was not cancelled; the dialog is disposed in
            // both cases.
            if (!smpDlg.isCancelled())
            {
              JGeometry[] spgeoms = spvp.getSimplifiedGeometries();           
              if (spgeoms == null || spgeoms.length == 0)
              {
                ErrorDialog.showErrorDialog(null, canvas.getFrameForDialog(), "There are no simplified elements to rebuild geometries.", "Warning_message", 2);
              }
              else
              {
                // The first edges.size() simplified geometries are taken as the simplified edges,
                // in the same order in which the edges were sent to the preview.
                Vector<JGeometry> outGeometries = new Vector<JGeometry>();
                Vector<JGeometry> edges = geomSimplify.getTopologyEdgeGeometries();
                int topoedges = 0;
                if (edges != null && edges.size() > 0)
                {
                  topoedges = edges.size();
                  Vector<JGeometry> simpliEdges = new Vector<JGeometry>();
                  for (i=0; i < edges.size(); i++)
                  {
                    simpliEdges.add(spgeoms[i]);
                  }
                  getMainApp().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                  // The area geometries are rebuilt from the simplified edges, with a wait cursor
                  // shown around the call.
                  Vector<JGeometry> polyGeometries = geomSimplify.rebuildSimplifiedGeometries(simpliEdges);
                  getMainApp().setCursor(Cursor.getDefaultCursor());
                  
                  if (polyGeometries != null && polyGeometries.size() > 0)
                  {
                    for (i=0; i < polyGeometries.size(); i++)
                    {
                      outGeometries.add(polyGeometries.get(i));
                    }  
                    
                    // Each collection gets its points and curves back, added to the rebuilt
                    // polygon at its recorded index. Polygon elements are skipped here because
                    // they are already part of the rebuilt geometry.
                    if (collectionGeoms.size() > 0)
                    {
                      Enumeration enumer = collectionGeoms.keys();
                      Integer index;                      
                      while (enumer.hasMoreElements())
                      {
                        index = ((Integer)enumer.nextElement());
                        JGeometry indexGeom = collectionGeoms.get(index);
                        JGeometry[] elems = indexGeom.getElements();                        
                        JGeometry outGeom = outGeometries.get(index);
                        for (i=0; i < elems.length; i++)
                        {
                          if (elems[i].getType() == JGeometry.GTYPE_POINT)
                          {
                            outGeom = JGeometryUtil.addPoint(outGeom, elems[i]);
                          }
                          else if (elems[i].getType() == JGeometry.GTYPE_CURVE)
                          {
                             outGeom = JGeometryUtil.addLine(outGeom, elems[i]);
                          }                          
                        }
                        outGeometries.set(index, outGeom);                                                
                      }
                    }
                  }                                    
                }                
                // Results after the edge count are the simplified lines and are appended after the
                // rebuilt areas. For 3 edges, 2 lines and 2 rebuilt polygons, the output is
                // [poly0, poly1, line0, line1].
                if (spgeoms.length > topoedges)
                {
                  for (i=topoedges; i < spgeoms.length; i++)
                  {
                    outGeometries.add(spgeoms[i]); 
                  }
                }
                if (outGeometries != null && outGeometries.size() > 0)
                {
                  System.out.println("Updating "+ outGeometries.size() + " geometries...");
                  ArrayList<String> featKeys = new ArrayList<String>();   
                  ArrayList<JGeometry> featGeoms = new ArrayList<JGeometry>();
                  int count = 0;
                  // Eligible features are taken in sorted order, and each one is paired with the
                  // next output geometry; count advances only for features not in unableFeats.
                  for (i = 0; i < feats.length; i++)
                  {
                    key = ((feats[i]).getAttribute(keyColumn)).getValue().toString();
                    if (unableFeats.get(key) == null)
                    {
                      featKeys.add(key);
                      featGeoms.add(outGeometries.get(count++));
                    }
                  }                                 
                  getMainApp().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                  // The layer receives parallel arrays of keys and new geometries, with a wait
                  // cursor shown around the update.
                  layer.updateObjectsSpatialAttribute(featKeys.toArray(new String[featKeys.size()]), featGeoms.toArray(new JGeometry[featGeoms.size()]));
                  
                  System.out.println("Done with updating geometries");
                  getMainApp().setCursor(Cursor.getDefaultCursor());
                }
              }
            }
            smpDlg.dispose();
          }
          else
          {
            ErrorDialog.showErrorDialog(null, canvas.getFrameForDialog(), "Unable to create simplify instance.", "Warning_message", 2);
            return;            
          }
          // The local reference to the simplifier is released at the end of the action.
          geomSimplify = null;                
        }      
      });  
      
    buffer.setToolTipText(MessagesBundle.getMessage("Tooltip_buffer"));
    // Buffering works on one feature: the first selected target feature, or, if there is none, the
    // first selected object from any other layer.
    buffer.addActionListener(new ActionListener()
                               {
                                 public void actionPerformed(ActionEvent e)
                                 {
                                 
                                   MapCanvas canvas = getMapCanvas();
                                   if (canvas == null)
                                   {
                                     return;
                                   }
                                   GeometrySetLayer layer = (GeometrySetLayer)(canvas.getLayerManager().getLayerByTag("targetLayer"));
                                   if (layer == null)
                                   {
                                     return;
                                   }
                                   List<GeoObject> targetObjects = layer.getSelection();
                                   List<GeoObject> nontargetObjects = canvas.getLayerManager().getAllSelections();
                                   // Removing the target selection from the list of all selections
                                   // leaves only objects selected in other layers.
                                   nontargetObjects.removeAll(targetObjects);
                                   GeometryFeature feat = null;
                                   if (targetObjects == null || targetObjects.size() <= 0)
                                   {
                                     if (nontargetObjects == null || nontargetObjects.size() <= 0)
                                     {
                                       return;
                                     }
                                     feat = (GeometryFeature)nontargetObjects.get(0);
                                   }
                                   else
                                   {
                                     feat = (GeometryFeature)targetObjects.get(0);
                                   }
                                   // The buffer check reports problems in popups, unlike the
                                   // silent check used when simplifying.
                                   if (!validateGeometryFeatureForOperation(feat, "buffer", true))
                                   {
                                     return;
                                   }
                                   JGeometry geom = feat.getSpatialAttribute();
                                   SRS srs = canvas.getMapRegion().getSRS();
                                   // The CRS decides the units: meters for geodetic systems, data
                                   // units otherwise. A missing SRS counts as non-geodetic.
                                   boolean isGeodetic = false;
                                   if (srs != null)
                                   {
                                     isGeodetic = srs.isGeodetic();
                                   }
                                   String tooltip = "in data units";
                                   if (isGeodetic)
                                   {
                                     tooltip = "in meters";
                                   }
                                   // The dialog returns distance as x and arc tolerance as y, with
                                   // defaults 0.0 and 0.05; a null result ends the action.
                                   Point2D pt =  EditSessionPanel.getXYOperationValues("Enter buffer values", "Distance:", tooltip, 0.0, "Arc tolerance", tooltip, 0.05, canvas.getFrameForDialog());
                                   if (pt == null)
                                     return;
                                   double distance = pt.getX();  
                                   double arcTol = pt.getY();
                                   // distance 0.0 does not create a buffer.
                                   if (distance == 0.0)
                                   {
                                     // A zero distance ends the action without a message. A NaN
                                     // distance is not equal to 0.0, so it reaches the numeric
                                     // check below.
                                     return;
                                   }
                                                                  
                                   // A negative arc tolerance is replaced with the default 0.05.
                                   if (arcTol < 0.0)
                                     arcTol = 0.05;
                                    
                                   if (Double.isNaN(distance) || Double.isNaN(arcTol))
                                   {
                                     ErrorDialog.showErrorDialog(null, canvas.getFrameForDialog(), "Invalid buffer values (must be numeric).", "Warning", 2);
                                     return;
                                   }
                                   JGeometry bufferGeom = null;
                                   try
                                   {
                                     if (isGeodetic)
                                     {
                                       // The sign is removed and then restored in the call, so the
                                       // signed distance reaches buffer unchanged; for example,
                                       // -100 becomes 100 and is passed as -100.
                                       boolean distPositive = true;
                                       if (distance < 0.0)
                                       {
                                         distPositive = false;
                                       }
                                       if (!distPositive)  
                                         distance *= -1;
                                       // A geodetic buffer also takes the spheroid's semi-major
                                       // axis, 1 divided by getFlattening(), and the arc
                                       // tolerance. A non-geodetic buffer uses the distance only.
                                       bufferGeom = geom.buffer(distPositive ? distance : -distance, srs.getSpheroid().getSemiMajorAxis(), 1.0/srs.getSpheroid().getFlattening(), arcTol);
                                     }
                                     else
                                     {
                                       bufferGeom = geom.buffer(distance);
                                     }
                                   }
                                   catch (Exception ex)
                                   {
                                     // Any exception from buffer is shown with its message, and no
                                     // feature is created.
                                     ErrorDialog.showErrorDialog(null, canvas.getFrameForDialog(), "Unable to generate buffer. "+ex.getMessage(), "Warning", 0);
                                     return;
                                   }
                                   if (bufferGeom != null)
                                   {
                                     IndexedGeometrySet dset = (IndexedGeometrySet)(layer.getIndexedDataSet());
                                     String keyColumn = dset.getDataSet().getKeyColumn();
                                     // The buffer becomes a new feature whose field values come
                                     // from the layer. Without fields there is no key value, so
                                     // the feature is discarded.
                                     GeometryFeature gfeat = new GeometryFeature();
                                     gfeat.setSpatialAttribute(bufferGeom);
                                     Field[] fields = layer.getFieldsForFeature(gfeat, false);
                                     if (fields == null || fields.length == 0)
                                     {
                                       ErrorDialog.showErrorDialog(null, canvas.getFrameForDialog(), "Non null attributes have not been defined. Buffer feature is discarded.", "Warning", 2);
                                       return;
                                     }   
                                     gfeat.setAttributes(fields);
                                     // The new feature's key is the string form of its key-column
                                     // field; it is set on the feature and used for the insert.
                                     String fkey = gfeat.getAttribute(keyColumn).getValue().toString();
                                     gfeat.setKey(fkey);
                                     gfeat.setLayer(layer);
                                     try
                                     {
                                       layer.insertObject(fkey, gfeat);
                                     }
                                     catch (Exception ex)
                                     {
                                       ErrorDialog.showErrorDialog(ex, canvas.getFrameForDialog(), "Could not insert object", "Error", 2);
                                     }       
                                     // Selections on all layers are cleared after the insert
                                     // attempt, including when the insert failed.
                                     canvas.getLayerManager().clearAllSelections();
                                   }
                                   else
                                   {
                                     ErrorDialog.showErrorDialog(null, canvas.getFrameForDialog(), "Unable to generate buffer.", "Warning", 2);
                                   }
                                 }
                               });
    // Only toggle buttons join the application-wide "toolsBG" group, but every button is added to
    // the pane.
    ButtonGroup grp = mainApp.getButtonGroup("toolsBG");
    for (AbstractButton btn : buttons)
    {
      if (btn instanceof JToggleButton)
      {
        grp.add(btn);
      }
      add(btn);
    }
    updateUIStatus();
  }
  /**
   * Enables tools based on the target layer's selection: element view for exactly one feature,
   * buffer for one feature on an editable layer, and validation and simplification for one or more
   * features on an editable layer. It never disables a button.
   */
  public void updateButtonsStatus()
  {
    MapCanvas canvas = getMapCanvas();
    if (canvas == null)
      return;
    LayerManager lm = canvas.getLayerManager();
    Layer targetLayer = lm.getLayerByTag("targetLayer");
    if (!(targetLayer instanceof GeometrySetLayer))
      return;
    List<GeoObject> targetSelected = ((GeometrySetLayer)targetLayer).getSelection();    
    boolean editable = targetLayer instanceof EditableLayer && ((EditableLayer)targetLayer).isEditable();
    if (targetSelected.size() == 1)
    {
      viewgeomelems.setEnabled(true);
      if (editable)
      {
        buffer.setEnabled(true);
      }
    }
    if (targetSelected.size() >= 1 && editable)
    {
      validategeom.setEnabled(true);
      simplify.setEnabled(true);
    }
  }    
  
  /**
   * Returns false for a null feature or operation, a missing canvas, a non-geometry feature, a
   * null geometry or a null MBR; these cases show a popup only when popupError is set. For
   * "simplify" it also requires a curve, polygon, multi-type or collection gtype, so a point is
   * rejected for simplify but accepted for buffer.
   */
  private boolean validateGeometryFeatureForOperation(AbstractFeature feat, String op, boolean popupError)
  {
    if (feat == null || op == null)
    {
      return false;
    }
    MapCanvas canvas = getMapCanvas();    
    if (canvas == null)
    { 
      return false;
    }        
    if (!(feat instanceof GeometryFeature))
    {
      if (!popupError)
        return false;
      ErrorDialog.showErrorDialog(null, canvas.getFrameForDialog(), MessagesBundle.getFormattedMessage("Cannot_apply_geometry_operation", op), MessagesBundle.getMessage("Warning"), 2);
      return false;
    }
    JGeometry geom = ((GeometryFeature)feat).getSpatialAttribute();   
    if (geom == null)
    {
      if (!popupError)
        return false;
      ErrorDialog.showErrorDialog(null, canvas.getFrameForDialog(), MessagesBundle.getFormattedMessage("Cannot_apply_geometry_operation_innull", op), MessagesBundle.getMessage("Warning"), 2);
      return false;
    }
    Rectangle2D gmbr = feat.getMBR();
    if (gmbr == null)
    {
      if (!popupError)
        return false;
      ErrorDialog.showErrorDialog(null, canvas.getFrameForDialog(), MessagesBundle.getFormattedMessage("Cannot_apply_geometry_operation_withnullmbr", op), MessagesBundle.getMessage("Warning"), 2);
      return false;
    }    
    if (op != null && op.equalsIgnoreCase("simplify"))
    {
      int gtype = geom.getType();
      if (gtype != JGeometry.GTYPE_CURVE && gtype != JGeometry.GTYPE_MULTICURVE && 
          gtype != JGeometry.GTYPE_POLYGON && gtype != JGeometry.GTYPE_MULTIPOLYGON &&
          gtype != JGeometry.GTYPE_COLLECTION)
      {
        // Unsupported gtypes for simplify are rejected silently, even when popupError is true.
        if (!popupError)
          return false;          
        return false;
      }
      // A collection is eligible for simplify only if it has elements and at least one of them is
      // a polygon, because only polygons go into the topology.
      if (gtype == JGeometry.GTYPE_COLLECTION)
      {
        JGeometry[] elems = geom.getElements();
        if (elems != null && elems.length != 0)
        {
          int i;
          boolean hasPolygon = false;
          for (i=0; i < elems.length; i++)
          {
            if (elems[i].getType() == JGeometry.GTYPE_POLYGON)
            {
              hasPolygon = true;
              break;
            }
          }
          if (!hasPolygon)
            return false;          
          return true;
        }
        else
        {
          return false;
        }        
      }
    }
    
    return true;
  }   

  /**
   * Posts the "unable to validate" warning to the event thread, so it can be called from the
   * worker; ex may be null when validation returned no result.
   */
  private void showValidationWarningLater(final Exception ex, final MapCanvas canvas)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        ErrorDialog.showErrorDialog(ex, canvas.getFrameForDialog(), MessagesBundle.getMessage("Unable_to_validate_features"), MessagesBundle.getMessage("Warning"), 2);
      }
    });
  }

  /**
   * Runs on the event thread with the validation results captured by the worker; its fields are
   * set once by the constructor.
   */
  private class ValidateDialogRunnable implements Runnable
  {
    private MapCanvas canvas = null;
    private GeometrySetLayer layer = null;
    private Hashtable<String, AbstractFeature> invalidFeatures = null;
    private Hashtable<String, String> invFeats = null;
    
    public ValidateDialogRunnable(MapCanvas canvas, GeometrySetLayer layer, Hashtable<String, AbstractFeature> invalidFeatures, Hashtable<String, String> invFeats)
    {
      this.canvas = canvas;
      this.layer = layer;
      this.invalidFeatures = invalidFeatures;
      this.invFeats = invFeats;
    }
    
    public void run()
    {
      // An empty set of invalid results produces an information message instead of the table
      // dialog.
      if (invFeats.size() == 0)
      {
        ErrorDialog.showErrorDialog(null, canvas.getFrameForDialog(), MessagesBundle.getMessage("All_selected_features_are_valid"), MessagesBundle.getMessage("Information"), 1);
      } 
      else
      {
        Layer gsLayer = canvas.getLayerManager().getLayerByTag("targetLayer");
        // The panel receives a data access object from the layer's data source, the indexed set,
        // the invalid features by key, the canvas and the target layer.
        InvalidGeometryPanel ivp = new InvalidGeometryPanel(layer.getDataSource().getDataAccessObject(), ((IndexedGeometrySet)layer.getIndexedDataSet()), invalidFeatures, canvas, ((GeometrySetLayer)gsLayer));
        // The table is filled from the map of key to status text, which holds one row's data for
        // each invalid feature.
        ivp.updateTable(invFeats);
        OlafDialog ivpDlg = new OlafDialog(canvas.getFrameForDialog(), MessagesBundle.getMessage("Invalid_geometries"), ivp, ((float)0.9));
        ivpDlg.setSize(600, 400);
        ivpDlg.setAsCloseSelection(true);
        ivpDlg.setVisible(true);
        ivpDlg.dispose();
        // After the dialog is disposed, the highlights on the target layer are cleared, so no
        // invalid geometry stays highlighted on the map.
        if (gsLayer != null)
        {
          ((GeometrySetLayer)gsLayer).setHighliteGeometries(null);
        }
      }
    }
  }  
}
