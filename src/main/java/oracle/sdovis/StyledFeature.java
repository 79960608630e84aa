package oracle.sdovis;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.logging.Logger;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.RenderingRule;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.style.Style;
import oracle.sdovis.text.AnnotationText;
import oracle.sdovis.util.DoubleGeneralPath;
import oracle.sdovis.util.ShapeUtil;

/**
 * <p>SDOVis's default feature representation.</p>
 */
public class StyledFeature implements Cloneable, Serializable,  StyledFeatureI            
{            
    /** Logger */
    private static Logger log = LogFactory.getLogger (LogFactory.LoggerEnum.SDOVIS);

    /** Geometry type for this feature. It can be point or line&polygon. */
    int gType = 0;
    
    /** Normal shape representation (line or polygon). */
    Shape shape = null;
    
    /** Flag to indicate if the geometry is simplified or not 
     * for new instances, shape simplification is on by default */
    boolean shapeSimplified = true;    
    
    /** Point representation */
    Point2D point = null;
    
    /** Label for this feature */
    String label = null;
    
    /** Translated label. */
    String translatedLabel = null;
    
    /** ID for this feature. */
    String id = null;
    
    /** Data source */
    String dataSource = null;
        
    /** Custom data from application */
    Object appData = null;
    
    /** Points to the feature style for this feature */
    Style featureStyle = null;
    
    /** Name of the feature style for this feature */
    String featureStyleName = null;    
    
    /** Name of label style */
    String labelStyleName = null;
    
    /** Label style for this feature */
    Style labelStyle = null;
    
    /** Force label to show even it is not selected */
    boolean forceLabel = false;
    
    /** Fixed SVG label flag */
    boolean fixedSVGLabel = false;
    
    /** Size of SVG markers */
    int markerStyleSize = 0;

    /** Orientation of the SVG marker */
    double markerStyleOrientation = 0.0;
        
    /** Radius value(s) (if relevant). */
    double[] radius = null;
    
    /** Original radius value(s) (if relevant). */
    double[] originalRadii = null;
    
    /** Another custom field */
    double customField1 = 0.0;
    
    /** Values of the renderable fields. */
    Field[] renderableValues = null;
    
    /** Values of the identifiable fields. */
    Field[] identifiableValues = null;

    /** this point is used for lable/text position */
    Point2D lblPoint = null;
    
    // member variables for SVG layout
    
    /** cached MBR of the geometry shape */
    transient Rectangle2D shpMBR = null;
    
    /** Theme name */
    String themeName = null;
    
    /**
     * Stores Shape MBRs of individual components of a multi-pointed feature.
     */
    Rectangle2D[] mtptShpMBRs = null;

    /** The HTML info string for SVG renderer */
    String infoStr = null;

    /** SVG id for SVG renderer */
    String svgId = null;
    
    /** Geometry */
    JSDOGeometry geom = null;
    
    /** specifies whether the feature should be selectable by the SVG renderer */
    boolean selectableInSVG = false;
    
    /** onClick handler */
    String onClick = null;

    /** onMouseMove handler */
    String onMouseMove = null;

    /** onMouseOver handler */
    String onMouseOver = null;
  
    /** onMouseOut handler */
    String onMouseOut = null;
  
    /** array of the RenderingRule objects for this Feature */
    RenderingRule renderRules[] = null;
  
    /** a meta information string */
    String nsdpMetaInfo = null;

    /** allow naked points for the SVG renderer */
    boolean allowNakedPoints = true;
    
    /** is rendered label as oriented point? */
    boolean labelAsOPoint = false;
        
    /**
     * Element position identifies z-order of this graphic object. The value
     * indicates the position within the list of other graphic objects in the
     * same layer.
     */
    int elementPosition = 0;
    
    /**
     * This is not written by writeObject, so it reads back as false.
     */
    boolean isCluster = false;
    
    /**
     * clone shares this reference rather than copying it, and it is not serialized.
     */
    AnnotationText atextLabel = null;
    
    /**
     * Name of label leader line style
     */
    String atextLeaderLineStyleName = null;
    
    /**
     * Label leader line style for this feature
     */
    Style atextLeaderLineStyle = null;
    

    
    
    /* Cached MBR
     *
     * @see oracle.sdovis.StyledFeatureI#getShpMBR()
     */
    public Rectangle2D getShpMBR() {
        // This shares its field with getMBR and setMBR. The cache is transient and is not updated
        // when the shape or point changes.
        return shpMBR;
    }

    
    /* Cached MBR
     *
     * @see oracle.sdovis.StyledFeatureI#setShpMBR(java.awt.geom.Rectangle2D)
     */
    public void setShpMBR(Rectangle2D shpMBR) {
        this.shpMBR = shpMBR;
    }

