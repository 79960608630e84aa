package oracle.sdovis.theme;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.net.URLEncoder;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.mapviewer.share.OMSException;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.DataException;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.MapMaker;
import oracle.sdovis.RSBundle;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.WMTSTheme;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.util.TopThemeQueries;
import oracle.sdovis.util.Util;

/**
 * This class is reponsible to handle the WMTS data retrieval. Implements
 * ThemeDataProducer.
 */
public class WMTSThemeProducer implements ThemeDataProducer
{
    /**
     * Logger
     */
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    /**
     * Owner theme.
     */
    protected Theme owner;

    /**
     * Theme definition, representing defaults and other configuration parameters
     * for this producer.
     */
    private WMTSThemeDefinition def;

    /**
     * Tile image data
     */
    private byte[][] images;

    /**
     * Tile MBR
     */
    private double[][] mbrs;

    /**
     *  When true, errors occurred and error images were used as data.
     */
    private boolean isErrorImage=false;

    /**
     * Tiles at tile matrix level.
     */
    private double denom =0; // current tile denom at zoom level
    private int tileW=0; // current tile image width in pixels
    private int tileH=0; // current tile image height in pixels

    /**
     * Stays -1 until prepareTileParams picks a level.
     */
    private int tileLevel=-1;
    /**
     * Top-left corner of the matrix at the current level. Columns grow to the right from
     * tileMtrxMinX, and rows grow downward from tileMtrxMaxY.
     */
    private double tileMtrxMinX=0;
    private double tileMtrxMaxY=0;

    private long matrixWidth = 0;  //tile matrix width in tiles
    private long matrixHeight = 0; //tile matrix height in tiles

    private double pixelSpan=0.0; //pixelSpan for this level
    private double tileSpanX=0.0; // tile span in X (pixels(tile_width) * pixelSpan) at this level
    private double tileSpanY=0.0; // tile span in Y

    /**
     * Derived in setTileParams from the corner, the tile spans and the matrix size.
     */
    private double tileMtrxMaxX=0;
    private double tileMtrxMinY=0;

    /**
     *  Map scale for this Theme, used to select the tile level.
     */
    private double mapScale=-1;

    /**
     * Meters per SRS unit.
     */
    private double metersPerUnit=1.0;

    public WMTSThemeProducer(Theme t)
    {
        owner = t;
        def = (WMTSThemeDefinition) ( t.getDefinition() );

    }

    public Theme getTheme()
    {
        return owner;
    }

    /**
     *
     * Gets the number of images available for rendering.
     * @return images count in this map request. any value less than and equals to zero
     * means no image at current map render request.
     */
    public int size()
    {
        return images == null ? 0 : images.length;
    }


    /**
     * This should never be called.
     */
    public void setStyledFeatures(StyledFeatureI []sfs)
    {
    }


    public void postPreparation(VisContext vc)
    {
    }
    /**
     * This should never be called.
     * @param idx
     * @return
     */
    public StyledFeatureI getStyledFeature(int idx)
    {
        return null;
    }

    /**
     * Get extent of image tiles.
     */
    public double[] getDataMBR()
    {
        // Each MBR is [minX, minY, maxX, maxY]. The result is their union, or null when no tile
        // was loaded.
        if(mbrs==null || mbrs.length==0) return null;
        Rectangle2D r2d=null;
        for( int i=0; i<mbrs.length; i++ )
        {
            double[] mbr = mbrs[i];
            if(r2d==null)
            {
                r2d = new Rectangle2D.Double(mbr[0], mbr[1], 0, 0);
            }
            else
               r2d.add(mbr[0], mbr[1]);

            r2d.add(mbr[2], mbr[3]);
        }

        double[] res = new double[4];
        res[0]=r2d.getMinX();
        res[1]=r2d.getMinY();

        res[2]=r2d.getMaxX();
        res[3]=r2d.getMaxY();
        return res;
    }


    public StyledFeatureI[] getStyledFeatures()
    {
        return null;
    }

    /**
     * This should never be called.
     * @param window
     * @param name
     * @return
     */
    public LocalTheme getSelectedFeaturesAsTheme(Rectangle2D window, String name)
    {
        return null;
    }

    /**
     * This should never be called.
     * @param window
     * @return
     */
    public StyledFeatureI[] getSelectedFeatures(Rectangle2D window)
    {
        return null;
    }

    public byte[][] getImages()     { return images; }
    public void     setImages(byte[][] imgs)  { this.images = imgs; }

    public double[][] getMBRs()     { return mbrs; }
    public void       setImageMBRs(double[][] mbrs) { this.mbrs = mbrs; }

    /**
     * Releases the tile images and MBRs.
     */
    public void destroy()
    {
        if( images != null )
            for( int i=0; i<images.length; i++ )
                images[i] = null;
        if( mbrs != null )
            for( int i=0; i<mbrs.length; i++ )
                mbrs[i] = null;

        images = null;
        mbrs = null;
    }

    public void abort()
    {

    }

