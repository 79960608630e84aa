/*
 * Gathers a topology feature's identity, its owning topology, table and column, and its
 * primitives, child features and attributes. Setters and add methods fill these in, then toXML
 * writes them as one topo_geometry element string. Primitives and child features keep the order in
 * which they were added, and toXML emits them in that order.
 */
package oracle.mapviewer.share;

import java.io.Serializable;

import java.util.ArrayList;

/**
 * A topology feature (an SDO_TOPO_GEOMETRY): its id, layer id and feature type, the topology,
 * feature table and column it belongs to, the primitives it is made of, its child features and
 * attributes. toXML writes the topo_geometry element that the edit session layer reads back.
 */
public class TopoFeatureDescriptor implements Serializable
{
    /**
     * Ids and type are ints that default to 0; toXML always writes them, so an unset one appears
     * as 0.
     */
    private int featureId;
    private int layerId;
    private int topoFeatureType;
    private String topology;
    private String featureTable;
    private String topoColumn;
    /**
     * Plain lists: each add call appends, and duplicate entries are kept.
     */
    private ArrayList<TopoPrimitiveDescriptor> primitives = new ArrayList<TopoPrimitiveDescriptor>();
    private ArrayList<TopoChildFeatureDescriptor> childFeatures = new ArrayList<TopoChildFeatureDescriptor>();
    /**
     * Starts empty, so getNumberOfAttributes returns 0 instead of failing on null.
     */
    private Field[] attributes = new Field[0];

    public int getFeatureId() {
        return featureId;
    }

    public void setFeatureId(int featureId) {
        this.featureId = featureId;
    }

    public void setLayerId(int layerId) {
        this.layerId = layerId;
    }

    public void setTopoFeatureType(int topoFeatureType) {
        this.topoFeatureType = topoFeatureType;
    }

    public void setTopology(String topology) {
        this.topology = topology;
    }

    public void setFeatureTable(String featureTable) {
        this.featureTable = featureTable;
    }

    public void setTopoColumn(String topoColumn) {
        this.topoColumn = topoColumn;
    }

    public void addPrimitive(TopoPrimitiveDescriptor primitive) {
        primitives.add(primitive);
    }

    public int getNumberOfPrimitives() {
        return primitives.size();
    }

    /**
     * Builds a new array from the list each time, so resizing or replacing its slots leaves the
     * descriptor unchanged; the elements themselves are shared.
     */
    public TopoPrimitiveDescriptor[] getPrimitives() {
        return primitives.toArray(new TopoPrimitiveDescriptor[primitives.size()]);
    }

    public void addChildFeature(TopoChildFeatureDescriptor child) {
        childFeatures.add(child);
    }

    public int getNumberOfChildFeatures() {
        return childFeatures.size();
    }

    public TopoChildFeatureDescriptor[] getChildFeatures() {
        return childFeatures.toArray(new TopoChildFeatureDescriptor[childFeatures.size()]);
    }

    public int getNumberOfAttributes() {
        return attributes.length;
    }

    /**
     * Returns the held array itself.
     */
    public Field[] getAttributes() {
        return attributes;
    }

    public String toXML() {
        StringBuilder sb = new StringBuilder("<topo_geometry>");
        // The three numeric elements are written unconditionally and need no escaping.
        sb.append("<tg_id>").append(featureId).append("</tg_id>");
        sb.append("<tg_layer_id>").append(layerId).append("</tg_layer_id>");
        sb.append("<tg_type>").append(topoFeatureType).append("</tg_type>");
        // Each text element is left out when its value is null; otherwise the value passes through
        // XMLUtil.doXMLescape before it is written.
        if (topology != null) {
            sb.append("<topology>").append(XMLUtil.doXMLescape(topology)).append("</topology>");
        }
        if (featureTable != null) {
            sb.append("<feature_table>").append(XMLUtil.doXMLescape(featureTable)).append("</feature_table>");
        }
        if (topoColumn != null) {
            sb.append("<topo_column>").append(XMLUtil.doXMLescape(topoColumn)).append("</topo_column>");
        }
        // A wrapper element is written only when its list is non-empty. For example, id 7, layer
        // 1, type 3 and one primitive (12, 2) give
        // <topo_geometry><tg_id>7</tg_id><tg_layer_id>1</tg_layer_id><tg_type>3</tg_type><topo_primitives><topo_primitive
        // topo_id="12" topo_type="2"/></topo_primitives></topo_geometry>.
        if (primitives.size() > 0) {
            sb.append("<topo_primitives>");
            for (TopoPrimitiveDescriptor p : primitives) {
                // The attribute values are ints, so each primitive is written as a self-closing
                // element without escaping.
                sb.append("<topo_primitive topo_id=\"").append(p.getTopoId())
                  .append("\" topo_type=\"").append(p.getTopoType()).append("\"/>");
            }
            sb.append("</topo_primitives>");
        }
        if (childFeatures.size() > 0) {
            sb.append("<child_features>");
            for (TopoChildFeatureDescriptor c : childFeatures) {
                sb.append("<child_feature layer_id=\"").append(c.getLayerId())
                  .append("\" feature_id=\"").append(c.getFeatureId()).append("\"/>");
            }
            sb.append("</child_features>");
        }
        sb.append("</topo_geometry>");
        return sb.toString();
    }
}
