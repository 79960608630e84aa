/*
 * Loads annotation text for one theme from a spatial database and turns each text element into
 * drawable features. prepareData opens a connection, can switch the session to a version
 * workspace, converts the query window into the theme's SRID, checks the render scale limits and
 * builds either a predefined or a user-defined query with a spatial filter. It then walks the
 * rows, making one transparent labelled point for each text element and one line feature for each
 * leader line. Those features are converted back to the map SRID, rotated, and handed to a
 * LocalThemeDataProducer that answers every later getter. getAnnotationTextFeatures repeats the
 * query setup but returns the raw annotation objects, and it stops when abort() is called.
 * getTextStyle turns JAXB text attributes into a StyleText, and the empty hook methods near the
 * end let subclasses add features.
 */
package oracle.sdovis.theme;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.StringReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.LabelingHints;
import oracle.mapviewer.share.SizeDefinition;
import oracle.mapviewer.share.SizeDefinition2D;
import oracle.mapviewer.share.style.LineStyleModel;
import oracle.mapviewer.share.style.StyleUtils;
import oracle.mapviewer.share.style.TextStyleModel;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mapviewer.share.util.SharedUtils;
import oracle.sdovis.DataException;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.MapMaker;
import oracle.sdovis.RSBundle;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyleFactory;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleColor;
import oracle.sdovis.style.StyleLine;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.style.StylingRule;
import oracle.sdovis.text.AnnotationText;
import oracle.sdovis.text.AnnotationTextElement;
import oracle.sdovis.text.AnnotationTextFeature;
import oracle.sdovis.text.jaxb.FontStyle;
import oracle.sdovis.text.jaxb.TextAttributesType;
import oracle.sdovis.text.jaxb.TextStyle;
import oracle.sdovis.text.jaxb.Textlayout;
import oracle.sdovis.util.JDBCUtil;
import oracle.sdovis.util.TopThemeQueries;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;

/**
 * An instance is bound to the Theme given to its constructor, and it keeps query results, the JAXB
 * objects and the highlight colours between calls.
 */
public class AnnotationTextThemeProducer implements ThemeDataProducer 
{
  private static Logger log = LogFactory.getLogger (LogFactory.LoggerEnum.SDOVIS);

  /**
   * The definition is cast from the theme, so a theme whose definition is not an
   * AnnotationTextThemeDefinition fails here with ClassCastException.
   */
  protected Theme owner = null;
  protected AnnotationTextThemeDefinition def = null;
  /**
   * Holds the features from the last successful load. It is null until setStyledFeatures runs, and
   * every accessor below returns null or 0 while it is null.
   */
  private   LocalThemeDataProducer features = null;

  /**
   * After every 20th text feature (cnt 20, 40, 60, ...) prepareData yields the current thread.
   */
  private static final int YIELD_COUNT = 20;

  /**
   * The JAXB context and unmarshaller are created on the first getMetadataTextStyle call that has
   * metadata attributes, and are reused after that.
   */
  private JAXBContext jc = null;
  private Unmarshaller u = null;
  /**
   * Values for the '?' markers a predefined query contains beyond the four window ordinates. They
   * are bound in array order after those ordinates.
   */
  private Object[] bindingParameters = null;
  /**
   * When non-null, this colour is written into the text style of every text feature that
   * prepareData builds.
   */
  private Color textHighlightColor = null;
  /**
   * When non-null, prepareData gives leader lines a copy of the leader-line style recoloured with
   * this colour.
   */
  private Color leaderlineHighlightColor = null;
  /**
   * Volatile so that abort() called from another thread is seen by the row loop in
   * getAnnotationTextFeatures. prepareData resets the flag but never reads it.
   */
  private volatile boolean aborted = false;

  public AnnotationTextThemeProducer (Theme t)
  {
    owner = t;
    def = (AnnotationTextThemeDefinition) t.getDefinition ();
  }

  /**
   * The binding array is stored by reference and used only when the definition is predefined.
   */
  public AnnotationTextThemeProducer (Theme t, Object[] bindingVars)
  {
    owner = t;
    def = (AnnotationTextThemeDefinition) t.getDefinition ();
    bindingParameters = bindingVars;
  }

  public void setBindingParameters (Object[] params)
  {
    bindingParameters = params;
  }

  public Object[] getBindingParameters ()
  {
    return bindingParameters;
  }