    public Object clone ()
    {
        try
        {
            // super.clone copies every field by reference. The steps below give the copy its own
            // geometry, MBR, label point, radius arrays and attribute fields. Point, shape,
            // styles, custom data, multipoint MBRs and annotation text stay shared with this
            // feature.
            StyledFeature f = (StyledFeature)super.clone ();
            if (geom != null) f.geom = (JSDOGeometry)geom.clone ();
            if (shpMBR != null) f.shpMBR = (Rectangle2D)shpMBR.clone ();
            if (lblPoint != null) f.lblPoint = (Point2D)lblPoint.clone ();
            if (radius != null)
            {
                f.radius = new double[radius.length];
                for (int i=0; i<radius.length; ++i) { f.radius[i] = radius[i]; }
            }
            if (originalRadii != null)
            {
                f.originalRadii = new double[originalRadii.length];
                for (int i=0; i<originalRadii.length; ++i) { f.originalRadii[i] = originalRadii[i]; }
            }
            if (renderableValues != null)
            {
                f.renderableValues = new Field [renderableValues.length];
                // Every element must be non-null, or clone throws NullPointerException.
                for (int i=0; i<renderableValues.length; ++i) { f.renderableValues[i] = (Field)(renderableValues[i].clone ()); }
            }
            if (identifiableValues != null)
            {
                f.identifiableValues = new Field [identifiableValues.length];
                // Every element must be non-null, or clone throws NullPointerException.
                for (int i=0; i<identifiableValues.length; ++i) { f.identifiableValues[i] = (Field)(identifiableValues[i].clone ()); }
            }
            if (renderRules != null)
            {
                f.renderRules = new RenderingRule [renderRules.length];
                for (int i=0; i<renderRules.length; ++i)
                {
                    // Rendering rules are rebuilt from these five properties only, and anything
                    // else a RenderingRule holds is left at its defaults in the copy.
                    f.renderRules[i] = new RenderingRule ();
                    f.renderRules[i].setStyleColumns (renderRules[i].getStyleColumns ());
                    f.renderRules[i].setStyleName (renderRules[i].getStyleName ());
                    f.renderRules[i].setSubStyleChangeProperty (renderRules[i].getSubStyleChangeProperty ());
                    f.renderRules[i].setSubStyleColumns (renderRules[i].getSubStyleColumns ());
                    f.renderRules[i].setSubStyleName (renderRules[i].getSubStyleName ());
                }
            }
            return f;
        }
        catch (CloneNotSupportedException ex)
        {
            // This cannot occur while the class implements Cloneable. It is wrapped as an Error so
            // callers need not catch a checked exception.
            throw new InternalError (ex.toString ());
        }
    }
    
    
    /**
     * Creates a StyledFeature object with default values for its members.
     *
     */
    public StyledFeature ()
    {
    }
        
    
    public Shape getShape()
    {
        return shape;
    }
    
    public void setShape(Shape r)
    {
        shape = r;
    }
    
    /* 
     * Gets the point geometry.
     * @see oracle.sdovis.StyledFeatureI#getPoint()
     */
    public Point2D getPoint() {
        return point;
    }

    
    /* 
     * sets the point geometry 
     * @see oracle.sdovis.StyledFeatureI#setPoint(java.awt.geom.Point2D)
     */
    public void setPoint(Point2D pt)
    {
                
        this.point = pt;
        // Point and shape are kept exclusive only here: setting a point clears the shape and
        // forces the type to 1. setShape does not clear the point in turn, so readers that check
        // the point first still see an old point after setShape.
        this.shape = null;
        this.gType = 1;            
    }
    
    public Point2D getLabelPoint () { return lblPoint; }
    
    public void setLabelPoint (Point2D pt) { lblPoint = pt; }
        
    public double getCenterX ()
    {
        if (point != null) return point.getX ();
        // This uses the double-precision bounds from getBounds2D, so bounds from 0.2 to 3.7
        // give 1.95. It throws
        // NullPointerException when neither point nor shape is set.
        return shape.getBounds2D ().getCenterX ();
    }
    public double getX () { return getCenterX (); }
    
    public double getCenterY ()
    {
        if (point != null) return point.getY ();
        return shape.getBounds2D ().getCenterY ();
    }
    public double getY () { return getCenterY (); }
    
    
    /* 
     * serialize the feature. 
     */
    private void writeObject (ObjectOutputStream stream) throws IOException
    {
        // The order of writes here is the stream format. readObject must read the same values in
        // the same order and with the same types, so any field added, removed or moved has to
        // change both methods together. Fields not written here, such as the translated label,
        // data source, styles, label point, theme name, SVG and event settings and element
        // position, are not carried across serialization.
        stream.writeInt (gType);
        stream.writeObject (label);
        stream.writeObject (id);
        stream.writeObject (appData);        
        stream.writeObject (featureStyleName);
        stream.writeObject (labelStyleName);
        stream.writeBoolean (forceLabel);        
        stream.writeBoolean (fixedSVGLabel);
        stream.writeInt (markerStyleSize);
        stream.writeDouble (customField1);
        stream.writeObject (radius);
        stream.writeObject (originalRadii);
        stream.writeObject (renderableValues);
        stream.writeObject (identifiableValues);    
        stream.writeObject (renderRules);        
        stream.writeObject (geom);
        writeShapeOrPoint (stream);
    }
    
    /* 
     * deserialize the feature
     */
    private void readObject (ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
        Object obj = null;
        
        // There is no defaultReadObject call, so every field not read below keeps its Java default
        // instead of its initializer. Deserialization does not run this class's field
        // initializers, so shapeSimplified and allowNakedPoints come back false, not true.
        gType = stream.readInt ();
        obj = stream.readObject ();
        if (obj != null) label = (String)obj;
        id = (String)(stream.readObject ());
        appData = stream.readObject ();
        obj = stream.readObject ();
        if (obj != null) featureStyleName = (String)obj;
        obj = stream.readObject ();
        if (obj != null) labelStyleName = (String)obj;        
        forceLabel = stream.readBoolean ();        
        fixedSVGLabel = stream.readBoolean ();
        markerStyleSize = stream.readInt ();        
        customField1 = stream.readDouble ();
        obj = stream.readObject ();
        if (obj != null) radius = (double[])obj;
        obj = stream.readObject ();
        if (obj != null) originalRadii = (double[])obj;
        obj = stream.readObject ();
        if (obj != null) renderableValues = (Field[])obj;
        obj = stream.readObject ();
        if (obj != null) identifiableValues = (Field[])obj;
        
        obj = stream.readObject ();
        if (obj != null) renderRules = (RenderingRule [])obj;
        
        geom = (JSDOGeometry)stream.readObject ();
        
        readShapeOrPoint (stream);
    }
    
    
    /* 
     * Serialize shape or point
     */
    private void writeShapeOrPoint (ObjectOutputStream stream) throws IOException
    {

        // A point takes precedence: when a point is set the shape is not written, so a feature
        // holding both comes back with the point only. The layout is a boolean flag, then either x
        // and y as doubles, or a second flag followed by the ShapeUtil data.
        boolean ispt = (point != null);
        stream.writeBoolean (ispt);
        if (ispt)
        {
            stream.writeDouble (point.getX ());
            stream.writeDouble (point.getY ());
        }
        else
        {
            // geometry
            boolean hasShape = (shape != null);
            stream.writeBoolean (hasShape);
            if (hasShape)
            {
                ShapeUtil.store (shape, stream);
            }
        }
    }
    