    /**
     * Build a GetTile request by settings.
     * @param level
     * @param tileC
     * @param tileR
     * @return
     */
    private String buildURL_KVP(int level, long tileC, long tileR)
    {

        StringBuffer sb = new StringBuffer(1024);
        String theVersion=def.getWmtsVersion();

        sb.append("SERVICE=WMTS");
        sb.append("&REQUEST=GetTile");

        sb.append("&VERSION="+theVersion);
        sb.append("&LAYER="+def.getLayer());
        if(def.getStyle()!=null)
            sb.append("&STYLE="+def.getStyle());
         else //Style is a required field in the request.
            sb.append("&STYLE=");
        sb.append("&format="+def.getFormat());

        if(def.getDimIDs()!=null && def.getDimValues()!=null)
        {
            String[] dimIDs=def.getDimIDs();
            String[] dimVals=def.getDimValues();
            // Dimension IDs and values are paired by index, so the values array must be at least
            // as long as the IDs array.
            for(int i=0; i<dimIDs.length; i++)
            {
                sb.append("&"+dimIDs[i]+"="+dimVals[i]);
            }
        }

        sb.append("&TileMatrixSet="+def.getTileMatrixSetID());

        sb.append("&TileMatrix="+def.getTileMatrixID(level));
        sb.append("&TileRow="+tileR);
        sb.append("&TileCol="+tileC);

        String s=sb.toString();
        // When URL encoding is on, the suffix is encoded except its separators '=' and '&' and the
        // '+' written for blanks. If encoding throws, the unencoded string is returned.
        if (((WMTSTheme)owner).getUseURLEncoding())
        {
            try { // Encode URI to fix potential illegal characters at server side.
                   return URLEncoder.encode(s, "UTF-8").replace("%26", "&").replace("%3D", "=").replace("%2B", "+");
               } catch (Exception e) {
                   log.severe( e.getMessage() );
                   return s;
               }
        }
        return s;
    }

    /**
     * Builds a request of the RESTful form to query a tile from WMTS service.
     * When template variables exist, including {Style}, {TileMatrix},
     * {TileRow}, and {TileCol} they are replaced with the respective values.
     * Any additional dimensions defined are also handled this way.
     * @param level
     * @param tileC
     * @param tileR
     * @return
     */
    private String buildURL_REST(int level, long tileC, long tileR)
    {
        String strURL = def.getTileTemplateURL();
        // A missing style becomes an empty string, so {Style} is always removed.
        strURL=strURL.replace("{Style}", def.getStyle() != null ? def.getStyle() : "");
        strURL=strURL.replace("{TileMatrixSet}", def.getTileMatrixSetID());
        strURL=strURL.replace("{TileMatrix}", def.getTileMatrixID(level));
        strURL=strURL.replace("{TileRow}", Long.toString(tileR));
        strURL=strURL.replace("{TileCol}", Long.toString(tileC));

        if(def.getDimIDs()!=null && def.getDimValues()!=null)
        {
            // Resolves the remaining placeholders from left to right. The text between the first
            // '{' and the first '}' is matched against the dimension IDs, ignoring case, and every
            // occurrence of that exact placeholder is replaced. The loop stops at the first
            // placeholder with no matching dimension and leaves it and any later ones in the URL.
            // Without that break, the same placeholder would be found again forever.
            while (strURL.indexOf('{')>=0 && strURL.indexOf('}') >= 0)
             {
                 int startp = strURL.indexOf('{');
                 int endp = strURL.indexOf('}');
                 String curTemplate = strURL.substring(startp + 1, endp);
                 String[] dimIDs=def.getDimIDs();
                 String[] dimVals=def.getDimValues();
                 boolean replaced = false;

                 for(int i=0; i<dimIDs.length; i++)
                 {
                     if(dimIDs[i].equalsIgnoreCase(curTemplate))
                     {
                         strURL = strURL.replace("{" + curTemplate + "}", dimVals[i]);
                         replaced = true;
                         break;
                     }
                 }
                 // stop at a template variable that matches no dimension
                 if (!replaced)
                     break;
             }
        }

        String s=strURL;
        // The URL is encoded except its separators ':', '/', '?', '&' and '='; a blank becomes %20.
        if (((WMTSTheme)owner).getUseURLEncoding())
        {
            try { // Encode URI to fix potential illegal characters at server side.
                   return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%3A", ":").replace("%2F", "/")
                                  .replace("%3F", "?").replace("%26", "&").replace("%3D", "=");
               } catch (Exception e) {
                   log.severe( e.getMessage() );
                   return s;
               }
        }
        return s;
    }

    public StyledFeatureI getNewStyledFeatureInstance()
    {
        return null;
    }

    public boolean isErrorImage()
    {
        return isErrorImage;
    }