  /**
   * Returns the number of features loaded. It returns 0 when the window cannot be converted, the
   * SRS is missing for a ratio scale, the scale is out of range, too few binding values are given
   * or no row yields a feature. Connection, workspace and SQL failures become a DataException.
   */
  public int prepareData (Rectangle2D queryWin, VisContext vc)
    throws DataException
  {
    long tokenA = 0;
    aborted = false;

    // Previous results are emptied before any of the early returns below can happen.
    clearFeatures ();

    double xl = queryWin.getMinX();
    double yl = queryWin.getMinY();
    double xh = queryWin.getMaxX();
    double yh = queryWin.getMaxY();

    // True when filter use is set or any corner is infinite or NaN. It decides whether the four
    // window ordinates are bound at parameters 1 to 4, so it has to agree with whether the query
    // builders add getFilter's four '?' markers.
    boolean fullExtent = isFullExtent(def.getFilterUse(), xl, yl, xh, yh);

    Connection conn = null;
    try
    {
      // The cause of a connection failure is only logged; the DataException carries a fixed
      // message.
      conn = DSUtil.getDBConnection (def.getDataSourceName (), vc);
    }
    catch (Exception e)
    {
      log.warning (e.getMessage ());
      throw new DataException ("cannot obtain a connection to database.");
    }

    // When the decorator names a workspace, the session moves into it before querying. A workspace
    // date takes precedence over a saved point, and with neither the plain workspace is used.
    if (getTheme().getDecorator().getWorkspaceName() != null)
    {      
      try
      {
	if (getTheme().getDecorator().getWorkspaceName() != null) 
	{
	  if (getTheme().getDecorator().getWorkspaceDate() != null)
	    Util.gotoWorkspaceDate(conn, getTheme().getDecorator().getWorkspaceName(), getTheme().getDecorator().getWorkspaceDate(), getTheme().getDecorator().getWorkspaceDateFormat(),
				   getTheme().getDecorator().getWorkspaceDateNlsParam(), getTheme().getDecorator().isWorkspaceDateTsWtz());
	  else if (getTheme().getDecorator().getWorkspaceSavedPoint() != null)
	    Util.gotoWorkspaceSavedPoint(conn, getTheme().getDecorator().getWorkspaceName(), getTheme().getDecorator().getWorkspaceSavedPoint());
	  else
	    Util.gotoWorkspace(conn, getTheme().getDecorator().getWorkspaceName());
	}
      }
      catch (Exception e)
      {
	// On failure the session is moved back to the workspace "LIVE" and the connection is closed
	// before the DataException is thrown, so no connection is left open on this path.
	log.severe(e.getMessage());
	try { Util.gotoWorkspace(conn, "LIVE"); } catch (Exception ex) {}
	try { if (conn != null) DSUtil.closeDBConnection (conn, def.getDataSourceName ()); }
	catch (Exception ex) { log.warning (ex.getMessage()); }
	// The message names the workspace and, in the same precedence order, the date or saved point
	// that was requested.
	String err = "Cannot go to workspace " + getTheme().getDecorator().getWorkspaceName();

	if (getTheme().getDecorator().getWorkspaceDate() != null)
	  err += ", Date " + getTheme().getDecorator().getWorkspaceDate();
	else if (getTheme().getDecorator().getWorkspaceSavedPoint() != null)
	  err += ", Saved Point " + getTheme().getDecorator().getWorkspaceSavedPoint();

	throw new DataException (err);
      }
    }

    // The SRS may be null. The code then treats the theme as non-geodetic, and a missing SRS only
    // matters for the RATIO scale check further down.
    SRSCache sc = DSManager.getSRSCache (def.getDataSourceName ());
    SRS srs = sc.get (def.getSrid());
    log.finest("Theme definition SRID: " + def.getSrid());

    boolean isGeodetic = false;
    String unit = null;

    if (srs != null)
    {
      isGeodetic = srs.isGeodetic();
      unit = srs.getUnit();
    }
    else if (def.getSrid() > 0)
      log.warning("cannot locate an SRS object for srid: " + def.getSrid());

    // xi, xf, yi and yf keep the window in master-SRID coordinates. They serve as the ratio-scale
    // centre when the SRIDs differ, and they are restored into xl..yh after the features are
    // converted back.
    double xi = xl;
    double xf = xh;
    double yi = yl;
    double yf = yh;
    double masterScale = vc.getCurrentScale();

    boolean transformSRid = false;
    // The window is converted into the theme's SRID only when both SRIDs are positive and differ,
    // the theme SRID is not 999999, and the map scale is finite. transformSRid then makes every
    // loaded geometry be converted back to the master SRID.
    if ((vc.getMasterSRID() > 0) && (def.getSrid() > 0) &&
        (def.getSrid() != vc.getMasterSRID()) &&
        def.getSrid() != 999999 &&
        masterScale != Double.POSITIVE_INFINITY &&
        masterScale != Double.NEGATIVE_INFINITY)
    {
       // convert xl, yl, xh, yh to theme srid
       double mbr[] = new double[4];
       mbr[0] = xl; mbr[1] = yl; mbr[2] = xh; mbr[3] = yh; 
       double outmbr[] = Util.convertMBR(mbr, vc.getMasterSRID(), def.getSrid(), conn);

       // If the window cannot be converted, the workspace is reset and the connection closed
       // before the error is reported, because this return skips the finally block further down.
       if (outmbr == null)
       {
         // error 
          if (getTheme().getDecorator().getWorkspaceName() != null)
	  {
	    try { Util.gotoWorkspace(conn, "LIVE"); } catch (Exception e) {}
	  }

         try { if (conn != null) DSUtil.closeDBConnection (conn, def.getDataSourceName ()); } 
         catch (Exception ex) { log.warning (ex.getMessage()); }

         vc.processDataError (null, log, 
                              RSBundle.getMsg ("MAPVIEWER-01024"));
 
         return 0;
       }
       else
       {
         xl = outmbr[0]; yl = outmbr[1]; xh = outmbr[2]; yh = outmbr[3];
         transformSRid = true;
       }
    }

    // Scale limits are checked only for a finite map scale; an infinite scale skips the check and
    // loads data at any scale.
    if (masterScale != Double.POSITIVE_INFINITY &&
        masterScale != Double.NEGATIVE_INFINITY)
    {
      // factor is the ratio between the converted window's height and the original one. For
      // example, a window 10 units high in the master SRID and 1000 units high in the theme SRID
      // gives factor 100, so the scale is multiplied by 100. Without conversion the factor is 1.
      double factor = Math.abs(yh-yl) / Math.abs(yf-yi);
      log.finer("[Master scale] " + masterScale + " [Theme scale factor] " +factor);
      double scale = masterScale * factor;

      // For the RATIO scale type the scale is turned into a map ratio by the SRS at a centre
      // point, and the result is rounded to a whole number.
      if ("RATIO".equals(getTheme().getScaleType()))
      {
        double centerx, centery;

        // When the SRIDs differ, the ratio is measured in the master SRS at the centre of the
        // original window, with factor 1, because masterScale is already in master units.
        if ((vc.getMasterSRID() > 0) && (def.getSrid() > 0) &&
            (def.getSrid() != vc.getMasterSRID()))
        {
          srs = sc.get (vc.getMasterSRID());
          centerx = (xi+xf)/2;
          centery = (yi+yf)/2;
          factor = 1;
        }
        else
        {
          centerx = (xl+xh)/2;
          centery = (yl+yh)/2;
        }

        if (vc.isTileRequest() && srs != null && srs.isGeodetic())
        { 
          // geodetic tiles compute the ratio scale at the origin
          centerx = 0.0;
          centery = 0.0;
        }

        // With no SRS a ratio cannot be computed, so the workspace is reset, the connection is
        // closed and 0 is returned after the error is reported.
        if (srs == null)
        {
          // error
          if (getTheme().getDecorator().getWorkspaceName() != null)
	  {
	    try { Util.gotoWorkspace(conn, "LIVE"); } catch (Exception e) {}
	  }

          try { if (conn != null) DSUtil.closeDBConnection (conn, def.getDataSourceName ()); } 
          catch (Exception ex) { log.warning (ex.getMessage()); }

          vc.processDataError (null, log, 
                               RSBundle.getMsg ("MAPVIEWER-01025"));

          return 0;
        }

        scale = Math.round(srs.getRatioScale(masterScale * factor,
                    new Point2D.Double(centerx, centery)));

        log.finer("Ratio scale to compare: " + scale);
      }

      // A theme outside its scale limits is not an error. The method logs a warning, releases the
      // connection and reports no features.
      if (getTheme().withinRenderScaleLimits(scale) == false)
      {
        log.warning(
          "Scale definition for theme " + getTheme().getName () + " is out of range.");

        // restore workspace status to LIVE before returning
        if (getTheme().getDecorator().getWorkspaceName() != null)
	{
	  try { Util.gotoWorkspace(conn, "LIVE"); } catch (Exception e) {}
        }

        // No exception is thrown if the theme is not visible
        try { if (conn != null) DSUtil.closeDBConnection (conn, def.getDataSourceName ()); } 
        catch (Exception ex) { log.warning (ex.getMessage()); }
        return 0;
      }      
    }

    // For a geodetic window wider than 2 and narrower than 120 units, the west edge is floored.
    // For example, xl -73.6 with width 10 becomes -74, which widens the search slightly.
    boolean workaround =
	isGeodetic && xh - xl > 2.0 && xh - xl < 120.0;

    if (workaround)
      xl = Math.floor(xl);

    log.finest ("[ " + def.getName() +" ]:  "+xl+","+yl+","+xh+","+yh);

// process rotation
    boolean applyRotation = false;
    // Rotation is skipped for a full-extent window, for angles outside -360..360 and when the
    // rotated MBR is null. Otherwise the search window becomes the union of the window and its
    // rotated bounds, and applyRotation makes the geometries rotate after loading.
    if (MapMaker.isSpecial(xl,yl,xh,yh) && (vc.getRotation() != 0.0))
    {
      log.warning ("Rotation is currently ignored for full extent.");
    }
    else if ((vc.getRotation() != 0.0) && (!MapMaker.isSpecial(xl,yl,xh,yh)))
    {
      if ((vc.getRotation() < -360.0) || (vc.getRotation() > 360.0))
        log.warning ("Rotation value must be in between -360 to 360 degrees. ignored");
    else
    {
      double rmbr[] = Util.rotateMBR(xl, yl, xh, yh, vc.getRotation());

      if (rmbr != null)
      {
        xl = Math.min(rmbr[0], xl);
        yl = Math.min(rmbr[1], yl);
        xh = Math.max(rmbr[2], xh);
        yh = Math.max(rmbr[3], yh);
        log.finest("Rotation angle: " + vc.getRotation());
        log.finest("Search window for rotation: " + xl + "," + yl + "," + xh + "," + yh);

        applyRotation = true;
      }
      else
       log.info("Rotated MBR is null. Rotation ignored.");
    }
    }

    String textQuery = null;
    // Null unless the theme is predefined. Otherwise it holds a SQL expression or a quoted literal
    // that becomes the third selected column.
    String metacolumn = getMetaExpression();

    // Both query builders read the possibly converted, floored or widened window computed above.
    if (def.isPredefined ())
      textQuery = getPredefinedQuery (xl, yl, xh, yh, metacolumn);
    else
      textQuery = getDynamicQuery (xl, yl, xh, yh);

    log.info("[Annotation Text query]: " + textQuery);

    // Holds text features, leader-line features and whatever the anchor hook adds, all in row
    // order.
    ArrayList featureSet = new ArrayList (128);

    int cnt = 0;
    // The fallback style for elements whose own attributes give no usable style. Without metadata
    // attributes the platform's default text style is used.
    StyleText metaStyle = getMetadataTextStyle ();

    if (metaStyle == null)
    {
      log.warning("Metadata text style is null. Set to a default text style.");
      metaStyle = (StyleText)StyleFactory.getDefaultTextStyle();
    }

    Style defaultllStyle = null;

    // The named leader-line style is looked up only when the definition names one; otherwise, or
    // if the lookup fails, a default style from the factory is used.
    if (def.getLeaderLineStyle() != null)
      defaultllStyle = MapMaker.getStyleWithName (def.getLeaderLineStyle(), def.getDataSourceName(), vc);
    
    // default line style
    if (defaultllStyle == null)
      defaultllStyle = StyleFactory.getDefaultStyle (2);

    // llStyle is set only when a leader-line highlight colour exists. A COLOR style gets its fill
    // and stroke recoloured and a LINE style its model's fill colour; any other type, or an
    // exception during cloning, leaves llStyle null.
    Style llStyle = null;

    try
    {
      if (leaderlineHighlightColor != null)
      {
        if (defaultllStyle.getModel().getTypeName().equalsIgnoreCase("COLOR"))
        {
         llStyle = (StyleColor) ((StyleColor)defaultllStyle).clone();
         ((StyleColor)llStyle).setFillColor(leaderlineHighlightColor);
         ((StyleColor)llStyle).setStrokeColor(leaderlineHighlightColor);
        }
        else if (defaultllStyle.getModel().getTypeName().equalsIgnoreCase("LINE"))
        {
          llStyle = (StyleLine) ((StyleLine)defaultllStyle).clone();
          ((LineStyleModel)llStyle.getModel()).setFillColor(leaderlineHighlightColor);
        }
      }
    } catch (Exception ex) {}
 
    // The alpha is 0, so the point geometry under each label draws nothing and only the text
    // shows.
    StyleColor transpStyle = new StyleColor (new Color (0, 0, 0, 0));

    String dataException = null;
    PreparedStatement textStmt = null;
    ResultSet rset = null;
    long t1=0,t2=0;

    try
    {

      textStmt = conn.prepareStatement (textQuery);
      int offset = 0;
      // The ordinates are bound in the order xl, yl, xh, yh to match
      // MDSYS.SDO_ORDINATE_ARRAY(?,?,?,?) in getFilter. offset 4 then moves any binding values to
      // parameter 5 onwards.
      if (!fullExtent)
      {
        offset = 4;
        textStmt.setDouble (1, xl);
        textStmt.setDouble (2, yl);
        textStmt.setDouble (3, xh);
        textStmt.setDouble (4, yh);
      }

      // Binding values apply only to predefined themes. With offset 4 and countBP 2, values 0 and
      // 1 are bound at parameters 5 and 6. Too few values is reported as an error and 0 is
      // returned, and the finally block still resets the workspace and closes the statement and
      // the connection.
      if ((def.isPredefined) && (bindingParameters != null))
      {
         if (bindingParameters != null)
         {
           int countBP = SharedUtils.countBindingVariables (textQuery);
           if ((countBP > 0) && (bindingParameters.length < countBP))
           {
             vc.processDataError (null, log, 
             RSBundle.getMsg("MAPVIEWER-01031"));
 
             return 0;
           }
           else
           {
             if (countBP > 0)
             {
               for (int i=0; i<countBP; i++)
                 setBindingVariable(textStmt, bindingParameters[i], offset+i+1);
             }
           }
         }
       }

      textStmt.setFetchSize (owner.getFetchSize ());
      log.finer("Fetch size: " + textStmt.getFetchSize());

      // t1 and t2 bracket only the query execution; the time spent walking the rows is measured
      // later from t2.
      t1 = System.currentTimeMillis ();

      rset = textStmt.executeQuery ();

      t2 = System.currentTimeMillis ();

      ResultSetMetaData meta = rset.getMetaData ();

      boolean hasAttributes = false;
      int totalColCount = meta.getColumnCount ();
      int metacolumnIndex = 0;
      int textobjIndex = 0;

      // A predefined query selects the key at column 1, the text geometry at column 2, the
      // metadata expression at column 3 when present, then the attributes. So attributes exist
      // only when there are more than 3 columns, or more than 2 without metadata.
      if (def.isPredefined ())
      {
        textobjIndex = 2;
        if (metacolumn != null)
        {
          metacolumnIndex = 3;
          if (totalColCount > 3) hasAttributes = true;
        }
        else
        {
          if (totalColCount > 2)
            hasAttributes = true;
        }
      }
      else
      {
         // user-define query
         String defaultTextColumn = def.getDefaultTextExpressionColumn();
         String spatialCol = def.getTextColumn();
         if (def.getBaseColumnAlias() != null)
           spatialCol = def.getBaseColumnAlias();

         // A user-defined query is searched by column name, ignoring case. If several columns
         // match, the last one wins, and an index of 0 means not found.
         for (int i=0; i < totalColCount; i++)
         { 
           if ((spatialCol != null)&&(meta.getColumnName (i+1).equalsIgnoreCase (spatialCol)))
            textobjIndex = i+1;

           if ((defaultTextColumn != null)&&(meta.getColumnName (i+1).equalsIgnoreCase (defaultTextColumn)))
            metacolumnIndex = i+1;
         }

         // Setting dataException matters: the finally block throws it as a DataException, so the
         // caller gets an exception rather than this 0.
         if (textobjIndex == 0)
         {
           dataException = "Annotation text column not found ["+getTheme().getName()+"].";
           vc.processDataError (null, log, dataException);

           return 0;
         }

         // A default-text column that is named but missing from the result is handled the same
         // way.
         if ((defaultTextColumn != null) && (defaultTextColumn.length() > 0))
         {
           if (metacolumnIndex == 0)
           {
             dataException = "Text expression column ["+defaultTextColumn+
                             "] not found" + " ["+getTheme().getName() +"].";
             vc.processDataError (null, log, dataException); 

             return 0;
           }
         }

         // Attributes exist when columns remain beside the text column and the optional
         // text-expression column. For example, 3 columns with the text-expression column found
         // gives true, and 2 columns without it also gives true.
         if (((metacolumnIndex > 0) && (totalColCount > 2)) ||
             ((metacolumnIndex == 0) && (totalColCount > 1)))
         {
           hasAttributes = true;
         }
      }

      // The same column name chosen for the spatial-column search is used to read the annotation
      // object from each row.
      String column = def.getTextColumn();
      if (!def.isPredefined() && def.getBaseColumnAlias() != null)
        column = def.getBaseColumnAlias();


      // A value of 0 or less means no limit. The check counts every entry in featureSet, including
      // leader lines and anchor features, not only rows.
      long maxFeaturesToBePrepared = getTheme().getDecorator().getMaxFeaturesToBePrepared();
      log.finest("Max features to be prepared: " + maxFeaturesToBePrepared);

      while (rset.next ())
      {
        if ((maxFeaturesToBePrepared > 0 ) && (featureSet.size() >= maxFeaturesToBePrepared))
          break;

        String id = null;
        // The feature ID is read only for a predefined theme that has a key column; otherwise it
        // stays null.
        if ((def.isPredefined()) && (def.getKeyColumn() != null))
           id = rset.getString (def.getKeyColumn());

        // A row whose annotation fails to load comes back as null and is skipped without any log
        // entry.
        AnnotationText antext = loadAnnotation (id, rset, column);

        if (antext == null)
          continue;

        // check to see if we get any text elements
        AnnotationTextElement elems[] = antext.getElements();

        if ((elems == null) || (elems.length <= 0))
          continue;

        // previousText starts as the definition's metadata expression, or the row's
        // text-expression column when one was found. An element with no value reuses it, and an
        // element with a value replaces it. For example, element values "A", null, "B" give the
        // texts A, A, B.
        String previousText = def.getMetadataExpression();
        if (metacolumnIndex > 0)
          previousText = rset.getString (metacolumnIndex);

        // get text style from text elements in this theme
	for (int i=0; i<elems.length; i++)
       	{
          String textValue = elems[i].getValue();

          if (textValue == null) textValue = previousText;
          else previousText = textValue;

          // An element is skipped, leader line included, only when it has no value and nothing
          // earlier supplied one.
          if (textValue == null) continue;

          JGeometry location = elems[i].getLocation ();

          // An element without a location makes no text feature, but its leader line is still
          // added below.
          if (location != null)
          {
             // Each element's own attributes build a new style; when they give no font family, the
             // shared metaStyle is used.
             StyleText elemStyle = getTextStyle (elems[i].getAttributes());
             if (elemStyle == null) elemStyle = metaStyle;           

             if ((textHighlightColor != null) && (elemStyle != null))
               ((TextStyleModel)elemStyle.getModel()).setColor(textHighlightColor);

	     // When the window is finite and a positive map base scale is set, font sizes become
	     // ground metres so the text scales with the map. At base scale 10000 and 96 DPI, inmeter
	     // = 10000 × 0.0254 / 96 ≈ 2.646, so a size-12 font becomes about 31.75 m.
	     if ((!fullExtent) && (!Double.isNaN(def.getMapBaseScale())) && (def.getMapBaseScale() > 0))
	     {
	       double inmeter = (def.getMapBaseScale() * 0.0254) / vc.getDPI();

	       float fsize = elemStyle.getFont().getSize2D();
	       fsize *= (float)inmeter;

	       SizeDefinition sizeDef = new SizeDefinition(fsize, "m");

	       if (sizeDef != null)
	       {
		 ((TextStyleModel)elemStyle.getModel()).setFontSize((float)sizeDef.getValue(), sizeDef.getUnit());
	       }
	     }

             StyledFeatureI sf = getNewStyledFeatureInstance();
             JSDOGeometry locGeom = JSDOGeometry.recast (location);

             // Each text feature is a point with a transparent style and a forced label drawn as
             // an oriented point, so the text is placed at its location without competing for
             // label space.
             sf.setGeometry(locGeom);

             sf.setFeatureStyle (transpStyle);
             sf.setLabel (textValue);
             sf.setLabelStyle(elemStyle);
             sf.setForceLabel (true);
             sf.setLabelAsOrientedPoint (true);
 
             sf.setDataSource(def.getDataSourceName());
             sf.setID(id);
             // The element index lets text and leader-line features from the same row be matched
             // to their element.
             sf.setElementPosition (i);

             if (hasAttributes)
	         fillAttributes (sf, meta, rset, totalColCount, textobjIndex, metacolumnIndex);

             featureSet.add(sf);
             cnt++;

             // make the update visible right away
	     if (cnt%YIELD_COUNT == 0)
	     {
	       Thread.currentThread();
	       Thread.yield();
	     }

             // add an location anchor point that marks the anchor point location of the text
             addAnchorLocationFeature (featureSet, locGeom);
          }

          JGeometry leaderline = elems[i].getLeaderLine();

          // A leader line gets its own feature that carries the highlight-coloured style, if one
          // was built, and the leader-line style name.
          if (leaderline != null)
	  {
             StyledFeatureI sf = getNewStyledFeatureInstance();
             sf.setGeometry (JSDOGeometry.recast(leaderline));
             sf.setFeatureStyle (llStyle); 
             sf.setFeatureStyleName (def.getLeaderLineStyle()); 
             sf.setDataSource(def.getDataSourceName());
             sf.setID(id);

             sf.setElementPosition (i);

             if (hasAttributes)
	        fillAttributes (sf, meta, rset, totalColCount, textobjIndex, metacolumnIndex);

             featureSet.add (sf);
	  }

        }
      }

      // After all rows are read, subclasses get the feature list. A full-extent window calls
      // loadNewFeatures, and any other window calls loadEditFeatures with the search rectangle in
      // theme coordinates.
      if (MapMaker.isSpecial (xl, yl, xh, yh)) /* full extent */
      {
         loadNewFeatures (featureSet, metaStyle, fullExtent, vc);
      }
      else
      {
        Rectangle2D rc = new Rectangle2D.Double (xl, yl, xh-xl, yh-yl); 

        loadEditFeatures (rc, featureSet, metaStyle, vc);
      }



    }
    catch (Exception e)  
    {
       // Any failure during query or loading is logged and rethrown wrapped in a DataException.
       log.severe(e.getMessage());
       throw new DataException (e);  
    }
    finally
    {
      // The cleanup runs on every exit from the try block, including the early returns. It resets
      // the workspace to "LIVE", then closes the result set, the statement and the connection,
      // each in its own try so one failure does not skip the rest.
      if (getTheme().getDecorator().getWorkspaceName() != null)
      {
	try { Util.gotoWorkspace(conn, "LIVE"); } catch (Exception e) {}
      }

      try { 
	    if (rset != null) rset.close (); 
      } catch (Exception ex) { log.warning (ex.getMessage()); }
      try { 
            if (textStmt != null) textStmt.close (); 
      } catch (Exception ex) { log.warning (ex.getMessage()); }
      try { 
	    if (conn != null) DSUtil.closeDBConnection (conn, def.getDataSourceName ()); 
      } catch (Exception ex) { }

      // A set dataException is thrown after the cleanup, and this throw replaces any return value
      // from the try block.
      if (dataException != null)
        throw new DataException (dataException);
    }

    // register features ONLY there are at least one feature in this set
    if (featureSet.size () <= 0)
    {
       // When nothing was loaded, the timings are still logged and recorded, and 0 is returned
       // with the earlier features already cleared.
       long t3 = System.currentTimeMillis ();
       log.info ("[ "+ def.name + " ] sql exec time: "+(t2-t1)+"ms, " +
                  "loading time for 0 features: "+(t3-t2)+"ms." );

      TopThemeQueries.add(t3-t1, getTheme().getName() , getTheme().getDataSourceName(), 
 			    textQuery, "features loaded = 0");

      return 0;
    }

   // Geometries are converted back to the master SRID one by one. A feature whose conversion fails
   // or returns null keeps its theme-SRID geometry.
   if (transformSRid)
   {
     log.info("Transforming styled features SRID " + def.getSrid () +
              " to map SRID "+ vc.getMasterSRID ());
     for (int i=0; i<featureSet.size(); i++)
     {
       StyledFeatureI sf = (StyledFeatureI)featureSet.get(i);
       JSDOGeometry jgeom = sf.getGeometry ();
       if ((jgeom != null) && (jgeom.getSRID() > 0) &&
          (jgeom.getSRID() != vc.getMasterSRID()))
       {
         JGeometry geom = null;
         try
         {
           geom = Util.processSRIDConversion (
                    owner.getDataSourceName(), jgeom, vc.getMasterSRID());
         }
         catch (Exception e)
         {
           geom = null;
         }
         if (geom != null)
           sf.setGeometry (JSDOGeometry.recast(geom));
       }
     }
     log.info("End of SRID transformation.");
     // The window goes back to master coordinates so the rotation below turns around the centre of
     // the map window.
     xl = xi; xh = xf; yl = yi; yh = yf;
   }

   if (applyRotation)
   {
    log.info ("Rotating styled feature geometries.");
    for (int i=0; i<featureSet.size(); i++)
    {
      StyledFeatureI sf = (StyledFeatureI)featureSet.get(i);
      JSDOGeometry jgeom = sf.getGeometry ();
      if (jgeom != null)
      {
         // Each geometry is rotated about the centre of the current window by the map's rotation
         // angle; a null result leaves the feature unrotated.
         JGeometry geomRot = Util.rotateGeometry(jgeom, (xl+xh)/2, (yl+yh)/2, vc.getRotation());
         if (geomRot != null)
         {
           jgeom = JSDOGeometry.recast(geomRot);
           if (jgeom != null) sf.setGeometry(JSDOGeometry.recast(jgeom));
         }
      } 
    }
   }

   // A new LocalThemeDataProducer replaces the old one and holds the list; the size and MBR
   // getters read from it from here on.
   setStyledFeatures(featureSet);

    featureSet = null;

    long t3 = System.currentTimeMillis ();

    log.info ("[ "+ def.name + " ] sql exec time: "+(t2-t1)+"ms, "+
               "loading time for "+features.size()+" features: "+(t3-t2)+"ms." );

    TopThemeQueries.add(t3-t1, getTheme().getName() , getTheme().getDataSourceName(), 
			     textQuery, "features loaded = " + features.size());

    return features.size();
  }

