package oracle.mapviewer.share.style;

import java.awt.Font;
import java.io.Serializable;

/**
 * A TrueType font stored as a style: its name, description, the font file's bytes and the font
 * made from them (null until loaded).
 */
public class TruetypeFont implements Cloneable, Serializable
{
    private String name;
    private String description;
    private byte[] fontData;
    private Font font;

    public TruetypeFont()
    {
    }

    public TruetypeFont(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setFontData(byte[] data)
    {
        fontData = data;
    }

    public Font getFont()
    {
        return font;
    }

    public void setFont(Font font)
    {
        this.font = font;
    }

    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new InternalError(e.toString());
        }
    }
}
