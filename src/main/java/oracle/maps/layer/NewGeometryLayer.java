/*
 * Holds a shape being drawn or edited on the map canvas and paints it with vertex handles, a
 * cursor marker, a snap marker and an animated dashed ghost segment. setShape wraps the shape in a
 * Drawable and rebuilds the vertex list from its path. render then draws the shape, the ghost, the
 * vertexes, the cursor and the snap point, in that order. While a layer tagged "targetLayer"
 * exists, isMyEvent accepts every non-wheel event and handleTheEvent passes mouse events to the
 * tool given to setTool. update advances the ghost stroke's animation, and change listeners are
 * kept in an EventListenerList and notified by fireStateChanged.
 */
package oracle.maps.layer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import oracle.maps.core.Drawable;
import oracle.maps.core.Layer;
import oracle.maps.core.MapCanvas;
import oracle.maps.core.MapUndoManager;
import oracle.maps.graphics.AnimatedStroke;
import oracle.maps.layer.ui.ShapeDrawingLayer;
import oracle.maps.tools.Tool;

public class NewGeometryLayer extends BasicLayer implements ShapeDrawingLayer
{
  /**
   * Null until setShape is called; clear sets it back to null, after which getShape returns null
   * and render empties the vertex list.
   */
  private Drawable drawable = null;
  
  /**
   * Handle positions taken from the shape's path coordinates and truncated to int; rebuilt by
   * buildVertexes and left empty for rectangles.
   */
  private Vector<Point>  vertexes = new Vector<Point>();    // geometry vertexes

  /**
   * Set by callers through setCursorPoint and reset to null on every event isMyEvent sees, except
   * wheel events.
   */
  private Point cursorPoint = null;         // cursor point
  private Point snapPoint = null;           // snap point over vertex/segment

  private Point lastPointClicked = null;    // stores the last point clicked (scr)
  private Point2D lastWCPointClicked = null;    // stores the last point clicked (wc)

  private Color lineColorBorder = new Color(0xC7, 0, 0);
  private Stroke lineBorderStroke = new BasicStroke( 2f );
  
  private Color vertexColorCenter = new Color(0, 0, 0xFF, 0xFF);
  private Color vertexColorBorder = new Color(0, 0, 0xFF);
  private Color snapColorCenter = new Color(0xFF, 0, 0, 0xFF);
  private Color snapColorBorder = new Color(0xFF, 0, 0);  

  private Stroke vertexBorderStroke = new BasicStroke( 2f );

  /**
   * Supplies both the colour and the stroke used for the ghost segment; the constructor makes it
   * yellow, 3 wide, dashed 4 on and 4 off, and update moves the dash.
   */
  private AnimatedStroke  ghostAnimatedStroke = null;
  private Drawable ghostSegment = null;

  private MapUndoManager undoManager = null;

  /**
   * Must be set before a mouse event reaches handleTheEvent, which calls it without a null check.
   */
  private Tool tool = null;

  private EventListenerList listenerList = new EventListenerList();
  
  public NewGeometryLayer(MapCanvas canvas)
  {
    super(canvas);

    // Only a default, so a name set later through the layer properties takes precedence.
    properties.setDefaultProperty("oracle.maps.core.Layer.name", "New Geometry Layer");  

    ghostAnimatedStroke = new AnimatedStroke( Color.yellow );
    ghostAnimatedStroke.setDash( new float[] { 4f, 4f } );
    ghostAnimatedStroke.setWidth( 3f );
  }

/*********************************************************************************
 *
 * ShapeDrawingLayer interface methods
 *
*********************************************************************************/


  public void setShape( Shape shape )
  {
    // An existing Drawable is reused and only its shape is replaced.
    if( drawable == null )
      drawable = new Drawable();
    
    drawable.setShape( shape, 2 );
    // Rebuilding here keeps the vertex handles in step with the new shape.
    buildVertexes();
  }

  /**
   * Only the shape, handles and markers are reset; the ghost segment and the tool are kept.
   */
  public void clear()
  {
    vertexes.clear();
    drawable = null;
    cursorPoint = null;
    snapPoint = null;
  }

  public Shape getShape()
  {
    if( drawable == null )
      return null;
    return drawable.getShape();
  }

  public void setCursorPoint( Point pt )
  {
    cursorPoint = pt;
  }

  public void setSnapPoint( Point pt )
  {
    snapPoint = pt;
  }

  /**
   *  Called when a shape is completed.
   *
   */
  public void shapeCompleted( MouseEvent e )
  {

  }