    /**
     * Get a tile MBR by tile level, col and row.
     * Using row,col to calculate MBR of a tile, like below.
     *            x0, y1  x1, y1
     *
     *            x0, y0  x1, y0
     *
     *  This MBR is a accurate tile MBR (not extended).
     *
     * @param level
     * @param tileC
     * @param tileR
     * @return
     */
    private double[] getTileMBR(int level, long tileC, long tileR)
    {
         double[] mbr = new double[4];
         double xl = tileMtrxMinX + tileC * tileSpanX;
         // Row numbers grow downward, so row r spans from tileMtrxMaxY - (r+1)*tileSpanY up to
         // tileMtrxMaxY - r*tileSpanY. Example: top 1000, span 100, column 2, row 0 gives x
         // 200..300 and y 900..1000.
         double yl = tileMtrxMaxY - (tileR + 1) * tileSpanY;
         mbr[0] = xl;
         mbr[1] = yl;
         mbr[2] = xl + tileSpanX;
         mbr[3] = yl + tileSpanY;

        return mbr;
    }

    /**
     * Get range of tile to be loaded. The parameter win holds MBR of data area.
     * Row and Col number increase from 0, top to down, and left to right.
     * So topleft corner of WMTS level 0 has Row=0, Col=0.
     * @param level
     * @param tiles
     * @param win
     * @return
     */
    private long calcTiles(int level, long[] tiles, double[] win)
    {
        double xl = win[0];
        double yl = win[1];
        double xh = win[2];
        double yh = win[3];

        // tiles holds [first column, column after the last, first row, row after the last]. Rows
        // grow downward from tileMtrxMaxY, so the top edge yh gives the first row and the bottom
        // edge yl gives the last. Example: corner (0, 1000), span 100, window x 150..420 and y
        // 700..950 gives columns 1..4 and rows 0..2, which is 12 tiles. An edge exactly on a tile
        // boundary adds no tile, since ceil(4.0) is 4.
        double tileCol = (xl - tileMtrxMinX) / tileSpanX;
        double tileRow = (tileMtrxMaxY - yh) / tileSpanY;
        if (tileCol > def.getTileMatrixDim(level, 0) ||
            tileRow > def.getTileMatrixDim(level,1))
        {
            // All entries set to -1 with a return of 0 mark a window outside the matrix. A count
            // of 0 means nothing is loaded.
            tiles[0] = -1;
            tiles[1] = -1;
            tiles[2] = -1;
            tiles[3] = -1;
           log.finer(
                "Requested area is out of the service area: smallest " +
                "Col or Row is larger than the dataset's.");

           return 0;
        }
        else
        {
            //When valid_area type is tile_matrix_limits, need to
            //check tile level and using limit values in capabilities.
            if (def.hasTileLimits())
            {
                if ( Math.floor(tileCol) > def.getTileMatrixLimitColMax(level) ||
                   Math.floor(tileRow) > def.getTileMatrixLimitRowMax(level))
                {
                    tiles[0] = -1;
                    tiles[1] = -1;
                    tiles[2] = -1;
                    tiles[3] = -1;
                    log.info(
                       "Requested area is out of the valid service area: " +
                        "the requested smallest Col or Row is larger than the limits.");

                    return 0;
                }
            }

            tiles[0] = (long) Math.floor(tileCol);
            tiles[2] = (long) Math.floor(tileRow);
            // A window that starts left of or above the matrix is clamped to the first column or
            // row.
            if (tiles[0] < 0) tiles[0] = 0;
            if (tiles[2] < 0) tiles[2] = 0;

            tileCol = (xh - tileMtrxMinX) / tileSpanX;
            tileRow = (tileMtrxMaxY - yl) / tileSpanY;

            if (tileCol < 0 || tileRow < 0)
            {
                tiles[0] = -1;
                tiles[1] = -1;
                tiles[2] = -1;
                tiles[3] = -1;
               log.info(
                    "Requested area is out of the service area: " +
                    "the requested max Col or Row is smaller than the dataset's.");

               return 0;
            }
            else
            {
                //When valid_area type is tile_matrix_limits, need to
                //check tile level and using limit values in capabilities.
                if (def.hasTileLimits())
                {
                    if ( Math.ceil(tileCol) < def.getTileMatrixLimitColMin(level) ||
                       Math.ceil(tileRow) < def.getTileMatrixLimitRowMin(level))
                    {
                        tiles[0] = -1;
                        tiles[1] = -1;
                        tiles[2] = -1;
                        tiles[3] = -1;
                        log.info(
                           "Requested area is out of the valid service area: " +
                            "the requested max Col or Row is smaller than the limits.");

                        return 0;
                    }
                }

                tiles[1] = (long) Math.ceil(tileCol);
                tiles[3] = (long) Math.ceil(tileRow);
                // The end bounds are clamped to the matrix size, so no column or row past the last
                // tile is requested.
                if (tiles[1] > def.getTileMatrixDim(level, 0))
                    tiles[1] =  def.getTileMatrixDim(level, 0);
                if (tiles[3] > def.getTileMatrixDim(level, 1))
                    tiles[3] =  def.getTileMatrixDim(level, 1);

                log.finer("Tiles range: column [" + tiles[0] + ", " +
                         (tiles[1] - 1) + "], row [" + tiles[2] + ", " + (tiles[3] - 1) + "]");
                // This count still includes tiles outside TileMatrixLimits.
                // LoadImageFromWMTSServer skips those tiles later.
                return (tiles[1] - tiles[0]) * (tiles[3] - tiles[2]);
            }
        }
    }

