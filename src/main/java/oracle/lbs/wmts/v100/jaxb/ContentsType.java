/*
 * Binds the contents element, collecting the dataset description summaries (layers) and the tile
 * matrix sets that layers name by identifier.
 */
package oracle.lbs.wmts.v100.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;

/**
 * The contents of the capabilities: the layers and the tile matrix sets.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ContentsType {

    /**
     * An element reference rather than a plain element, so members of the
     * ows:DatasetDescriptionSummary substitution group are accepted, such as the wmts:Layer
     * declared in ObjectFactory. Each one arrives wrapped in a JAXBElement whose value is the
     * subclass, for example a LayerType.
     */
    @XmlElementRef(name = "DatasetDescriptionSummary", namespace = ObjectFactory.OWS, type = JAXBElement.class)
    protected List<JAXBElement<? extends DatasetDescriptionSummaryBaseType>> datasetDescriptionSummary;
    @XmlElement(name = "TileMatrixSet")
    protected List<TileMatrixSet> tileMatrixSet;

    /**
     * Creates the list on the first call and returns the live list; unwrap each entry with
     * getValue().
     */
    public List<JAXBElement<? extends DatasetDescriptionSummaryBaseType>> getDatasetDescriptionSummary() {
        if (datasetDescriptionSummary == null)
            datasetDescriptionSummary = new ArrayList<JAXBElement<? extends DatasetDescriptionSummaryBaseType>>();
        return datasetDescriptionSummary;
    }

    public List<TileMatrixSet> getTileMatrixSet() {
        if (tileMatrixSet == null)
            tileMatrixSet = new ArrayList<TileMatrixSet>();
        return tileMatrixSet;
    }
}