  public Point2D getSnapPoint( Point2D point )
  {
    // Returns the given point unchanged, so this layer applies no snapping of its own.
    return point;
  }

/*********************************************************************************
 *
 * Layer (the class) methods
 *
*********************************************************************************/


  /**
   * Event handler
   * Returns true if the layer will handle the event, which is the case
   * for every non mouse wheel event while the canvas has a target layer.
   *
   */
  public boolean isMyEvent(EventObject evt)
  {
    // Wheel events are refused before cursorPoint is touched, so scrolling leaves the cursor
    // marker in place.
    if( evt instanceof MouseWheelEvent )
      return false;

    // Every other event clears the cursor marker, even one refused below; the tool can set it
    // again while handling the event.
    cursorPoint = null;
    
    if( canvas == null )
      return false;
    // Acceptance depends only on some layer carrying the "targetLayer" tag, not on the event's
    // position or kind.
    Layer targetLayer = canvas.getLayerManager().getLayerByTag( "targetLayer" );
    if( targetLayer == null )
      return false;

    return true;
  }

  public void handleTheEvent(EventObject evt)
  {
    // Non-mouse events accepted by isMyEvent are dropped here.
    if( evt instanceof MouseEvent )
      tool.handleEvent( evt );
  }

/*********************************************************************************
 *
 * Layer (the class) methods
 *
*********************************************************************************/