    /**
     * Call this method before query SRS unit related tile properties.
     * Sets the meters per SRS unit when the lower and upper corners
     * are defined.
     * @param queryWin current query window.
     * @throws Exception if the meters per unit cannot be obtained for the SRS.
     */
    private void setMetersPerUnit(Rectangle2D queryWin) throws Exception
    {
        SRSCache sc = DSManager.getSRSCache(def.getDataSourceName());
        // A missing SRS cache or SRS is logged and returns without changing metersPerUnit.
        if (sc == null)
        {
            log.severe("SRSCache instance cannot be retrieved in setMetersPerUnit().");
            return;
        }

        SRS srs = sc.get(def.getSrid());
        if (srs == null)
        {
            log.severe("SRS instance cannot be retrieved in setMetersPerUnit().");
            return;
        }

        String strUnit = srs.getUnit();
        // Meters per unit is taken from the SRS only when both corners are defined; otherwise the
        // current value is kept.
        if (def.getLowerCorner() != null && def.getUpperCorner() != null)
        {
            try
            {
                metersPerUnit = Util.getWMTSMetersPerUnit(srs);
            }
            catch (Exception e)
            {
                throw new Exception("Failed to get meters per unit for: " + strUnit);
            }
        }
    }

    /**
     * Wait for all read tile threads to finish.
     * @param threads
     * @param count
     */
    private void waitForData(ReadBinaryThread[] threads, int count){
        long timeout = ((WMTSTheme)owner).getRequestTimeout();
        for(int k=0; k<count; k++)
        {
            try
            {
                // Joins run one after another, each with the full timeout, so a batch can wait up
                // to count times the timeout. A timeout of 0 waits without limit, as
                // Thread.join(0) does.
                threads[k].join(timeout); //with specified timeout interval
            } catch (InterruptedException e)
            {
            }
        }
    }

    /**
     * Load tiles at specified level and tile row number range. The urls for
     * retrieving all tile image data are built first. Tile bytes are
     * retrieved from WMTS service in parallel. Any tiles record is added into
     * Vectors _images, _mbrs after each tile is successfully loaded. Then
     * the sequence of tile bytes in _images and _mbrs is retained.
     *
     * @param level
     * @param tiles
     * @return
     */
    private int LoadImageFromWMTSServer(int level, long[] tiles, Boolean isTileRequest)
        throws DataException
    {
        Vector _images = new Vector(3); // grouping all loaded tiles in order
        Vector _mbrs = new Vector(3);

        byte[][] data; // tile byte data
        double[][] mbr; // tile mbr
        String[] urlsuffix; // tile url suffix string

        // threadCap must be at least 1, because the first tile is stored at index 0 of arrays
        // sized by it. Tiles are fetched in batches of threadCap threads, and the arrays are
        // reused for every batch.
        int threadCap = ((WMTSTheme) owner).getCurrentThreads();
        data = new byte[threadCap][];
        mbr = new double[threadCap][4];
        urlsuffix = new String[threadCap];

        try
        {
            String tileURLPrefix = def.getGetTileUrlPrefix();

            if (def.isKVPEncoding())
            {
                // Makes the prefix end with '?' or '&' so the KVP suffix can be appended directly.
                // A prefix that already has a query part gets '&', one without gets '?', and one
                // already ending in either is left alone.
                if (tileURLPrefix.lastIndexOf('?') > -1)
                {
                    if (!tileURLPrefix.endsWith("?") && !tileURLPrefix.endsWith("&"))
                        tileURLPrefix += "&"; // append the last ampersand
                }
                else
                { // No '?' exist in the prefix
                    if (!tileURLPrefix.endsWith("&"))
                        tileURLPrefix += "?"; // append '?' as a URL separator for following params
                }
            }

            int totalCount = 0;
            int count = 0;
            ReadBinaryThread[] threads = new ReadBinaryThread[threadCap];

            // Columns form the outer loop, so images and mbrs end up ordered column by column, top
            // to bottom within each column, with failed tiles left out.
            for (long curTileCol=tiles[0]; curTileCol<tiles[1]; curTileCol++)
            {
               for (long curTileRow=tiles[2]; curTileRow<tiles[3]; curTileRow++)
               {
                  if (!def.isInsideTileLimits(level, curTileCol, curTileRow))
                  {
                     log.finest("Tile at level: " + level +
                                ", tile col: " + curTileCol +
                                ", tile row: " + curTileRow + "is outside of TileMatixLimits.");
                     continue;
                  }

                  String reqstr = null;
                  if (def.isKVPEncoding())
                  {
                      //strURL is applied with existing '?' or '&' - so we simply append url suffix
                      urlsuffix[count] = buildURL_KVP(level, curTileCol, curTileRow);
                      reqstr = tileURLPrefix + urlsuffix[count];
                  }
                  else
                  {
                      //the template URL is used as the complete request
                      urlsuffix[count] = buildURL_REST(level, curTileCol, curTileRow);
                      reqstr = urlsuffix[count];
                  }

                  log.finest("Tile request url: " + reqstr);

                  threads[count] = new ReadBinaryThread(reqstr);
                  threads[count].start();
                  mbr[count] = getTileMBR(level, curTileCol, curTileRow);
                  count++;
                  totalCount++;

                  // A full batch is drained before more threads start, so at most threadCap
                  // requests run at once.
                  if (count == threadCap)
                  {
                      waitForData(threads, count);
                      for (int k = 0; k < count; k++)
                      {
                          data[k] = threads[k].getBinaryData();
                          // A null result drops the tile, including one from a thread still
                          // running when its join timed out. For an explicit tile request, a null
                          // result aborts the whole load instead.
                          if (data[k] == null)
                          {
                              log.warning("No data received from " + urlsuffix[k]);
                              // If this is an explicit tile request, return a failure
                              // otherwise ignore any data loading failure.
                              if (isTileRequest)
                                 throw new DataException("Failed to read binary data from " + urlsuffix[k]);
                          }
                          else
                          {
                              _images.add(data[k]);
                              _mbrs.add(mbr[k]);

                              log.finer("Tile: " + urlsuffix[k]);
                              log.finer("Tile MBR: minX " + mbr[k][0] +
                                        " maxX " + mbr[k][2] +
                                        " minY " + mbr[k][1] +
                                        " maxY " + mbr[k][3]);
                          }
                      }
                      count = 0;
                  } //end if
               }//end for each row
            }//end for each column

            // Drains the last, partly filled batch.
            if (count > 0)
            {
               waitForData(threads, count);

               for (int k = 0; k < count; k++)
               {
                   data[k] = threads[k].getBinaryData();
                   if (data[k] == null)
                   {
                       log.warning("No data received from " + urlsuffix[k]);
                       // If this is an explicit tile request, return a failure
                       // otherwise ignore any data loading failure.
                       if (isTileRequest)
                          throw new DataException("Failed to read binary data from " + urlsuffix[k]);
                   }
                   else
                   {
                       _images.add(data[k]);
                       _mbrs.add(mbr[k]);

                       log.finer("Tile: " + urlsuffix[k]);
                       log.finer("Tile MBR: minX " + mbr[k][0] +
                                 " maxX " + mbr[k][2] +
                                 " minY " + mbr[k][1] +
                                 " maxY " + mbr[k][3]);

                   }
               }
           }

            // totalCount counts requested tiles, not loaded ones. When no tile was requested,
            // images and mbrs keep their previous contents. When every request failed, they become
            // empty arrays and 0 is returned.
            if(totalCount<=0) return 0;
            images=new byte[_images.size()][];
            mbrs=new double[_mbrs.size()][];

            for(int k=0; k<images.length; k++)
            {
               images[k]=(byte[])_images.get(k);
               mbrs[k]=(double[])_mbrs.get(k);
            }

            _images.clear();
            _images = null;
            _mbrs.clear();
            _mbrs = null;

            log.finest("[Tiles retrieved] " + images.length);
            return images.length;
        }
        catch(DataException ee)
        {
            log.severe(ee.getMessage());

            _images.clear();
            _images = null;
            _mbrs.clear();
            _mbrs = null;

            throw ee;
        }
    }

