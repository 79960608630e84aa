package oracle.sdovis.edit.util;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import oracle.sdovis.text.jaxb.TextAttributesType;

/**
 * Helpers for annotation text layers.
 */
public class AnnotationTextUtil
{
    private static JAXBContext jc = null;

    /**
     * Reads the text attributes XML of an annotation text metadata entry. Returns null when there
     * is no XML or it cannot be read.
     */
    public static TextAttributesType getTextAttributes(String xml)
    {
        if (xml == null || xml.trim().length() == 0)
            return null;
        try
        {
            synchronized (AnnotationTextUtil.class)
            {
                if (jc == null)
                    jc = JAXBContext.newInstance("oracle.sdovis.text.jaxb");
            }
            XMLInputFactory xif = XMLInputFactory.newInstance();
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            XMLStreamReader reader = xif.createXMLStreamReader(new StringReader(xml));
            Object o = jc.createUnmarshaller().unmarshal(reader);
            if (o instanceof JAXBElement)
                o = ((JAXBElement) o).getValue();
            return (TextAttributesType) o;
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