    /**
     * Render the layer (draw it) onto provided graphics object.
     *
     */
    public long render(Graphics2D g)
    {
      if( ( drawable != null )
           && ( drawable.getShape() != null ) )
      {
        // Rectangles get a translucent box and no handles, since buildVertexes leaves the list
        // empty for them.
        if( drawable.getShape() instanceof Rectangle2D )
        {
          Shape draw = null;
          draw = drawable.getShape();

          // Both passes use blue: the fill at 25% opacity and the outline at 40%.
          final float BOX_BORDER_ALPHA = 0.4f;
          final float BOX_BKGND_ALPHA = 0.25f;

          // Saved and restored below so that the ghost and the handles drawn later are not made
          // translucent.
          Composite origComposite = g.getComposite();

          g.setColor( Color.BLUE );

          g.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, BOX_BKGND_ALPHA ) );
          g.fill( draw );
          g.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, BOX_BORDER_ALPHA ) );
          g.draw( draw );

          g.setComposite( origComposite );

        }
        else
        {
          // render shape
          g.setColor( lineColorBorder );
          // This stroke stays set on g afterwards; the ghost and drawPoint each set their own
          // stroke.
          g.setStroke( lineBorderStroke );
          drawable.draw( g );
        }
      }
      else
      {
        // With no shape, leftover handles are dropped so none are drawn without a shape.
        vertexes.clear();
      }

      // draw ghost
      if( ghostSegment != null )
      {
        // Colour and stroke are read again on each render so the dash offset moved by update shows
        // up.
        g.setColor( ghostAnimatedStroke.getColor() );
        g.setStroke( ghostAnimatedStroke.getStroke() );
        ghostSegment.draw( g );
      }
      
      // draw vertexes
      if( vertexes.size() > 0 )
      {
        for( int i = 0; i < vertexes.size(); i ++ )
        {
          drawPoint( g, vertexes.get( i ), false );
        }
      }
 
      // draw the editing cursor
      if( cursorPoint != null )
      {
        // The cursor uses the vertex colours; the snap point is drawn last, in red, on top of
        // everything else.
        drawPoint( g, cursorPoint, false );
      }
      // draw the snap point
      if( snapPoint != null )
      {
        drawPoint( g, snapPoint, true );
      }

     // Always returns 0 rather than a measured draw time.
     return 0;
    }

  /**
   * Draws a ring with a small cross at its centre. For point (100,50) the oval box is at (94,44),
   * 12 by 12, and the crosses run (97,50)-(102,50) and (100,47)-(100,52) after int truncation.
   */
  private void drawPoint( Graphics2D g, Point point, boolean isSnapPoint )
  {
    if( point == null )
      return;

    // Only the antialiasing hint is restored at the end; the colour and stroke set here stay on g.
    Object previousAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
    if( ! isSnapPoint )
      g.setColor( vertexColorBorder );
    else
      g.setColor( snapColorBorder );

    g.setStroke( vertexBorderStroke );

    double cx = point.getX();
    double cy = point.getY();

    // vertex handle dimensions
    double w = 8;
    double h = 8;

    g.drawOval( ( int )( cx - w * 0.5 - 2 ), ( int )( cy - h * 0.5 - 2 ),
                ( int )( w + 4 ), ( int )( h + 4 ) );

    if( ! isSnapPoint )
      g.setColor( vertexColorCenter );
    else
      g.setColor( snapColorCenter );
  
    g.setStroke( lineBorderStroke );

    g.drawLine( ( int )( cx - 2.5 ), ( int )cy, ( int )( cx + 2.5 ), ( int )cy );
    g.drawLine( ( int )cx, ( int )( cy - 2.5 ), ( int )cx, ( int )( cy + 2.5 ) );

    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, previousAntialiasing );
  }

  /**
   * Adds a listener to the list that's notified each time a change
   * to the layer occurs.
   *
   * @param l  the ChangeListener to add
   * @see #removeChangeListener
   */
  public void addChangeListener(ChangeListener l)
  {
    listenerList.add(ChangeListener.class, l);
  }


  /**
   * Removes a ChangeListener from the layer's listener list.
   *
   * @param l the ChangeListener to remove
   * @see #addChangeListener
   */
  public void removeChangeListener(ChangeListener l)
  {
    listenerList.remove(ChangeListener.class, l);
  }


  protected void fireStateChanged()
  {
    // getListenerList returns class and listener pairs side by side, so the loop steps back two at
    // a time from the last pair and notifies the most recently added listener first; one
    // ChangeEvent is created lazily and shared by all listeners.
    Object[] listeners = listenerList.getListenerList();
    ChangeEvent changeEvent = null;
    for( int i = listeners.length-2; i >= 0; i-=2)
    {
      if( listeners[i] == ChangeListener.class )
      {
        if( changeEvent == null )
          changeEvent = new ChangeEvent(this);

        ( (ChangeListener)listeners[i+1] ).stateChanged( changeEvent );
      }
    }
  }

  public Point getLastPointClicked()
  {
    return lastPointClicked;
  }

  public Point2D getLastWCPointClicked()
  {
    return lastWCPointClicked;
  }

  /**
   * Builds the handle list from the shape's path with no transform applied. A move or line step
   * adds its end point, a quadratic step adds its end point, and a cubic step adds its second
   * control point and its end point; a close step adds nothing. A path move(0,0), line(10,0),
   * line(10,10), close gives three handles.
   */
  private void buildVertexes()
  {
    vertexes.clear();

    
    if( (drawable == null )
         || ( drawable.getShape() == null ) 
         || ( drawable.getShape() instanceof Rectangle2D ) )
      return;
    
    PathIterator pi =  drawable.getShape().getPathIterator( null );
    
    // A path normally starts with a move, which sets this flag, so the branches that add a first
    // control point only run for a path that starts with a curve.
    boolean foundFirst = false;
    double[] seg = new double[6];
    double x1 = 0f;
    double y1 = 0f;
    double xk = 0f;
    double yk = 0f;

    while( ! pi.isDone() )
    {
      switch( pi.currentSegment( seg ) )
      {
        case( PathIterator.SEG_MOVETO ):
        case( PathIterator.SEG_LINETO ):
        {
            if( ! foundFirst )
                foundFirst = true;

            xk = seg[0];
            yk = seg[1];
            vertexes.add( new Point( ( int )xk, ( int )yk ) );
            break;
        }
        case( PathIterator.SEG_QUADTO ):
        {
            if( ! foundFirst )
            {
                x1 = seg[0];
                y1 = seg[1];
                vertexes.add( new Point( ( int )x1, ( int )y1 ) );
                foundFirst = true;
            }
            xk = seg[2];
            yk = seg[3];
            vertexes.add( new Point( ( int )xk, ( int )yk ) );
            break;
        }
        case( PathIterator.SEG_CUBICTO ):
        {
            if( ! foundFirst )
            {
                x1 = seg[0];
                y1 = seg[1];
                vertexes.add( new Point( ( int )x1, ( int )y1 ) );
                foundFirst = true;
            }
            xk = seg[2];
            yk = seg[3];
            vertexes.add( new Point( ( int )xk, ( int )yk ) );
            xk = seg[4];
            yk = seg[5];
            vertexes.add( new Point( ( int )xk, ( int )yk ) );
            break;
        }
      }
      pi.next();
    }
  }
  
  /**
   * A null shape removes the ghost; any other shape is wrapped as a line string, so it is drawn as
   * an outline and never filled.
   */
  public void setGhostSegment( Shape shape )
  {
    if( shape == null )
      ghostSegment = null;
    else
      ghostSegment = new Drawable( shape, Drawable.TYPE_LINESTRING );
  }

  /**
   * Only advances the animation; any repaint has to be triggered by the caller.
   */
  public void update( long elapsedTime )
  {
    // update animated stroke
    ghostAnimatedStroke.update( elapsedTime );
  }

  public void setTool( Tool tool )
  {
    this.tool = tool;
  }
}