    /**
     * Thread class to read binary data from URL
     */
    public class ReadBinaryThread extends Thread
    {
        private String reqstr=null;
        private byte[] data=null;

        public ReadBinaryThread(String reqstr_)
        {
            reqstr=reqstr_;
        }

        public void run()
        {
            data=Util.readBinaryFromURL(reqstr);
        }

        public byte[] getBinaryData()
        {
            return data;
        }

    }

    /**
     * Calculate the ratio scale of the query window in the WMTS SRS.
     * Re-projection is not supported, so the WMTS SRID must match the
     * master SRID.
     *
     * @param queryWin
     * @return the scale, or -1 when it cannot be calculated or is out of
     * the theme's render scale limits.
     */
    private double calcScale(Rectangle2D queryWin, VisContext vc)
        throws DataException
    {
        double xl = 0, yl = 0, xh = 0, yh = 0;
        double scale = 0.0;

        // Without a window, the ratio scale comes from the master scale with no center point, and
        // the SRID checks below are not made.
        if(queryWin==null)
        {
            log.warning("No query window was specified.");
            SRSCache sc = DSManager.getSRSCache(def.getDataSourceName());
            SRS srs = sc.get(def.getSrid());
            if (srs != null)
            {
                double masterScale = vc.getCurrentScale();
                return srs.getRatioScale(masterScale, null);
            }
            else
            {
                log.severe("The SRS is null. Failed to calculate the ratio scale.");
                vc.processDataError(null, log,
                      RSBundle.getMsg("MAPVIEWER-01025"));
                throw new DataException("The SRS is null. Failed to calculate the ratio scale.");
            }
        }

        xl = queryWin.getMinX();
        yl = queryWin.getMinY();
        xh = queryWin.getMaxX();
        yh = queryWin.getMaxY();
        double yi = yl, yf = yh;
        // An SRID of 0 is filled in from the supported SRS before it is compared with the master
        // SRID.
        if (def.getSrid()==0)
        {
           String strsrs = def.getSupportedSrs();
           def.setSRS(strsrs);
        }

        double masterScale = vc.getCurrentScale();

            // The WMTS SRID must equal the master SRID. An unset master SRID or a mismatch throws.
            if (vc.getMasterSRID()==0)
            {
                log.severe("Master SRID is not set.");
                throw new DataException("Master SRID is not set.");
            }

            if (def.getSrid()!=vc.getMasterSRID())
            {
               log.severe("Re-projection is not supported. WMTS SRID is [" +
                        def.getSrid() +
                    "], but request SRID is [" + vc.getMasterSRID() + "].");
               throw new DataException("Re-projection is not supported. WMTS SRID is [" +
                       def.getSrid() +
                   "], but request SRID is [" + vc.getMasterSRID() + "].");

            }

        SRSCache sc = DSManager.getSRSCache(def.getDataSourceName());
        SRS srs = sc.get(def.getSrid());
        if (srs == null)
        {
            log.severe("The SRS is null. Failed to calculate the ratio scale.");
            vc.processDataError(null, log, RSBundle.getMsg("MAPVIEWER-01025"));
            return -1;
        }

        // An infinite master scale skips this block, and 0 is returned. The window center is
        // passed so the SRS computes the ratio scale at that point.
        if(!(masterScale == Double.POSITIVE_INFINITY ||
            masterScale == Double.NEGATIVE_INFINITY) )
        {
            //Use the aspect ratio of WMTS window to do adjustment.
            double factor = Math.abs(yh -yl)/ Math.abs(yf - yi);

            log.finer("[Master scale] " + masterScale + " [Theme scale" +
                             " factor] " + factor);

            scale = masterScale * (factor);

            scale = srs.getRatioScale(masterScale, new Point2D.Double(queryWin.getCenterX(), queryWin.getCenterY()));


            if ("RATIO".equals(getTheme().getScaleType()))
            {
                scale = srs.getRatioScale(masterScale,
                                  new Point2D.Double(queryWin.getCenterX(),
                    queryWin.getCenterY()));

                log.finer("[Ratio scale] " + scale);
            }

           // A return of -1 makes prepareTileParams throw.
           if((!getTheme().withinRenderScaleLimits(scale)))
           {
                log.warning("Scale definition for theme " +
                              getTheme().getName() + " is out of range.");
                return -1;
           }
        }

        return scale;
    }

