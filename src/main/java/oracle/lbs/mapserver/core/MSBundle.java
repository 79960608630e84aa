package oracle.lbs.mapserver.core;

import java.util.ListResourceBundle;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the map server's messages for the default locale.
 */
public class MSBundle {

    private static ResourceBundle bundle = null;

    private MSBundle() {
    }

    /**
     * The message of the key; the key itself when no bundle holds it.
     */
    public static String getMsg(String key) {
        try {
            if (bundle == null)
                bundle = ResourceBundle.getBundle(Messages.class.getName());
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /**
     * Base (English) messages of the map server.
     */
    public static class Messages extends ListResourceBundle {
        protected Object[][] getContents() {
            return new Object[][] {
                { "MAPVIEWER-00083", "The XML document is not well-formed." },
                { "MAPVIEWER-07141", "The SRID of the tile cache differs from the SRID of the map request." }
            };
        }
    }
}