  /**
   * Returns null when the definition has no query. A pass-through theme or an infinite corner
   * returns the query unchanged, with no '?' markers. Otherwise the query is wrapped as a subquery
   * aliased mv_antext so that getFilter's "mv_antext." prefix resolves.
   */
  protected String getDynamicQuery (double xl, double yl, double xh, double yh)
  {
    String querystr = def.getQuery();

    if (querystr == null)
      return null;

    if (def.passThrough ||
       (xl == Double.NEGATIVE_INFINITY) || (yl == Double.NEGATIVE_INFINITY) || 
       (xh == Double.POSITIVE_INFINITY) || (yh == Double.POSITIVE_INFINITY))
      return querystr;
  
    String filter = getFilter (def.getTextColumn(), def.getSrid());

    return 
    "SELECT * FROM ( "+querystr+" ) mv_antext WHERE " + filter;
  }

  /**
   * Builds the SELECT for a predefined theme. Only the first styling rule's condition and
   * attribute columns are used.
   */
  private String getPredefinedQuery (double xl, double yl, double xh, double yh, String metacolumn)
  {
    StylingRule[] rules = def.getStylingRules();

    String cond = null;
    if ((rules != null) && (rules.length > 0)) 
    { /* Annotation Text styling rules only support 
         conditional expression for now. */

      cond = rules[0].getFeatureCond();
    }
    
    boolean ruleAttrs = false;
    String attrs = "";

    {
      // Rule attribute columns are appended as written, after a leading comma, when they are not
      // blank.
      if ((rules != null) && (rules.length > 0)) 
      { 
         String atrcols = rules[0].getAttributeColumns();
         if ((atrcols != null) && (atrcols.trim().length() > 0))
           attrs = "," + rules[0].getAttributeColumns().trim();
  
         ruleAttrs = true;
      }
    }

    // get attributes defined for info tool
    if (def != null)
    {
      // Identifiable columns already listed by a styling rule are not selected a second time. The
      // rest are appended in order.
      if (def.getIdentifiableColumns() != null)
      {
        Field[] infoCols = def.getIdentifiableColumns();
        for (int k=0; k<infoCols.length; k++)
	{
          if (columnDefinedInStylingRules (infoCols[k].getName()) == false)
          {
            attrs += "," + infoCols[k].getName();
	  }
        }
      }
    }

    if (metacolumn != null)
      metacolumn = "," + metacolumn;
    else
      metacolumn = "";

    // For key ID, text column TXT, metadata 'Main', rule columns NAME and info column POP on table
    // T, this gives "select ID,mv_antext.TXT,'Main',NAME,POP from T mv_antext". The order matches
    // the column positions that prepareData and fillAttributes assume.
    String subQuery = "select "+def.getKeyColumn()+",mv_antext."+
                       def.getTextColumn()+metacolumn+attrs+" from "+def.getBaseTable()+" mv_antext";

    String filter = null;
    // The spatial filter is added only when filter use is off and every corner is finite;
    // otherwise the query has no window markers.
    if (!def.getFilterUse() && (xl != Double.NEGATIVE_INFINITY) &&
	   (yl != Double.NEGATIVE_INFINITY) && 
	   (xh != Double.POSITIVE_INFINITY) && 
	   (yh != Double.POSITIVE_INFINITY)) 
 
    filter = getFilter (def.getTextColumn(), def.getSrid());
  
    // The rule condition is joined with AND after the filter, or becomes the WHERE clause on its
    // own when there is no filter.
    if (filter != null)
    {
      subQuery += " WHERE " + filter; 

      if (cond != null)
        subQuery += " AND "+cond;
    }
    else
    {
      if (cond != null)
        subQuery += " WHERE " + cond;
    }

    return subQuery;

  }


