package oracle.maps.core;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import oracle.sdovis.edit.util.JGeometryUtil;
import oracle.sdovis.util.ShapeUtil;
import oracle.spatial.geometry.JGeometry;

/**
 * Drawable represents a drawable element for drawing objects. It supports both
 * shapes and points. There are 2 main use cases for utilizing Drawable objects:
 * <ol>
 * <li>Drawing many shapes in a batch
 * <li>Implementing hit-testing functionality
 * </ol>
 * To support both single shapes and shape arrays, you can use the drawable as a
 * linked list by setting the next node of the drawable.
 **/
public class Drawable
{

    // Default point size in pixels.
    protected static int defaultPointSize = 8;

    // Type
    public static final int TYPE_AREA = 1;
    /**
     * Type 0, left by the no-arg constructor, makes the bounds, contains and hitTest methods
     * throw, while draw and fill skip it.
     */
    public static final int TYPE_LINESTRING = 2;
    public static final int TYPE_POINT = 3;
    public static final int TYPE_ORIENTED_POINT = 4;
    public static final int TYPE_IMAGE = 5;

    // Shape and point
    private Shape shape = null;
    private Point2D point = null;

    // Image
    private Image image = null;

    // Oriented point vector
    private double vectorX = 0.0f;
    private double vectorY = 0.0f;

    // Type
    private int type = 0;

    // Link to the next drawable
    private Drawable next = null;

    /**
     * Default constructor.
     */
    public Drawable()
    {
    }

    /**
     * Constructs a drawable from a shape.
     * 
     * @param shape
     *            Shape of area or line string.
     * @param type
     *            Drawable type.
     */
    public Drawable( Shape shape, int type )
    {
        // Set the shape
        setShape( shape, type );
    }

    /**
     * Constructs a drawable from a point.
     * 
     * @param point
     *            Point
     */
    public Drawable( Point2D point )
    {
        // Set the point
        setPoint( point );
    }

    /**
     * Constructs a drawable from an oriented point.
     * 
     * @param point
     *            Point
     * @param vx
     *            X-component of the vector.
     * @param vy
     *            Y-component of the vector.
     */
    public Drawable( Point2D point, double vx, double vy )
    {
        // Assigns the fields directly because setPoint would reset the type to TYPE_POINT.
        this.point = point;
        this.vectorX = vx;
        this.vectorY = vy;

        this.type = TYPE_ORIENTED_POINT;
    }

    /**
     * Constructs a drawable from an image.
     * 
     * @param img
     *            Image
     */
    public Drawable( Image img )
    {
        // Set the image
        image = img;

        // Set type
        type = TYPE_IMAGE;
    }

    /**
     * Returns the shape.
     * 
     * @return Shape or null.
     */
    public Shape getShape()
    {
        return shape;
    }

    /**
     * Returns the point.
     * 
     * @return Point or null.
     */
    public Point2D getPoint()
    {
        return point;
    }

    /**
     * Sets a shape.
     * 
     * @param shp
     *            Shape to set.
     * @param type
     *            Drawable type.
     */
    public void setShape( Shape shp, int type )
    {
        // The type is not checked against the shape. A point type given here makes the point-based
        // branches read the cleared point. The image and vector are left unchanged.
        shape = shp;
        this.type = type;
        point = null;
    }

    /**
     * Sets a point.
     * 
     * @param pt
     *            Point to set.
     */
    public void setPoint( Point2D pt )
    {
        point = pt;
        type = TYPE_POINT;
        shape = null;
    }

    /**
     * Checks for shape.
     * 
     * @return True if this drawable contains a shape.
     */
    public boolean isShape()
    {
        // TYPE_IMAGE is neither a shape nor a point, and every switch below either throws or does
        // nothing for it.
        return type == TYPE_AREA || type == TYPE_LINESTRING;
    }

    /**
     * Checks for point.
     * 
     * @return True if this drawable contains a point.
     */
    public boolean isPoint()
    {
        return type == TYPE_POINT || type == TYPE_ORIENTED_POINT;
    }

    /**
     * Returns the bounding rectangle in float precision.
     * 
     * @return Rectangle2D
     */
    public Rectangle2D getBounds2D()
    {
        // Bounds, contains, hitTest, draw, fill and getLast recurse through next, so stack depth
        // grows with the length of the chain.
        Rectangle2D res = null;
        switch( type )
        {
            case TYPE_AREA:
            case TYPE_LINESTRING:
                res = shape.getBounds2D();
                break;
            case TYPE_POINT:
            case TYPE_ORIENTED_POINT:
                // A point gives a zero-size rectangle at its location, which add still merges into
                // the union.
                res = new Rectangle2D.Double( point.getX(), point.getY(), 0.0f, 0.0f );
                break;
            default:
                throw new UnsupportedOperationException( "Invalid drawable type." );
        }

        // Process the next shape
        if( next != null )
            res.add( next.getBounds2D() );

        return res;
    }

