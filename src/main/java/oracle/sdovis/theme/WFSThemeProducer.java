package oracle.sdovis.theme;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.StringReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.DataException;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.MapMaker;
import oracle.sdovis.RSBundle;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.util.HttpConnection;
import oracle.sdovis.util.TopThemeQueries;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.WfsFeatureType;
import oracle.sdovis.util.WhereClause;
import oracle.sdovis.util.XMLDOMParser;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.GML;
import oracle.spatial.util.GML3g;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class implemnets the theme data producer for WFS (Web Feature Server).
 * It uses the theme definition information to connect the WFS server described
 * via the URL in this definition. It queries the server with GetFeature POST or 
 * GET request generated using the theme definition. It builds the styled features
 * to be painted from the raw features. This class behaves as a wrapper class 
 * internally using the LocalThemeDataProducer class. 
 */
public class WFSThemeProducer implements ThemeDataProducer
{
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    private Theme owner=null;
    private WFSThemeDefinition def=null;
    /**
     * This is the current query window. It is updated by prepareData and may be in the theme SRID
     * while a request is being built.
     */
    private double xl, yl, xh, yh;
    /**
     * This stays null until the first load; the accessors below return null or 0 until then.
     */
    private LocalThemeDataProducer features=null;

    /**
     * This is the constructor.
     *
     * @param t theme object.
     */
    public WFSThemeProducer (Theme t)
    {
        owner = t;
        // The theme's definition must be a WFSThemeDefinition, otherwise this cast throws
        // ClassCastException.
        def = (WFSThemeDefinition)t.getDefinition();
    }

