/*
 * JAXB registry whose factory methods create the attribute holder and its two child types.
 * createTextAttributes wraps a TextAttributesType in a JAXBElement named textAttributes with no
 * namespace, which gives the marshaller a root element even though the class has no
 * XmlRootElement.
 */
package oracle.sdovis.text.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Registry of the annotation text attribute types for JAXBContext.newInstance on this package;
 * the root element is textAttributes.
 */
@XmlRegistry
public class ObjectFactory
{
    private static final QName TEXT_ATTRIBUTES = new QName("", "textAttributes");

    public TextAttributesType createTextAttributesType()
    {
        return new TextAttributesType();
    }

    public TextStyle createTextStyle()
    {
        return new TextStyle();
    }

    public Textlayout createTextlayout()
    {
        return new Textlayout();
    }

    @XmlElementDecl(namespace = "", name = "textAttributes")
    public JAXBElement<TextAttributesType> createTextAttributes(TextAttributesType value)
    {
        return new JAXBElement<TextAttributesType>(TEXT_ATTRIBUTES, TextAttributesType.class, null, value);
    }
}