    /**
     * Try to get meta data for a layer from WMTS web service.
     * @return
     */
    private boolean getMetaData()
    {
         if(def.getCapabilities()==null)
         {
             if(!def.readCapabilities(getTheme().getDecorator().getRequestTimeout()))
                 return false;
         }

         return true;
    }


    private void rotateWindow(double[] win, VisContext vc)
    {

        // Full-extent windows are not rotated. Any other window is grown in place to also cover
        // its rotated MBR, so tiles exposed by the rotation are loaded. Angles outside -360..360
        // are ignored.
        if (MapMaker.isSpecial(win[0], win[1], win[2], win[3]) &&
            vc.getRotation() != 0.0)
        {
            //TODO: figure out the rotation for full extent
            log.warning("Rotation is currently ignored for full extent.");
         }
         else if (vc.getRotation()!=0.0 &&
             !MapMaker.isSpecial(win[0], win[1], win[2], win[3]))
         {
            if ( vc.getRotation()< -360.0 ||
            	   vc.getRotation() > 360.0)
            {
               log.warning("Rotation value must be in between -360 to 360 degrees. Ignored");
            }
            else
            {
                double[] rmbr = Util.rotateMBR(win[0], win[1], win[2], win[3], vc.getRotation());
                if(rmbr!=null)
                {
                    win[0] = Math.min(rmbr[0], win[0]);
                    win[1] = Math.min(rmbr[1], win[1]);

                    win[2] = Math.max(rmbr[2], win[2]);
                    win[3] = Math.max(rmbr[3], win[3]);
                    log.finest("Rotation angle: " + vc.getRotation());
                    log.finest("Search window for rotation: " + win[0] + "," + win[1] +
                        "," + win[2] + "," + win[3]);
                }
                else
                    log.info("Rotated MBR is null. Rotation ignored.");
            }
         }
    }

    /**
     * Calculate all related parameters of a tiled image for given
     * query window. Sets the map scale, the tile level and the tile
     * parameters for that level.
     * @param queryWin
     * @throws DataException
     * @return   true  tile parameters are successfully set
     */
    private boolean prepareTileParams(Rectangle2D queryWin, VisContext vc)
        throws DataException
    {
           //get capabilities if not done yet.
           if(!getMetaData())
           {
               throw new DataException("Failed to get capabilities xml.");
           }

            // Capabilities must be read before the scale and level can be chosen. setTileParams
            // must then run before calcTiles or getTileMBR, which read the corner and spans it
            // sets.
            mapScale = calcScale(queryWin,vc);
            if (mapScale < 0)
            {
                throw new DataException("Map scale calculation failed.");
            }

           tileLevel = getLevel(mapScale);
           if(tileLevel<0)
           {
               log.severe("getLevel failed.");
               throw new DataException("getLevel failed.");
           }

           setTileParams(queryWin, tileLevel);
           return true;
    }