    /**
     * Returns the bounding rectangle.
     * 
     * @return Rectangle
     */
    public Rectangle getBounds()
    {
        Rectangle res = null;
        switch( type )
        {
            case TYPE_AREA:
            case TYPE_LINESTRING:
                res = shape.getBounds();
                break;
            case TYPE_POINT:
            case TYPE_ORIENTED_POINT:
                // The int casts truncate toward zero: (3.7, -2.4) becomes (3, -2).
                res = new Rectangle( (int)point.getX(), (int)point.getY(), 0, 0 );
                break;
            default:
                throw new UnsupportedOperationException( "Invalid drawable type." );
        }

        // Process the next shape
        if( next != null )
            res.add( next.getBounds() );

        return res;
    }

    /**
     * Determines if this drawable or any of the consecutive drawables contain
     * the point with the specified X and Y coordinates. Please note that points
     * contain only themselves. For shapes, "contains" in this more means "inside
     * of".
     * 
     * @param x
     *            X coordinate.
     * @param y
     *            Y coordinate.
     * @return True if this drawable contains the point.
     */
    public boolean contains( double x, double y )
    {
        boolean res = false;

        // Check
        switch( type )
        {
            case TYPE_AREA:
            case TYPE_LINESTRING:
                res = shape.contains( x, y );
                break;
            case TYPE_POINT:
            case TYPE_ORIENTED_POINT:
                // Exact double equality, so a point contains only its own coordinates.
                res = ( point.getX() == x && point.getY() == y );
                break;
            default:
                throw new UnsupportedOperationException( "Invalid drawable type." );
        }

        // Any of the shapes contain the point
        if( res )
            return true;

        // Check for the next shape
        if( next != null )
            res = next.contains( x, y );

        return res;
    }

    /**
     * Determines if this drawable or any of the consecutive drawables contain
     * the specified point. Please note that points
     * contain only themselves. For shapes, "contains" in this more means
     * "inside of".
     * 
     * @param p
     *            Point to check.
     * @return True if this drawable contains the point.
     */
    public boolean contains( Point2D p )
    {
        return contains( p.getX(), p.getY() );
    }

    /**
     * Determines if this drawable or any of the consecutive drawables touches
     * the point p within the specified tolerance.
     * 
     * @param p
     *            The hit point.
     * @param tolerance
     *            The tolerance.
     * @return true if this drawable or any of the consecutive drawables touches
     *         the point.
     */
    public boolean hitTest( Point2D p, double tolerance )
    {
        boolean res = false;

        // Check
        switch( type )
        {
            case TYPE_AREA:
                res = shape.contains( p.getX(), p.getY() );
                break;
            case TYPE_LINESTRING:
                res = shape.contains( p.getX(), p.getY() );
                if( !res )
                {
                    // The window has width and height equal to twice the tolerance: for p = (10, 10) and
                    // tolerance 2 it covers x and y from 8 to 12.
                    Rectangle2D window = new Rectangle2D.Double( p.getX() - tolerance, p.getY() - tolerance, 2 * tolerance, 2 * tolerance );
                    Rectangle2D r2d = shape.getBounds2D();
                    double r2wdt = r2d.getWidth();
                    double r2hgt = r2d.getHeight();
                    // A line whose bounds have no extent is tested through its centre, since it
                    // may not intersect the window as a shape.
                    if( ( r2wdt == 0.0 && r2hgt == 0.0 ) && window.contains( r2d.getCenterX(), r2d.getCenterY() ) )
                    {
                        res = true;
                    }
                    // see if the tolerance rectangle contains or intersects the shape
                    else if( window.contains( r2d ) || ShapeUtil.intersects( shape, window ) )
                    {
                        res = true;
                    }
                }
                break;
            case TYPE_POINT:
            case TYPE_ORIENTED_POINT:
                // A square test on each axis: for p = (10, 10) and tolerance 2, a point at (12, 8)
                // is hit.
                res = ( Math.abs( point.getX() - p.getX() ) <= tolerance && Math.abs( point.getY() - p.getY() ) <= tolerance );
                break;
            default:
                throw new UnsupportedOperationException( "Invalid drawable type." );
        }

        // Any of the shapes contain the point
        if( res )
            return true;

        // Check for the next shape
        if( next != null )
            res = next.hitTest( p, tolerance );

        return res;
    }

    /**
     * Draws the drawable elements on the canvas applying the current settings.
     * 
     * @param g
     *            Graphic context.
     */
    public void draw( Graphics2D g )
    {
        // Images and type 0 draw nothing here instead of throwing.
        switch( type )
        {
            case TYPE_AREA:
            case TYPE_LINESTRING:
                // Draw the shape
                g.draw( shape );
                break;
            case TYPE_POINT:
            case TYPE_ORIENTED_POINT:
                // Draw the point
                g.drawOval( (int)point.getX() - defaultPointSize / 2, (int)point.getY() - defaultPointSize / 2, defaultPointSize,
                        defaultPointSize );
                break;
        }

        if( next != null )
            next.draw( g );
    }

