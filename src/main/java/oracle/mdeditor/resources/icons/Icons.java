/*
 * Loads an ImageIcon from a resource path resolved against this class's package.
 */
package oracle.mdeditor.resources.icons;

import javax.swing.ImageIcon;

public class Icons {
    public static ImageIcon getIcon(String name) {
        return new ImageIcon(Icons.class.getResource(name));
    }
}
