/*
 * Keeps the editable drawing style (line and fill colour, stroke, translucency, label column and
 * marker) and reports each setter call to registered PropertyChangeListeners under a fixed
 * property name. Static tables shared by all instances hold eight predefined strokes and thumbnail
 * icons for those strokes and for the predefined markers; the first constructor call fills the
 * thumbnails. Colours can be read and written either as Color objects or as six-digit hex strings,
 * and the fill colour is read back half-transparent while translucent is on.
 */
package oracle.maps.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.ImageIcon;

/***
 * A collection of style (marker, stroke, fill, line color)
 */
public class StyleBean {
    /**
     * PropertyChangeSupport skips the event when old and new values are equal and non-null, so
     * repeated sets of the same value notify nobody.
     */
    private final PropertyChangeSupport pcs=new PropertyChangeSupport(this);
    /**
     * Solid widths 1, 2, 4 and 8; all but the first use round caps and joins.
     */
    public static final Stroke STROKE001=new BasicStroke(1.0f);
    public static final Stroke STROKE002=new BasicStroke(2.0f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND);
    public static final Stroke STROKE003=new BasicStroke(4.0f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND);
    public static final Stroke STROKE004=new BasicStroke(8.0f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND);
    /**
     * Dash pattern: 5 units drawn, 4 left blank.
     */
    private static final float[] dash1 = { 5.0f,4.0f};
     
    public static final Stroke STROKE005=new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, dash1, 0.0f);
    public static final Stroke STROKE006=new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, dash1, 0.0f);
    
    /**
     * Dash-dot pattern: 7 drawn, 4 blank, 3 drawn, 4 blank.
     */
    private static final float[] dash2 = { 7.0f, 4.0f, 3.0f, 4.0f };
    public static final Stroke STROKE007=new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1.0f, dash2, 0.0f);    
    public static final Stroke STROKE008=new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1.0f, dash2, 0.0f);    
/**
 * Index here equals index in strokeThumbnails.
 */
