package oracle.sdovis;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the engine's messages (StringResources) for the default locale.
 */
public class RSBundle {

    private static ResourceBundle bundle = null;

    private RSBundle() {
    }

    /**
     * The message of the key; the key itself when no bundle holds it.
     */
    public static String getMsg(String key) {
        try {
            if (bundle == null)
                bundle = ResourceBundle.getBundle("oracle.sdovis.StringResources");
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
