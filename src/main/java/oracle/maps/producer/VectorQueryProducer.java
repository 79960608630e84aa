/*
 * Builds data server request URLs that run one SQL query against a MapViewer data source,
 * optionally limited to a bounding box, for the loading thread of the base class.
 */
package oracle.maps.producer;

import java.awt.geom.Rectangle2D;
import java.net.URLEncoder;
import java.util.Random;

/**
 * VectorQueryProducer is to get vector geometry from Oracle MapViewer using
 * a SQL query against the MapViewer Data Source.
 */
public class VectorQueryProducer extends SDOAbstractVectorProducer {
    String query;
    String rewrittenQuery;
    Random rand;
    
    public VectorQueryProducer(String mapViewerUrl, String dataSrc, String query) {
       // The data source and query are stored directly, while the URL goes through setMapViewerUrl
       // and is cut back to end at /mapviewer.
       this.mapViewerDataSource = dataSrc;
       this.query = query;
       setMapViewerUrl(mapViewerUrl);
    }
    
    @Override
    protected String generateRequestUrl(Rectangle2D queryWindow) {
        
        // The first request makes a theme name of "t" plus a random number from 0 to 9999, and
        // later requests reuse it.
        if (themeName == null) {
          rand = new Random(System.currentTimeMillis()); 
          themeName = "t" + rand.nextInt(10000);
        }

        String requestUrl = mapViewerUrl + "/dataserver/" + mapViewerDataSource + 
                            "?" + "t=" + themeName;
       
        // The bbox is added only for a non-null window with finite size, as minX,minY,maxX,maxY; a
        // window from (0, 0) to (10, 5) adds &bbox=0.0,0.0,10.0,5.0.
        if (queryWindow != null && !Double.isInfinite(queryWindow.getWidth()) && 
            !Double.isInfinite(queryWindow.getHeight()))
            requestUrl += "&bbox=" + queryWindow.getMinX() + "," + queryWindow.getMinY() + "," + 
                  queryWindow.getMaxX() +"," + queryWindow.getMaxY();
        
        if (query != null) {
            try {
              // The query is URL-encoded as UTF-8; if encoding fails, the sql parameter is left
              // out of the URL.
              requestUrl += "&sql=" + URLEncoder.encode(query, "UTF-8");
            } catch(Exception ex) {
                System.err.println("Cannot encode query string.");
            }
        }
        return requestUrl;
    }
}