    /* 
     * deserialize shape or point
     */
    private void readShapeOrPoint (ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
        // This must mirror writeShapeOrPoint flag for flag. The point is always rebuilt as a
        // Point2D.Double, whatever Point2D subclass was written.
        boolean ispt = stream.readBoolean ();
        if (ispt)
        {
            double x = stream.readDouble ();
            double y = stream.readDouble ();            
            point = new Point2D.Double (x,y);
        }
        else
        {
            // geometry
            boolean hasShape = stream.readBoolean ();
            if (hasShape)
            {
                shape = ShapeUtil.load (stream);
            }
            else
            {
                // An absent shape clears any shape already held.
                shape = null;
            }
        }
    }
    
    public JSDOGeometry getGeometry ()
    {
        return geom;
    }

    /**********************************************************
     * Check if the Feature has hasRenderableShape.
     *
     *@return true if this Feature has hasRenderableShape.
     **********************************************************/
    public boolean hasRenderableShape ()
    {
        // A point or a shape counts, but the geometry alone does not.
        return (point != null || shape != null);
    }
    
    public void resetRenderableShape ()
    {
        point = null;
        shape = null;
    }
    
    public void setGeometry (JSDOGeometry g)
    {
        this.geom = g;
        // A null geometry clears the reference but leaves gType, point and shape as they were.
        if (g == null) return;
        
        setGeomType (g.getType ());
        
        if ( g.isOrientedPoint() || g.isOrientedMultiPoint())
        {
            double ords[] = g.getOrdinatesArray();
            int dim = g.getDimensions();
            if(ords != null){
                // For oriented points the two ordinates right after the first dim values are read
                // as the direction vector, so the array must hold at least dim + 2 values. With
                // dim 2 the layout is {x, y, dx, dy}.
                setMarkerStyleOrientation(ords[dim], ords[dim + 1], 0D);
            }
        }
    }
    
    
    /**********************************************************
     * build shape from geometry to double precision
     *
     *@param at the AffineTransform to be applied to the geometry.
     *             null means no transform.
     **********************************************************/
    public void buildDoubleShapeFromGeometry (AffineTransform at)
    {
        if (geom == null) return;
        
        // Type codes 1 and 5 are handled here, and every other type goes through
        // createDoubleShape. gType is not updated for shapes; it comes from setGeometry.
        int gtyp = geom.getType ();        
        if (gtyp == 1) // point
        {
            Point2D pt = geom.getJavaPoint();
            if (at != null)
            {
                Point2D newpoint = null;                
                // The transform writes into a clone, so the geometry's point is left untouched.
                // Without a transform the feature holds the geometry's own Point2D instance.
                newpoint = (Point2D) pt.clone();
                at.transform(pt, newpoint);
                setPoint(newpoint);
            }
            else
            {
                setPoint(pt);
            }
        }
        else if (gtyp == 5) // multipoint
        {
            // transform the geometry array
            Point2D[] pa1 = geom.getJavaPoints ();
            if (pa1 != null)
            {
                // The points are transformed in place in the array returned by getJavaPoints.
                if (at != null) at.transform (pa1, 0, pa1, 0, pa1.length);
                // then construct a GeneralPath
                DoubleGeneralPath gp1 = new DoubleGeneralPath ();
                
                if (pa1.length > 0)
                {
                    // The points are joined into one open path with lineTo, so the path's vertices
                    // carry the multipoint. An empty array still yields an empty path, which
                    // replaces the shape.
                    gp1.moveTo (pa1[0].getX(), pa1[0].getY());
                    // then add the remaining points to gp1
                    for (int i=1; i<pa1.length; i++)
                        gp1.lineTo(pa1[i].getX(), pa1[i].getY());
                }
                // and voila! we've our own renderable shape to work with
                setShape(gp1);
                // The label point is taken by reference and only when present; otherwise any
                // earlier label point stays.
                if (geom.getLabelPoint() != null) lblPoint = geom.getLabelPoint();
            }
            else
            {
                // A null point array leaves shape, point and label point unchanged.
                log.severe("empty multipoint encountered.");            
            }
        }
        else
        {
            // Unlike buildShapeFromGeometry, this does not pass the simplification flag.
            setShape(geom.createDoubleShape(at));
            //
            // set the text point to the feature. Note that we simply set the reference
            //
            if (geom.getLabelPoint() != null) lblPoint = geom.getLabelPoint();            
        }
    }
    
    
    /**********************************************************
     * build shape from geometry.
     *
     *@param at the AffineTransform to be applied to the geometry.
     *             null means no transform.
     **********************************************************/
    public void buildShapeFromGeometry (AffineTransform at)
    {
        if (geom == null) return;
        
        // This follows the same type handling as buildDoubleShapeFromGeometry, but the path is
        // built in float precision.
        int gtyp = geom.getType ();
        
        if (gtyp == 1) // point
        {
            Point2D pt = geom.getJavaPoint();
            if (at != null)
            {
                Point2D newpoint = null;                
                newpoint = (Point2D) pt.clone();
                at.transform(pt, newpoint);
                setPoint(newpoint);
            }
            else
            {
                setPoint(pt);
            }
        }
        else if (gtyp == 5) // multipoint
        {
            // transform the geometry array
            Point2D[] pa1 = geom.getJavaPoints ();
            if (pa1 != null)
            {
                if (at != null) at.transform (pa1, 0, pa1, 0, pa1.length);
                // then construct a GeneralPath
                GeneralPath gp1 = new GeneralPath ();
                
                if (pa1.length > 0)
                {
                    // Coordinates are narrowed to float, so 1234567.89 becomes 1234567.875. Large
                    // coordinates lose precision here but keep it in buildDoubleShapeFromGeometry.
                    gp1.moveTo ((float)pa1[0].getX(), (float)pa1[0].getY());
                    // then add the remaining points to gp1
                    for (int i=1; i<pa1.length; i++)
                        gp1.lineTo((float)pa1[i].getX(), (float)pa1[i].getY());
                }
                // and voila! we've our own renderable shape to work with
                setShape(gp1);
                if (geom.getLabelPoint() != null) lblPoint = geom.getLabelPoint();
            }
            else
            {
                log.severe("empty multipoint encountered.");            
            }
        }
        else
        {
            // shapeSimplified is true for new instances and false after deserialization.
            setShape(geom.createShape(at, shapeSimplified));
            
            //
            // set the text point to the feature. Note that we simply set the reference
            //
            if (geom.getLabelPoint() != null) lblPoint = geom.getLabelPoint();            
        }
    }
    