  /**
   * Used only for predefined themes. A value already in single quotes is returned trimmed. A value
   * that contains any table column name (a case-insensitive substring test) is returned untrimmed
   * as an expression. Any other value is quoted as a literal, so "Main" becomes "'Main'". It
   * returns null if the definition has no table columns.
   */
  private String getMetaExpression ()
  {
    if (def.isPredefined())
    {
      String metaexpr = def.getMetadataExpression (); 
      if ( (metaexpr != null) && (metaexpr.trim().length() > 0) )
      {
        if (metaexpr.startsWith("'") && metaexpr.endsWith("'"))
          return metaexpr.trim();

        ArrayList<String> cols = def.getTableColumns ();
        if ((cols != null) && (cols.size () > 0))
        {
           for (int i=0; i < cols.size(); i++)
           {
              if (metaexpr.trim().toUpperCase().indexOf(cols.get(i).toUpperCase()) > -1)
               return metaexpr;
           }

           return "'" + metaexpr.trim() + "'";
        }
      }
    }

    return null;
  }

  /**
   * Builds an SDO_FILTER between the alias's spatial column envelope and an optimized rectangle
   * (element type 1003 with interpretation 3). Its four '?' markers take the lower-left and
   * upper-right corners, bound at parameters 1 to 4. SRID 0 is written as NULL.
   */
  final String getFilter (String spatialColumn, int srid)
  {
    StringBuffer sb = new StringBuffer (256);

    String column = spatialColumn;

    // For a user-defined query a base column alias, when set, replaces the spatial column, the
    // same way prepareData picks the annotation column.
    if (!def.isPredefined() && def.getBaseColumnAlias() != null)
      column = def.getBaseColumnAlias();

    sb.append ("MDSYS.SDO_FILTER(mv_antext.").append (column).append (".privateenvelope, ");
    sb.append ("MDSYS.SDO_GEOMETRY(2003, ");

    if (srid == 0)
      sb.append ("NULL");
    else
      sb.append (srid);

    sb.append (", NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), ");
    sb.append ("MDSYS.SDO_ORDINATE_ARRAY(?,?,?,?))) = 'TRUE'");

    return sb.toString ();
  }

