/*
 * Configures the server image layer to show a MapViewer tile layer. setTileLayer derives the
 * server endpoint from the given URL, stores the data source and tile layer names, and drops the
 * current image. It then installs an image producer for that endpoint and data source, and the
 * getters return the stored values.
 */
package oracle.maps.layer;

import oracle.lbs.mapclient.ThemeDescriptor;
import oracle.maps.core.MapCanvas;
import oracle.maps.producer.MVImageProducer;

public class OracleTileLayer extends ServerMapLayer
{
    private String mapViewerUrl;
    private String dataSource;
    private String tileLayer;

    public OracleTileLayer(MapCanvas canvas)
    {
        super( canvas );
    }

    public void setTileLayer( String mapViewerUrl, String dataSource, String tileLayer )
    {
        // Keeps everything before the first "/mapviewer" and appends "/mapviewer/omserver", so
        // "prefix/mapviewer/x" becomes "prefix/mapviewer/omserver". A URL without "/mapviewer"
        // makes indexOf return -1 and substring throw.
        this.mapViewerUrl = mapViewerUrl.substring( 0, mapViewerUrl.indexOf( "/mapviewer" ) ) + "/mapviewer/omserver";
        this.dataSource = dataSource;
        this.tileLayer = tileLayer;
        // Dropping the old image makes render draw nothing until the new producer delivers one.
        super.clear();

        // setup theme
        ThemeDescriptor td = new ThemeDescriptor();
        td.name = tileLayer;
        // Type 9 is the tile theme type that ServerMapLayer.hasTileLayer looks for.
        td.type = 9;
        td.cacheMapSource = tileLayer;

        MVImageProducer producer = new MVImageProducer( null, this.mapViewerUrl, dataSource );
        // The inherited setter accepts only an MVImageProducer and registers this layer with it,
        // so the data callbacks come back here.
        setGeoDataProducer( producer );

        try
        {
            // The finally block reports completion even when taskStarted throws, in which case a
            // message is printed and the method returns.
            canvas.getProgressIndicator().taskStarted();
        }
        catch( Exception ex )
        {
            System.err.println( "Error: cannot load tile layer config." );
            return;
        }
        finally
        {
            canvas.getProgressIndicator().taskCompleted();
        }
    }

    public String getDataSource()
    {
        return dataSource;
    }

    public String getMapViewerUrl()
    {
        return mapViewerUrl;
    }

    public String getTileLayer()
    {
        return tileLayer;
    }
}
