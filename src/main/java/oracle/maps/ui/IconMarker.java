/*
 * Holds up to three images for one map marker (default, hover, selected) and an anchor point, and
 * draws the image for the requested mode so that the anchor lands on a given screen pixel. Width
 * and height are read from the default image once, in the constructor, and with the anchor they
 * also give the marker's screen rectangle in getMBRForLocation. The setters only replace fields,
 * so size, anchor and the wrapped ImageIcon are never recomputed from a new image.
 */
package oracle.maps.ui;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.ImageIcon;

/** A class representing the icon of a marker on screen.
 * This marker only provides the icon rendering support.
 */
public class IconMarker {
    /**
     * Mode values read by draw; any other value falls through to the default image.
     */
    public final static int MODE_DEFAULT = 0;
    public final static int MODE_HOVER = 1;
    public final static int MODE_SELECTED =2;
    

    Image defaultIcon;
    Image hoverIcon;
    Image selectedIcon;
    /**
     * Wraps the image given to the constructor; setDefaultIcon does not replace it, so getIcon
     * keeps returning the original image.
     */
    ImageIcon icon=null;
    int iconWidth;
    int iconHeight;
    Point anchor; 

    public IconMarker(Image dftIcon) {
        this.defaultIcon = dftIcon;
        icon = new ImageIcon(defaultIcon);
        // Image.getWidth(null) and getHeight(null) return -1 while the image is not yet loaded,
        // and that value would be stored.
        iconWidth = defaultIcon.getWidth(null);
        iconHeight = defaultIcon.getHeight(null);
        // Centre anchor by integer division: a 21x15 image gets (10,7).
        anchor = new Point(iconWidth / 2, iconHeight / 2);
    }

    public IconMarker(Image dftIcon, Point anchor) {
        this.defaultIcon = dftIcon;
        icon = new ImageIcon(defaultIcon);
        iconWidth = defaultIcon.getWidth(null);
        iconHeight = defaultIcon.getHeight(null);
        // Copies the coordinates into a new Point, so later changes to the caller's Point do not
        // move this marker.
        this.anchor = new Point((int)anchor.getX(), (int)anchor.getY());
    }

    
    /**
     * hoverIcon and selectedIcon may be null; draw then uses the default image for those modes.
     */
    public IconMarker(Image defaultIcon, Image hoverIcon, Image selectedIcon, Point anchor) {
        this.defaultIcon = defaultIcon;
        this.icon = new ImageIcon(defaultIcon);
        this.hoverIcon = hoverIcon;
        this.selectedIcon = selectedIcon;
        this.iconWidth = defaultIcon.getWidth(null);
        this.iconHeight = defaultIcon.getHeight(null);
        this.anchor = new Point((int)anchor.getX(), (int)anchor.getY());
    }

    public Point getAnchor() {
        return anchor;
    }

    /**
     * Stores the caller's Point itself, unlike the constructors, so mutating it later moves the
     * marker.
     */
    public void setAnchor(Point anchor) {
        this.anchor = anchor;
    }

    public Image getDefaultIcon() {
        return defaultIcon;
    }

    public void setDefaultIcon(Image defaultIcon) {
        this.defaultIcon = defaultIcon;
    }

    public Image getHoverIcon() {
        return hoverIcon;
    }

    public void setHoverIcon(Image hoverIcon) {
        this.hoverIcon = hoverIcon;
    }

    public int getIconHeight() {
        return iconHeight;
    }

    /**
     * Only affects getMBRForLocation; draw still paints the image at its own size.
     */
    public void setIconHeight(int iconHeight) {
        this.iconHeight = iconHeight;
    }

    public int getIconWidth() {
        return iconWidth;
    }

    public void setIconWidth(int iconWidth) {
        this.iconWidth = iconWidth;
    }

    public Image getSelectedIcon() {
        return selectedIcon;
    }

    public void setSelectedIcon(Image selectedIcon) {
        this.selectedIcon = selectedIcon;
    }

    public ImageIcon getIcon() {
        return icon;
    }
        
     /**
      * One identity transform shared by all markers; draw installs it but never changes it.
      */
     private static AffineTransform idTransform=new AffineTransform();
     
    /** draw the marker directly on the graphics canvas - ignoring the transform.
     * 
     *@param x - screen x where the anchor should be located
     *@param y - screen y where the anchor should be located
     *@param mode - display mode: MODE_DEFAULT, MODE_HOVER, MODE_SELECTED
     *@param g - graphics to draw into.
     */   
    public void draw(int x, int y, Graphics2D g, int mode) {
        Image img = defaultIcon;
        switch (mode) {
            case MODE_HOVER:
                if (hoverIcon != null)
                    img = hoverIcon;
                break;
            case MODE_SELECTED:
                if (selectedIcon != null)
                    img = selectedIcon;
                break;
            case MODE_DEFAULT:
            default:
        }
        // Top-left corner that puts the anchor at (x,y): with anchor (6,35) and target (100,200)
        // the image starts at (94,165).
        int startX = x - anchor.x;
        int startY = y - anchor.y;

      // The caller's transform is swapped for the identity and put back afterwards, so x and y are
      // device pixels and the icon keeps its pixel size whatever transform the map has set on g.
      AffineTransform xfmOld=g.getTransform();
      g.setTransform(idTransform); // Draw on screen coordinates
      g.drawImage(img, startX, startY, null);
      g.setTransform(xfmOld);
    }
    
    
    /**
     * Uses the same origin as draw, so at (100,200) with anchor (6,35) the rectangle starts at
     * (94,165) and has the stored width and height.
     */
    public Rectangle2D getMBRForLocation(int x, int y){
        return new Rectangle2D.Double(x- anchor.x, y - anchor.y, iconWidth, iconHeight);
    }
    
}