    /* 
     * gets geom type.
     * @see oracle.sdovis.StyledFeatureI#getGeomType()
     */
    public int getGeomType ()
    {
        return gType;
    }
    /* 
     * sets geomtype.
     * @see oracle.sdovis.StyledFeatureI#setGeomType(int)
     */
    public void setGeomType (int newType)
    {
        gType = newType;
    }
    
    /* 
     * sets forceLabel. 
     * @see oracle.sdovis.StyledFeatureI#setForceLabel(boolean)
     */
    public void setForceLabel (boolean b)
    {
        forceLabel = b;
    }
    
    /* 
     * gets value of force label. 
     * @see oracle.sdovis.StyledFeatureI#getForceLabel()
     */
    public boolean getForceLabel ()
    {
        return forceLabel;
    }

    /* 
     * sets fixedSVGLabel field. 
     * @see oracle.sdovis.StyledFeatureI#setFixedSVGLabel(boolean)
     */
    public void setFixedSVGLabel(boolean b) {
        fixedSVGLabel = b;
    }
    
    /* 
     * gets fixedSVGLabel field. 
     * @see oracle.sdovis.StyledFeatureI#getFixedSVGLabel()
     */
    public boolean getFixedSVGLabel() {
        return fixedSVGLabel;
    }

    /* 
     * gets label, preferring the translated label if present. 
     * @see oracle.sdovis.StyledFeatureI#getLabel()
     */
    public String getLabel ()
    {
        // The translated label wins only when it is non-empty; an empty translation falls back to
        // label.
        if (translatedLabel != null && translatedLabel.length () > 0)
        {
            return translatedLabel;
        }
        return label;
    }
    
    /* 
     * sets label. 
     * @see oracle.sdovis.StyledFeatureI#setLabel(java.lang.String)
     */
    public void setLabel (String labelVal)
    {
        label = labelVal;
    }
    
    /* 
     * gets feature style. 
     * @see oracle.sdovis.StyledFeatureI#getFeatureStyle()
     */
    public Style getFeatureStyle ()
    {
        return featureStyle;
    }
    
    /* 
     * gets feature style name. 
     * @see oracle.sdovis.StyledFeatureI#getFeatureStyleName()
     */
    public String getFeatureStyleName ()
    {
        return featureStyleName;
    }
    
    /* 
     * sets feature style. 
     * @see oracle.sdovis.StyledFeatureI#setFeatureStyle(oracle.sdovis.style.Style)
     */    
    public void setFeatureStyle (Style f)
    {
        featureStyle = f;
    }
        
    /**********************************************************
     * set feature style name, it will be used to get data from data source
     *
     *@param val the name of the style. It contains style information, color,
     *          shape, etc.
     *
     *@see getFeatureStyleName
     **********************************************************/
    public void setFeatureStyleName (String val)
    {
        if (val != null)
        {
            val = val.trim ();
            // The input is trimmed, and a blank value or the text "null" in any case is stored as
            // null. For example, "  NULL " gives null and " roads " gives "roads".
            if ((val.length () == 0) || (val.equalsIgnoreCase ("null")))
            {
                val = null;
            }
        }
        this.featureStyleName = val;
    }
    
    
    /* 
     * gets label style. 
     * @see oracle.sdovis.StyledFeatureI#getLabelStyle()
     */    
    public Style getLabelStyle ()
    {
        return labelStyle;
    }
    
    /* 
     * gets label style name. 
     * @see oracle.sdovis.StyledFeatureI#getLabelStyleName()
     */            
    public String getLabelStyleName ()
    {
        return labelStyleName;
    }
    
    /* 
     * sets label style. 
     * @see oracle.sdovis.StyledFeatureI#setLabelStyle(oracle.sdovis.style.Style)
     */            
    public void setLabelStyle (Style s)
    {
        labelStyle = s;
    }
    
    /**********************************************************
     * set label style name, it will be used to get label
     *
     *@param val the name of label style. It contains label info like
     *            foreground/background color, font, font size, etc.
     *
     *@see getLabelStyleName
     **********************************************************/
    public void setLabelStyleName (String val)
    {
        if (val != null)
        {
            val = val.trim ();
            // This uses the same normalisation as setFeatureStyleName.
            if ((val.length () == 0) || (val.equalsIgnoreCase ("null")))
            {
                val = null;
            }
        }
        this.labelStyleName = val;
    }
    