    /**
     * Fills the drawable elements on the canvas applying the current settings.
     * 
     * @param g
     *            Graphic context.
     */
    public void fill( Graphics2D g )
    {
        // Line strings are not filled; only areas and points are.
        switch( type )
        {
            case TYPE_AREA:
                // Fill the shape
                g.fill( shape );
                break;
            case TYPE_POINT:
            case TYPE_ORIENTED_POINT:
                // Fill the point
                g.fillOval( (int)point.getX() - defaultPointSize / 2, (int)point.getY() - defaultPointSize / 2, defaultPointSize,
                        defaultPointSize );
                break;
        }

        if( next != null )
            next.fill( g );
    }

    /**
     * Sets the next drawable object in the chain. This makes the drawable
     * behave like a linked list for aggregating multiple shapes and points. If
     * the next drawable has already another drawable set as next, that
     * drawable will also get drawn (and so on).
     * 
     * @param dr
     *            Drawable or null.
     */
    public void setNext( Drawable dr )
    {
        next = dr;
    }

    /**
     * Gets the next drawable in the chain.
     * 
     * @return Drawable or null.
     */
    public Drawable getNext()
    {
        return next;
    }

    /**
     * Gets the last drawable in the chain.
     * 
     * @return Drawable
     */
    public Drawable getLast()
    {
        // Check for the next shape
        if( next != null )
            return next.getLast();

        // This is the last
        return this;
    }

    public static int getDefaultPointSize()
    {
        return defaultPointSize;
    }

    public static void setDefaultPointSize( int defaultPointSize )
    {
        // Static, so this changes the point size for every Drawable drawn afterwards.
        Drawable.defaultPointSize = defaultPointSize;
    }

    public int getType()
    {
        return type;
    }

    public double getVectorX()
    {
        return vectorX;
    }

    public double getVectorY()
    {
        return vectorY;
    }
    
    public static Drawable createDrawable(JGeometry geom, AffineTransform at)
    {
        // Returns null for a null geometry, a failed transform, or a geometry with no elements;
        // otherwise each element becomes one node in the chain.
        if (geom == null)
        {
            return null;
        }
        
        Drawable head = null;
        Drawable prev = null;
        
        JGeometry newGeom = geom;

        // Perform transform only if AffineTransform is not identity
        if( at != null && !at.isIdentity() )
        {
            try 
            {
                newGeom = JGeometryUtil.transformGeometry(geom, at);
            } 
            catch (Exception ex)
            {
             ex.printStackTrace();
             return null;
            }
        }

        JGeometry[] elements = newGeom.getElements();
        for (int i = 0; i < elements.length; i++)
        {
            Drawable dr = null;
            
            // Check the geometry type
            int gt = elements[i].getType();
            
            // Handle point and oriented point
            if (gt == JGeometry.GTYPE_POINT) 
            {
                Point2D p2 = elements[i].getJavaPoint();
                if (elements[i].isOrientedPoint())
                {
                    // The orientation vector follows the point's coordinates: with 2 dimensions,
                    // ords holds x, y, vx, vy and the vector is ords[2], ords[3].
                    double[] ords = elements[i].getOrdinatesArray();
                    int dim = elements[i].getDimensions();
                    dr = new Drawable(p2, ords[dim], ords[dim+1]);
                }
                else 
                {
                    dr = new Drawable(p2);
                }
            }
            else
            {
                Shape shp = elements[i].createShape();
                // Every element type other than point and polygon is treated as a line string.
                int type = TYPE_LINESTRING;
                if (gt == JGeometry.GTYPE_POLYGON) type = TYPE_AREA;
                dr = new Drawable(shp, type);
            }

            if (prev != null)
            {
                prev.setNext(dr);
            }
            else 
            {
                head = dr;
            }
            
            prev = dr;
        }
        
        return head;
    }

    /**
     * Creates a drawable from the specified JGeometry array, chaining the
     * drawables created for each geometry.
     * 
     * @param geoms
     *            JGeometry array.
     * @param at
     *            Affine transform, optional.
     * @return Drawable.
     */
    public static Drawable createDrawable( JGeometry[] geoms, AffineTransform at )
    {
        if (geoms == null || geoms.length == 0) return null;
        
        Drawable drawable = null;
        Drawable last = null;
        
        for (int i = 0; i < geoms.length; i++)
        {
            // Null results are skipped, so a failed geometry leaves no gap in the chain.
            Drawable dr = createDrawable(geoms[i], at);
            if (dr != null)
            {
                if (drawable == null)
                {
                    drawable = dr;
                }
                
                if (last != null)
                {
                    last.next = dr;
                }

                // Each geometry may produce several nodes, so the tail of its whole chain is found
                // before the next geometry is linked.
                last = dr.getLastDrawable();
            }
        }

        return drawable;
    }

    /**
     * Iterative variant of getLast.
     * 
     * @return The last element in a drawable chain. This method will return this if it's the last element in
     * the chain.
     */
    private Drawable getLastDrawable()
    {
        // Iterative, so finding the end of a long chain does not deepen the stack as getLast does.
        Drawable last = this;
        while (last.next != null)
        {
            last = last.next;
        }
        
        return last;
    }
}
