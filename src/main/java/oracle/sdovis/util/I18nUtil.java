package oracle.sdovis.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Translation of feature labels through a theme's resource bundle.
 */
public class I18nUtil
{
    /**
     * The bundle of the given base name for a language ("fr", "pt_BR" ...); null when there is
     * none.
     */
    public static ResourceBundle getRB(String resourceClass, String language)
    {
        if (resourceClass == null)
            return null;
        Locale locale = (language == null) ? Locale.getDefault()
                                           : Locale.forLanguageTag(language.replace('_', '-'));
        try
        {
            return ResourceBundle.getBundle(resourceClass, locale);
        }
        catch (MissingResourceException e)
        {
            return null;
        }
    }

    /** The translation of a label, or the label itself when the bundle has none. */
    public static String getTranslation(String label, ResourceBundle rb)
    {
        if (label == null || rb == null)
            return label;
        try
        {
            return rb.getString(label);
        }
        catch (MissingResourceException e)
        {
            return label;
        }
    }
}
