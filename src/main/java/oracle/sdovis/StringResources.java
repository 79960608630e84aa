/*
 * Supplies the English text of messages MAPVIEWER-01000 to MAPVIEWER-01049 as a
 * ListResourceBundle. ResourceBundle lookup falls back to it when a locale class lacks a key or
 * when no locale class matches. Each entry pairs a message key with its text. StyleFactory passes
 * keys such as MAPVIEWER-01009 and MAPVIEWER-01010 to RSBundle.getMsg. The messages cover
 * rendering, theme definition, style parsing and image processing errors.
 */
package oracle.sdovis;

import java.util.ListResourceBundle;

/**
 * Base (English) messages of the StringResources bundle family; the locale classes
 * (StringResources_pt, ...) hold the same keys.
 */
public class StringResources extends ListResourceBundle {
  /**
   * ListResourceBundle reads this array when it first builds its key table. It throws
   * NullPointerException if any key or message in it is null, so every row needs both values.
   */
  public Object[][] getContents() {
    return contents;
  }

  /**
   * Each row is a key followed by its message. The keys run without gaps from 01000 to 01049,
   * fifty entries in all. A key added here but not to a locale class shows this English text in
   * that locale. Texts that end in a space or colon (01002, 01003, 01011, 01023) need something
   * appended to read as complete. StyleFactory appends the bracketed style class name to 01009. It
   * logs 01008, whose text ends at an opening quote, when a class attribute has no closing quote.
   */
  static final Object[][] contents =
  {
    { "MAPVIEWER-01000", "There are no themes to render." },
    { "MAPVIEWER-01001", "Cannot load the base map." },
    { "MAPVIEWER-01002", "Cannot load the theme. " },
    { "MAPVIEWER-01003", "Cannot load the style. " },
    { "MAPVIEWER-01004", "The bounding themes returned a null MBR. The themes were not rendered." },
    { "MAPVIEWER-01005", "There is no spatial data to render." },
    { "MAPVIEWER-01006", "The style type is not valid for point features." },
    { "MAPVIEWER-01007", "The feature has no geometric representation." },
    { "MAPVIEWER-01008", "Cannot parse the XML style string: missing closing \"" },
    { "MAPVIEWER-01009", "An invalid style class was specified in the XML style string." },
    { "MAPVIEWER-01010", "Cannot create a style from an XML string that does not define the style class." },
    { "MAPVIEWER-01011", "Cannot find a custom image renderer for the format:" },
    { "MAPVIEWER-01012", "Cannot create the image to render from the byte array." },
    { "MAPVIEWER-01013", "The base map definition is not valid." },
    { "MAPVIEWER-01014", "The styling rules definition is not valid." },
    { "MAPVIEWER-01015", "Unable to get the theme definition." },
    { "MAPVIEWER-01016", "Theme with no styling rules defined." },
    { "MAPVIEWER-01017", "The image column attribute is not set in the image theme definition." },
    { "MAPVIEWER-01018", "The image format attribute is not set in the image theme definition." },
    { "MAPVIEWER-01019", "One or more attributes of the image theme definition are missing." },
    { "MAPVIEWER-01020", "The network name attribute is not set in the network theme definition." },
    { "MAPVIEWER-01021", "The topology name attribute is not set in the topology theme definition." },
    { "MAPVIEWER-01022", "The WFS service URL attribute is not set in the WFS theme definition." },
    { "MAPVIEWER-01023", "Unable to find the ALL_SDO_GEOM_METADATA entry for the theme:" },
    { "MAPVIEWER-01024", "Unable to convert the query window SRID to the theme SRID." },
    { "MAPVIEWER-01025", "The ratio scale mode cannot be used with a theme of unknown SRID." },
    { "MAPVIEWER-01026", "Unable to get an instance of the spatial provider." },
    { "MAPVIEWER-01027", "A custom geometry theme needs a spatial data provider." },
    { "MAPVIEWER-01028", "The custom spatial data provider is null." },
    { "MAPVIEWER-01029", "The geometry column is not set for the dynamic geometry theme." },
    { "MAPVIEWER-01030", "A set of four comma separated question marks is needed to define a geometry theme with a dynamic SDO_FILTER." },
    { "MAPVIEWER-01031", "Not enough binding parameters are defined." },
    { "MAPVIEWER-01032", "The GeoRaster spatial extent is null." },
    { "MAPVIEWER-01033", "The minimum image stretching value is not valid." },
    { "MAPVIEWER-01034", "The maximum image stretching value is not valid." },
    { "MAPVIEWER-01035", "The brightness value is not valid." },
    { "MAPVIEWER-01036", "The brightness value is not set for image processing." },
    { "MAPVIEWER-01037", "The contrast value is not valid." },
    { "MAPVIEWER-01038", "The contrast value is not set for image processing." },
    { "MAPVIEWER-01039", "The threshold value is not valid." },
    { "MAPVIEWER-01040", "The minimum threshold value is not valid." },
    { "MAPVIEWER-01041", "The maximum threshold value is not valid." },
    { "MAPVIEWER-01042", "The image column type of the image theme is not valid." },
    { "MAPVIEWER-01043", "The network category is null." },
    { "MAPVIEWER-01044", "The network geometry type is null." },
    { "MAPVIEWER-01045", "Topology column not defined for the topology theme." },
    { "MAPVIEWER-01046", "The server URL of the WFS theme is null." },
    { "MAPVIEWER-01047", "The server URL of the WMS theme is null." },
    { "MAPVIEWER-01048", "Cannot load the WMS map image." },
    { "MAPVIEWER-01049", "The X or Y column was not found in the SQL query." }
  };
}
