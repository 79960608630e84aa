/*
 * JAXB root element Styles, holding the StyleInstance children in document order.
 */
package oracle.sdovis.metastore.style.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of a style export file: a list of styles.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "styleInstance" })
@XmlRootElement(name = "Styles")
public class Styles
{
    @XmlElement(name = "StyleInstance")
    protected List<StyleInstance> styleInstance;

    /**
     * The live list of styles.
     */
    public List<StyleInstance> getStyleInstance()
    {
        // The list is created on first use, so a file without entries still yields an empty list.
        // With no setter, styles are added through the returned list.
        if (styleInstance == null)
            styleInstance = new ArrayList<StyleInstance>();
        return styleInstance;
    }
}