    /**********************************************************
     * Get the id for the Feature.
     *
     *@return the String uid id.
     **********************************************************/
    public String getID ()
    {
        return id;
    }
    
    /* 
     * sets id. 
     * @see oracle.sdovis.StyledFeatureI#setID(java.lang.String)
     */
    public void setID (String s)
    {
        id = s;
    }
    
    /* 
     * gets data source  . 
     * @see oracle.sdovis.StyledFeatureI#getDataSource()
     */
    public String getDataSource ()
    {
        return dataSource;
    }    
    
    /** Gets the theme name. */
    public String getThemeName ()
    {
        return themeName;
    }
    
    /* 
     * sets data source. 
     * @see oracle.sdovis.StyledFeatureI#setDataSource(java.lang.String)
     */
    public void setDataSource(String s) {
        dataSource = s;
    }

    /** Sets the themeName. */
    public void setThemeName (String val)
    {
        themeName = val;
    }
    
    /* 
     * gets custom data 
     * @see oracle.sdovis.StyledFeatureI#getCustomData()
     */
    public Object getCustomData ()
    {
        return appData;
    }
    
    
    /* 
     * sets custom data 
     * @see oracle.sdovis.StyledFeatureI#setCustomData(java.lang.Object)
     */
    public void setCustomData (Object appData)
    {
        this.appData = appData;
    }    
    
    
    /* 
     * sets size of marker 
     * @see oracle.sdovis.StyledFeatureI#setMarkerStyleSize(int)
     */
    public void setMarkerStyleSize (int val)
    {
        // Negative sizes are clamped to 0.
        markerStyleSize = (val > 0) ? val : 0;
    }
    
    /* 
     * gets size of marker 
     * @see oracle.sdovis.StyledFeatureI#getMarkerStyleSize()
     */
    public int getMarkerStyleSize ()
    {
        return markerStyleSize;
    }
    
    /* 
     * gets marker orientation
     * @see oracle.sdovis.StyledFeatureI#getMarkerStyleOrientation() 
     */ 
    public double getMarkerStyleOrientation () {
        return markerStyleOrientation;
    }
    
    /* 
     * sets marker orientation
     * @see oracle.sdovis.StyledFeatureI#setMarkerStyleOrientation(double)
     */  
    public void setMarkerStyleOrientation (double orientation){
        markerStyleOrientation = orientation;
    }
    
    /* 
     * sets marker orientation
     * @see oracle.sdovis.StyledFeatureI#setMarkerStyleOrientation(double, double, double)  
     */
    public void setMarkerStyleOrientation (double dx, double dy, double dz) {
        // The angle is in radians with dy negated, and dz is ignored. For example, (1, 0) gives 0,
        // (0, 1) gives -π/2 and (-1, 0) gives π.
        markerStyleOrientation = Math.atan2 (-dy, dx);
    }   
    
    /* 
     * Gets mbr of the geometry. 
     * @see oracle.sdovis.StyledFeatureI#getGeomMBR()
     */
    public double[] getGeomMBR ()
    {
        if (geom != null)
        {
            // Multipoint bounds are computed from the points rather than from geom.getMBR(). The
            // result is {minx, miny, maxx, maxy}, a new array on each call, or null when there are
            // no points.
            if (geom.getType() == 5) // multipoint
            {
                Point2D[] pts = geom.getJavaPoints ();
                if (pts != null && pts.length > 0)
                {
                    double minx = pts[0].getX ();
                    double miny = pts[0].getY ();
                    double maxx = pts[0].getX ();
                    double maxy = pts[0].getY ();
                    
                    for (int i=1; i<pts.length; ++i)
                    {
                        minx = Math.min (minx, pts[i].getX());
                        miny = Math.min (miny, pts[i].getY());
                        maxx = Math.max (maxx, pts[i].getX());                    
                        maxy = Math.max (maxy, pts[i].getY());
                    }
                    return (new double [] { minx, miny, maxx, maxy });                            
                }
                else
                {
                    return null;
                }
            }
            else
            {
                return geom.getMBR();                
            }
        }
        else if (point != null)
        {
            // Without a geometry, a point gives a zero-size box at its location; with neither, the
            // result is null.
            return (new double [] { point.getX (), point.getY (), point.getX(), point.getY() });            
        }
        else
        {
            return null;
        }
    }
    
    /* 
     * writes the MBR of the shape or point into the given array. 
     * @see oracle.sdovis.StyledFeatureI#getShapeMBR(double[])
     */
    public void getShapeMBR (double[] mbr)
    {
        // The caller supplies an array of at least four values, filled as min x, min y, max x, max
        // y. Here the shape takes precedence over the point, the reverse of getCenterX. With
        // neither set, the array is left as it was.
        if (shape != null)
        {
            Rectangle2D r2d = shape.getBounds2D ();            
            mbr[0] = r2d.getMinX ();
            mbr[1] = r2d.getMinY ();
            mbr[2] = r2d.getMaxX ();
            mbr[3] = r2d.getMaxY ();
        }
        else if (point != null)
        {
            mbr[0] = mbr[2] = point.getX ();
            mbr[1] = mbr[3] = point.getY ();
        }
    }
    
    /* 
     * sets radius. 
     * @see oracle.sdovis.StyledFeatureI#setRadius(double[])
     */
    public void setRadius (double[] newval)
    {
        radius = newval;
    }
    
    /* 
     * gets radius. 
     * @see oracle.sdovis.StyledFeatureI#getRadius()
     */
    public double[] getRadius ()
    {
        return radius;
    }
    
