package oracle.maps.layer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.EventObject;
import java.util.List;
import java.util.Vector;

import javax.swing.event.EventListenerList;

import oracle.maps.core.Drawable;
import oracle.maps.core.GeoObject;
import oracle.maps.core.Layer;
import oracle.maps.core.MapCanvas;
import oracle.maps.core.MapRegionEvent;
import oracle.maps.graphics.AnimatedStroke;
import oracle.maps.tools.Tool;
import oracle.maps.tools.VertexMoveTool;
import oracle.maps.tools.VertexRemoveTool;
import oracle.maps.util.DynamicVertexSet;
import oracle.maps.util.PropertySupportObject;
import oracle.maps.util.TransformUtils;
import oracle.spatial.geometry.JGeometry;

/**
 * Overlay layer for the current selections. It draws animated outlines, highlighted geometries,
 * the snap point, vertex handle boxes and the drag box. Every event is also passed to the current
 * tool.
 */
public class ActiveFeaturesLayer extends BasicLayer {

	/*
	 * Vertex handles used for vertex tools
	 */
	protected DynamicVertexSet vertexHandles = new DynamicVertexSet(4.0);
	private GeoObject vertexFeature = null;

	private Stroke simpleStroke = new BasicStroke(1.0f);
	private Color activeVertexColorCenter = new Color(0x01,0x6b,0xb1,0xff);
	private Stroke activeVertexBorderStroke = new BasicStroke(2.0f);

	//Drawing and rendering of a line for edit
	private int activeVertex = -1;
	private AnimatedStroke animatedStroke = null;
	private AnimatedStroke nontargetAnimatedStroke = null;
	private AnimatedStroke highliteAnimatedStroke = null;

	private JGeometry highliteGeoms[] = null;
	
	
	//Snap point and handling of following as well as sticking to a point
	private  Point2D snapPoint = null;

	private Color snapVertexColorCenter = new Color(0x00,0x00,0xff,0xff);
	private Color snapVertexColorBorder = new Color(0x00,0x00,0xff);
	private Stroke snapVertexBorderStroke = new BasicStroke(2.0f);

	//Visualization of selection rectangle
	private Rectangle2D dragBox = null;

	private EventListenerList listenerList = new EventListenerList();
	private Tool tool = null;

	public ActiveFeaturesLayer(MapCanvas canvas) {
		super(canvas);
		
		properties.setDefaultProperty("oracle.maps.core.Layer.name", "Active Features Layer");

		//Find the drawing tools layer and reuse its properties
		
		if (canvas != null) {
			Layer l;
			l = canvas.getLayerManager().getLayerByTag("drawingToolsConfigLayer");
			// When the drawing tools config layer exists, this layer shares that layer's property
			// object. From then on, getProperty and setProperty here read and write the shared
			// object.
			if ((l != null) && l.getProperties() instanceof PropertySupportObject) {
				properties = (PropertySupportObject) l.getProperties();
			}
		}
		
		// Target selections get a thin 2/2 dash. Non-target selections and highlighted elements
		// get a wider (3) 4/4 dash. render may override these colours from the configuration.
		animatedStroke = new AnimatedStroke(Color.magenta);
		animatedStroke.setDash(new float[] {2, 2});

		nontargetAnimatedStroke = new AnimatedStroke(Color.yellow);
		nontargetAnimatedStroke.setDash(new float[] {4, 4});
		nontargetAnimatedStroke.setWidth(3);

		highliteAnimatedStroke = new AnimatedStroke(Color.red);
		highliteAnimatedStroke.setDash(new float[] {4, 4});
		highliteAnimatedStroke.setWidth(3);
	}

	public GeoObject getActiveFeature() {
		return vertexFeature;
	}