  /**
   * Releases the loaded features; any later getter returns null until data is prepared again.
   */
  public void destroy ()
  {
    if (features != null) features.destroy ();
    features = null;
  }

  /**
   * Only getAnnotationTextFeatures reads this flag; prepareData runs to completion.
   */
  public void abort ()
  {
    aborted = true;
  }

  private void clearFeatures ()
  {
    // Keeps the producer object and only empties its list, unlike setStyledFeatures, which
    // replaces the producer.
    if (features != null)
      features.setStyledFeatures ((ArrayList)null);
  }

  public StyledFeatureI[] getStyledFeatures ()
  {
    return (features == null) ? null : features.getStyledFeatures (); 
  }

  public StyledFeatureI getStyledFeature (int idx)
  {
    return (features == null) ? null : features.getStyledFeature (idx); 
  }

  public double[] getDataMBR ()
  {
    return (features == null) ? null : features.getDataMBR (); 
  }

  public LocalTheme getSelectedFeaturesAsTheme (Rectangle2D window, String name)
  {
    return (features == null) ? null : 
           features.getSelectedFeaturesAsTheme (window, name); 
  }

  public StyledFeatureI[] getSelectedFeatures (Rectangle2D window)
  {
    return (features == null) ? null : 
           features.getSelectedFeatures (window); 
  }

  /**
   * Each call builds a new LocalThemeDataProducer and drops the previous one without calling
   * destroy on it.
   */
  public void setStyledFeatures (ArrayList sfs)
  {
    features = new LocalThemeDataProducer (getTheme());
    features.setStyledFeatures (sfs);
  }

  public void setStyledFeatures (StyledFeatureI[] sfs)
  {
    features = new LocalThemeDataProducer (getTheme());
    features.setStyledFeatures (sfs);
  }

  public int size ()
  {
    return (features != null) ? features.size() : 0;
  }


  public void postPreparation (VisContext vc)
  {
    if (features != null) features.postPreparation (vc);
  }

  public Theme getTheme ()
  {
    return owner;
  }

  /**
   * An override point that lets subclasses produce a different StyledFeatureI type for every
   * feature made in this class.
   */
  public StyledFeatureI getNewStyledFeatureInstance ()
  {
    return new StyledFeature ();
  }

  /**
   * NaN corners count as full extent here, while the query builders test only for infinite
   * corners.
   */
  private boolean isFullExtent (boolean passThrough, double xl, double yl, double xh, double yh)
  {
    return (passThrough == true || Double.isInfinite(xl) || Double.isNaN(xl) || 
            Double.isInfinite(yl) || Double.isNaN(yl) || Double.isInfinite(xh) || 
	    Double.isNaN(xh) || Double.isInfinite(yh) || Double.isNaN(yh));
  }

  /**
   * Parses the definition's metadata attribute XML into TextAttributesType through a stream reader
   * that has external entities turned off. It returns null when there are no attributes or when
   * parsing or style building throws.
   */
  private StyleText getMetadataTextStyle ()
  {
    String metaattrs = def.getMetadataAttributes();

    if (metaattrs == null)
      return null;

    try
    {
      if (jc == null)
      {        
        jc = JAXBContext.newInstance ("oracle.sdovis.text.jaxb");
        u = jc.createUnmarshaller ();
      }

      StringBuffer xmlStr = new StringBuffer(metaattrs);

      XMLInputFactory xif = XMLInputFactory.newFactory();
      xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
      XMLStreamReader xsr = xif.createXMLStreamReader(new StringReader(xmlStr.toString()));

      JAXBElement jaxbEl = (JAXBElement)u.unmarshal (xsr); 
      TextAttributesType txtattrs = (TextAttributesType)jaxbEl.getValue();

      return getTextStyle (txtattrs);
    } 
    catch (Exception e) 
    {
      e.printStackTrace ();
      log.warning ("Unable to build text style for metadata.");
    }

    return null;
  }