    /* 
     * sets original radius. 
     * @see oracle.sdovis.StyledFeatureI#setOriginalRadius(double[])
     */
    public void setOriginalRadius (double[] newval)
    {
        originalRadii = newval;
    }
    
    /* 
     * gets original radius. 
     * @see oracle.sdovis.StyledFeatureI#getOriginalRadius()
     */
    public double[] getOriginalRadius ()
    {
        return originalRadii;
    }
    
    /* 
     * sets customField1. 
     * @see oracle.sdovis.StyledFeatureI#setCustomField1(double)
     */
    public void setCustomField1 (double newval)
    {
        customField1 = newval;
    }
    
    /* 
     * gets customfield1. 
     * @see oracle.sdovis.StyledFeatureI#getCustomField1()
     */    
    public double getCustomField1 ()
    {
        return customField1;
    }
    
    /* 
     * gets num of attributes. 
     * @see oracle.sdovis.StyledFeatureI#getNumAttributes()
     */
    public int getNumAttributes ()
    {
        // Both arrays are counted, and a null array counts as empty.
        return ((identifiableValues != null) ? identifiableValues.length : 0) + ((renderableValues != null) ? renderableValues.length : 0);
    }
    
    /* 
     * gets num of identifiable attributes. 
     * @see oracle.sdovis.StyledFeatureI#getNumIdentifiableAttributes()
     */    
    public int getNumIdentifiableAttributes ()
    {
        return (identifiableValues != null) ? identifiableValues.length : 0;
    }
    
    /* 
     * gets num of renderable attributes. 
     * @see oracle.sdovis.StyledFeatureI#getNumRenderableAttributes()
     */        
    public int getNumRenderableAttributes ()
    {
        return (renderableValues != null) ? renderableValues.length : 0;
    }
    
    /* 
     * gets identifiable attribute. 
     * @see oracle.sdovis.StyledFeatureI#getIdentifiableAttribute(int)
     */            
    public Field getIdentifiableAttribute (int pos)
    {
        // pos is not checked, so an out-of-range index throws ArrayIndexOutOfBoundsException.
        return (identifiableValues != null) ? identifiableValues[pos] : null;
    }
    
    /* 
     * gets renderable attribute. 
     * @see oracle.sdovis.StyledFeatureI#getRenderableAttribute(int)
     */                
    public Field getRenderableAttribute (int pos)
    {
        return (renderableValues != null) ? renderableValues[pos] : null;
    }
    
    /* 
     * gets renderable attributes. 
     * @see oracle.sdovis.StyledFeatureI#getRenderableAttributes()
     */                
    public Field[] getRenderableAttributes()
    {
        return renderableValues;
    }
    
    /* 
     * sets identifiable attributes. 
     * @see oracle.sdovis.StyledFeatureI#setIdentifiableAttributes(oracle.mapviewer.share.Field[])
     */                
    public void setIdentifiableAttributes(Field[] iav)
    {
        identifiableValues = iav;
    }
    
    /* 
     * gets identifiable attributes. 
     * @see oracle.sdovis.StyledFeatureI#getIdentifiableAttributes()
     */                    
    public Field[] getIdentifiableAttributes ()
    {
        return identifiableValues;
    }
    
    /* 
     * sets renderable attributes. 
     * @see oracle.sdovis.StyledFeatureI#setRenderableAttributes(oracle.mapviewer.share.Field[])
     */                    
    public void setRenderableAttributes (Field[] rav)
    {
        renderableValues = rav;
    }
    
    /* 
     * gets renderable values. 
     * @see oracle.sdovis.StyledFeatureI#getRenderableValues()
     */                        
    public Object[] getRenderableValues()
    {
        // The result is null both for a missing array and for an empty one. Each element must be
        // non-null.
        if ((renderableValues == null) || (renderableValues.length == 0))
        {
            return null;
        }
        Object[] rv = new Object [renderableValues.length];
        for (int i=0; i<rv.length; ++i)
        {
            rv[i] = renderableValues[i].getValue ();
        }
        return rv;
    }
    
    /* 
     * sets info. 
     * @see oracle.sdovis.StyledFeatureI#setInfoStr(java.lang.String)
     */                            
    public void setInfoStr(String infoStr) {
        this.infoStr = infoStr;
    }

    /* 
     * gets info str. 
     * @see oracle.sdovis.StyledFeatureI#getInfoStr()
     */
    public String getInfoStr () {
        // A set infoStr is returned as is. Otherwise the text is rebuilt from the identifiable
        // fields on every call and is not stored.
        if (infoStr != null)
        {
            return infoStr;
        }
        else if (identifiableValues == null)
        {
            return null;
        }
        
        StringBuffer infoBuf = new StringBuffer(100);

        for (int i=0;i<identifiableValues.length;i++) {

            Field tmp = identifiableValues[i];

            if (tmp!=null) {
                Object obj = tmp.getValue();
                if (obj instanceof Double) {
                    Double tmpD = (Double) obj;
                    // Whole-number values print without a decimal part: 3.0 prints as 3, while 3.5
                    // stays 3.5. A value outside the int range, such as 1e10, fails the comparison
                    // after the saturating cast and keeps its Double form.
                    if (tmpD.doubleValue() == (int)tmpD.doubleValue() ) {
                        obj = new Integer((int)tmpD.doubleValue());
                    }
                } else if(obj instanceof Float) {
                    Float tmpF = (Float)obj;
                    if (tmpF.floatValue() == (int)tmpF.floatValue() ) {
                        obj = new Integer((int)tmpF.floatValue());
                    }
                }
                // This appends a backslash and the letter n, not a newline, so each entry ends
                // with those two characters, as in Lanes: 4\n. Null fields are skipped.
                infoBuf.append(tmp.getDisplayName ()+": "+obj+"\\n");
            }
        }

        return infoBuf.toString();
    }
    
    
    
