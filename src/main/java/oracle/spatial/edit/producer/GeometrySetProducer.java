/*
 * Builds the Oracle Spatial SQL that selects geometry rows meeting the query area, for the base
 * producer's doLoad. Like the annotation producer, it ORs one SDO_FILTER per rectangle of the area
 * and ANDs the layer condition. It filters on the spatial column itself and turns a non-positive
 * SRID into NULL.
 */
package oracle.spatial.edit.producer;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.List;

import oracle.maps.util.TransformUtils;
import oracle.spatial.edit.layer.GeometrySetLayer;
import oracle.spatial.edit.model.AbstractDataSet;

public class GeometrySetProducer extends AbstractDataSetProducer {
    
    public GeometrySetProducer(GeometrySetLayer layer) {
        super(layer);
    }
    
    @Override
    public String getSpatialType() {
        return AbstractDataSet.GEOMETRY_SET;
    }
    
    public String buildQuery(Area queryArea, int qrySRID) {
        
        String baseTable = layer.getProperty
            ("oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable");
        String idColumn = layer.getProperty
            ("oracle.spatial.edit.layer.AbstractDataSetLayer.keyColumn");
        String spatialColumn = layer.getProperty
            ("oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn");
        
        String layerFilter = layer.getProperty
            ("oracle.spatial.edit.layer.AbstractDataSetLayer.queryCondition");
        
        // Example: a qrySRID of 4326 is written as "4326", while 0 or -1 is written as "NULL".
        String srid = qrySRID > 0 ? qrySRID+"" : "NULL";
        
        String tableAlias = "";
        String selectPart = "select *";
        // The alias is needed only when the rowid is selected. Otherwise it stays empty and the
        // FROM clause ends with the table name and a space.
        if ( idColumn.equalsIgnoreCase("rowid") ) {
            tableAlias = "abs_set_edt";
            selectPart = 
                "select "+tableAlias+".rowid, "+tableAlias+".*";
        }
        
        /**
         * Generate the spatial filter part:
         */
        
        StringBuilder spFilterPart = new StringBuilder();
        spFilterPart.append("(");
        List<Rectangle2D> rectangles =
            TransformUtils.areaToRectangles(queryArea);
        
        // More than 30 rectangles, or none, collapse into the area's bounding box, so the
        // predicate never has more than 30 terms.
        if (rectangles.size() > 30 || rectangles.size() == 0) {
            rectangles.clear();
            rectangles.add(queryArea.getBounds2D());            
        } 
        
        for (Rectangle2D rec : rectangles) {
            // The buffer starts with "(", so a length above 1 means a term is already written and
            // OR is needed before the next one.
            if (spFilterPart.length() > 1) {
                spFilterPart.append(" OR ");
            }
            // Type 2003 with element info (1, 1003, 3) is a 2D rectangle given by its min and max
            // corners.
            spFilterPart.append
            (
                "SDO_FILTER("+spatialColumn+
                ", SDO_GEOMETRY(2003, "+srid+", NULL" +
                ", SDO_ELEM_INFO_ARRAY(1, 1003, 3)"+
                ", SDO_ORDINATE_ARRAY("+rec.getMinX()+
                ","+rec.getMinY()+
                ","+rec.getMaxX()+
                ","+rec.getMaxY()+
                ")"+
                ")"+
                ") = 'TRUE'" 
            );
        }
        
        spFilterPart.append(")");

        StringBuilder query = new StringBuilder(selectPart);
        // The layer condition follows the parenthesised OR group and is ANDed with all of it.
        query.append(" FROM "+baseTable+" "+tableAlias+
            " WHERE "+
            spFilterPart.toString()+
            (layerFilter == null ? "" : (" AND "+layerFilter)));
        
        return query.toString();
    }
    

    
}
