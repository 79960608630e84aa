/*
 * Loads every style entry of an XML catalog file into memory through JAXB when constructed, then
 * answers all lookups from that list. Name lookups go through find, which drops any owner prefix
 * and compares names ignoring case. Image bytes go through image, which Base64-decodes the stored
 * text. Styles are built by StyleFactory from the entry's type code, definition and image, while
 * TrueType entries become font objects instead.
 */
package oracle.sdovis.style;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import oracle.mapviewer.share.style.StyleUtils;
import oracle.mapviewer.share.style.TruetypeFont;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.DataException;
import oracle.sdovis.StyleFactory;
import oracle.sdovis.StyleRowData;
import oracle.sdovis.StyleStore;
import oracle.sdovis.metastore.style.jaxb.StyleInstance;
import oracle.sdovis.metastore.style.jaxb.Styles;

/**
 * The style store of a catalog data source: the styles of an XML file in the form the style
 * exporter writes (Styles/StyleInstance with name, type, description, definition and a Base64
 * image). The file is read once, when the catalog is created. Names are matched ignoring case;
 * an "owner:" prefix of a name is ignored, as a catalog has no owners.
 */
public class AllStyleCatalog implements StyleStore
{
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    private String dataSource;
    /**
     * Entries are kept in file order, and lookups scan them linearly with the first match winning,
     * so find never returns a later entry with the same name and type.
     */
    private List<StyleInstance> styles;

    public AllStyleCatalog(String dataSource, String fileName) throws JAXBException
    {
        this.dataSource = dataSource;
        JAXBContext jc = JAXBContext.newInstance("oracle.sdovis.metastore.style.jaxb",
                                                 AllStyleCatalog.class.getClassLoader());
        // A missing or malformed file throws JAXBException out of the constructor, so no catalog
        // object exists without its list.
        Styles s = (Styles) jc.createUnmarshaller().unmarshal(new File(fileName));
        styles = s.getStyleInstance();
    }

    private StyleInstance find(String name, String type)
    {
        if (name == null)
            return null;
        // Only a colon after the first character counts as a prefix: "scott:RED" is looked up as
        // "RED", while ":RED" is kept as is.
        int idx = name.indexOf(':');
        if (idx > 0)
            name = name.substring(idx + 1);
        for (StyleInstance si : styles)
        {
            // With no type requested, TrueType font entries are skipped, so a style lookup never
            // yields a font; entries without a type never match.
            if (name.equalsIgnoreCase(si.getName()) && si.getType() != null &&
                (type == null ? !"TTF".equals(si.getType().value()) : type.equals(si.getType().value())))
                return si;
        }
        return null;
    }

    private static byte[] image(StyleInstance si)
    {
        if (si.getImage() == null || si.getImage().trim().length() == 0)
            return null;
        // The MIME decoder tolerates line breaks inside the stored Base64 text; blank or missing
        // image text gives null rather than an empty array.
        return Base64.getMimeDecoder().decode(si.getImage().trim());
    }

    public Style getStyleObject(String name) throws DataException
    {
        StyleInstance si = find(name, null);
        if (si == null)
        {
            log.warning("Cannot find style named " + name + " in the style catalog of " + dataSource);
            return null;
        }
        try
        {
            // The type name is turned into the factory's numeric code, and the catalog description
            // is copied onto the built style's model; any factory failure is wrapped in
            // DataException.
            Style style = StyleFactory.createStyleObject(StyleUtils.getTypeCodeFromName(si.getType().value()),
                                                         si.getDefinition(), image(si));
            if (style != null)
                style.getModel().setDescription(si.getDescription());
            return style;
        }
        catch (Exception e)
        {
            throw new DataException(e);
        }
    }

    public TruetypeFont getTTFont(String name) throws DataException
    {
        StyleInstance si = find(name, "TTF");
        if (si == null)
            return null;
        TruetypeFont ttf = new TruetypeFont();
        ttf.setName(si.getName());
        ttf.setDescription(si.getDescription());
        byte[] data = image(si);
        ttf.setFontData(data);
        try
        {
            // The decoded image bytes are both kept as raw font data and parsed into an AWT font.
            ttf.setFont(Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(data)));
        }
        catch (Exception e)
        {
            throw new DataException(e);
        }
        return ttf;
    }

    public List getStyleNames(String type)
    {
        List res = new ArrayList();
        for (StyleInstance si : styles)
            if (type == null || (si.getType() != null && type.equalsIgnoreCase(si.getType().value())))
                res.add(si.getName());
        return res;
    }

    public List getStyleNamesAndTypes(String[] types)
    {
        return getStyleNamesAndTypes(types, null, null, false);
    }

    /**
     * Entries "name:type" of the styles of the given types (all when none), from the offset on,
     * at most limit of them.
     */
    public List getStyleNamesAndTypes(String[] types, Integer offset, Integer limit, boolean full)
    {
        List res = new ArrayList();
        int skip = offset == null ? 0 : offset.intValue();
        for (StyleInstance si : styles)
        {
            if (si.getType() == null)
                continue;
            boolean match = types == null || types.length == 0;
            for (int i = 0; !match && i < types.length; i++)
                match = si.getType().value().equalsIgnoreCase(types[i]);
            if (!match)
                continue;
            // The offset counts matching entries only: with offset 2 and limit 3, the first two
            // matches are skipped and the next three are returned.
            if (skip > 0)
            {
                skip--;
                continue;
            }
            if (limit != null && res.size() >= limit.intValue())
                break;
            res.add(si.getName() + ":" + si.getType().value());
        }
        return res;
    }

    public StyleRowData getStyleData(String name) throws DataException
    {
        StyleInstance si = find(name, null);
        if (si == null)
            return null;
        StyleRowData row = new StyleRowData();
        row.name = si.getName();
        row.description = si.getDescription();
        row.definition = si.getDefinition();
        row.image = image(si);
        row.type = si.getType().value();
        return row;
    }
}
