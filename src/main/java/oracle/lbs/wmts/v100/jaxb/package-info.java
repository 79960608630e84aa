/**
 * Classes binding the parts of a WMTS 1.0.0 capabilities document that the WMTS theme reads
 * (contents, layers, tile matrix sets and the GetTile operation).
 */
@XmlSchema(namespace = "http://www.opengis.net/wmts/1.0", elementFormDefault = XmlNsForm.QUALIFIED,
           xmlns = { @XmlNs(prefix = "wmts", namespaceURI = "http://www.opengis.net/wmts/1.0"),
                     @XmlNs(prefix = "ows", namespaceURI = "http://www.opengis.net/ows/1.1"),
                     @XmlNs(prefix = "xlink", namespaceURI = "http://www.w3.org/1999/xlink") })
package oracle.lbs.wmts.v100.jaxb;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