  /**
   * Returns null when there are no attributes, no text style or an empty font family. The AWT font
   * takes the size truncated to int (10.5 becomes 10), but the exact size is also stored through
   * SizeDefinition2D.
   */
  public static  StyleText getTextStyle (TextAttributesType textAttrs)
  {
    if (textAttrs == null)
      return null;

    TextStyle style = textAttrs.getTextStyle();

    if (style == null)
      return null;

    String fname = style.getFontFamily();
    if ((fname == null)||(fname.length() == 0))
      return null;

    float fsize = style.getFontSize();

    FontStyle fstyle= style.getFontStyle();
    boolean italic = false;
    // Italic only for the style value "Italics"; bold for the weight "Bold" or "700", ignoring
    // case.
    if ((fstyle != null) && (fstyle.value().equalsIgnoreCase("Italics")))
      italic = true;

    boolean bold = false;
    String fweight = style.getFontWeight();
    if ((fweight != null) && ((fweight.equalsIgnoreCase("Bold"))||(fweight.equalsIgnoreCase("700"))))
      bold = true;

    int fmode = 0;
    if (bold && italic)
      fmode = Font.BOLD+Font.ITALIC;
    else if (bold)
      fmode = Font.BOLD;
    else if (italic)
      fmode = Font.ITALIC;

    Font font = new Font (fname, fmode, (int) fsize);

    String textDecor = style.getTextDecoration().value();

    String ltspacing = style.getLetterSpacing();
    float  ltspace = -1.0f;
 
    // Letter spacing that is "normal", missing or not a number stays -1, and -1 means no spacing
    // is set on the model.
    if ((ltspacing != null) && !ltspacing.equalsIgnoreCase("normal"))
    {
      try
      {
        ltspace = Float.parseFloat(ltspacing);
      } catch (Exception e) { ltspace=-1.0f; }
    }
      
    style.getWordSpacing();

    String fillColor = style.getFill();
    style.getFillOpacity();

    // Named colours are tried first, then an rgb(...) form. An unreadable or missing fill colour
    // becomes black.
    Color fillC = getColor(fillColor);

    if (fillC == null)
      fillC = Color.black;

    style.getStroke();
    style.getStrokeWidth();
    style.getStrokeOpacity();

    Textlayout layout = textAttrs.getTextlayout();

    // Without a layout the text is aligned start, top and left, and no multiline spacing or
    // justification is set.
    String hallign = "start";
    String vallign = "top";
    String multilinejustification = "left";
    float   multilinespacing = 0.0f;

    if (layout != null)
    {
      hallign = layout.getHorizontalAlignment();
      vallign = layout.getVerticalAlignment();

      multilinejustification = layout.getMultilineJustification();
      multilinespacing       = layout.getMultilineSpacing();
    }

    StyleText styleTxt = new StyleText (font, fillC, -1.0f);
    ((TextStyleModel)styleTxt.getModel()).setFontSizes(
       new SizeDefinition2D((double)fsize, -1.0, null));

    if (ltspace != -1.0f)
      ((TextStyleModel)styleTxt.getModel()).setLetterSpacing(ltspace);

    // The vertical alignment from the layout is used twice. For line labels "baseline" stays
    // baseline, but for oriented points "baseline" and "bottom" both map to BOTTOM, and any other
    // value maps to TOP.
    Object vertallign = LabelingHints.VALUE_LINE_VALIGN_TOP;
 
    if ((vallign != null) && (vallign.equalsIgnoreCase("center")))
      vertallign = LabelingHints.VALUE_LINE_VALIGN_MIDDLE;
    else if ((vallign != null) && (vallign.equalsIgnoreCase("baseline")))
      vertallign = LabelingHints.VALUE_LINE_VALIGN_BASELINE;
    else if ((vallign != null) && (vallign.equalsIgnoreCase("bottom")))
      vertallign = LabelingHints.VALUE_LINE_VALIGN_BOTTOM; 

    LabelingHints hints = ((TextStyleModel)styleTxt.getModel()).getLabelingHints();

    hints.put (LabelingHints.KEY_LINE_VALIGN, vertallign);

    // The horizontal alignment becomes CENTER for "center" and END for "end"; any other value, or
    // null, stays START.
    Object horizallign = LabelingHints.VALUE_OPOINT_HALIGN_START;

    if ((hallign != null) && (hallign.equalsIgnoreCase("center")))
      horizallign = LabelingHints.VALUE_OPOINT_HALIGN_CENTER;
    else if ((hallign != null) && (hallign.equalsIgnoreCase("end")))
      horizallign = LabelingHints.VALUE_OPOINT_HALIGN_END;

    Object opvertallign = LabelingHints.VALUE_OPOINT_VALIGN_TOP;

    if ((vallign != null) && (vallign.equalsIgnoreCase("center")))
      opvertallign = LabelingHints.VALUE_OPOINT_VALIGN_MIDDLE;
    else if ((vallign != null) && 
      (vallign.equalsIgnoreCase("bottom") || vallign.equalsIgnoreCase("baseline")))
      opvertallign = LabelingHints.VALUE_OPOINT_VALIGN_BOTTOM; 

    hints.put (LabelingHints.KEY_OPOINT_HALIGN, horizallign);
    hints.put (LabelingHints.KEY_OPOINT_VALIGN, opvertallign);

    // Multiline justification becomes CENTER for "center" and RIGHT for "right", and anything else
    // is left-aligned.
    if (layout != null)
    {
      ((TextStyleModel)styleTxt.getModel()).setMultilineSpacing(multilinespacing);

      Object multilineallign = LabelingHints.VALUE_MULTILINE_TEXT_ALIGN_LEFT;

      if (multilinejustification.equalsIgnoreCase("center"))
        multilineallign = LabelingHints.VALUE_MULTILINE_TEXT_ALIGN_CENTER;
      else if (multilinejustification.equalsIgnoreCase("right"))
        multilineallign = LabelingHints.VALUE_MULTILINE_TEXT_ALIGN_RIGHT;

      hints.put (LabelingHints.KEY_MULTILINE_TEXT_ALIGN, multilineallign);
    }

    // text decoration
    ((TextStyleModel)styleTxt.getModel()).setTextDecoration (textDecor);

    ((TextStyleModel)styleTxt.getModel()).setHonorNewline(true);
    // Newlines in the text are honoured, so multiline annotations draw as separate lines.
    return styleTxt;
  }

  /**
   * Tries named colours first, then rgb(...) strings. It returns null when neither form matches.
   */
  private static Color getColor(String colorValue)
  {
    Color color = StyleUtils.getColor(colorValue);
    if (color == null) // color is not named, e.g. rgb(1,1,2)
      color = StyleUtils.getColorFromRGB(colorValue);

    return color;
  }

