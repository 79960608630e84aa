/*
 * Builds data-request URLs for one vector theme, using a server URL, data source and theme name
 * that are fixed at construction. The caller passes a query window, which is appended as a
 * bounding box when it is finite. The key column is only stored here and handed back to callers.
 */
package oracle.maps.producer;

import java.awt.geom.Rectangle2D;
import java.util.Properties;

public class VectorThemeProducer extends SDOAbstractVectorProducer
{   
  protected String keyColumn;

  public VectorThemeProducer(String mapViewerUrl, String dataSrc, String theme)
  {
    super();
    this.setMapViewerUrl(mapViewerUrl);
    this.mapViewerDataSource = dataSrc;
    this.themeName = theme;
    Properties props = new Properties();
    props.put("serverURL", mapViewerUrl);
    props.put("dataSource",dataSrc);
    
    // The starting data extent covers the whole plane: its corner is at negative infinity, and its
    // width and height are positive infinity.
    currentDataMBR = new Rectangle2D.Double( Double.NEGATIVE_INFINITY,
                                             Double.NEGATIVE_INFINITY,
                                             Double.POSITIVE_INFINITY,
                                             Double.POSITIVE_INFINITY);
  }

  
   @Override
   public String generateRequestUrl(Rectangle2D queryWindow){
     // The base request is always the server URL plus /dataserver/, the data source, and the theme
     // as the t parameter.
     StringBuilder builder = 
       new StringBuilder(this.mapViewerUrl+
         "/dataserver/"+this.mapViewerDataSource+
         "?"+
         "t="+this.themeName);
     // A null window, or one of infinite width or height, adds no bbox, so the whole theme is
     // requested. A window at x 0, y 0 with width 10 and height 5 appends &bbox=0.0,0.0,10.0,5.0,
     // in min-x, min-y, max-x, max-y order.
     if (queryWindow != null && !Double.isInfinite(queryWindow.getWidth())&&
             !Double.isInfinite(queryWindow.getHeight())) {
          builder.append("&bbox=");
                 builder.append(queryWindow.getMinX());
                 builder.append(",");
                 builder.append(queryWindow.getMinY());
                 builder.append(",");
                 builder.append(queryWindow.getMaxX());
                 builder.append(",");
                 builder.append(queryWindow.getMaxY());
                 
          }             
                 
         
       return builder.toString(); 
   } 
  
    
  public String getKeyColumn()
  {
    return this.keyColumn;
  }


  public void setKeyColumn(String keyColumn)
  {
    this.keyColumn = keyColumn;
  }
}