	public boolean handleEvent(EventObject evt) {
		boolean propagate = true;

		//Handle events to draw vertexes for editing
		if (evt instanceof MouseEvent) {
			MouseEvent e = (MouseEvent) evt;
			int id = e.getID();

			List<GeoObject> hits;

			if (id == MouseEvent.MOUSE_MOVED) {
				//Hit test for vertex feature, must hit it to draw & manipulate it
				hits = hitTest(e.getX(), e.getY(), 0);
				// If nothing is hit, vertexFeature keeps the last feature hit. Handles keep
				// following that feature until another one is hit.
				if (hits.size() > 0) {
					vertexFeature = hits.get(0);
				}

				AffineTransform xfm = canvas.getViewportTransform();


				// Create vertex handles based on active feature
				if (vertexFeature != null) {
					// The drawable is taken without a transform, so it is in data units. That is
					// why the mouse point is inverse-transformed below.
					Drawable d = vertexFeature.getDrawable(null);

					Point2D p = new Point2D.Double(e.getX(), e.getY());
					
					double tolerance = 1.22;
					double boxWidth = 4;
					
					Layer l;
					l = canvas.getLayerManager().getLayerByTag("vertexToolsConfigLayer");
					if ((l != null) && l.getProperties() instanceof PropertySupportObject) {
						// The box size is read in pixels and must be an integer string, or
						// parseInt throws.
						boxWidth = Integer.parseInt(l.getProperties().getProperty("oracle.maps.tools.configurable.VertexToolsConfigurable.vertexBoxSize"));

					}
				    try {
				    	AffineTransform inv = xfm.createInverse();
				    	inv.transform(p, p);

				    	// The 45-pixel tolerance and the box size are converted to data units
				    	// through the inverse viewport transform. If the transform cannot be
				    	// inverted, the defaults above are kept and p stays in pixels.
				    	tolerance = TransformUtils.transformMagnitude(45, inv);
				    	boxWidth = TransformUtils.transformMagnitude(boxWidth, inv);
					} catch (NoninvertibleTransformException ex) {
						ex.printStackTrace();
					}
				    
				    vertexHandles.setBoxWidth(boxWidth);
				    vertexHandles.createVertexHandles(d, p, (float) tolerance);

					// render skips the box at this index.
					activeVertex = vertexHandles.hitTest(p.getX(), p.getY());
				}
			}
		}

		// The tool sees every event, including the mouse move that rebuilt the handles. Its answer
		// decides propagation. With no tool, the result is always true.
		if (tool != null) {
			propagate = tool.handleEvent(evt);
		}

		return propagate;
	}

	public void mapRegionChanged(MapRegionEvent e) {
		// Handles, active vertex and snap point are dropped whenever the view changes. Handles are
		// rebuilt on the next mouse move.
		vertexHandles.clear();
		activeVertex = -1;
		snapPoint = null;
	}

	public void update(long elapsedTime) {
		//Update any animated strokes
		animatedStroke.update(elapsedTime);
		nontargetAnimatedStroke.update(elapsedTime);
		highliteAnimatedStroke.update(elapsedTime);
	}