  /**
   * Collects every column from start onward except the text and text-expression columns. A
   * predefined query starts at 2 so the key column is skipped.
   */
  protected void fillAttributes (
    StyledFeatureI sf, ResultSetMetaData meta, ResultSet rs, int totalCol, 
    int textobjIndex, int metacolIndex)
    throws SQLException, IOException
  {
    int start = 1;

    if (def.isPredefined())
      start = 2;
   
    Vector attrList = new Vector ();
    for (int i = start; i < totalCol+1; i++)
    {
      if (i != textobjIndex && i != metacolIndex)
      {
        Field attr = null;
        String name  = meta.getColumnName (i);
        int sqlType = meta.getColumnType (i);

        // Each value is read according to its SQL type and named after its result column.
        attr = Util.getFieldFromResultSet (sqlType, rs, i);

        attr.setName (name);

        attrList.add (attr);
      }
    }

    // Without identifiable columns, every collected attribute becomes renderable.
    Field [] iAttrs = def.getIdentifiableColumns();

    if (iAttrs == null)
    {
      sf.setRenderableAttributes((Field[])attrList.toArray (new Field[attrList.size()]));
    }
    else
    {
      // myIAttrs keeps the order of the definition's identifiable columns. A position with no
      // matching result column stays null.
      Field [] myIAttrs = new Field[iAttrs.length];
      
      for (int i=0;i<iAttrs.length;i++)
      {
        Field iAttr = iAttrs[i];
        String name = iAttr.getName ();
        
        for (int c=0;c<attrList.size ();c++)
        {
          Field ca = (Field)attrList.get (c);
          if (name.equalsIgnoreCase (ca.getName()))
          {
            // don't remove if is rendered as text
            myIAttrs[i] = ca;
            ca.setDisplayName (iAttr.getDisplayName ());
            // An identifiable column stays in the renderable list only when a styling rule uses
            // it. Removing it is followed at once by break, so the loop index is never used after
            // the list shifts.
            if (! columnDefinedInStylingRules (iAttr.getName()))
            {
              attrList.remove (c);
            }
            
            break;
          }
        }
      }
      
      sf.setIdentifiableAttributes(myIAttrs);
 
      // In this branch the renderable attributes are set only when some remain.
      if (attrList.size () > 0)
        sf.setRenderableAttributes((Field[])attrList.toArray (new Field[attrList.size()]));
    }
  }

  // The case sensitivity issue is of concern but as the data is loaded
  // from the database, the attributes will be returned with the same case to the user.
  private boolean columnDefinedInStylingRules (String col)
  {
    // A case-insensitive match against the attribute columns of every styling rule; no rules means
    // false.
    StylingRule[] rules = def.getStylingRules ();
    
    if (rules == null)
      return false;
    
    for (int i=0; i<rules.length;i++)
    {
      String []columns = rules [i].getAttributeColumnsAsArray ();
      if (columns != null)
      {
        for (int j=0;j<columns.length;j++)
        {
          if (col.equalsIgnoreCase (columns [j]))
            return true;
        }
      }
    }
    
    return false;
  }

  /**
   * Returns null for a null result set or column, and also when reading the annotation throws, so
   * callers skip the row. The key is not used.
   */
  protected AnnotationText loadAnnotation (String key, ResultSet rset, String column)
  {
     try
     {
       if ((rset == null) || (column == null)) 
         return null;

       return JDBCUtil.loadAnnotationText(rset, column);
     } 
     catch (Exception ex) 
     {
       return null;
     }
  }

  ////////// methods to overwrite:
  protected void loadNewFeatures (ArrayList featVector, StyleText metaStyle, boolean fullExtent, VisContext vc) 
  {
  }

  /**
   * Empty here. prepareData calls it after loading when the window is not full extent, passing the
   * search rectangle in theme coordinates.
   */
  protected void loadEditFeatures (Rectangle2D mbr, ArrayList featVector, StyleText metaStyle, VisContext vc)
  {
  }

  /**
   * Empty here. prepareData calls it once after each text feature, with the feature's point
   * geometry.
   */
  protected void addAnchorLocationFeature (ArrayList featVector, JSDOGeometry geom)
  {
  }

  /**
   * Chooses the JDBC setter that matches the value's runtime class. Any other class throws
   * IllegalArgumentException, and a null value fails with NullPointerException because
   * value.getClass() is called.
   */
  private void setBindingVariable (PreparedStatement stmt, Object value, int idx)
    throws SQLException, IllegalArgumentException
  {
    if (value instanceof java.lang.String)
      stmt.setString (idx, (String)value);
    else if (value instanceof java.lang.Integer)
      stmt.setInt (idx, ((Integer)value).intValue ());
    else if (value instanceof java.lang.Double)
      stmt.setDouble (idx, ((Double)value).doubleValue ());
    else if (value instanceof java.lang.Float)
      stmt.setFloat (idx, ((Float)value).floatValue ());
    else if (value instanceof java.lang.Long)
      stmt.setLong (idx, ((Long)value).longValue ());
    else if (value instanceof java.lang.Short)
      stmt.setShort (idx, ((Short)value).shortValue ());
    else if (value instanceof java.lang.Byte)
      stmt.setByte (idx, ((Byte)value).byteValue ());
    else if (value instanceof java.math.BigDecimal)
      stmt.setBigDecimal (idx, (BigDecimal)value);
    else if (value instanceof byte[])
      stmt.setBytes (idx, (byte[])value);
    else if (value instanceof java.sql.Date)
      stmt.setDate (idx, (Date)value);
    else if (value instanceof java.sql.Time)
      stmt.setTime (idx, (Time)value);
    else if (value instanceof java.sql.Timestamp)
      stmt.setTimestamp (idx, (Timestamp)value);
    else
       throw new IllegalArgumentException ("Binding data type not supported:"+value.getClass().toString());
  }

  public Color getTextHighlightColor ()
  {
    return textHighlightColor;
  }

  public void setTextHighlightColor (Color c)
  {
    textHighlightColor = c;
  }

  public Color getLeaderLineHighlightColor ()
  {
    return leaderlineHighlightColor;
  }

  public void setLeaderLineHighlightColor (Color c)
  {
    leaderlineHighlightColor = c;
  }