    /**********************************************************
     * returns attributes. 
     *
     *@return an Field array.
     **********************************************************/
    public Field[] getAttributes ()
    {
        // This gives identifiable fields first, then renderable ones, holding the same Field
        // references. It returns null when both arrays are absent or empty.
        int totAttr = ((identifiableValues == null) ? 0 : identifiableValues.length) +
        
        ((renderableValues == null) ? 0 : renderableValues.length);
        if (totAttr == 0) return null;
        Field[] attrs = new Field[totAttr];
        
        int l = 0;
        if (identifiableValues != null)
        {
            for (int j=0; j<identifiableValues.length; j++)
            {
                attrs[l++] = identifiableValues[j];
            }
        }
        if (renderableValues != null)
        {
            for (int j=0; j<renderableValues.length; j++)
            {
                attrs[l++] = renderableValues[j];
            }
        }
        return attrs;
    }
    
    /* 
     * returns attribute list string. 
     * @see oracle.sdovis.StyledFeatureI#getAttributeListStr()
     */                        
    public String getAttributeListStr()
    {
        Field[] attrs = null;
        // This uses the identifiable fields when present and otherwise the renderable ones, never
        // both. With neither, it returns the empty string.
        if (identifiableValues != null)
        {
            attrs = identifiableValues;
        }
        else if (renderableValues != null)
        {
            attrs = renderableValues;
        }
        else
        {
            return "";
        }
        StringBuffer sbuff = new StringBuffer(100);
        
        for (int i=0; i < attrs.length; i++)
        {
            Field tmp = attrs[i];
            if (tmp != null)
            {
                Object obj = tmp.getValue ();
                if (obj instanceof Double)
                {
                    Double tmpD = (Double) obj;
                    if (tmpD.doubleValue() == (int)tmpD.doubleValue())
                    {
                        obj = new Integer((int)tmpD.doubleValue());
                    }
                }
                else if(obj instanceof Float)
                {
                    Float tmpF = (Float)obj;
                    if (tmpF.floatValue() == (int)tmpF.floatValue())
                    {
                        obj = new Integer((int)tmpF.floatValue());
                    }
                }
                else if (obj instanceof String) {
                    // Only strings are quote-escaped, because each value is written inside double
                    // quotes: a"b becomes name="a\"b".
                    obj = escapeQuote((String) obj);
                }

                // The separator depends on the index, not on what was already written, so a null
                // first field leaves a leading space.
                if (i > 0)
                {
                    sbuff.append (" ");
                }
                // The display name is preferred, and the field name is used when it is null.
                sbuff.append (((tmp.getDisplayName () != null) ? tmp.getDisplayName () : tmp.getName()) + "=\"" + obj + "\"");
            }
        }
        return sbuff.toString();
    }
    
    /* 
     * Prefixes each double quote that is not already escaped with a backslash.
     */
    private String escapeQuote(String val) {
        if (val == null)
            return val;
        
        // The capacity is the input length plus five.
        StringBuffer buf = new StringBuffer(val.length() * 1+5);
        for (int i = 0; i < val.length(); i++) {
            if (val.charAt(i) == '"') {
                // A quote already preceded by a backslash is left as it is, so escaping twice adds
                // nothing and a\"b stays a\"b. Only the one previous character is checked.
                if ((i == 0) || (val.charAt(i-1) != '\\'))
                    buf.append('\\');
            }
            buf.append(val.charAt(i));
        }
        return buf.toString();
    }
    
    /** Gets the element id used for SVG rendering */
    public String getSVGId ()
    {
        return svgId;
    }
    
    /** Sets element id used for SVG rendering */
    public void setSVGId (String val)
    {
        svgId = val;
    }
    
    /* 
     * getMBR. 
     * @see oracle.sdovis.StyledFeatureI#getMBR()
     */
    public Rectangle2D getMBR ()
    {
        // This reads the same cached field as getShpMBR.
        return shpMBR;
    }
    
    /* 
     * set MBR. 
     * @see oracle.sdovis.StyledFeatureI#setMBR(java.awt.geom.Rectangle2D)
     */
    public void setMBR (Rectangle2D newval)
    {
        shpMBR = newval;
    }
    
    /* 
     * sets shape and point to null. 
     * @see oracle.sdovis.StyledFeatureI#setShapeToNull()
     */
    public void setShapeToNull ()
    {
        // This has the same effect as resetRenderableShape, and gType, geometry and label point
        // are kept.
        shape = null;
        point = null;
    }    
    
    /* 
     * set selectable flag. 
     * @see oracle.sdovis.StyledFeatureI#setSelectableInSVG(boolean)
     */
    public void setSelectableInSVG(boolean v)
    {
        selectableInSVG = v;
    }
    
    /* 
     * returns selectableInSVG. 
     * @see oracle.sdovis.StyledFeatureI#selectableInSVG()     
     */
    public boolean selectableInSVG()
    {
        return selectableInSVG;
    }
    
    /**
     * sets on OnClick. 
     *@param val
     */
    public void setOnClick(String val)
    {
        onClick = val;
    }
    
    /** 
     * returns onClick. 
     * @return onClick.
     */
    public String getOnClick ()
    {
        return onClick;
    }

   /**
     * sets on onMouseMove. 
     *@param val
     */
    public void setOnMouseMove(String val)
    {
        onMouseMove = val;
    }
    
    /** 
     * returns onMouseMove. 
     * @return onMouseMove.
     */
    public String getOnMouseMove ()
    {
        return onMouseMove;
    }

   /**
     * sets onMouseOver. 
     *@param val
     */
    public void setOnMouseOver(String val)
    {
        onMouseOver = val;
    }
    
