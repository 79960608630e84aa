/*
 * Maps topology features between XML and TopoFeatureDescriptor objects for an edit-session layer,
 * and reports this layer as the topology-feature type that allows data loading and conflict
 * retrieval. parseElement checks that the given node's first child is a topo_geometry element and
 * then fills a descriptor from that child's sub-elements. When topology, feature_table or
 * topo_column are absent from the XML, the descriptor falls back to the layer's "topology"
 * parameter and its inherited baseTable and spatialColumn fields. object2String turns a descriptor
 * back into XML through toXML, and loadFromDB returns null.
 */
package oracle.sdovis.edit.session.layer;

import java.util.ArrayList;

import oracle.mapviewer.share.TopoChildFeatureDescriptor;
import oracle.mapviewer.share.TopoFeatureDescriptor;
import oracle.mapviewer.share.TopoPrimitiveDescriptor;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Node;

public class TopologyFeatureEditSessionLayer extends EditSessionLayer 
{
    /**
     * Only the inherited layer name is set here; tables, columns and parameters come from the base
     * class.
     */
    public TopologyFeatureEditSessionLayer(String name)
    {
        this.name = name;
    }
    
    @Override
    public String getSpatialType()
    {
        return EditSessionLayer.TOPOFEATURE_TYPE;
    }
    
    @Override
    public boolean allowDataLoad()
    {
        return true;
    }
    
    @Override
    public Object parseElement(Node parentNode) throws Exception
    {
        if (parentNode == null)
        {
            throw new Exception("Input node value is null.");
        }
        // Only the first child is examined, so a leading whitespace text node has the DOM name
        // "#text" and is rejected below; a parent with no children yields null here and fails on
        // the next line.
        Node valueNode = parentNode.getFirstChild();
        String nodeName = valueNode.getNodeName();
        if (nodeName == null)
        {
            throw new Exception("Node name is null.");
        }         
        // The match ignores case, so TOPO_GEOMETRY is accepted as well.
        if (!nodeName.equalsIgnoreCase("topo_geometry"))
        {
            throw new Exception("Invalid child node name. Must be topo_geometry.");
        }        
        TopoFeatureDescriptor tpf = new TopoFeatureDescriptor();
        
        // feature id
        Node idNode = XMLDOMParser.getSubElement(valueNode, "tg_id");
        // The id, layer id and type elements are optional; a missing element, a null value or a
        // non-integer value such as "abc" is skipped without error, and the descriptor keeps its
        // own default for that field.
        if (idNode != null)
        {
            String value = XMLDOMParser.getElementValue(idNode);            
            if (value != null)
            {
                try
                {
                    tpf.setFeatureId(Integer.parseInt(value));
                }
                catch (Exception ex)
                {
                }                
            }    
        }
        Node lyNode = XMLDOMParser.getSubElement(valueNode, "tg_layer_id");
        if (lyNode != null)
        {
            String value = XMLDOMParser.getElementValue(lyNode);            
            if (value != null)
            {
                try
                {
                    tpf.setLayerId(Integer.parseInt(value));
                }
                catch (Exception ex)
                {
                }                
            }              
        }        

        Node tyNode = XMLDOMParser.getSubElement(valueNode, "tg_type");
        if (tyNode != null)
        {
            String value = XMLDOMParser.getElementValue(tyNode);            
            if (value != null)
            {
                try
                {
                    tpf.setTopoFeatureType(Integer.parseInt(value));
                }
                catch (Exception ex)
                {
                }                
            }              
        }        
        
        // An element in the XML takes precedence over the layer-level default in each of these
        // three fallbacks.
        Node tpNode = XMLDOMParser.getSubElement(valueNode, "topology");
        if (tpNode != null)
        {
            tpf.setTopology(XMLDOMParser.getElementValue(tpNode));
        }
        else
        {
            tpf.setTopology(getParameterValue("topology"));
        }
        Node ftNode = XMLDOMParser.getSubElement(valueNode, "feature_table");
        if (ftNode != null)
        {
            tpf.setFeatureTable(XMLDOMParser.getElementValue(ftNode));
        }       
        else
        {
            tpf.setFeatureTable(baseTable);
        }
        
        Node tcNode = XMLDOMParser.getSubElement(valueNode, "topo_column");
        if (tcNode != null)
        {
            tpf.setTopoColumn(XMLDOMParser.getElementValue(tcNode));
        }
        else
        {
            tpf.setTopoColumn(spatialColumn);
        }        
        Node primsNode = XMLDOMParser.getSubElement(valueNode, "topo_primitives");
        
        if (primsNode != null)
        {
            // Every topo_primitive must carry integer topo_id and topo_type attributes; one bad
            // entry aborts the whole parse, so topo_id="7" with topo_type="x" throws "Invalid topo
            // primitive value [7,x]." followed by the parse error.
            ArrayList nodes = XMLDOMParser.getSubElements(primsNode, "topo_primitive");
            if (nodes != null && nodes.size() > 0)
            {
                for (int i = 0; i < nodes.size(); i++)
                {
                    Node nd = (Node)nodes.get(i);
                    String topo_id = XMLDOMParser.getAttribute(nd, "topo_id");
                    String topo_type = XMLDOMParser.getAttribute(nd, "topo_type");
                    try
                    {
                        int id = Integer.parseInt(topo_id);
                        int type = Integer.parseInt(topo_type);
                        TopoPrimitiveDescriptor tpd = new TopoPrimitiveDescriptor(id, type);
                        tpf.addPrimitive(tpd);
                    }
                    catch (Exception ex)
                    {
                        throw new Exception("Invalid topo primitive value [" + 
                            topo_id + "," + topo_type + "]. " + ex.getMessage());
                    }
                }
            }
        }
        
        Node childsNode = XMLDOMParser.getSubElement(valueNode, "child_features");
        if (childsNode != null)
        {
            // Child features follow the same all-or-nothing rule, with layer_id and feature_id
            // both required to be integers.
            ArrayList nodes = XMLDOMParser.getSubElements(childsNode, "child_feature");
            if (nodes != null && nodes.size() > 0)
            {
                for (int i = 0; i < nodes.size(); i++)
                {
                    Node nd = (Node)nodes.get(i);
                    String layer_id = XMLDOMParser.getAttribute(nd, "layer_id");
                    String feature_id = XMLDOMParser.getAttribute(nd, "feature_id");
                    try
                    {
                        int layerid = Integer.parseInt(layer_id);
                        int featid = Integer.parseInt(feature_id);
                        TopoChildFeatureDescriptor tcfd = new TopoChildFeatureDescriptor(layerid, featid);
                        tpf.addChildFeature(tcfd);
                    }
                    catch (Exception ex)
                    {
                        throw new Exception("Invalid topo child feature value [" + 
                            layer_id + "," + feature_id + "]. " + ex.getMessage());
                    }
                }
            }
        }
        
        return tpf;
    }

    @Override
    public boolean allowGetConflicts()
    {
        return true;
    }
    
    @Override
    public boolean isMyObjectType(Object obj)
    {
        // A true result here is what makes the unchecked cast in object2String succeed; other
        // types would throw ClassCastException there.
        return obj instanceof TopoFeatureDescriptor;
    }
    
    @Override
    public String object2String(Object obj)
    {
        return ((TopoFeatureDescriptor)obj).toXML();
    }    
    
    @Override
    public Object loadFromDB(Object obj)
    {
        // Returns null for any input without contacting the database.
        return null;
    }
}