public static final Stroke[] predefinedStrokes={
       STROKE001,
       STROKE002,
       STROKE003,
       STROKE004,
       STROKE005,
       STROKE006,
       STROKE007,
       STROKE008
    };
    /**
     * Allocated at class load but filled by the first constructor, which tests element 0 for null
     * to decide.
     */
    public static ImageIcon[] strokeThumbnails=new ImageIcon[predefinedStrokes.length];
    /**
     * Null until the first constructor runs, so getMarkerThumbnails returns null before any
     * StyleBean exists.
     */
    public static ImageIcon[] markerThumbnails=null;
    Color lineColor=Color.black;
    Color fillColor=Color.LIGHT_GRAY;
    Stroke selectedStroke=predefinedStrokes[0];
    boolean translucent;
    String labelColumn="";
    IconMarker marker=PredefinedMarker.list[0];
    
    /**
     * Builds the shared thumbnails only on the first construction; later instances find them set
     * and skip the work.
     */
    public StyleBean() {
        if (strokeThumbnails[0] == null)
            generateStrokeThumbnails();
        if (markerThumbnails == null)
            generateMarkerThumbnails();
    }
    
    /**
     * Each thumbnail is a 100x18 transparent image with one black antialiased line drawn across
     * its middle (y=9) in that stroke.
     */
    private static void generateStrokeThumbnails() {
        int w=100;
        int h=18;
        for(int i=0;i<predefinedStrokes.length;i++){
            Image img=new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2=(Graphics2D)img.getGraphics();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // clearRect fills with the background colour, so a fully transparent background leaves
            // the pixels transparent instead of painting them.
            g2.setBackground(new Color(0,0,0,0));
            g2.clearRect(0,0,w,h);
            g2.setColor(Color.black);
            g2.setStroke(predefinedStrokes[i]);
            g2.drawLine(0,h/2,w,h/2);
            g2.dispose();
            strokeThumbnails[i]=new ImageIcon(img);
        }
    }
    
    private static void generateMarkerThumbnails(){
        // Reuses each marker's ImageIcon, which wraps the default image it was built with, rather
        // than drawing new images.
        markerThumbnails=new ImageIcon[PredefinedMarker.getList().length];
        for(int i=0;i<PredefinedMarker.list.length;i++){
            markerThumbnails[i]=PredefinedMarker.list[i].getIcon();
        }
    }
    
    public String getFillColorHex(){
        // OR-ing in 0xFF000000 forces the alpha byte so toHexString always gives eight digits;
        // substring(2) drops the "ff" and keeps RRGGBB, e.g. Color(255,0,16) gives "ffff0010" and
        // so "ff0010".
        return Integer.toHexString(fillColor.getRGB() | 0xFF000000).substring(2);
    }
    
    public void setFillColorHex(String nc){
        Color oldC=fillColor;
        // Color.decode reads the "0x" prefixed string as a hex RGB value and gives an opaque
        // colour: "ff0010" becomes (255,0,16); text that is not a number throws
        // NumberFormatException.
        fillColor=Color.decode("0x"+nc);
        pcs.firePropertyChange("fill-color", oldC, fillColor);
    }
    
    public Color getFillColor() {
        // Builds a new colour with alpha 128 on each call while translucent; the stored colour
        // stays opaque, so turning translucency off restores it.
        return translucent ? new Color(fillColor.getRed(), fillColor.getGreen(), fillColor.getBlue(), 128) : fillColor;
    }

    public void setFillColor(Color fillColor) {
        Color oldC = this.fillColor;
        this.fillColor = fillColor;
        pcs.firePropertyChange("fill-color", oldC, fillColor);
    }
    public String getLabelColumn() {
        return labelColumn;
    }

    public void setLabelColumn(String labelColumn) {
        String oldLabel = this.labelColumn;
        this.labelColumn = labelColumn;
        pcs.firePropertyChange("label-column", oldLabel, labelColumn);
    }

    public Color getLineColor() {
        return lineColor;
    }
    
    public String getLineColorHex(){
        return Integer.toHexString(lineColor.getRGB() | 0xFF000000).substring(2);
    }

    /**
     * Same hex parsing as setFillColorHex, reported as "line-color".
     */
    public void setLineColorHex(String hex){
        Color oldC=lineColor;
        this.lineColor=Color.decode("0x" + hex);
        pcs.firePropertyChange("line-color", oldC, lineColor);
    }
    
    public void setLineColor(Color lineColor) {
        Color oldC=this.lineColor;
        this.lineColor = lineColor;
        pcs.firePropertyChange("line-color", oldC, lineColor);
    }

    public void setSelectedStroke(Stroke st){
        Stroke old=selectedStroke;
        selectedStroke=st;
        pcs.firePropertyChange("stroke", old, selectedStroke);
    }
    
    public Stroke getSelectedStroke() {
        return selectedStroke;
    }

    public boolean isTranslucent() {
        return translucent;
    }

    /**
     * The booleans are boxed for the event, which fires only when the value actually changes.
     */
    public void setTranslucent(boolean translucent) {
        boolean oldTr = this.translucent;
        this.translucent = translucent;
        pcs.firePropertyChange("translucent", oldTr, this.translucent);
    }

    /**
     * An instance getter that still returns the static array shared by every bean.
     */
    public ImageIcon[] getStrokeThumbnails() {
        return strokeThumbnails;
    }

    public static ImageIcon[] getMarkerThumbnails() {
        return markerThumbnails;
    }

    public static Stroke[] getPredefinedStrokes() {
        return predefinedStrokes;
    }

    public IconMarker getMarker() {
        return marker;
    }

    /**
     * Any IconMarker is accepted, not only the predefined ones; listeners get it as "marker".
     */
    public void setMarker(IconMarker marker) {
        IconMarker old = this.marker;
        this.marker = marker;
        pcs.firePropertyChange("marker", old, this.marker);
    }
    
    public void addPropertyChangeListener(PropertyChangeListener listener){
        pcs.addPropertyChangeListener(listener);
    }
    
    public void removePropertyChangeListener(PropertyChangeListener listener){
        pcs.removePropertyChangeListener(listener);
    }
}