    /**
     * Load data from WMTS tiles with fuzzy matching on scale.
     * @param queryWin
     * @param vc
     * @return
     * @throws DataException  when any failure occurred.
     */
    public int prepareData(Rectangle2D queryWin, VisContext vc)
        throws DataException
    {
        // Reset for each request; this class never sets it to true.
        isErrorImage=false;
        long[] tiles={0,0,0,0};
        long t1=0,t2=0;


            if(!prepareTileParams(queryWin, vc))
            {
                log.severe("prepareTileParams faild.");
                return 0;
            }

            double mbr[] = new double[] { queryWin.getMinX(), queryWin.getMinY(),
                            queryWin.getMaxX(), queryWin.getMaxY() };

            // Rotation grows only the window used to pick tiles; queryWin itself is unchanged.
            rotateWindow(mbr, vc);

            long size = calcTiles(tileLevel, tiles, mbr);

            if(size>0)
            {
                t1=System.currentTimeMillis();
                int tileCount = LoadImageFromWMTSServer(tileLevel, tiles, vc.isTileRequest());

                if(tileCount>0)
                {
                    t2=System.currentTimeMillis();
                    log.finest("Dynamic attributes: [timeout] " +
                           ((WMTSTheme) owner).getRequestTimeout() +
                           ", [snap_to_tile_scale] " +
                           ((WMTSTheme) owner).getSnapToTileScale() +
                           ", [tile_resizing_option] " +
                           ((WMTSTheme) owner).getTileResizingOption() +
                           ", [concurrent_threads] " +
                           ((WMTSTheme) owner).getCurrentThreads());

                    log.info("[ " + def.name + " ] total time loading " +
                             tileCount + " tiles: "  + (t2-t1) + "ms.");

                    TopThemeQueries.add( t2-t1, getTheme().getName(),
                                                getTheme().getDataSourceName(),
                                                "WMTS requests for tile level [" + tileLevel + "]",
                                                "tiles loaded = " + tileCount);

                    return tileCount;
                }
                else
                {
                    // With tile limits, every tile may have been skipped, and that is not an
                    // error. Without limits, an empty result means every request failed.
                    if(def.hasTileLimits())
                    {
                         log.warning("No tiles within limits from WMTS server for level: " + tileLevel);

                         return 0;
                    }
                    else
                    {
                       throw new DataException("Failed to fetch any tile from WMTS server.");
                    }
                }
            }
            else
            {
                log.info("No valid tiles.");
                return 0;
            }
    }

    /**
     * Set tile image parameters for map query rendering by
     * tile image denominator values.
     * @param  queryWin current query window.
     * @param  level tile matrix level.
     */
    private void setTileParams(Rectangle2D queryWin, int level)
    {
        denom = def.getTileDenom(level);
        tileW =  def.getTileDim(level,0);
        tileH =  def.getTileDim(level,1);

        double tmptopleftX = def.getTopleftCorner(level,0);
        double tmptopleftY = def.getTopleftCorner(level,1);
        // The explicit corner replaces the per-level corner only when both X and Y are set, that
        // is, neither is NaN.
        if (!Double.isNaN(def.getTopLeftCornerX()) &&
            !Double.isNaN(def.getTopLeftCornerY()) )
        {
           tmptopleftX = def.getTopLeftCornerX();
           tmptopleftY = def.getTopLeftCornerY();
        }

        tileMtrxMinX = tmptopleftX;
        tileMtrxMaxY = tmptopleftY;

        matrixWidth = def.getTileMatrixDim(level,0);
        matrixHeight = def.getTileMatrixDim(level,1);

        //for safety
        try
        {
            // metersPerUnit keeps its previous value, 1.0 initially, when the SRS cannot be found
            // or the corners are not defined. A failure is logged and the spans below are still
            // computed.
            setMetersPerUnit(queryWin);
        }
        catch (Exception e)
        {
            log.warning("");
        }

        // 0.00028 is the WMTS standard pixel size in metres, so a scale denominator becomes map
        // units per pixel. Example: denominator 10000 with metersPerUnit 1 gives 2.8 units per
        // pixel, and a 256-pixel tile spans 716.8 units.
        pixelSpan = denom * Util.PIXEL_SIZE /metersPerUnit;
        tileSpanX = pixelSpan * tileW;
        tileSpanY = pixelSpan * tileH;

        tileMtrxMaxX = tileMtrxMinX + tileSpanX * matrixWidth;
        tileMtrxMinY = tileMtrxMaxY - tileSpanY * matrixHeight;
    }

    /**
     * Internal method to find out which level range of tile matches the
     * approximate scale of current view. This method determines the
     * WMTS level at which the tile scale is nearest to the requested scale.
     *
     * @param curScale
     * @return
     */
    private int getLevel (double curScale){
        int level = 0;

        level = getLevel_Weighted(curScale);

        return level;
    }