  /**
   * Clears both colours, so the next prepareData uses the styles as defined.
   */
  public void resetHighlightColors ()
  {
    textHighlightColor = null;
    leaderlineHighlightColor = null;
  }
  // return array of unstyled annotation text features; without applying any styles. 
  public AnnotationTextFeature[] getAnnotationTextFeatures (Rectangle2D queryWin, VisContext vc)
    throws DataException
  {
    // Repeats prepareData's connection, workspace, SRID and query setup, but without the
    // scale-limit check or rotation, and returns unstyled annotations with their attributes. It
    // returns null when nothing was loaded, when abort() was called, or when window conversion or
    // binding fails.
    aborted = false;

    double xl = queryWin.getMinX();
    double yl = queryWin.getMinY();
    double xh = queryWin.getMaxX();
    double yh = queryWin.getMaxY();

    boolean fullExtent = isFullExtent(def.getFilterUse(), xl, yl, xh, yh);

    Connection conn = null;
    try
    {
      conn = DSUtil.getDBConnection (def.getDataSourceName (), vc);
    }
    catch (Exception e)
    {
      log.warning (e.getMessage ());
      throw new DataException ("cannot obtain a connection to database.");
    }

    if (getTheme().getDecorator().getWorkspaceName() != null)
    {      
      try
      {
	if (getTheme().getDecorator().getWorkspaceName() != null) 
	{
	  if (getTheme().getDecorator().getWorkspaceDate() != null)
	    Util.gotoWorkspaceDate(conn, getTheme().getDecorator().getWorkspaceName(), getTheme().getDecorator().getWorkspaceDate(), getTheme().getDecorator().getWorkspaceDateFormat(), getTheme().getDecorator().getWorkspaceDateNlsParam(),
				   getTheme().getDecorator().isWorkspaceDateTsWtz());
	  else if (getTheme().getDecorator().getWorkspaceSavedPoint() != null)
	    Util.gotoWorkspaceSavedPoint(conn, getTheme().getDecorator().getWorkspaceName(), getTheme().getDecorator().getWorkspaceSavedPoint());
	  else
	    Util.gotoWorkspace(conn, getTheme().getDecorator().getWorkspaceName());
	}
      }
      catch (Exception e)
      {
	log.severe(e.getMessage());
	try { Util.gotoWorkspace(conn, "LIVE"); } catch (Exception ex) {}
	try { if (conn != null) DSUtil.closeDBConnection (conn, def.getDataSourceName ()); }
	catch (Exception ex) { log.warning (ex.getMessage()); }
	String err = "Cannot go to workspace " + getTheme().getDecorator().getWorkspaceName();

	if (getTheme().getDecorator().getWorkspaceDate() != null)
	  err += ", Date " + getTheme().getDecorator().getWorkspaceDate();
	else if (getTheme().getDecorator().getWorkspaceSavedPoint() != null)
	  err += ", Saved Point " + getTheme().getDecorator().getWorkspaceSavedPoint();

	throw new DataException (err);
      }
    }

    SRSCache sc = DSManager.getSRSCache (def.getDataSourceName ());
    SRS srs = sc.get (def.getSrid());
    log.finest("Theme definition SRID: " + def.getSrid());

    boolean isGeodetic = false;
    String unit = null;

    if (srs != null)
    {
      isGeodetic = srs.isGeodetic();
      unit = srs.getUnit();
    }
    else if (def.getSrid() > 0)
      log.warning("cannot locate an SRS object for srid: " + def.getSrid());

    double masterScale = vc.getCurrentScale();

    boolean transformSRid = false;
    if ((vc.getMasterSRID() > 0) && (def.getSrid() > 0) &&
        (def.getSrid() != vc.getMasterSRID()) &&
        def.getSrid() != 999999 &&
        masterScale != Double.POSITIVE_INFINITY &&
        masterScale != Double.NEGATIVE_INFINITY)
    {
       // convert xl, yl, xh, yh to theme srid
       double mbr[] = new double[4];
       mbr[0] = xl; mbr[1] = yl; mbr[2] = xh; mbr[3] = yh; 
       double outmbr[] = Util.convertMBR(mbr, vc.getMasterSRID(), def.getSrid(), conn);

       if (outmbr == null)
       {
         // error 
          if (getTheme().getDecorator().getWorkspaceName() != null)
	  {
	    try { Util.gotoWorkspace(conn, "LIVE"); } catch (Exception e) {}
	  }

         try { if (conn != null) DSUtil.closeDBConnection (conn, def.getDataSourceName ()); } 
         catch (Exception ex) { log.warning (ex.getMessage()); }

         vc.processDataError (null, log, 
                              RSBundle.getMsg ("MAPVIEWER-01024"));
 
         return null;
       }
       else
       {
         xl = outmbr[0]; yl = outmbr[1]; xh = outmbr[2]; yh = outmbr[3];
         transformSRid = true;
       }
    }

    // The geodetic west-edge flooring matches prepareData, so both methods send the same window to
    // the query.
    boolean workaround =
	isGeodetic && xh - xl > 2.0 && xh - xl < 120.0;

    if (workaround)
      xl = Math.floor(xl);

    log.finest ("[ " + def.getName() +" ]:  "+xl+","+yl+","+xh+","+yh);

    String textQuery = null;
    String metacolumn = getMetaExpression();

    if (def.isPredefined ())
      textQuery = getPredefinedQuery (xl, yl, xh, yh, metacolumn);
    else
      textQuery = getDynamicQuery (xl, yl, xh, yh);

    log.info("[Annotation Text query]: " + textQuery);

    ArrayList<AnnotationTextFeature> featureSet = new ArrayList<AnnotationTextFeature>();

    String dataException = null;
    PreparedStatement textStmt = null;
    ResultSet rset = null;
    long t1=0,t2=0;

    try
    {
      textStmt = conn.prepareStatement (textQuery);
      // The window ordinates and binding values are bound exactly as in prepareData, so the same
      // query text gets the same parameters here.
      int offset = 0;
      if (!fullExtent)
      {
        offset = 4;
        textStmt.setDouble (1, xl);
        textStmt.setDouble (2, yl);
        textStmt.setDouble (3, xh);
        textStmt.setDouble (4, yh);
      }

      if ((def.isPredefined) && (bindingParameters != null))
      {
         if (bindingParameters != null)
         {
           int countBP = SharedUtils.countBindingVariables (textQuery);
           if ((countBP > 0) && (bindingParameters.length < countBP))
           {
             vc.processDataError (null, log, 
             RSBundle.getMsg("MAPVIEWER-01031"));
 
             return null;
           }
           else
           {
             if (countBP > 0)
             {
               for (int i=0; i<countBP; i++)
                 setBindingVariable(textStmt, bindingParameters[i], offset+i+1);
             }
           }
         }
       }

      textStmt.setFetchSize (owner.getFetchSize ());
      log.finer("Fetch size: " + textStmt.getFetchSize());

      t1 = System.currentTimeMillis ();

      rset = textStmt.executeQuery ();

      t2 = System.currentTimeMillis ();

      ResultSetMetaData meta = rset.getMetaData ();

      boolean hasAttributes = false;
      int totalColCount = meta.getColumnCount ();
      int metacolumnIndex = 0;
      int textobjIndex = 0;

      if (def.isPredefined ())
      {
        textobjIndex = 2;
        if (metacolumn != null)
        {
          metacolumnIndex = 3;
          if (totalColCount > 3) hasAttributes = true;
        }
        else
        {
          if (totalColCount > 2)
            hasAttributes = true;
        }
      }
      else
      {
         // user-define query
         String defaultTextColumn = def.getDefaultTextExpressionColumn();
         String spatialCol = def.getTextColumn();
         if (def.getBaseColumnAlias() != null)
           spatialCol = def.getBaseColumnAlias();

         for (int i=0; i < totalColCount; i++)
         { 
           if ((spatialCol != null)&&(meta.getColumnName (i+1).equalsIgnoreCase (spatialCol)))
            textobjIndex = i+1;

           if ((defaultTextColumn != null)&&(meta.getColumnName (i+1).equalsIgnoreCase (defaultTextColumn)))
            metacolumnIndex = i+1;
         }

         if (textobjIndex == 0)
         {
           dataException = "Annotation text column not found ["+getTheme().getName()+"].";
           vc.processDataError (null, log, dataException);

           return null;
         }

         if ((defaultTextColumn != null) && (defaultTextColumn.length() > 0))
         {
           if (metacolumnIndex == 0)
           {
             dataException = "Text expression column ["+defaultTextColumn+
                             "] not found" + " ["+getTheme().getName() +"].";
             vc.processDataError (null, log, dataException); 

             return null;
           }
         }

         if (((metacolumnIndex > 0) && (totalColCount > 2)) ||
             ((metacolumnIndex == 0) && (totalColCount > 1)))
         {
           hasAttributes = true;
         }
      }

      String column = def.getTextColumn();
      if (!def.isPredefined() && def.getBaseColumnAlias() != null)
        column = def.getBaseColumnAlias();

      // A single scratch feature only collects each row's attributes through fillAttributes, and
      // those attributes are read back through getAttributes when each AnnotationTextFeature is
      // built.
      StyledFeatureI sf = getNewStyledFeatureInstance();
      // The loop also ends when abort() sets the flag, checked before each row is fetched.
      while (!aborted && rset.next())
      {
        String id = null;
        if ((def.isPredefined()) && (def.getKeyColumn() != null))
           id = rset.getString (def.getKeyColumn());

        AnnotationText antext = loadAnnotation (id, rset, column);

        if (antext == null)
          continue;

	// Rows are kept whole here; elements are not split into separate features and no text style is
	// applied.
	if (hasAttributes)
	  fillAttributes (sf, meta, rset, totalColCount, textobjIndex, metacolumnIndex);

        AnnotationTextFeature feature = new AnnotationTextFeature(antext, sf.getAttributes());

        featureSet.add(feature);
      }
    }
    catch (Exception e)  
    {
       log.severe(e.getMessage());
       throw new DataException (e);  
    }
    finally
    {
      // Same cleanup as in prepareData: reset the workspace, close the result set, the statement
      // and the connection, then throw any recorded dataException.
      if (getTheme().getDecorator().getWorkspaceName() != null)
      {
	try { Util.gotoWorkspace(conn, "LIVE"); } catch (Exception e) {}
      }

      try { 
	    if (rset != null) rset.close (); 
      } catch (Exception ex) { log.warning (ex.getMessage()); }
      try { 
            if (textStmt != null) textStmt.close (); 
      } catch (Exception ex) { log.warning (ex.getMessage()); }
      try { 
	    if (conn != null) DSUtil.closeDBConnection (conn, def.getDataSourceName ()); 
      } catch (Exception ex) { }

      if (dataException != null)
        throw new DataException (dataException);
    }

    // An aborted run drops everything it loaded, so the caller receives null rather than a partial
    // result.
    if (aborted)
      featureSet.clear();

    long t3 = System.currentTimeMillis ();

    log.info ("[ "+ def.name + " ] sql exec time: "+(t2-t1)+"ms, "+
               "total time loading "+featureSet.size()+" features: "+(t3-t1)+"ms." );

    TopThemeQueries.add(t3-t1, getTheme().getName() , getTheme().getDataSourceName(), 
			     textQuery, "features loaded = " + featureSet.size());

    // An empty result comes back as null rather than as an empty array.
    if (featureSet.size() == 0)
      return null;
    else
    {
      return featureSet.toArray(new AnnotationTextFeature[featureSet.size()]);
    }
  }
}