    /** 
     * returns onMouseOver. 
     * @return onMouseOver.
     */
    public String getOnMouseOver ()
    {
        return onMouseOver;
    }
    
   /**
     * sets on onMouseOut. 
     *@param val
     */
    public void setOnMouseOut (String val)
    {
        onMouseOut = val;
    }
    
    /** 
     * returns onMouseOut. 
     * @return onMouseOut.
     */
    public String getOnMouseOut ()
    {
        return onMouseOut;
    }
    
    /* 
     * sets shapeSimplified. 
     * @see oracle.sdovis.StyledFeatureI#setShapeSimplified(boolean)
     */
    public void setShapeSimplified (boolean val)
    {
        shapeSimplified = val;
    }
    
    /* 
     * returns shapeSimplified. 
     * @see oracle.sdovis.StyledFeatureI#isShapeSimplified()
     */
    public boolean isShapeSimplified ()
    {
        return shapeSimplified;
    }
    
    /* 
     * sets rendering rules. 
     * @see oracle.sdovis.StyledFeatureI#setRenderingRules(oracle.mapviewer.share.RenderingRule[])
     */
    public void setRenderingRules (RenderingRule[] rr)
    {
        renderRules = rr;
    }
    
    /* 
     * gets rendering rules. 
     * @see oracle.sdovis.StyledFeatureI#getRenderingRules()
     */    
    public RenderingRule[] getRenderingRules ()
    {
        return renderRules;
    }
    
    /* 
     * sets meta info. 
     * @see oracle.sdovis.StyledFeatureI#setNsdpMetaInfo(java.lang.String)
     */        
    public void setNsdpMetaInfo (String val)
    {
        nsdpMetaInfo = val;
    }
    
    /* 
     * gets meta info
     * @see oracle.sdovis.StyledFeatureI#getNsdpMetaInfo() 
     */
    public String getNsdpMetaInfo ()
    {
        return nsdpMetaInfo;
    }
    
    
    /* 
     * sets allowNakedPoints. 
     * @see oracle.sdovis.StyledFeatureI#setAllowNakedPoints(boolean)
     */            
    public void setAllowNakedPoints (boolean val)
    {
        allowNakedPoints = val;
    }
    
    /* 
     * gets allowNakedPoints. 
     * @see oracle.sdovis.StyledFeatureI#isAllowNakedPoints()
     */    
    public boolean isAllowNakedPoints ()
    {
        return allowNakedPoints;
    }
    
    /* 
     * gets element position. 
     * @see oracle.sdovis.StyledFeatureI#getElementPosition()
     */    
    public int getElementPosition ()
    {
        return elementPosition;
    }
    
    /* 
     * sets element position. 
     * @see oracle.sdovis.StyledFeatureI#setElementPosition(int)
     */        
    public void setElementPosition (int val)
    {
        elementPosition = val;
    }
    
    /* 
     * returns true if label as oriented point. 
     * @see oracle.sdovis.StyledFeatureI#labelAsOrientedPoint()
     */        
    public boolean labelAsOrientedPoint()
    {
        return labelAsOPoint;    
    }
    
    /* 
     * sets oriented point. 
     * @see oracle.sdovis.StyledFeatureI#setLabelAsOrientedPoint(boolean)
     */        
    public void setLabelAsOrientedPoint (boolean val)
    {
        labelAsOPoint = val;
    }
    
    /* 
     * sets translated label. 
     * @see oracle.sdovis.StyledFeatureI#setTranslatedLabel(java.lang.String)
     */
    public void setTranslatedLabel (String val)
    {
        translatedLabel = val;
    }
    
    /* 
     * gets translated label.
     * @see oracle.sdovis.StyledFeatureI#getTranslatedLabel()
     */
    public String getTranslatedLabel()
    {
        return translatedLabel;
    }


    /* 
     * returns point cluster flag. 
     * @see oracle.sdovis.StyledFeatureI#isCluster()
     */
    public boolean isCluster () {
        return isCluster;
    }

    
    /* 
     * sets point cluster flag. 
     * @see oracle.sdovis.StyledFeatureI#setIsCluster(boolean)
     */
    public void setIsCluster(boolean isCluster) {
        this.isCluster = isCluster;
    }

    
    /* 
     * sets component shape MBRs. 
     * @see oracle.sdovis.StyledFeatureI#setMultiPointShapeMBRs(java.awt.geom.Rectangle2D[])
     */
    public void setMultiPointShapeMBRs(Rectangle2D[] val)
    {
        mtptShpMBRs = val;
    }
    
    /* 
     * gets component shape MBRs. 
     * @see oracle.sdovis.StyledFeatureI#getMultiPointShapeMBRs()
     */
    public Rectangle2D[] getMultiPointShapeMBRs()
    {
        return mtptShpMBRs;
    }        


    /**
     * Gets the label annotation text.
     */
    public AnnotationText getAnnotationTextLabel() {
        return atextLabel;
    }

    /**
     * sets the label annotation text.
     */
    public void setAnnotationTextLabel(AnnotationText val) {
        atextLabel = val;
    }

    /**
     * sets the leader line style name.
     */
    public void setLabelLeaderLineStyleName(String val) {
        atextLeaderLineStyleName = val;
    }

    /**
     * Gets the leader line style name.
     */
    public String getLabelLeaderLineStyleName() {
        return atextLeaderLineStyleName;
    }

    /**
     * sets the leader line style.
     */
    public void setLabelLeaderLineStyle(Style val) {
        atextLeaderLineStyle  = val;
    }

    /**
     * Gets the leader line style.
     */
    public Style getLabelLeaderLineStyle() {
        return atextLeaderLineStyle;
    }
}
