/*
 * JAXB binding of one StyleInstance entry of a style export. Field access maps the annotated
 * fields themselves to child elements in propOrder sequence. The accessors are plain get/set with
 * no checks.
 */
package oracle.sdovis.metastore.style.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One exported style: name, type, description, XML definition and the image as Base64 text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "name", "type", "description", "definition", "image" })
public class StyleInstance
{
    // required = true marks name, type and definition as mandatory in the schema; description and
    // image may be absent and then stay null.
    @XmlElement(required = true)
    protected String name;
    @XmlElement(required = true)
    protected StyleType type;
    protected String description;
    @XmlElement(required = true)
    protected String definition;
    // The image is kept as text; nothing here encodes or decodes the Base64.
    protected String image;

    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        name = value;
    }

    public StyleType getType()
    {
        return type;
    }

    public void setType(StyleType value)
    {
        type = value;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String value)
    {
        description = value;
    }

    public String getDefinition()
    {
        return definition;
    }

    public void setDefinition(String value)
    {
        definition = value;
    }

    public String getImage()
    {
        return image;
    }

    public void setImage(String value)
    {
        image = value;
    }
}
