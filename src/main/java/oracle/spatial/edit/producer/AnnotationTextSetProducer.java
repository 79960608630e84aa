/*
 * Builds the Oracle Spatial SQL that selects annotation text rows whose envelope meets the query
 * area, for the base producer's doLoad. The area is split into rectangles, each tested by its own
 * SDO_FILTER and joined with OR. The layer's optional condition is appended with AND.
 */
package oracle.spatial.edit.producer;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.List;

import oracle.maps.util.TransformUtils;
import oracle.spatial.edit.layer.AnnotationTextSetLayer;
import oracle.spatial.edit.model.AbstractDataSet;

public class AnnotationTextSetProducer extends AbstractDataSetProducer {
    
    public AnnotationTextSetProducer(AnnotationTextSetLayer layer) {
        super(layer);
    }
    
    @Override
    public String getSpatialType() {
        return AbstractDataSet.ANNOTATION_TEXT_SET;
    }
    
    /**
     * The keyColumn property must be set, because it is compared directly. When the key column is
     * "ROWID" in any case, the select lists the aliased rowid first and then all columns.
     */
    public String buildQuery(Area queryArea, int qrySRID) {
        
        String baseTable = layer.getProperty
            ("oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable");
        String idColumn = layer.getProperty
            ("oracle.spatial.edit.layer.AbstractDataSetLayer.keyColumn");
        String spatialColumn = layer.getProperty
            ("oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn");
        
        String layerFilter = layer.getProperty
            ("oracle.spatial.edit.layer.AbstractDataSetLayer.queryCondition");
        
        String tableAlias = "meo_atext";
        
        StringBuilder query = new StringBuilder();
        
        query.append("SELECT ");
        
        if ( idColumn.equalsIgnoreCase("rowid") ) {
            query.append(tableAlias+".rowid, "+tableAlias+".*");
        } else {
            query.append("*");
        }
        
        query.append(" FROM "+baseTable+" "+tableAlias+" WHERE (");
        List<Rectangle2D> rectangles =
            TransformUtils.areaToRectangles(queryArea);
        
        // More than 30 rectangles, or none, fall back to the area's bounding box. Example: an
        // L-shaped area split into 2 rectangles gives two SDO_FILTER terms, while one split into
        // 40 gives a single term over its bounds.
        if (rectangles.size() > 30 || rectangles.size() == 0) {
            rectangles.clear();
            rectangles.add(queryArea.getBounds2D());            
        } 
        boolean first=true;
        for (Rectangle2D rec : rectangles) {
            if (!first) {
                query.append(" OR ");
            }
            // Filters on the privateenvelope attribute of the spatial column. Type 2003 with
            // element info (1, 1003, 3) is a 2D rectangle given by its lower-left and upper-right
            // corners. qrySRID is written as it is, even when zero.
            query.append
            (
                "SDO_FILTER("+tableAlias+"."+spatialColumn+".privateenvelope"+
                ", SDO_GEOMETRY(2003, "+qrySRID+", NULL" +
                ", SDO_ELEM_INFO_ARRAY(1, 1003, 3)"+
                ", SDO_ORDINATE_ARRAY("+rec.getMinX()+
                ","+rec.getMinY()+
                ","+rec.getMaxX()+
                ","+rec.getMaxY()+
                ")"+
                ")"+
                ") = 'TRUE'" 
            );
            
            first=false;
        }
        
        query.append(")");

        // The condition sits outside the parenthesised OR group, so it applies to every rectangle
        // term.
        if (layerFilter != null) {
            query.append
                (
                    " AND "+layerFilter
                );
        }
        
        return query.toString();
    }
    
    
}