	public long render(Graphics2D g) {
		Layer l;
		List<GeoObject> selected = canvas.getLayerManager().getAllSelections();
		// With no selection, no snap point and no drag box, nothing at all is drawn: no
		// highlights or handles.
		if (selected.size() == 0 && dragBox == null && snapPoint == null) return 0;

		AffineTransform xfm = canvas.getViewportTransform();
		Color c = null;

		//Find target layers; the layers of selected
        //features not on the target layer should
        //be drawn a little differently
		Layer targetLayer = canvas.getLayerManager().getLayerByTag("targetLayer");

		//Selected features are drawn with an animated stroke;
		//colors may be overridden by the configuration properties
		l = canvas.getLayerManager().getLayerByTag("featureSelectionConfigLayer");
		// Config colours are set onto the strokes and stay set. A missing or undecodable value
		// keeps the previous colour.
		if ((l != null) && l.getProperties() instanceof PropertySupportObject) {
			c = decodeColor(l.getProperties().getProperty("oracle.maps.tools.configurable.FeatureSelectionConfigurable.targetFeatureColor"));
			if (c != null) {
				animatedStroke.setColor(c);
			}
			c = decodeColor(l.getProperties().getProperty("oracle.maps.tools.configurable.FeatureSelectionConfigurable.nontargetFeatureColor"));
			if (c != null) {
				nontargetAnimatedStroke.setColor(c);
			}
			
			c = decodeColor(l.getProperties().getProperty("oracle.maps.tools.configurable.FeatureSelectionConfigurable.featureElementColor"));
			if (c != null) {
				highliteAnimatedStroke.setColor(c);
			}
		} 

		// Draw selected, could be multiple?
		GeoObject vmo = null;
		for (GeoObject selectedObj : selected) {
			//Draw differently if we know there's a target layer and the selection
			//is not on it
			if ((targetLayer != null) && (selectedObj.getLayer() != targetLayer)) {
				g.setColor(nontargetAnimatedStroke.getColor());
				g.setStroke(nontargetAnimatedStroke.getStroke());
			} else {
				g.setColor(animatedStroke.getColor());
				g.setStroke(animatedStroke.getStroke());
			}
			//Might be the associated geometry is being updated.
			//In this case, use the new geometry for drawing selection
			if ((tool instanceof VertexMoveTool) && ((targetLayer == null) || (selectedObj.getLayer() == targetLayer))) {
				vmo = ((VertexMoveTool) tool).getCurrentGeomObject();
				if (vmo != null) {
					selectedObj = vmo;
				}
			}

			Drawable d = selectedObj.getDrawable(xfm);
			if (d != null) d.draw(g);
		}
		
		//Draw any geometry elems in highlited geometries, e.g., problem elements
		//for relation constraints
		if (highliteGeoms != null && highliteGeoms.length > 0) {
			g.setColor(highliteAnimatedStroke.getColor());
			g.setStroke(highliteAnimatedStroke.getStroke());
			for (int hg = 0; hg < highliteGeoms.length; hg++) {
				Drawable ghdraw = Drawable.createDrawable(highliteGeoms[hg], xfm);
				if (ghdraw != null) {
					ghdraw.draw(g);
				}
			}
		}

		if (snapPoint != null) {
			drawSnapPoint(g);
		}

		//Draw the vertex handle target boxes if any
		//Only do if the show vertexes property is true
		Boolean showVertexes = new Boolean(true);

		l = canvas.getLayerManager().getLayerByTag("vertexToolsConfigLayer");
		if ((l != null) && l.getProperties() instanceof PropertySupportObject) {
			// new Boolean(String) is true only for "true" in any case. A missing or other value
			// hides the handles. The default of true applies only when the config layer is absent.
			showVertexes = new Boolean(l.getProperties().getProperty("oracle.maps.tools.configurable.VertexToolsConfigurable.showVertexes"));
		} 

		if (showVertexes && (vertexHandles.size() > 0)) {
			if ((l != null) && l.getProperties() instanceof PropertySupportObject) {
				c = decodeColor(l.getProperties().getProperty("oracle.maps.tools.configurable.VertexToolsConfigurable.vertexBoxColor"));
				if (c != null) {
					g.setColor(c);
				} else {
					g.setColor(Color.blue);
				}
			} else {
				g.setColor(Color.blue);
			}
			g.setStroke(simpleStroke);
			Rectangle2D[] boxes = vertexHandles.getBoxes(xfm);
			Color boxColor = g.getColor();

			for (int i = 0; i < boxes.length; i++) {
				// The active vertex is drawn with drawActiveVertex instead of a plain box.
				if(i != activeVertex) {
					g.draw(boxes[i]);
				} else {
					drawActiveVertex(g, boxes[i]);
					g.setColor(boxColor);
				}
			}
		}

		//Draw the drag (selection) box if any
		if (dragBox != null) {
			final float BOX_BORDER_ALPHA = 0.4f;
			final float BOX_BKGND_ALPHA = 0.4f;
			
			// Fill and border both use 40% alpha. The original composite is restored so later
			// drawing is not translucent.
			Composite origComposite = g.getComposite();

			g.setColor(Color.BLUE);
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, BOX_BKGND_ALPHA));
			g.fill(dragBox);
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, BOX_BORDER_ALPHA));
			g.draw(dragBox);
			g.setComposite(origComposite);
		}

		return 0;
	}

	private void drawActiveVertex(Graphics2D g, Rectangle2D box) {
		// Save the caller's antialiasing hint and put it back at the end.
		Object aa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		//The active color border indicates which operator
		if(tool instanceof VertexRemoveTool) {
			g.setColor(Color.red);
		} else {
			g.setColor(Color.green);
		}

		g.setStroke(activeVertexBorderStroke);
		double cx = box.getCenterX();
		double cy = box.getCenterY();
		double w = box.getWidth();
		double h = box.getHeight();
		// The ring sits 2 px outside the box on every side. For example, an 8x8 box gets a 12x12
		// oval.
		g.drawOval((int) (cx - w*.5 - 2), (int) (cy - h*.5 - 2), (int)(w + 4), (int)(h + 4) );


		g.setColor(activeVertexColorCenter);
		g.setStroke(simpleStroke);

        // Draw the actual vertex coordinate
        g.drawLine((int)(cx-2.5), (int)cy, (int)(cx+2.5), (int)cy);
        g.drawLine((int)cx, (int)(cy-2.5), (int)cx, (int)(cy+2.5));

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
	}

	private void drawSnapPoint(Graphics2D g) {
		if(snapPoint == null) return;

		Object aa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		Color color = getColorProperty("oracle.maps.tools.configurable.DrawToolsConfigurable.snapBorderColor");
		g.setColor(color);
		g.setStroke(snapVertexBorderStroke);

		Point2D p = new Point2D.Double();
		// transform the snap point to pixel coordinates
		canvas.getViewportTransform().transform(snapPoint, p);

		// draw a circle around the snap point
		double cx = p.getX();
		double cy = p.getY();

		// The snap marker has a fixed size: an 8 px circle plus the 2 px margin gives a 12x12
		// oval, with a 5 px cross at the centre.
		double w = 8;
		double h = 8;

		g.drawOval((int) (cx - w * .5 - 2), (int) (cy - h * .5 - 2),
				(int) (w + 4), (int) (h + 4));

		g.setColor(snapVertexColorCenter);
		g.setStroke(simpleStroke);

		// Draw the actual vertex coordinate
		g.drawLine((int) (cx - 2.5), (int) cy, (int) (cx + 2.5), (int) cy);
		g.drawLine((int) cx, (int) (cy - 2.5), (int) cx, (int) (cy + 2.5));

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
	}

	public List<GeoObject> hitTest(int x, int y, int d) {
		List<GeoObject> result = new Vector<GeoObject>();
		List<GeoObject> selected = canvas.getLayerManager().getAllSelections();
		
		AffineTransform xfm = canvas.getViewportTransform();

		//Only hit test against selections on the target layer
		Layer targetLayer = canvas.getLayerManager().getLayerByTag("targetLayer");

		for (GeoObject f : selected) {
			// Layers are compared by identity. When no target layer exists, every selection
			// passes.
			if ((targetLayer != null) && (f.getLayer() != targetLayer)) continue;
			
			Drawable dr = f.getDrawable(xfm);
			if (dr != null) {
				// The drawable uses the viewport transform, so (x, y) and the tolerance of 3 are
				// in pixels.
				if (dr.hitTest(new Point2D.Double(x, y), 3)) {
					result.add(f);
				}
			}
		}

		return result;
	}

	public DynamicVertexSet getVertexHandles() {
		return vertexHandles;
	}

	public int getActiveVertex() {
		return activeVertex;
	}
	public void setActiveVertex(int activeVertex) {
		this.activeVertex = activeVertex;
	}

	public Point2D getSnapPoint() {
		return snapPoint;
	}
	public void setSnapPoint(Point2D snap) {
		this.snapPoint = snap;
	}

	public void setDragBox(Rectangle2D box) {
		this.dragBox = box;
	}
	
	public void setHighliteGeometries(JGeometry[] geoms) {
		this.highliteGeoms = geoms;
	}

	public void setTool(Tool tool) {
		this.tool = tool;
	}

	//Two color related helpers
	private Color getColorProperty(String property) {
		return decodeColor(getProperty(property));
	}
	
	private Color decodeColor(String color) {
		Color c = null;

		if (color == null) return null;
		
		try {
			Integer i;
			
			// Integer.decode accepts decimal, "0x" or "#" hex, and leading-0 octal. Color(int)
			// uses the low 24 bits as RGB and is always opaque. Any parse failure yields null, so
			// callers fall back.
			i = Integer.decode(color);
			c = new Color(i.intValue());
		} catch (Exception ex) {
			c = null;}
		
		return c;
	}
}
