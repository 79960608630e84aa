/*
 * Loads Swing icons, or their plain images, from classpath resources. A path without a leading
 * slash resolves relative to this class's package.
 */
package oracle.maps.resources.icons;

import java.awt.Image;

import javax.swing.ImageIcon;

public class IconLoader {
    public static ImageIcon getIcon (String icon) {
        return new ImageIcon (IconLoader.class.getResource(icon));
    }    
    
    public static Image getIconImage (String icon) {
        ImageIcon imageIcon = new ImageIcon (IconLoader.class.getResource(icon));
        return imageIcon.getImage();
    }    

}
