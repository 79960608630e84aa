package oracle.sdovis.metastore.style.jaxb;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registry of the style export types for JAXBContext.newInstance on this package.
 */
@XmlRegistry
public class ObjectFactory
{
    public Styles createStyles()
    {
        return new Styles();
    }

    public StyleInstance createStyleInstance()
    {
        return new StyleInstance();
    }
}
