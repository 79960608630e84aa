/*
 * Binds a wmts:Layer. To the inherited identifier and bounding boxes it adds the dimensions, the
 * links to tile matrix sets and the URL templates. It reaches ContentsType as a substitute for
 * ows:DatasetDescriptionSummary.
 */
package oracle.lbs.wmts.v100.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A layer (wmts:Layer): its dimensions, tile matrix set links and resource URL templates.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class LayerType extends DatasetDescriptionSummaryBaseType {

    /**
     * These unqualified element names take the wmts namespace from the package-level XmlSchema.
     */
    @XmlElement(name = "Dimension")
    protected List<Dimension> dimension;
    @XmlElement(name = "TileMatrixSetLink")
    protected List<TileMatrixSetLink> tileMatrixSetLink;
    @XmlElement(name = "ResourceURL")
    protected List<URLTemplateType> resourceURL;

    public List<Dimension> getDimension() {
        if (dimension == null)
            dimension = new ArrayList<Dimension>();
        return dimension;
    }

    /**
     * Each link names a tile matrix set of ContentsType by an identifier string; nothing here
     * resolves that name.
     */
    public List<TileMatrixSetLink> getTileMatrixSetLink() {
        if (tileMatrixSetLink == null)
            tileMatrixSetLink = new ArrayList<TileMatrixSetLink>();
        return tileMatrixSetLink;
    }

    /**
     * Creates the list on the first call and returns the live list, empty rather than null.
     */
    public List<URLTemplateType> getResourceURL() {
        if (resourceURL == null)
            resourceURL = new ArrayList<URLTemplateType>();
        return resourceURL;
    }
}
