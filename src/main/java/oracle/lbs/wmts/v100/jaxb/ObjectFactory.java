/*
 * Registers the element declarations that JAXB cannot take from the classes alone: the
 * substitution of wmts:Layer for ows:DatasetDescriptionSummary, and the Get and Post elements
 * inside HTTP. The namespace constants are shared by the annotations of the classes in this
 * package, so the classes and this registry must agree on them.
 */
package oracle.lbs.wmts.v100.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Element declarations of the package: the layer as a member of the dataset description
 * summaries of the contents, and the Get/Post request methods of an HTTP binding.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Compile-time constants, so that annotations can use them; changing one changes the namespace
     * of every element that refers to it.
     */
    static final String WMTS = "http://www.opengis.net/wmts/1.0";
    static final String OWS = "http://www.opengis.net/ows/1.1";

    public ObjectFactory() {
    }

    public Capabilities createCapabilities() {
        return new Capabilities();
    }

    @XmlElementDecl(namespace = OWS, name = "DatasetDescriptionSummary")
    public JAXBElement<DatasetDescriptionSummaryBaseType> createDatasetDescriptionSummary(DatasetDescriptionSummaryBaseType value) {
        return new JAXBElement<DatasetDescriptionSummaryBaseType>(new QName(OWS, "DatasetDescriptionSummary"),
                                                                  DatasetDescriptionSummaryBaseType.class, value);
    }

    /**
     * Putting Layer in the substitution group of DatasetDescriptionSummary is what lets the
     * element reference in ContentsType accept wmts:Layer and unmarshal it as a LayerType.
     */
    @XmlElementDecl(namespace = WMTS, name = "Layer", substitutionHeadNamespace = OWS,
                    substitutionHeadName = "DatasetDescriptionSummary")
    public JAXBElement<LayerType> createLayer(LayerType value) {
        return new JAXBElement<LayerType>(new QName(WMTS, "Layer"), LayerType.class, value);
    }

    /**
     * Scoped to HTTP, so this Get declaration applies only to Get children of an HTTP element.
     */
    @XmlElementDecl(namespace = OWS, name = "Get", scope = HTTP.class)
    public JAXBElement<RequestMethodType> createHTTPGet(RequestMethodType value) {
        // The scope argument records HTTP as the declared scope of the element, matching the
        // annotation above.
        return new JAXBElement<RequestMethodType>(new QName(OWS, "Get"), RequestMethodType.class,
                                                  HTTP.class, value);
    }

    @XmlElementDecl(namespace = OWS, name = "Post", scope = HTTP.class)
    public JAXBElement<RequestMethodType> createHTTPPost(RequestMethodType value) {
        return new JAXBElement<RequestMethodType>(new QName(OWS, "Post"), RequestMethodType.class,
                                                  HTTP.class, value);
    }
}
