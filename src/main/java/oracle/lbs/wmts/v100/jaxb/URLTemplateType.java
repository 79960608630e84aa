/*
 * Binds a resource URL of a layer as three attribute strings: format, resource type and template.
 */
package oracle.lbs.wmts.v100.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A resource URL template of a layer (wmts:ResourceURL).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class URLTemplateType {

    @XmlAttribute(name = "format")
    protected String format;
    @XmlAttribute(name = "resourceType")
    protected String resourceType;
    /**
     * The template text is kept exactly as read; nothing in this class substitutes values into it.
     */
    @XmlAttribute(name = "template")
    protected String template;

    /**
     * Each getter returns null when its attribute is absent.
     */
    public String getFormat() {
        return format;
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getTemplate() {
        return template;
    }
}