    /**
     * Gets the level that has the neareast tile scale compared curScale
     * Consider the desginated scale option(snap_to_tile, resize_tile).
     *
     * @param curScale
     * @return tile level
     */
    private int getLevel_Weighted(double curScale)
    {
        //offset of tile scale denom.
        double maxNeg = Double.NEGATIVE_INFINITY;
        double minPos = Double.POSITIVE_INFINITY;

        // These are the defaults when no denominator falls on a side: the last level for the lower
        // side and level 0 for the upper side.
        int maxNegIndex= def.getTileDenomLength()-1;
        int minPosIndex=0;

        double ratio=1.0; //the ratio of biasness

        // snap_to_tile_scale overrides tile_resizing_option, and both sides are then compared
        // without bias.
        if ( ((WMTSTheme) owner).getSnapToTileScale())
        {
            ratio = 1.0;
        }
        else
        {
            String strTmp = ((WMTSTheme) owner).getTileResizingOption();
            if ( strTmp.length() == 0 ||
               strTmp.equalsIgnoreCase("unbiased"))
               ratio = 1.0;
            else if (strTmp.equalsIgnoreCase("expand_biased"))
               ratio = 4.0;
            else if (strTmp.equalsIgnoreCase("contract_biased"))
               ratio = 0.25;
            else
            {
                ratio = 1.0;

                log.warning("tile_resizing_option \"" +
                         strTmp +
                         "\" is not recognized. Must be in [unbiased, expand_biased, contract_biased]. \"unbiased\" is used.");
            }
        }

        int level = 0;
        if (curScale == Double.POSITIVE_INFINITY || curScale == Double.NEGATIVE_INFINITY)
        {
            level = 0;
        }
        else
        {
    		//find the nearest tile level for the current ratio.
            if (curScale == 0)
            {
                log.severe("The ratio scale cannot be zero.");
                return -1;
            }

            double dTmp, dCurAbsDiff=Double.POSITIVE_INFINITY;

            // A side is updated only when a denominator beats the best absolute difference so far,
            // so each side holds the closest candidate found on it during the scan.
            for(int i=0; i<def.getTileDenomLength(); i++)
            {
                dTmp = def.getTileDenom(i)-curScale;
                //find closest match
                if(Math.abs(dTmp)<dCurAbsDiff)
                {
                   dCurAbsDiff=Math.abs(dTmp);
                   if(dTmp>0)
                   {
                       double d=Math.min(minPos, dTmp);
                       if(d<minPos)
                       {
                           minPos=d;
                           minPosIndex=i;
                       }
                   }
                   else
                   {
                       double d=Math.max(maxNeg, dTmp);
                       if(d>maxNeg)
                       {
                           maxNeg=dTmp;
                           maxNegIndex=i;
                       }
                   }
                }
            }

            // Chooses between the nearest denominator above the scale (minPos, at minPosIndex) and
            // the nearest below it (maxNeg, at maxNegIndex). Example: scale 15000 with
            // denominators 20000 and 10000 gives minPos 5000, maxNeg -5000 and r 1. Ratio 1 picks
            // 10000, and ratio 4 picks 20000. Ratio 0.25 picks 20000 only when it is under a
            // quarter as far away as 10000. If no denominator lies above, r is infinite and the
            // lower one wins. If none lies below, r is 0 and the upper one wins. An exact match
            // sets maxNeg to 0, which makes r infinite, so the match is kept.
            double r = Math.abs(minPos/maxNeg);
            if (r < ratio)
                level = minPosIndex;
            else
                level = maxNegIndex;
        }

        log.finer("[Tile level] " + level + ". [Tile scale denom.] " +
            def.getTileDenom(level) + ". [Request scale] " + curScale);

        if (level < 0)
           log.warning(
            "The tile level cannot be negative. No image tile is retrieved.");
        return level;
    }

    public double getTileScale()
    {
       // Meaningful only after a level has been chosen; tileLevel is -1 before that.
       return def.getTileDenom(tileLevel);
    }

    /**
     * Recalculate the query window for the current device size. The window
     * keeps the center of the original query window, and its size is the
     * device size multiplied by the pixel span of the matching tile level.
     * @param orgQueryWin
     * @param vc
     * @return the adjusted window, or null when the tile parameters cannot be prepared.
     */
    public Rectangle2D calAdjustedQueryWindow(Rectangle2D orgQueryWin, VisContext vc)
            throws OMSException
    {
        double cx = orgQueryWin.getCenterX(), cy = orgQueryWin.getCenterY();
        Rectangle2D rt = vc.getDeviceWindow();
        double devH = rt.getHeight(), devW = rt.getWidth();

        try
        {
            // Sets mapScale, tileLevel and the tile spans on this producer as a side effect. If
            // preparation fails, null is returned.
            prepareTileParams(orgQueryWin, vc);

        }
        catch(DataException e)
        {
            e.printStackTrace();
            return null;
        }

        // Example: pixel span 2.8, a device of 800 by 600 pixels and center (5000, 4000) give a
        // 2240 by 1680 window starting at (3880, 3160).
        double xmin = cx - pixelSpan * devW / 2;
        double ymin = cy - pixelSpan * devH / 2;
        double queryW = pixelSpan * devW;
        double queryH = pixelSpan * devH;

        return new Rectangle2D.Double(xmin, ymin, queryW, queryH);
    }
}
