package oracle.spatial.edit.model;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import oracle.maps.geoobject.AbstractFeature;
import oracle.mapviewer.share.Field;
import oracle.sdovis.util.HttpConnection;
import oracle.spatial.edit.model.topology.TopologyModel;
import oracle.spatial.edit.model.topology.TopologySet;
import oracle.spatial.topo.Edge;
import oracle.spatial.topo.Face;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;
import org.w3c.dom.Node;

/**
 * XMLDataAccessObject class will implement the abstract method defined in AbstractDataAccessObject.
 * This class communicate with server in XML format.
 */
public class XMLDataAccessObject extends AbstractDataAccessObject
{
  /**
   * This is the connection used to send the save request; saveDataModel throws if it is still
   * null.
   */
  private HttpConnection conn = null;

  /**
   * Save topology model to server. Build the XML request and analyze the response from server.
   *
   * @param model
   * @return true if model is saved successfully.
   * @throws Exception
   */
  @Override
  public boolean saveDataModel (AbstractDataModel model)
    throws Exception, MDSException
  {
    // This tag also names the response element checked at the end,
    // /edit_response/save_session_model, so both must stay in step.
    String requestTag = "save_session_model";
    String insertFeaturesTag = "insert_features";
    String updateFeaturesTag = "update_features";
    String deleteFeaturesTag = "delete_features";
    // These checks run before anything is built and each throws a plain Exception. Nothing is sent
    // for a null, read-only or non-topology model, or when no connection is set.
    if(model==null)
    {
      throw new Exception ("Data model is null.");
    }
    if(model.getMode()==AbstractDataSet.READ_ONLY_SET)
    {
      throw new Exception ("Data mode is read only.");
    }
    if(model.getType()!= AbstractDataModel.TOPOLOGY_MODEL)
    {
      throw new Exception ("Model type ["+model.getType()+"] is not supported.");
    }
    if(conn==null)
    {
      throw new Exception ("Connection is null.");
    }
    // The model name is escaped because it sits inside an attribute value, while the numeric type
    // is written as is.
    StringBuilder sbRequest = new StringBuilder ("\t\t<model name=\""+xmlText(model.getName())+"\" type=\""+model.getType()+"\">\n");
    //insert primitives
    sbRequest.append ("\t\t\t<topo_primitives>\n");
    // This cast relies on the type check above, since any model reaching this point reports
    // TOPOLOGY_MODEL.
    TopologyModel topoModel = (TopologyModel) model;
    Hashtable<String, oracle.spatial.topo.Node> addedNodes = topoModel.getAddedNodes ();
    Hashtable<String, Edge> addedEdges = topoModel.getAddedEdges ();
    Hashtable<String, Face> addedFaces = topoModel.getAddedFaces ();
    Hashtable<String, oracle.spatial.topo.Node> changedNodes = topoModel.getChangedNodes ();
    Hashtable<String, Edge> changedEdges = topoModel.getChangedEdges ();
    Hashtable<String, Face> changedFaces = topoModel.getChangedFaces ();
    Hashtable<String, Integer> deletedNodes = topoModel.getDeletedNodes ();
    Hashtable<String,Integer> deletedEdges = topoModel.getDeletedEdges ();
    Hashtable<String, Integer> deletedFaces = topoModel.getDeletedFaces ();
    // The nodes element is written only when at least one of the added, changed or deleted tables
    // is non-null and non-empty. Inside it, each of the three sections follows the same rule, and
    // the edges and faces blocks below repeat the pattern.
    if ((addedNodes != null && addedNodes.size () > 0)
      || (changedNodes != null && changedNodes.size () > 0)
      || (deletedNodes != null && deletedNodes.size() > 0))
    {
      sbRequest.append ("\t\t\t\t<nodes>\n");
      if (addedNodes != null && addedNodes.size () > 0)
      {
        sbRequest.append ("\t\t\t\t\t<" + insertFeaturesTag + ">\n");
        // Hashtable enumeration order is unspecified, so features within a section appear in no
        // fixed order.
        Enumeration enumer = addedNodes.elements ();
        while(enumer.hasMoreElements ())
        {
          oracle.spatial.topo.Node nd = (oracle.spatial.topo.Node) enumer.nextElement ();
          // Node features carry their id both as the key and as node_id, the start edge as edge_id
          // and the containing face as face_id. The geometry is looked up in the model by id and
          // written as GML.
          sbRequest.append ("\t\t\t\t\t\t<feature key=\""+nd.getId ()+"\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"node_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+nd.getId ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"edge_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+nd.getStartEdge ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"face_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+nd.getContainFace ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t<attribute name=\"geometry\" type=\"geometry\">\n");
          sbRequest.append ("\t\t\t\t\t\t<value>"+toGML (topoModel.getNodeGeometry (nd.getId ()))+"</value>\n");
          sbRequest.append ("\t\t\t\t\t</attribute>\n");
          sbRequest.append ("\t\t\t\t</feature>\n");
        }
        sbRequest.append ("\t\t\t\t\t</"+insertFeaturesTag+">\n");
      }
      if (changedNodes != null && changedNodes.size () > 0)
      {
        sbRequest.append ("\t\t\t\t\t<"+updateFeaturesTag+">\n");
        Enumeration enumer = changedNodes.elements ();
        while(enumer.hasMoreElements ())
        {
          oracle.spatial.topo.Node nd = (oracle.spatial.topo.Node) enumer.nextElement ();
          sbRequest.append ("\t\t\t\t\t\t<feature key=\""+nd.getId ()+"\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"node_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+nd.getId ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"edge_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+nd.getStartEdge ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"face_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+nd.getContainFace ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t<attribute name=\"geometry\" type=\"geometry\">\n");
          sbRequest.append ("\t\t\t\t\t\t<value>"+toGML (topoModel.getNodeGeometry (nd.getId ()))+"</value>\n");
          sbRequest.append ("\t\t\t\t\t</attribute>\n");
          sbRequest.append ("\t\t\t\t</feature>\n");
        }
        sbRequest.append ("\t\t\t\t\t</"+updateFeaturesTag+">\n");
      }
      if(deletedNodes != null && deletedNodes.size() > 0)
      {
        sbRequest.append ("\t\t\t\t\t<"+deleteFeaturesTag+">\n");
        Enumeration enumer = deletedNodes.elements ();
        while(enumer.hasMoreElements ())
        {
          // Deleted primitives are held as Integer ids in the table values, and only the key is
          // sent, with no attributes.
          Integer nd = (Integer) enumer.nextElement ();
          sbRequest.append ("\t\t\t\t\t\t<feature key=\""+nd.intValue ()+"\">\n");
          sbRequest.append("\t\t\t\t</feature>\n");
        }
        sbRequest.append ("\t\t\t\t\t</"+deleteFeaturesTag+">\n");
      }
      sbRequest.append ("\t\t\t\t</nodes>\n");
    }
    if ((addedEdges != null && addedEdges.size () > 0)
      || (changedEdges != null && changedEdges.size () > 0)
      || (deletedEdges != null && deletedEdges.size() > 0))
    {
      sbRequest.append ("\t\t\t\t<edges>\n");
      if(addedEdges != null && addedEdges.size () > 0)
      {
        sbRequest.append ("\t\t\t\t\t<" + insertFeaturesTag + ">\n");
        Enumeration enumer = addedEdges.elements ();
        while(enumer.hasMoreElements ())
        {
          Edge ed = (Edge) enumer.nextElement ();
          // Edge features carry the id, both end nodes, the next and previous edges on each side
          // and the faces on each side. The edge geometry from the model follows as GML.
          sbRequest.append ("\t\t\t\t\t\t<feature key=\""+ed.getId ()+"\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"edge_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getId ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"start_node_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getOriginNode ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"end_node_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getEndNode ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"next_left_edge_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getNextEdgeL ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"prev_left_edge_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getPrevEdgeL ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"next_right_edge_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getNextEdgeR ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"prev_right_edge_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getPrevEdgeR ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"left_face_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getBoundedFaceL ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"right_face_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getBoundedFaceR ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t<attribute name=\"geometry\" type=\"geometry\">\n");
          sbRequest.append ("\t\t\t\t\t\t<value>"+toGML (topoModel.getEdgeGeometry (ed.getId ()))+"</value>\n");
          sbRequest.append ("\t\t\t\t\t</attribute>\n");
          sbRequest.append ("\t\t\t\t</feature>\n");
        }
        sbRequest.append ("\t\t\t\t\t</" + insertFeaturesTag + ">\n");
      }
      if(changedEdges != null && changedEdges.size () > 0)
      {
        sbRequest.append ("\t\t\t\t\t<" + updateFeaturesTag + ">\n");
        Enumeration enumer = changedEdges.elements ();
        while(enumer.hasMoreElements ())
        {
          Edge ed = (Edge) enumer.nextElement ();
          sbRequest.append ("\t\t\t\t\t\t<feature key=\""+ed.getId ()+"\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"edge_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getId ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"start_node_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getOriginNode ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"end_node_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getEndNode ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"next_left_edge_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getNextEdgeL ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"prev_left_edge_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getPrevEdgeL ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"next_right_edge_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getNextEdgeR ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"prev_right_edge_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getPrevEdgeR()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"left_face_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getBoundedFaceL ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"right_face_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getBoundedFaceR ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t<attribute name=\"geometry\" type=\"geometry\">\n");
          sbRequest.append ("\t\t\t\t\t\t<value>"+toGML (topoModel.getEdgeGeometry (ed.getId ()))+"</value>\n");
          sbRequest.append ("\t\t\t\t\t</attribute>\n");
          sbRequest.append ("\t\t\t\t</feature>\n");
        }
        sbRequest.append ("\t\t\t\t\t</" + updateFeaturesTag + ">\n");
      }
      if(deletedEdges != null && deletedEdges.size() > 0)
      {
        sbRequest.append ("\t\t\t\t\t<"+deleteFeaturesTag+">\n");
        Enumeration enumer = deletedEdges.elements ();
        while(enumer.hasMoreElements ())
        {
          Integer ed = (Integer) enumer.nextElement ();
          sbRequest.append ("\t\t\t\t\t\t<feature key=\""+ed.intValue ()+"\">\n");
          sbRequest.append("\t\t\t\t</feature>\n");
        }
        sbRequest.append ("\t\t\t\t\t</"+deleteFeaturesTag+">\n");
      }
      sbRequest.append ("\t\t\t\t</edges>\n");
    }
    if ((addedFaces != null && addedFaces.size () > 0)
      || (changedFaces != null && changedFaces.size () > 0)
      || (deletedFaces != null && deletedFaces.size() > 0))
    {
      sbRequest.append ("\t\t\t\t<faces>\n");
      if(addedFaces != null && addedFaces.size () > 0)
      {
        sbRequest.append ("\t\t\t\t\t<"+insertFeaturesTag+">\n");
        Enumeration enumer = addedFaces.elements ();
        while(enumer.hasMoreElements ())
        {
          Face fc = (Face) enumer.nextElement ();
          // Faces use getID for both the key and face_id.
          sbRequest.append ("\t\t\t\t\t\t<feature key=\""+fc.getID ()+"\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"face_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+fc.getID ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"boundary_edge_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+fc.getBoundaryEdge ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"island_edge_id_list\" type=\"MDSYS.SDO_LIST_TYPE\">\n");
          int[] islandEdges = fc.getIslandEdges ();
          // Island ids are joined with commas, for example {3, 7, 9} becomes "3,7,9". A null or
          // empty array still writes an empty value element, so the attribute is always present.
          if(islandEdges!=null && islandEdges.length!=0)
          {
            String isledge = ""+islandEdges[0];
            for(int i=1;i<islandEdges.length;i++)
            {
              isledge += ("," + islandEdges[i]);
            }
            sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+isledge+"</value>\n");
          }
          else sbRequest.append ("\t\t\t\t\t\t\t\t<value></value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"island_node_id_list\" type=\"MDSYS.SDO_LIST_TYPE\">\n");
          int[] islandNodes = fc.getIslandNodes ();
          if(islandNodes!=null && islandNodes.length!=0)
          {
            String islnode = ""+islandNodes[0];
            for(int i=1;i<islandNodes.length;i++)
            {
              islnode += ("," + islandNodes[i]);
            }
            sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+islnode+"</value>\n");
          }
          else sbRequest.append ("\t\t\t\t\t\t\t\t<value></value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");
          // A face whose id is -1 gets no mbr_geometry attribute, so getFaceMBRGeometry is never
          // called with that id.
          if (fc.getID() != -1) {
            sbRequest.append("\t\t\t\t\t<attribute name=\"mbr_geometry\" type=\"geometry\">\n");
            sbRequest.append("\t\t\t\t\t\t<value>" + toGML(topoModel.getFaceMBRGeometry(fc.getID())) + "</value>\n");
            sbRequest.append("\t\t\t\t\t</attribute>\n");
          }
          sbRequest.append ("\t\t\t\t</feature>\n");
        }
        sbRequest.append ("\t\t\t\t\t</"+insertFeaturesTag+">\n");
      }
      if(changedFaces != null && changedFaces.size () > 0)
      {
        sbRequest.append ("\t\t\t\t\t<" + updateFeaturesTag + ">\n");
        Enumeration enumer = changedFaces.elements ();
        while(enumer.hasMoreElements ())
        {
          Face fc = (Face) enumer.nextElement ();
          sbRequest.append ("\t\t\t\t\t\t<feature key=\""+fc.getID ()+"\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"face_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+fc.getID ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"boundary_edge_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+fc.getBoundaryEdge ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"island_edge_id_list\" type=\"MDSYS.SDO_LIST_TYPE\">\n");
          int[] islandEdges = fc.getIslandEdges ();
          if(islandEdges!=null && islandEdges.length!=0)
          {
            String isledge = ""+islandEdges[0];
            for(int i=1;i<islandEdges.length;i++)
            {
              isledge += ("," + islandEdges[i]);
            }
            sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+isledge+"</value>\n");
          }
          else sbRequest.append ("\t\t\t\t\t\t\t\t<value></value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"island_node_id_list\" type=\"MDSYS.SDO_LIST_TYPE\">\n");
          int[] islandNodes = fc.getIslandNodes ();
          if(islandNodes!=null && islandNodes.length!=0)
          {
            String islnode = ""+islandNodes[0];
            for(int i=1;i<islandNodes.length;i++)
            {
              islnode += ("," + islandNodes[i]);
            }
            sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+islnode+"</value>\n");
          }
          else sbRequest.append ("\t\t\t\t\t\t\t\t<value></value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");
          if (fc.getID() != -1) {
            sbRequest.append("\t\t\t\t\t<attribute name=\"mbr_geometry\" type=\"geometry\">\n");
            sbRequest.append("\t\t\t\t\t\t<value>" + toGML(topoModel.getFaceMBRGeometry(fc.getID())) + "</value>\n");
            sbRequest.append("\t\t\t\t\t</attribute>\n");
          }
          sbRequest.append ("\t\t\t\t</feature>\n");
        }
        sbRequest.append ("\t\t\t\t\t</" + updateFeaturesTag + ">\n");
      }
      if(deletedFaces != null && deletedFaces.size() > 0)
      {
        sbRequest.append ("\t\t\t\t\t<"+deleteFeaturesTag+">\n");
        Enumeration enumer = deletedFaces.elements ();
        while(enumer.hasMoreElements ())
        {
          Integer nd = (Integer) enumer.nextElement ();
          sbRequest.append ("\t\t\t\t\t\t<feature key=\""+nd.intValue ()+"\">\n");
          sbRequest.append("\t\t\t\t</feature>\n");
        }
        sbRequest.append ("\t\t\t\t\t</"+deleteFeaturesTag+">\n");
      }
      sbRequest.append ("\t\t\t\t</faces>\n");
    }
    sbRequest.append ("\t\t\t</topo_primitives>\n");
    //insert layers info
    TopologySet[] sets = topoModel.getRegisteredSets ();
    // The layers element is written whenever any set is registered. If every set is skipped as
    // unmodified, the element is left empty.
    if(sets!=null && sets.length>0)
    {
      sbRequest.append ("\t\t\t<layers>\n");
      for(int k=0;k<sets.length;k++)
      {
        if(!sets[k].isModified ())
        {
          continue;
        }
        sbRequest.append ("\t\t\t\t<layer name=\""+xmlText(sets[k].getName ())+"\">\n");
        // Within a modified layer the insert, update and delete sections are always written, left
        // empty when the set has nothing of that kind.
        sbRequest.append ("\t\t\t\t\t<"+insertFeaturesTag+">\n");
        //insert new features
        String[] newFeatures = sets[k].getNewFeatures ();
        if (newFeatures != null && newFeatures.length > 0) {
          for (int i = 0; i < newFeatures.length; i++) {
            // A key the set no longer resolves to a feature is skipped, so no empty feature
            // element is written for it.
            AbstractFeature gf = sets[k].getFeature (newFeatures[i]);
            if(gf == null)
            {
              continue;
            }
            sbRequest.append ("\t\t\t\t\t\t<feature key=\""+xmlText(newFeatures[i])+"\">\n");
            Field[] attrs = gf.getAttributes ();
            for (int j = 0; j < attrs.length; j++) {
              sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\""+xmlText(attrs[j].getName ())
                +"\" type=\""+xmlText(attrs[j].getShortJavaTypeName ())+"\">\n");
              sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+xmlText(attrs[j].getValue ())+"</value>\n");
              sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");
            }
            // The geometry attribute is named after the set's geometry column and typed with the
            // set type in lower case. It comes after the ordinary attributes.
            sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\""+xmlText(sets[k].getGeometryColumn ())
              +"\" type=\""+sets[k].getType ().toLowerCase ()+"\">\n");
            sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+toGML (gf.getSpatialAttribute ())+"</value>\n");
            sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

            sbRequest.append ("\t\t\t\t\t\t</feature>\n");
          }
        }
        sbRequest.append ("\t\t\t\t\t</"+insertFeaturesTag+">\n");
        // End of inserting new features.
        //
        // update modified features
        sbRequest.append ("\t\t\t\t\t<"+updateFeaturesTag+">\n");
        String[] modFeatures = sets[k].getModifiedFeatures ();
        if(modFeatures != null && modFeatures.length > 0)
        {
          for(int i=0;i<modFeatures.length;i++)
          {
            AbstractFeature gf = sets[k].getFeature (modFeatures[i]);
            if(gf==null)
            {
              continue;
            }
            sbRequest.append ("\t\t\t\t\t\t<feature key=\""+xmlText(modFeatures[i])+"\">\n");
            Field[] attrs = gf.getAttributes ();
            //only add attributes which have changes
            String[] modAttrs = sets[k].getChangedAttributesOfModifiedFeature (modFeatures[i]);
            // Names from getChangedAttributesOfModifiedFeature are upper-cased so the lookup below
            // ignores case. A null or empty list leaves only the key column to be written.
            ArrayList<String> modifiedAttrs = new ArrayList<String>();
            String keyColumn = sets[k].getKeyColumn();
            if(modAttrs!=null && modAttrs.length>0)
            {
              for(int j=0;j<modAttrs.length;j++)
              {
                modifiedAttrs.add (modAttrs[j].toUpperCase ());
              }
            }
            for(int j=0;j<attrs.length;j++)
            {
              // Names are compared upper-cased on both sides, so case does not matter. The key
              // column is written even when it is unchanged, so every update element carries the
              // feature key value alongside the changed attributes.
              if( modifiedAttrs.contains(attrs[j].getName().toUpperCase()) 
                || attrs[j].getName().equalsIgnoreCase (keyColumn))
              {
                sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\""+xmlText(attrs[j].getName ())
                  +"\" type=\""+xmlText(attrs[j].getShortJavaTypeName ())+"\">\n");
                sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+xmlText(attrs[j].getValue ())+"</value>\n");
                sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");
              }
            }
            //spatial attribute
            if (sets[k].hasSpatialAttributeChanged(modFeatures[i])) {
              sbRequest.append("\t\t\t\t\t\t\t<attribute name=\"" + xmlText(sets[k].getGeometryColumn())
                  + "\" type=\"" + sets[k].getType().toLowerCase() + "\">\n");
              sbRequest.append("\t\t\t\t\t\t\t\t<value>" + toGML(gf.getSpatialAttribute()) + "</value>\n");
              sbRequest.append("\t\t\t\t\t\t\t</attribute>\n");
            }
            sbRequest.append ("\t\t\t\t\t\t</feature>\n");
          }
        }
        sbRequest.append ("\t\t\t\t\t</" + updateFeaturesTag + ">\n");
        // End of update modified features
        //
        // delete removed features
        sbRequest.append ("\t\t\t\t\t<"+deleteFeaturesTag+">\n");
        String[] remFeatures = sets[k].getRemovedFeatures ();
        if(remFeatures != null && remFeatures.length > 0)
        {
          for (int i = 0; i < remFeatures.length; i++) {
            // Removed features are sent as self-closing elements holding only the key.
            sbRequest.append ("\t\t\t\t\t\t<feature key=\""+xmlText(remFeatures[i])+"\"/>\n");
          }
        }
        sbRequest.append ("\t\t\t\t\t</"+deleteFeaturesTag+">\n");
        // End of delete removed features.
        sbRequest.append("\t\t\t\t\t\t</layer>\n");
      }
      sbRequest.append ("\t\t\t</layers>\n");
    }
    sbRequest.append ("\t\t</model>\n");
    // The model's layer name travels as an attribute of the generic request envelope built around
    // the model element.
    Hashtable<String, String> attrs = new Hashtable<String, String>(1);
    attrs.put("layer_name", model.getLayer().getName());
    String request = createGenericRequest(requestTag, false, attrs, sbRequest);
    conn.sendXMLRequest ("xml_request", request);
    String response = conn.getXMLResponse ();
    // The response is validated before it is parsed for the success flag.
    validateEditResponse(requestTag, response);
    //check the success flag
    XMLDocument doc = parse (response);
    String status = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
    // The success flag is compared without regard to case, so "TRUE" also counts as success.
    if(status.equalsIgnoreCase("true"))
    {
      return true;
    }
    //error occurs
    XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/"+requestTag+"/error");
    // A failed save never returns false. If no error element comes back, or if
    // parseErrorAndThrowException returns without throwing, the generic exception below is raised.
    if (errorNode != null) {
      parseErrorAndThrowException(errorNode);
    }
    throw new Exception(requestTag + " operation failed, no error message returned");
  }

  /**
   * Escapes the five XML special characters so names, keys and values can sit inside attribute
   * quotes or element text. The argument goes through String.valueOf, so null comes out as the
   * text "null" instead of failing. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
   */
  private static String xmlText(Object value)
  {
    String s = String.valueOf(value);
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