    /**
     * This method queries the WFS server for the features to be rendered.
     * It generates the GetFeature POST/GET request using the theme definition information
     * and makes connection to the WFS server. The query is a combination of spatial and
     * non-spatial filters. The results from the returned XML response are used to create styled features
     * of the WFS features which could be rendered on the map. The theme decorator is used to retrieve
     * the theme request timeout and max features to be prepared to limit the data volume. The Map master
     * scale is used to limit the features in a given scale range.
     *
     * @param queryWin geographic extent in map coordinates.
     * @param vc visualization parameters and context.
     * @return number of styled features prepared.
     * @throws DataException if unable to prepare data.
     */
    public int prepareData (Rectangle2D queryWin, VisContext vc)
	throws DataException
    {
        // An axisOrder of 2 means the request used y,x corners and the parsed geometries must have
        // their ordinates swapped.
        int axisOrder = 0; // 0=default 2=swap 
        long t0 = System.currentTimeMillis();
        // Old features are cleared first, so every early return leaves the theme empty rather than
        // showing stale data.
        clearFeatures ();
        xl = queryWin.getMinX ();
        yl = queryWin.getMinY ();
        xh = queryWin.getMaxX ();
        yh = queryWin.getMaxY ();
        if (def.getURL()==null)
        {
            vc.processDataError (null, log, 
                RSBundle.getMsg ("MAPVIEWER-01046")+" ["+
                owner.getName()+"]");
            return 0;
        }
        // Capabilities supply the SRS, the feature type and the GetFeature URLs used below. If
        // they cannot be read within the theme's request timeout, nothing is loaded.
        if (!(def.readCapabilities (getTheme().getDecorator().getRequestTimeout())))
            return 0;
        if (def.getSRS()==null)
        {
            vc.processDataError (null, log, "Theme definition has no SRS information. Must read Capabilities.");
            return 0;
        }
        String srsinfo = def.getOriginalSrsName ();
        // An SRS name in the epsg.xml URL form or containing '#' is replaced by the definition's
        // SRS. A name with no colon gets the "SDO:" prefix, so a bare 4326 becomes "SDO:4326".
        if (srsinfo.indexOf("epsg.xml")>-1 || srsinfo.indexOf("#")>-1)
            srsinfo = def.getSRS ();
        if (srsinfo.indexOf(":")<0)
            srsinfo = "SDO:"+def.getSRS ();
        WfsFeatureType featType = def.getFeatureType();
        if (featType==null)
        {
            vc.processDataError (null, log, "Wfs feature Type is null.");
            return 0;
        }
        String version = def.getVersion();
        String format = def.getOutputFormat ();
        if (format==null)
        {
            // With no output format configured, version 1.1.0 defaults to GML 3.1.1 text/xml.
            // Every other version, including none, defaults to GML2.
            if (version!=null && !(version.equals("1.0.0")))
                if (version.equals("1.1.0"))
                    format="text/xml; subtype=gml/3.1.1"; // default
                else
                    format="GML2";
            else
                format="GML2";
        }
        String[] featFormats = featType.getOutputFormats ();
        // The format is checked, case-insensitively, only for versions other than 1.0.0 and only
        // when the capabilities list formats for the feature type.
        if (featFormats!=null && featFormats.length>0 && 
            (version!=null && !(version.equals("1.0.0"))))
        {
            boolean ftSupported=false;
            for (int i=0; i<featFormats.length; i++)
            {
                if (format.equalsIgnoreCase (featFormats[i]))
                {
                    ftSupported=true;
                    break;
                }
            }
            if (ftSupported==false)
            {
                vc.processDataError (null, log, "Requested format ["+
                    format+"] is not supported for Wfs feature type [" +
                    featType.getName ()+"].");
                return 0;
            }
        }
        String getfeaturePostUrl=def.getCapabilities().getFeaturePostURL ();
        String getfeatureGetUrl=def.getCapabilities().getFeatureGetURL ();
        if (getfeaturePostUrl==null && getfeatureGetUrl==null)
        {
            log.warning ("GetFeature POST and GET URLs are null.");
            return 0;
        }
        String getrequest="";
        if (getfeatureGetUrl!=null)
        {
            getrequest = getfeatureGetUrl;
            // A "?" or "&" is added only when needed. For example, ".../wfs" becomes
            // ".../wfs?VERSION=..." and ".../wfs?map=x" becomes ".../wfs?map=x&VERSION=...".
            if (getrequest.lastIndexOf ('?')>-1)
            {
                if (!(getrequest.endsWith ("?")) && !(getrequest.endsWith ("&")))
                    getrequest=getrequest+"&";
            }
            else
                if (!(getrequest.endsWith ("&")))
                    getrequest=getrequest+"?";
            getrequest=getrequest+"VERSION="+version+"&SERVICE=WFS&REQUEST=GetFeature";
        }
        boolean transformSRid=false;
        SRS srs=null;
        boolean isGeodetic=false;
        String unit=null;
        // An SRID of 0 means none and is not looked up. A missing SRS for a positive SRID only
        // logs a warning here, but ratio scales later fail without it.
        SRSCache sc = DSManager.getSRSCache (owner.getDataSourceName());
        if (sc!=null)
            srs = sc.get (def.getSrid());
        if (srs!=null)
        {
            isGeodetic=srs.isGeodetic ();
            unit = srs.getUnit ();
        }
        else
        if (def.getSrid()>0) // we know that 0 is null
            // issue a warning as without being able to create an SRS
            // many things do not work
            log.warning ("cannot locate an SRS object for srid: "+def.getSrid());
        // These keep the window in the map SRID. They are used for the ratio-scale centre and are
        // written back into xl..yh after the features are transformed.
        double xi = xl;
        double xf = xh;
        double yi = yl;
        double yf = yh;
        // check map scale restrictions for theme
        double masterScale = vc.getCurrentScale ();
        // Labels are shown again on every call. Only the label scale check below may turn them off
        // for this request.
        getTheme().setShowLabels (true);
        // The window is converted only when both SRIDs are set (greater than 0) and differ. The
        // connection is used just for Util.convertMBR and is closed on every path out of this
        // block.
        if (vc.getMasterSRID()>0 && def.getSrid()>0 && 
            def.getSrid()!=vc.getMasterSRID())
        {
            Connection conn=null;
            try
            {
                conn = DSUtil.getDBConnection (owner.getDataSourceName(), vc);
            }
            catch (Exception e)
            {
                log.info ("Unbale to get datasource connection to convert SRID");
                return 0;
            }
            // With an infinite scale the window is not converted, but transformSRid is still set.
            // Features fetched in the theme SRID are then transformed to the map SRID after
            // loading.
            if (masterScale==Double.POSITIVE_INFINITY ||
                masterScale==Double.NEGATIVE_INFINITY)
            {
                // it does not make sense to have query window in different srid
                // with INFINITY as scale. So force srid of the query window to match
                // srid of the theme.
                transformSRid = true;
            }
            else
            {
                // get query window in the theme srid.
                double[] inmbr={xl, yl, xh, yh};
                double[] outmbr = Util.convertMBR (inmbr, vc.getMasterSRID(),
                    def.getSrid(), conn);
                if (outmbr==null)
                {
                    try
                    {
                        DSUtil.closeDBConnection (conn, def.getDataSourceName());
                    }
                    catch (Exception e)
                    {
                        log.warning (e.getMessage());
                    }
                    vc.processDataError (null, log, RSBundle.getMsg
                        ("MAPVIEWER-01024"));
                    return 0;
                }
                xl=outmbr[0];
                yl=outmbr[1];
                xh=outmbr[2];
                yh=outmbr[3];
                transformSRid=true; // need to convert back query window.
            }
            try
            {
                DSUtil.closeDBConnection (conn, def.getDataSourceName());
            }
            catch (Exception e) {}
        }
        if (masterScale==Double.POSITIVE_INFINITY ||
            masterScale==Double.NEGATIVE_INFINITY)
            // it is ok
            ;
        else
        {
            // compute the scaling factor in the real world.
            double factor = Math.abs(yh-yl)/Math.abs(yf-yi);
            log.finer ("[Master scale] "+masterScale+" [Theme scale factor] "+factor);
            double scale = masterScale*factor;
            // For ratio scales, the centre must lie in the same SRS as the scale. After an SRID
            // conversion, the original map window and the map SRS are used and factor is reset to
            // 1. Otherwise the theme window and theme SRS are used.
            if ("RATIO".equals(getTheme().getScaleType()))
            {
                // map scale determined differently
                // compute the ratio scale for theme srid (not map srid)
                double centerx=0;
                double centery=0;
                if (vc.getMasterSRID()>0 && def.getSrid()>0 && 
                    def.getSrid()!=vc.getMasterSRID())
                {
                    // ratio scale of map is in the map unit
                    // so get the srs in map srid
                    srs = (sc!=null)? sc.get (vc.getMasterSRID()) : null;
                    centerx = (xi+xf)/2.0;
                    centery = (yi+yf)/2.0;
                    factor = 1.0;   // already in master scale and srid does not matter
                }
                else
                {
                    centerx = (xl+xh)/2.0;
                    centery = (yl+yh)/2.0;
                }
                // for tiling always picks the center of the earth for geodetic case
                if (vc.isTileRequest() && srs!=null && srs.isGeodetic())
                {
                    centerx=0;
                    centery=0;
                }
                if (srs==null)
                {
                    vc.processDataError (null, log, RSBundle.getMsg
                        ("MAPVIEWER-01025"));
                    return 0;
                }
                scale = Math.round (srs.getRatioScale (masterScale*factor,
                        new Point2D.Double (centerx, centery)));
                log.finer ("Ratio scale to compare: "+scale);
            }
            // A theme outside its render scale range sends no request at all and yields 0
            // features. Being outside the label range only hides labels, and line 195 turns them
            // back on at the start of each call.
            if (!(getTheme().withinRenderScaleLimits (scale)))
            {
                log.warning ("Scale definition for theme "+getTheme().getName()
                    +" is out of range.");
                return 0;
            }
            if (!(getTheme().withinLabelScaleLimits (scale)))
            {
                log.info ("Label Scale definition for theme "+
                    getTheme().getName()+" is out of range. Labels will not be rendered.");
                getTheme().setShowLabels (false);  // labels will not be visible
            }
        }
        boolean workaround=false;
        // Only for geodetic windows wider than 2 and narrower than 120 units is the west edge
        // rounded down to a whole number. This widens the window by less than one unit, for
        // example -122.4 becomes -123.0.
        if (isGeodetic && (xh-xl)>2 && (xh-xl)<120)
        {
            workaround=true;
            xl= Math.floor (xl);
            log.finest ("jtvpxfmfxed: xl="+xl);
        }
        log.finest ("[ "+def.getName()+" ]:  "+xl+","+yl+","+xh+","+yh);
        boolean applyRotation=false;
		// Rotation is skipped for windows that MapMaker.isSpecial flags. Any value outside
		// -360..360 is ignored with a warning rather than normalised.
		if (MapMaker.isSpecial(xl, yl, xh, yh) && vc.getRotation()!=0)  // can't rotate
		    log.warning ("Rotation is currently ignored for full extent.");
		else if (vc.getRotation()!=0 && !(MapMaker.isSpecial(xl, yl, xh, yh)))
		{
		    if (vc.getRotation()<-360.0 || vc.getRotation()>360.0)
	        {
                log.warning ("Rotation value must be in between -360 to "+
                    "360 degrees. ignored");
	        }
            else
            {
                double[] rmbr = Util.rotateMBR (xl, yl, xh, yh, vc.getRotation());
  		        if (rmbr!=null)
  		        {
                    // The window becomes the union of itself and the rotated MBR, so features that
                    // come into view after rotation are still fetched. The geometries are rotated
                    // after loading, around the window centre.
                    xl = Math.min (rmbr[0], xl);
                    yl = Math.min (rmbr[1], yl);
                    xh = Math.max (rmbr[2], xh);
                    yh = Math.max (rmbr[3], yh);
                    log.finest ("Rotation angle: "+vc.getRotation());
                    log.finest ("Search window for rotation: "+xl+","+yl+","+
                        xh+","+yh);
  		            applyRotation=true;
  		            // even though we rotate the map window, we do not rotate the
  		            // search window (always screen as seen). but make the search window
  		            // big enough so it can process the rotation
  		        }
  		        else
  		            log.info ("Rotated MBR is null. Rotation ignored.");
  		    }
		}
        String featName = def.getFeatureName ();
        Hashtable attrTypes=null;
        attrTypes = def.getFeatureType().getAttributeTypes();
        // query all feature
        String xmlns1="";
        String nsp1="";
        String nspreq1="";
        if (featType.getNameSpaceAlias()!=null && 
            featType.getNameSpaceAliasURL()!=null)
        {
            xmlns1="   xmlns:"+featType.getNameSpaceAlias()+"=\""+
                featType.getNameSpaceAliasURL()+"\"\n";
            nsp1=featType.getNameSpaceAlias()+":";
            nspreq1=nsp1;
        }
        // The geometry property gets the namespace prefix unless the configured column already
        // contains "gml:", which is used as it stands.
        String geomColumn=nsp1+def.getSpatialColumn();
        String geomColumn1=nspreq1+def.getSpatialColumn();
        if (def.getSpatialColumn().indexOf ("gml:")>-1)
        {
            geomColumn=def.getSpatialColumn();
            geomColumn1=def.getSpatialColumn();
        }
        String xml = "<?xml version=\"1.0\" ?>\n"+
            "<wfs:GetFeature\n"+
            "   service=\"WFS\"\n"+
            "   version=\""+version+"\"\n"+
            "   outputFormat=\""+format+"\"\n"+
            "   xmlns:wfs=\"http://www.opengis.net/wfs\"\n"+
            "   xmlns:ogc=\"http://www.opengis.net/ogc\"\n"+
            "   xmlns:gml=\"http://www.opengis.net/gml\"\n"+
            xmlns1+
            "   xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"+
            "   xsi:schemaLocation=\"http://www.opengis.net/wfs\n";
        if ("1.1.0".equals(version))
            xml = xml + "                      "+
            "http://schemas.opengis.net/wfs/1.1.0/WFS.xsd\">\n";
        else
            xml = xml + "                      "+
            "http://schemas.opengis.net/wfs/1.0.0/WFS-basic.xsd\">\n";
        xml = xml +
            "   <wfs:Query typeName=\""+
            nsp1+featType.getName()+"\">\n"+
            "      <ogc:PropertyName>"+
            geomColumn+"</ogc:PropertyName>\n";
        // The GET form carries the same property list as the POST body: the geometry first, then
        // further names separated by commas.
        getrequest=getrequest+"&TYPENAME="+
            nspreq1+featType.getName();
        getrequest=getrequest+"&PROPERTYNAME="+
            geomColumn1;
        // This records whether the key column is already among the requested properties. A key
        // named "fid" (any case) never counts as a column; the feature's fid attribute is used for
        // the ID instead.
        boolean keycolAdded=false;
        String key = def.getKeyColumn ();
        if (def.getLabelColumn()!=null && 
            !def.getLabelColumn().equalsIgnoreCase ("dummy"))
        {
            xml = xml +
                "      <ogc:PropertyName>"+
                nsp1+
                def.getLabelColumn()+
                "</ogc:PropertyName>\n";
            getrequest=getrequest+","+
                nspreq1+
                def.getLabelColumn();
            if (keycolAdded==false &&
                key!=null && !key.equalsIgnoreCase ("fid") &&
                key.equalsIgnoreCase(def.getLabelColumn()))
                keycolAdded=true;
        }
        // Attributes are kept unique case-insensitively through their upper-cased names. The label
        // column is skipped because it was requested above.
        String[] attrList = def.getFeatureAttributes();
        ArrayList atlist = new ArrayList();
        if (attrList!=null)
        {
            for (int i=0; i<attrList.length; i++)
            {
                if ((def.getLabelColumn() != null && def.getLabelColumn().equalsIgnoreCase (attrList[i])) || 
                    atlist.contains (attrList[i].toUpperCase()))
                {
                    // label column already on list
                    // skip duplicate
                }
                else
                {
                    String attr=nsp1+attrList[i];
                    xml=xml+
                        "      <ogc:PropertyName>"+attr+"</ogc:PropertyName>\n";
                    getrequest=getrequest+","+
                        nspreq1+
                        attrList[i];
                    if (keycolAdded==false &&
                        key!=null && !key.equalsIgnoreCase ("fid") &&
                        key.equalsIgnoreCase(attrList[i]))
                        keycolAdded=true;
                    atlist.add (attrList[i].toUpperCase());
                }
            }
        }
        // Identifiable columns are requested by their real attribute names, and those without a
        // real name are skipped. The duplicate check compares the alias name against the attribute
        // list, so an alias matching a listed attribute is not requested twice.
        Field[] infoColumns = def.getIdentifiableColumns();
        if (infoColumns!=null)
        {
            for (int i=0; i<infoColumns.length; i++)
            {
                Field f = infoColumns[i];
                // has to have real column name for the query of course.
                String realName = def.getRealAttributeName (f.getName());
                if (realName!=null)
                {
                    if (def.getLabelColumn() != null && def.getLabelColumn().equalsIgnoreCase (f.getName()))
                    {
                        // label column already on list
                        // skip duplicate
                    }
                    else
                    {
                        if (attrList!=null)
                        {
                            boolean exists=false;
                            for (int k=0; k<attrList.length; k++)
                            {
                                if (attrList[k].equalsIgnoreCase (f.getName()))
                                {
                                    exists=true; // already on list so no need to re-add
                                    break;
                                }
                            }
                            if (exists==false)
                            {
                                String attr=nsp1+realName;
                                xml=xml+
                                        "      <ogc:PropertyName>"+attr+"</ogc:PropertyName>\n";
                                getrequest=getrequest+","+
                                    nspreq1+
                                    realName;
                                if (keycolAdded==false &&
                                    key!=null && !key.equalsIgnoreCase ("fid") &&
                                    key.equalsIgnoreCase(realName))
                                    keycolAdded=true;
                            }
                        }
                        else
                        {
                            String attr=nsp1+realName;
                            xml=xml+
                                "      <ogc:PropertyName>"+attr+"</ogc:PropertyName>\n";
                            getrequest=getrequest+","+
                                nspreq1+
                                realName;
                            if (keycolAdded==false &&
                                key!=null && !key.equalsIgnoreCase ("fid") &&
                                key.equalsIgnoreCase(realName))
                                keycolAdded=true;
                        }
                    }
                }
            }
        }
        // The key column is added by its real name when no earlier list included it. Without it
        // the ID attribute pass has no value to assign.
        if (key!=null && !key.equalsIgnoreCase ("fid"))
        {
            if (keycolAdded==false)
            {
                // must add key for proper fetching/painting of data.
                // this is the root key column in the data source not
                // the key associated with alias
                String realkeyName = def.getRealAttributeName (key);
                String attr=nsp1+realkeyName;
                xml=xml+
                    "      <ogc:PropertyName>"+attr+"</ogc:PropertyName>\n";
                getrequest=getrequest+","+
                    nspreq1+
                    realkeyName;
                keycolAdded=true;
            }
        }
        // Feature IDs override both the query condition and the BBOX; the two are never combined.
        // For example, ids a and b give "&FEATUREID=a,b" and two ogc:FeatureId elements.
        String[] featIds = def.getFeatureIds();
        if (featIds!=null)
        {
            // it is one or the other.
            // we do not allow combination.
            // does not care if key is different
            // fid always overrides
            // Use FeatureId Filter
            xml = xml +
                "      <ogc:Filter>\n";
            getrequest=getrequest+"&FEATUREID=";
            for (int i=0; i<featIds.length; i++)
            {
                xml=xml+"<ogc:FeatureId fid=\""+featIds[i]+"\"/>\n";
                if (i==0)
                    getrequest=getrequest+featIds[i];
                else
                    getrequest=getrequest+","+featIds[i];
            }
            xml=xml+ 
                "      </ogc:Filter>\n";
        }
        else
        {
            boolean validCondition=false;
            String condition = def.getQueryCondition();
            WhereClause wc=null;
            String wcxml="";
            // A condition that cannot be parsed is dropped with a warning, and the BBOX filter is
            // still applied alone.
            if (condition!=null)
            {
                condition = condition.trim();
                wc = new WhereClause ();
                wc.parse (condition);
                if (wc.getRootOperator()!=null)
                    validCondition=true;
                else
                    log.warning ("Unable to parse query condition (it is ignored).");
            }
            // A BBOX is sent only when all four bounds are finite. An infinite or NaN bound means
            // the whole data set is requested.
            if (isFullExtent (xl, yl, xh, yh)==false)
            {
                String bboxstr="        <ogc:BBOX>\n"+
                    "          <ogc:PropertyName>"+
                    geomColumn+"</ogc:PropertyName>\n"+
                    "          <gml:Box srsName=\""+
                    srsinfo+"\" xmlns:gml=\"http://www.opengis.net/gml\">\n";
                String bboxreq = "<BBOX><PropertyName>"+geomColumn1+
                    "</PropertyName><Box srsName=\""+srsinfo+"\">";
                bboxstr=bboxstr+
                    "               <gml:coordinates decimal=\".\" cs=\",\" ts=\" \">"+xl+","+yl+" "+xh+","+yh+
                    "</gml:coordinates>\n";
                bboxreq=bboxreq+
                    "<coordinates>"+xl+","+yl+" "+xh+","+yh+
                    "</coordinates>";
                bboxstr=bboxstr+    
                    "          </gml:Box>\n"+
                    "        </ogc:BBOX>         \n";
                bboxreq=bboxreq+    
                    "</Box></BBOX>";
                // WFS 1.1.0 needs a gml:Envelope with lowerCorner and upperCorner, so this
                // replaces the gml:Box built above. When the axis check is on, the reverse flag is
                // set and the original SRS name starts with "urn:" (any case), the corners are
                // written y before x. For example, the window (10,50)-(20,60) gives lowerCorner
                // "50.0 10.0". axisOrder becomes 2 so the parsed geometries are swapped back at
                // the feature loop.
                if ("1.1.0".equals(version))
                {
                    double ix = xl;
                    double ex = xh;
                    double iy = yl;
                    double ey = yh;
                    if (def.getIgnoreAxisOrderCheck()==false && def.getReverseAxisOrder() && 
                        def.getOriginalSrsName()!=null && 
                        def.getOriginalSrsName().toLowerCase().startsWith ("urn:"))
                    {
                        axisOrder=2;
                        ix = yl;
                        ex = yh;
                        iy = xl;
                        ey = xh;
                    }
                    bboxstr="        <ogc:BBOX>\n"+
                        "          <ogc:PropertyName>"+
                        geomColumn+"</ogc:PropertyName>\n"+
                        "          <gml:Envelope srsName=\""+
                        srsinfo+"\" xmlns:gml=\"http://www.opengis.net/gml\">\n"+
                        "               <gml:lowerCorner>"+
                        ix+" "+iy+"</gml:lowerCorner>\n"+
                        "               <gml:upperCorner>"+
                        ex+" "+ey+"</gml:upperCorner>\n"+
                        "          </gml:Envelope>\n"+
                        "        </ogc:BBOX>         \n";
                    bboxreq = "<BBOX><PropertyName>"+geomColumn1+
                        "</PropertyName><Envelope srsName=\""+srsinfo+"\">"+
                        "<lowerCorner>"+ix+" "+iy+"</lowerCorner>"+
                        "<upperCorner>"+ex+" "+ey+"</upperCorner>"+
                        "</Envelope></BBOX>";
                }
                // Without a valid condition the BBOX is the whole filter. With one, the condition
                // and the BBOX are joined by ogc:And.
                if (validCondition==false)
                {
                    xml = xml+
                        "      <ogc:Filter>\n"+
                        bboxstr+
                        "      </ogc:Filter>\n";
                    getrequest=getrequest+
                        "&FILTER="+
                        "<Filter>"+
                        bboxreq+
                        "</Filter>";
                         
                }
                else
                {
                    xml = xml +
                        "    <ogc:Filter>\n";
                    xml = xml +
                        "      <ogc:And>\n"+
                        wc.getAsWFSxml(8, featType.getName(), 
                            featType.getNameSpaceAlias())+
                        bboxstr+
                        "      </ogc:And>\n"+
                        "    </ogc:Filter>\n";
                    getrequest=getrequest+
                        "&FILTER="+
                        "<Filter><And>"+wc.getAsWFSstring()+
                        bboxreq+
                        "</And></Filter>";
                }
            }
            else
            {
                if (validCondition)
                {
                    xml = xml +
                        "      <ogc:Filter>\n"+
                        wc.getAsWFSxml(8, featType.getName(), 
                        featType.getNameSpaceAlias())+
                        "      </ogc:Filter>\n";
                    getrequest=getrequest+
                        "&FILTER="+
                        "<Filter>"+wc.getAsWFSstring()+
                        " </Filter>";
                }
                // With no BBOX, the same axis rule still sets axisOrder. The server answers in the
                // urn axis order whether or not a window was sent, so the returned geometries must
                // be swapped back here too.
                if ("1.1.0".equals(version))
                {
                    if (def.getIgnoreAxisOrderCheck()==false && def.getReverseAxisOrder() && 
                        def.getOriginalSrsName()!=null && 
                        def.getOriginalSrsName().toLowerCase().startsWith ("urn:"))
                    axisOrder=2;
                }
            }
        }
        xml = xml +
            "   </wfs:Query>\n"+
            "</wfs:GetFeature>";
        log.finest ("WFS POST XML: "+xml);
        ArrayList featureSet = new ArrayList (128);
        try
        {
            // WFS POST call
            HttpConnection hurl = new HttpConnection ();
            // POST is tried first when a POST URL exists; otherwise the GET request is sent
            // directly. GET is also used when POST returns an exception report and a GET URL exists.
            String res;
            if (getfeaturePostUrl!=null)
            {
                hurl.connect (getfeaturePostUrl);
                hurl.sendXMLRequest("", xml);
                log.info ("Waiting XML response for POST request...");
                res = hurl.getXMLResponse ();
            }
            else
                res = Util.issueHttpGetRequest (getrequest);
            log.info ("Processing XML POST response...");
            // srsName values in the epsg.xml# form are rewritten to the EPSG:code form before
            // parsing. For example, "...epsg.xml#4326" becomes "EPSG:4326".
            if (res!=null && res.indexOf ("srsName=\"http://www.opengis.net/gml/srs/epsg.xml#")>-1)
                res = res.replaceAll ("srsName=\"http://www.opengis.net/gml/srs/epsg.xml#", "srsName=\"EPSG:");
            StringReader theReader = new StringReader (res);
            XMLDOMParser parser = new XMLDOMParser();
            parser.parse (theReader);
            Document doc = parser.getDocument();    // complete document
            XMLDOMParser.cleanDoc (doc); 
            theReader.close();
            Node root = doc.getFirstChild();
            if (root==null)
            {
                log.info ("Invalid XML response. Root node not found.");
                return 0;
            }
            // Only the local name of the root is compared. If the first child is not a known root,
            // such as a leading comment, the document's top-level children are searched for one.
            String rootName = normalize (root.getNodeName());
            if (!(rootName.equalsIgnoreCase ("ServiceExceptionReport")) && 
                !(rootName.equalsIgnoreCase ("FeatureCollection")) &&
                !(rootName.equalsIgnoreCase ("ExceptionReport")))
            {
                // some server has report document as root document with comment node
                NodeList nodes = doc.getChildNodes ();
                for (int i=0; i<nodes.getLength(); i++)
                {
                    Node nd = nodes.item (i);
                    if (nd.getNodeName().indexOf("ServiceExceptionReport")>-1 || 
                        nd.getNodeName().indexOf("FeatureCollection")>-1 || 
                        nd.getNodeName().indexOf("ExceptionReport")>-1)
                    {
                        root = nd;
                        rootName = normalize (root.getNodeName());
                        break;
                    }
                }
            }
            // we have root but request not ok
            // try get if get is defined
            if (rootName.equalsIgnoreCase ("ServiceExceptionReport") || 
                rootName.equalsIgnoreCase ("ExceptionReport"))
            {
                log.info ("WFS error response for POST request: "+res);
                if (getfeatureGetUrl!=null && getfeaturePostUrl!=null)
                {
                    log.info ("Trying WFS GET request: "+getrequest);
                    res = Util.issueHttpGetRequest (getrequest);
                    log.info ("Processing GET response...");
                    theReader = new StringReader (res);
                    parser = new XMLDOMParser();
                    parser.parse (theReader);
                    doc = parser.getDocument();    // complete document
                    XMLDOMParser.cleanDoc (doc); 
                    theReader.close();
                    root = doc.getFirstChild();
                    if (root==null)
                    {
                        log.info ("Invalid XML response. Root node not found.");
                        return 0;
                    }
                    rootName = normalize (root.getNodeName());
                    if (!(rootName.equalsIgnoreCase ("ServiceExceptionReport")) && 
                        !(rootName.equalsIgnoreCase ("FeatureCollection")) &&
                        !(rootName.equalsIgnoreCase ("ExceptionReport")))
                    {
                        // some server has report document as root document with comment node
                        NodeList nodes = doc.getChildNodes ();
                        for (int i=0; i<nodes.getLength(); i++)
                        {
                            Node nd = nodes.item (i);
                            if (nd.getNodeName().indexOf("ServiceExceptionReport")>-1 || 
                                nd.getNodeName().indexOf("FeatureCollection")>-1 || 
                                nd.getNodeName().indexOf("ExceptionReport")>-1)
                            {
                                root = nd;
                                rootName = normalize (root.getNodeName());
                                break;
                            }
                        }
                    }
                    if (rootName.equalsIgnoreCase ("ServiceExceptionReport") || 
                        rootName.equalsIgnoreCase ("ExceptionReport"))
                        log.info ("WFS error response for GET request: "+res);
                }
            }
            if (rootName.equalsIgnoreCase ("FeatureCollection"))
            {
                NodeList ndlist = root.getChildNodes();
                boolean featureMembersTag=false;
                // In 1.1.0, a featureMembers wrapper is recognised only as the first child of the
                // collection. Every child inside it is then taken as a feature, without a
                // featureMember wrapper.
                if (ndlist!=null && ndlist.getLength()>0 && "1.1.0".equals(version) && 
                    normalize (ndlist.item(0).getNodeName()).equalsIgnoreCase ("featuremembers"))
                {
                    ndlist = ndlist.item(0).getChildNodes();
                    featureMembersTag=true;
                }
                if (ndlist!=null && ndlist.getLength()>0)
                {
                    long maxFeaturesToBePrepared = getTheme().getDecorator().getMaxFeaturesToBePrepared ();
                    log.finest ("Max features to be prepared: "+maxFeaturesToBePrepared);
                    // A limit of 0 or less means no limit. The count includes only features
                    // actually added, so skipped members do not use up the limit.
                    for (int i=0; i<ndlist.getLength() && (maxFeaturesToBePrepared<=0 || 
                        featureSet.size()<maxFeaturesToBePrepared); i++)
                    {
                        Node nd = ndlist.item (i);
                        // Inside a featureMember, the first child whose local name matches the
                        // feature name (any case) is taken. Other children are ignored.
                        if ((normalize (nd.getNodeName()).equalsIgnoreCase ("featuremember")) || 
                            ("1.1.0".equals(version) && featureMembersTag))
                        {
                            Node feature=null;
                            if ((normalize(nd.getNodeName()).equalsIgnoreCase ("featuremember")))
                            {
                                NodeList featureNodes = nd.getChildNodes ();
                                for (int j=0; j<featureNodes.getLength(); j++)
                                {
                                    String ndname = normalize(featureNodes.item(j).getNodeName());
                                    if (ndname.equalsIgnoreCase (featName))
                                    {
                                        feature=featureNodes.item(j);
                                        break;
                                    }
                                }
                            }
                            else // in feature members tag, so children are not feature members.
                            {
                                String ndname = normalize(nd.getNodeName());
                                if (ndname.equalsIgnoreCase (featName))
                                    feature=nd;
                            }
                            StyledFeatureI sf=null;
                            if (feature!=null)
                            {
                                // The ID comes from the GML 2 "fid" attribute, or from "gml:id"
                                // when that is absent.
                                String fid = XMLDOMParser.getAttribute (feature, "fid");
                                if (fid == null)
                                    fid = XMLDOMParser.getAttribute (feature, "gml:id");
                                NodeList attrs = feature.getChildNodes();
                                if (attrs!=null)
                                {
                                    // This pass looks only for the spatial column. Names
                                    // containing "gml:" keep their prefix so a column configured
                                    // as gml:... can match. After the first spatial column is
                                    // handled the loop breaks. A feature with no matching or
                                    // parseable geometry gets no styled feature and no attributes.
                                    for (int k=0; k<attrs.getLength(); k++)
                                    {
                                        Node child = attrs.item (k);
                                        String ndname = normalize (child.getNodeName());
                                        if (child.getNodeName().indexOf("gml:")>-1)
                                            ndname = child.getNodeName();
                                        // skip until the spatial column is found
                                        if (!ndname.equalsIgnoreCase (def.getSpatialColumn()))
                                            continue;
                                        Node geomchild = getGeometryNode (child);
                                        if (geomchild!=null)
                                        {
                                            JGeometry geom=null;
                                            // The GML 2 parser is used only when the format is
                                            // exactly "GML2". Every other format, including
                                            // configured ones, is parsed as GML 3.
                                            if (format.equals ("GML2"))
                                                geom = GML.fromNodeToGeometry (geomchild);   
                                            else 
                                                geom = GML3g.fromNodeToGeometry (geomchild);   
                                            if (geom!=null)
                                            {
                                                // Swapping undoes the y/x order chosen when the
                                                // request was built. If the swap fails, the feature
                                                // is kept with its ordinates as received and only a
                                                // warning is logged.
                                                if (axisOrder==2)
                                                {
                                                    try
                                                    {
                                                        geom = GML3g.switchXYOrdinates (geom);  
                                                    }
                                                    catch (oracle.spatial.geometry.DataException de)
                                                    {
                                                        log.warning ("Unable to switch axis order for feature ["+fid+"].\n"+
                                                            de.getMessage());
                                                    }
                                                    catch (Exception ex)
                                                    {
                                                        log.warning ("Unable to switch axis order for feature ["+fid+"].\n"+
                                                            ex.getMessage());
                                                    }
                                                }
                                                sf = getNewStyledFeatureInstance ();
                                                // The fid or gml:id becomes the feature ID only when
                                                // no key column was requested. Otherwise the key
                                                // column's value sets the ID in the attribute pass
                                                // below.
                                                if (keycolAdded==false)
                                                    sf.setID (fid);
                                                JSDOGeometry jgeom = JSDOGeometry.recast (geom);
                                                jgeom.setSRID (def.getSrid());
                                                sf.setGeometry (jgeom);
                                                sf.setDataSource (def.getDataSourceName());
                                                sf.setFeatureStyleName (def.getRenderStyle());
                                            }
                                        }
                                        if (sf!=null)
                                        {
                                            // A label column of "dummy" means no column was
                                            // requested for labels. The literal text "dummy"
                                            // becomes the label so the label style still applies.
                                            if (def.getLabelColumn() != null && def.getLabelColumn().equalsIgnoreCase ("dummy"))
                                            	{
                                              //if there is no actual value for label column, use dummy value.
                                              sf.setLabel ("dummy");
                                              sf.setLabelStyleName (def.getLabelStyle ());
                                            	}
                                            Hashtable attrFields = new Hashtable ();
                                            Vector infoFields = new Vector ();
                                            // Every non-spatial child is read from its first child
                                            // node's value. An element with no child is skipped.
                                            // The label column always sets the label. Other
                                            // columns are used only when their type is known in
                                            // attrTypes.
                                            for (int k1=0; k1<attrs.getLength(); k1++)
                                            {
                                                child = attrs.item (k1);
                                                ndname = normalize (child.getNodeName());
                                                if (child.getNodeName().indexOf("gml:")>-1)
                                                    ndname = child.getNodeName();
                                                if (!ndname.equalsIgnoreCase (def.getSpatialColumn()))
                                                {
                                                    Node text = child.getFirstChild();
                                                    if (text!=null)
                                                    {
                                                        String value = text.getNodeValue();
                                                        if (def.getLabelColumn() != null && 
                                                            def.getLabelColumn().equalsIgnoreCase (ndname))
                                                        {
                                                            sf.setLabel (value);
                                                            sf.setLabelStyleName (def.getLabelStyle ());
                                                            if (isOnAttributeList (ndname) && attrTypes!=null)
                                                            {
                                                                String fieldType = (String)attrTypes.get (ndname);
                                                                Field f = Field.createField (value, fieldType);
                                                                f.setName (ndname);
                                                                attrFields.put (ndname.toUpperCase(), f);
                                                            }
                                                            Field f = getInfoColumn (ndname);
                                                            if (f!=null && attrTypes!=null)
                                                            {
                                                                String fieldType = (String)attrTypes.get (ndname);
                                                                Field field = Field.createField (value, fieldType);
                                                                field.setName (f.getName());
                                                                field.setDisplayName (f.getDisplayName());
                                                                infoFields.add (field);
                                                            }
                                                            if (keycolAdded==true && ndname.equalsIgnoreCase (key))
                                                                sf.setID (value);
                                                        }
                                                        else
                                                        {
                                                            if (attrTypes!=null)
                                                            {
                                                                String fieldType = (String)attrTypes.get (ndname);
                                                                if (fieldType!=null)
                                                                {
                                                                    if (isOnAttributeList (ndname))
                                                                    {
                                                                        Field f = Field.createField (value, fieldType);
                                                                        f.setName (ndname);
                                                                        attrFields.put (ndname.toUpperCase(), f);
                                                                    }
                                                                    Field f = getInfoColumn (ndname);
                                                                    if (f!=null) 
                                                                    {
                                                                        // info column can be ndname (if alias) 
                                                                        // or realName as well
                                                                        String fType = (String)attrTypes.get (ndname);
                                                                        Field field = Field.createField (value, fType);
                                                                        field.setName (f.getName());
                                                                        field.setDisplayName (f.getDisplayName());
                                                                        infoFields.add (field);
                                                                    }
                                                                    if (keycolAdded==true && ndname.equalsIgnoreCase (key))
                                                                        sf.setID (value);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // The renderable attributes follow the order of the
                                            // theme's attribute list, not the order in the
                                            // response. Lookups match the listed names ignoring case.
                                            if (attrFields.size()>0 && attrTypes!=null)
                                            {
                                                // this also allows ordering to match on the attribute list
                                                Vector fields = new Vector (); 
                                                String[] featAttrs = def.getFeatureAttributes();
                                                for (int at=0; at<featAttrs.length; at++)
                                                {
                                                    Field fd = (Field)attrFields.get (featAttrs[at].toUpperCase());
                                                    if (fd!=null)
                                                        fields.add (fd);
                                                }
                                                if (fields.size()>0)
                                                    sf.setRenderableAttributes ((Field[])fields.toArray(
                                                        new Field[fields.size()]));
                                            }
                                            if (infoFields.size()>0)
                                                sf.setIdentifiableAttributes ((Field[])infoFields.toArray(
                                                    new Field[infoFields.size()]));
                                        }
                                        break;
                                    }
                                }
                            }
                            if (sf!=null)
                                featureSet.add (sf);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            log.severe ("Exception: "+e.getMessage());
            e.printStackTrace ();
            return 0;
        }
        finally
        {
        }
        // have all the features as flat features.
        if (featureSet.size()<=0)
            return 0;
        // Only geometries with an SRID set that differs from the map SRID are transformed. If a
        // transformation fails, that geometry stays in the theme SRID.
        if (vc.getMasterSRID()>0 && transformSRid)
        {
            log.info ("Transforming styled features SRID "+
                def.getSrid()+" to map SRID "+vc.getMasterSRID());
            for (int i=0; i<featureSet.size(); i++)
            {
                StyledFeatureI sf = (StyledFeatureI)featureSet.get(i);
                JSDOGeometry jgeom = sf.getGeometry();
                if (jgeom!=null && jgeom.getSRID()>0 && 
                    jgeom.getSRID()!=vc.getMasterSRID())
                {
                    JGeometry geom=null;
                    try
                    {
                        geom = Util.processSRIDConversion (
                            owner.getDataSourceName(), jgeom, vc.getMasterSRID());
                    }
                    catch (Exception e) { geom=null; }
                    if (geom!=null)
                    {
                        sf.setGeometry (JSDOGeometry.recast (geom)); 
                    }
                }
            }
            log.info ("End of SRID transformation.");
            // restore back so it can be thematic mapped
            xl=xi;
            xh=xf;
            yl=yi;
            yh=yf;
        }
        if (applyRotation)
        {
            log.info ("Rotating styled feature geometries.");
            for (int i=0; i<featureSet.size(); i++)
            {
                StyledFeatureI sf = (StyledFeatureI)featureSet.get(i);
                JSDOGeometry jgeom = sf.getGeometry();
                if (jgeom!=null)
                {
                    // Geometries are rotated around the centre of the current window. Without an
                    // SRID transform this is the window widened for rotation; after one it is the
                    // restored map window.
                    JGeometry geomRot = Util.rotateGeometry (jgeom, 
                        (xl+xh)/2.0, (yl+yh)/2.0, vc.getRotation());
                    if (geomRot!=null)
                    {
                        jgeom=JSDOGeometry.recast (geomRot);
                        if (jgeom!=null)
                            sf.setGeometry (JSDOGeometry.recast (jgeom));
                    }
                }
            }
        }
        // Each successful load replaces the internal producer with a new one holding this list.
        setStyledFeatures (featureSet);
        int cnt = featureSet.size();
        // do the cleanup now
        featureSet=null;
        long t1 = System.currentTimeMillis();
        // This records the elapsed time and the POST XML, even when the features came from the GET
        // fallback.
        TopThemeQueries.add (t1-t0, getTheme().getName(),
            getTheme().getDataSourceName(), xml, 
            "WFS features loaded = "+cnt);
        return features.size();
    }

    /**
     * This method finds the given info column in the theme
     * definition information.
     *
     * @param infocol info column alias.
     * @return field information object.
     */
    private Field getInfoColumn (String infocol)
    {
        if (infocol==null)
            return null;
        // The match is by alias name, ignoring case, and the first match wins. A null name or a
        // theme with no identifiable columns gives null.
        Field[] infos = def.getIdentifiableColumns();
        if (infos==null)
            return null;
        for (int i=0; i<infos.length; i++)
        {
            Field f = infos[i];
            if (f.getName().equalsIgnoreCase (infocol))
                return f;
        }
        return null;
    }
    
    /**
     * This method checks if the given column is on the renderable
     * attribute list.
     *
     * @param column column name to check.
     * @exclude
     */
    private boolean isOnAttributeList (String column)
    {
        if (column==null)
            return false;
        // The match ignores case. A null column or an empty attribute list gives false.
        String[] attrs = def.getFeatureAttributes();
        if (attrs==null)
            return false;
        for (int i=0; i<attrs.length; i++)
        {
            String s = attrs[i];
            if (s.equalsIgnoreCase (column))
                return true;
        }
        return false;
    }
    
    /**
     * This method return the geometry in the string format which can be
     * used in simple JDBC directly. This method may be used to construct
     * the PreparedStatement directly.
     *
     * @param geom jsdo geometry object.
     * @return jgeometry sdo_geometry metadata string.
     * @exclude
     */
    private String getGeometryString (JSDOGeometry geom)
    {
        if (geom==null)
            return null;
        int type = geom.getType();
        if (type<1 || type>7)
            return null;
        double[] pts = geom.getPoint();
        String xyz = "null";
        if (pts!=null)
        {
            xyz = "MDSYS.SDO_POINT("+pts[0]+","+pts[1]+",";
            if (pts.length>2)
                if (!Double.isNaN (pts[2]))
                    xyz = xyz+pts[2]+")";
                else
                    xyz = xyz+"null)";
            else
                xyz = xyz+"null)";
        }
        int srid = geom.getSRID();
        int gtype = 2000+type;
        String elinfo="null";
        int[] elemInfo = geom.getElemInfo();
        if (elemInfo!=null)
        {
            elinfo = "MDSYS.SDO_ELEM_INFO_ARRAY("+elemInfo[0];
            for (int i=1; i<elemInfo.length; i++)
            {
                elinfo=elinfo+","+elemInfo[i];
            }
            elinfo=elinfo+")";
        }
        String ordarray="null";
        double[] ordArray = geom.getOrdinatesArray();
        if (ordArray!=null)
        {
            ordarray = "MDSYS.SDO_ORDINATE_ARRAY("+ordArray[0];
            for (int i=1; i<ordArray.length; i++)
            {
                ordarray=ordarray+","+ordArray[i];
            }
            ordarray=ordarray+")";
        }
        String geomstr = "MDSYS.SDO_GEOMETRY("+gtype+","+srid+","+xyz+","+
            elinfo+","+ordarray+")";
        System.out.println ("Geom str: "+geomstr);
        return geomstr;
    }

    /**
     * This method returns the base name of the given name by stripping
     * the tag or any other decoration done to it. This is quite useful
     * if the namespace aliases are used for the feature name.
     *
     * @param nodeName node name
     * @return base name of the given name.
     * @exclude
     */
    public static String normalize (String nodeName)
    {
        // This returns the text after the first colon, so "wfs:FeatureCollection" gives
        // "FeatureCollection" and "a:b:c" gives "b:c". A name without a colon is returned
        // unchanged, and null gives null.
        if (nodeName==null)
            return null;
        if (nodeName.indexOf(":")>=0)
            return nodeName.substring(nodeName.indexOf(":")+1);
        return nodeName;
    }

    /**
     * This method checks if the given MBR corresponds to map full Extent.
     *
     * @param xl min x-ordinate of the MBR.
     * @param yl min y-ordinate of the MBR.
     * @param xh max x-ordinate of the MBR.
     * @param yh max y-ordinate of the MBR.
     * @return true if it corresponds to full extent of the map, false otherwise.
     */
    private boolean isFullExtent (double xl, double yl, double xh, double yh)
    {
        // Any infinite or NaN bound counts as full extent. Finite bounds never do, however large
        // they are.
        if (Double.isInfinite (xl) || Double.isNaN (xl) ||
            Double.isInfinite (yl) || Double.isNaN (yl) ||
            Double.isInfinite (xh) || Double.isNaN (xh) ||
            Double.isInfinite (yh) || Double.isNaN (yh))
            return true;
        else
            return false;
    }

    /**
     * This method finds the geometry node from the given parent information
     *
     * @param parent parent node.
     * @return geometry node.
     * @exclude
     */
    private Node getGeometryNode (Node parent)
    {
        if (parent==null)
            return null;
        NodeList nds = parent.getChildNodes ();
        if (nds==null)
            return null;
        // This returns the first child whose local name is one of these GML geometry elements,
        // ignoring case, or null if there is none.
        for (int i=0; i<nds.getLength(); i++)
        {
            Node nd = nds.item (i);
            String name = normalize (nd.getNodeName()).toUpperCase();
            if (name.equals ("POINT") ||
                name.equals ("LINESTRING") ||
                name.equals ("POLYGON") ||
                name.equals ("SURFACE") ||
                name.equals ("MULTISURFACE") ||
                name.equals ("MULTIPOINT") ||
                name.equals ("MULTILINESTRING") ||
                name.equals ("BOX") ||
                name.equals ("LINEARRING") ||
                name.equals ("MULTIPOLYGON") ||
                name.equals ("MULTIGEOMETRY")
                )
                return nd;
        }
        return null;
    }

    /**
     * This method returns the StyledFeature object for local theme. It
     * is the default object created automatically.
     *
     * @return new styled feature object.
     */
    public StyledFeatureI getNewStyledFeatureInstance ()
    {
        return new StyledFeature ();
    }

    /**
     * This method destroys all the internal objects maintained in this
     * class.
     */
    public void destroy ()
    {
        this.clearFeatures ();
    }

    /**
     * This method does nothing in here so it can quit quickly.
     */
    public void abort ()
    {
        // nothing to do
    }

    /**
     * This method removes the features stored in this class.
     */
    private void clearFeatures ()
    {
        // The producer object is kept, but its feature list is emptied.
        if (features!=null)
            features.setStyledFeatures ((ArrayList)null);
    }

    /**
     * This method returns the styled features that are
     * within the given search window, defined in the map coordinate system.
     * If a feature geometry is an LINE/POLYLINE or a POLYGON, this method 
     * returns the feature if the feature intersects the search window. 
     * If a feature geometry is a multi-point, this method returns 
     * the feature if any of its point sub-features
     * is inside this search window. If a feature geometry is a 
     * point, this method returns the feature if the point is inside 
     * the search window. This method
     * can be used when retrieving a feature under the mouse-point
     * or a feature within a selection window.
     * <p>
     * Note that the coordinates of the search window are in map
     * coordinate system and must be transformed (using MapTransform)
     * if the source information is in a UI coordinate. The geometries
     * of the STYLED_FEATUREs are also in map coordinate system and 
     * should be transformed into UI coordinate if you want
     * to inspect the raw geometry values using their transform
     * information.
     *
     * @param window selection window which all the selected styled features must be inside/intersect.
     * @return the styled features inside the search window.
     * @return null if no styled feature can be retrieved (exception, or there is no feature in the window).
     */
    public StyledFeatureI [] getSelectedFeatures (Rectangle2D window)
    {
        if (features==null)
            return null;
        return features.getSelectedFeatures (window);
    }

    /**
     * This method retrieves the seleced styled features
     * as a local theme object.
     * Select a subset of styled features and convert them into a LOCAL_THEME that 
     * can be persisted and saved.
     * This method returns the result of {@link #getSelectedFeatures} as a
     * LOCAL_THEME. As mentioned in {@link #getSelectedFeatures}, the geometries and
     * coordinates of the returned STYLED_FEATURE are all in the source map coordinate
     * system and not in the current UI coordinate. Also, the styling informaiton
     * is not modified in the returned LOCAL_THEME. If you so choose, you can apply 
     * new styling information on the returned LOCAL_THEME.
     *
     * @param window the selection window.
     * @param name name of the local theme.
     *
     * @return local theme representation of the styled features from the theme inside the selection window.
     * @return null if no styled feature can be retrieved (exception, or there is no feature in the window).
     */
    public LocalTheme getSelectedFeaturesAsTheme (Rectangle2D window, String name)
    {
        if (features==null)
            return null;
        return features.getSelectedFeaturesAsTheme (window, name);
    }

    /**
     * This method sets the array of styled feature which multiplies
     * as styled features and creates the local theme. This reprooduces
     * the internal structure of the local theme already created.
     *
     * @param sfs array of styled features to be rendered.
     */
    public void setStyledFeatures (StyledFeatureI[] sfs)
    {
        features = new LocalThemeDataProducer (getTheme());
        features.setStyledFeatures (sfs);
    }

    /**
     * This method sets the styled features in an array-list.
     * This is a convenient method, which may be used if the
     * styled features are collected in an array-list. It avoids
     * an additional copy of StyledFeatureI objects into an array.
     * <br>
     * This method does not validate the contents of the array-list.
     *
     * @param sfs array-list containing the styled features.
     */
    public void setStyledFeatures (ArrayList sfs)
    {
        features = new LocalThemeDataProducer (getTheme());
        features.setStyledFeatures (sfs);
    }

    /**
     * This method retrieves the parent theme that owns this data producer.
     *
     * @return the theme which delegates this theme data producer to prepare
     * and serve data.
     */
    public Theme getTheme ()
    {
        return owner;
    }

    /**
     * This method retrieves the styled features used in this theme.
     *
     * @return array of styled features for the local theme.  This array is for direct reference and 
     * is not a copy or a clone.
     * @see #getStyledFeature (int)
     */
    public StyledFeatureI[] getStyledFeatures ()
    {
        if (features==null)
            return null;
        return features.getStyledFeatures();
    }

    /**
     * This method retrieves the styled feature at a specified
     * index in this theme.
     *
     * @param idx index in the styled feature array.
     * @return styled feature at this index.
     */
    public StyledFeatureI getStyledFeature (int idx)
    {
        if (features==null)
            return null;
        return features.getStyledFeature (idx);
    }

    /**
     * This method returns the MBR of this theme.
     *
     * @return MBR of this theme created using all the features in it.
     */
    public double[] getDataMBR()
    {
        if (features==null)
            return null;
        return features.getDataMBR ();
    }

    /**
     * This method delegates the post preparation to the internal
     * local theme data producer.
     *
     * @param vc visualization parameters and context.
     */
    public void postPreparation (VisContext vc)
    {
        if (features!=null)
            features.postPreparation (vc);
    }

    /**
     * This method returns the count of styled features
     * loaded in this instance.
     *
     * @return count of styled features for this theme.
     */
    public int size()
    {
        return (features!=null)? 
            features.size() : 0;
    }
}
