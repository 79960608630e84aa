/*
 * Draws a small bar chart for a map feature from its numeric attribute values, using the
 * BarChartStyleModel held in bean for bar names, colors, size, scale and outline settings. The
 * model comes from another model, from a width, height and bar list, or from an
 * AdvancedStyle/BarChartStyle XML element. For features, the styleColumns overloads pick Field
 * values by column name and hand them to the values overload. That overload turns them into
 * doubles, finds an anchor point, reserves the chart's footprint with the conflict resolver and
 * calls drawBarChart. The rectangle overload draws a legend sample from synthetic values, and
 * convertToPixelSize turns non-pixel bar sizes into BarChartStyleModifiers that apply then uses
 * instead of the model's width and height.
 */
package oracle.sdovis.stylex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Logger;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.LabelingHints;
import oracle.mapviewer.share.SizeDefinition2D;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mapviewer.share.style.StyleUtils;
import oracle.mapviewer.share.stylex.BarChartStyleModel;
import oracle.mapviewer.share.stylex.BarInfo;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mapviewer.share.util.SphereCG;
import oracle.sdovis.LabelHelper;
import oracle.sdovis.SRS;
import oracle.sdovis.StyleCache;
import oracle.sdovis.VisContext;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleException;
import oracle.sdovis.style.StyleModifiers;
import oracle.sdovis.style.StyleNotApplicableException;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.util.ConflictResolver;
import oracle.sdovis.util.RectArray;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Provides capability for drawing bar charts, configured through a
 * BarChartStyleModel based model object.
 */
public class BarChartStyle implements AdvancedStyle
{
  /**
   * Shared by all instances; used for warnings about bad opacity values, too few attribute fields
   * and unparsable values.
   */
  private static Logger               log       = LogFactory.getLogger (LogFactory.LoggerEnum.SDOVIS);
  /**
   * Holds the bar definitions, chart size and unit, shared-scale and axis flags, min/max values
   * and stroke color; every drawing method reads it.
   */
  private BarChartStyleModel          bean;                             

  /**
   * One-pixel outline stroke, applied only when the model has a stroke color.
   */
  private BasicStroke                 barStroke = new BasicStroke (1, BasicStroke.CAP_BUTT,
                                                                 BasicStroke.JOIN_BEVEL);

  public BarChartStyle ()
  {
    bean = new BarChartStyleModel ();
  }

  /**
   * Create a BarChartStyle instance given the style model
   * 
   * @param model
   *          style model
   */
  public BarChartStyle (StyleModel model)
  {
    // setModel throws IllegalArgumentException for any model that is not a BarChartStyleModel, so
    // this constructor does too.
    setModel (model);
  }

  /**
   * Create a BarChartStyle instance.
   * 
   * @param width
   *          width
   * @param height
   *          height
   * @param bi
   *          BarInfo array
   */
  public BarChartStyle (int width, int height, BarInfo[] bi)
  {
    bean = new BarChartStyleModel (bi);
    bean.setWidth (width);
    bean.setHeight (height);
  }

  /**
   * Create a BarChartStyle instance based on the xml DOM document.
   * 
   * @param doc
   *          input document
   * @exception StyleException
   *              if failed to parse the doc to create a valid BarChartStyle
   *              instance
   */
  @SuppressWarnings ("unchecked")
  public BarChartStyle (Document doc) throws StyleException
  {
    // Any exception in the parse below, including a NumberFormatException from min_value or
    // max_value, is rethrown as a StyleException.
    bean = new BarChartStyleModel ();
    try
    {
      Node elem = XMLDOMParser.getSubElement (doc, "AdvancedStyle");
      elem = XMLDOMParser.getSubElement (elem, "BarChartStyle");
      String bwidth = XMLDOMParser.getAttribute (elem, "width");
      String bheight = XMLDOMParser.getAttribute (elem, "height");
      // A null result means the width/height pair could not be parsed, which rejects the whole
      // definition.
      SizeDefinition2D barsize = SizeDefinition2D.parse (bwidth, bheight);
      if (barsize == null)
        throw new StyleException ("Invalid bar size in BarChartStyle definition.");

      bean.setWidth (barsize.getWidth ());
      bean.setHeight (barsize.getHeight ());
      bean.setSizeUnit (barsize.getUnit ());
      // Only a case-insensitive "false" changes the model's scale setting; any other value keeps
      // the model default.
      String scale = XMLDOMParser.getAttribute (elem, "share_scale");
      if (scale != null && "false".equalsIgnoreCase (scale))
      {
        bean.setShareScale (false);
      }
      // Only a case-insensitive "true" turns the axis on; anything else keeps the model default.
      String xaxis = XMLDOMParser.getAttribute (elem, "show_x_axis");
      if (xaxis != null && "true".equalsIgnoreCase (xaxis))
      {
        bean.setShowXAxis (true);
      }
      // The model range is set only when both attributes are present and non-empty; one alone is
      // ignored.
      double min = Double.NaN, max = Double.NaN;
      String v = XMLDOMParser.getAttribute (elem, "min_value");
      if (v != null && v.length () > 0)
        min = Double.parseDouble (v);
      v = XMLDOMParser.getAttribute (elem, "max_value");
      if (v != null && v.length () > 0)
        max = Double.parseDouble (v);
      if (!Double.isNaN (min) && !Double.isNaN (max))
        bean.setMinMaxValues (min, max);
      String strokeColor = XMLDOMParser.getAttribute (elem, "stroke");
      if (strokeColor != null && strokeColor.trim ().length () > 0)
      {
        Color color = StyleUtils.getColor (strokeColor.trim ());
        if (color != null)
        {
          // An integer from 0 to 255 replaces the color's alpha, so "128" gives a half-transparent
          // outline; an out-of-range or non-integer value only logs a warning, and the color is
          // still stored with its original alpha.
          String stroke_opacity = XMLDOMParser.getAttribute (elem, "stroke-opacity");
          if (stroke_opacity != null)
          {
            try
            {
              int value = Integer.parseInt (stroke_opacity);
              if (value >= 0 && value <= 255)
                color = new Color (color.getRed (), color.getGreen (), color.getBlue (), value);
              else
                log.warning ("Stroke opacity value out of range [0,255].");
            }
            catch (Exception ex)
            {
              log.warning ("Invalid stroke opacity value: " + stroke_opacity);
            }
          }
          bean.setStrokeColor (color);
        }
      }

      // Each Bar child becomes one BarInfo in document order, and that order decides which value
      // field each bar shows; a color that fails to parse makes that bar black.
      ArrayList nl = XMLDOMParser.getSubElements (elem, "Bar");
      BarInfo[] bi = new BarInfo[nl.size ()];
      for (int i = 0; i < nl.size (); i++)
      {
        Node el = (Node) nl.get (i);
        BarInfo info = new BarInfo ();
        info.setName (XMLDOMParser.getAttribute (el, "name"));
        try
        {
          info.setColor (StyleUtils.getColor (XMLDOMParser.getAttribute (el,
                                                                         "color")));
        }
        catch (Exception e)
        {
          info.setColor (Color.black);
        }
        bi[i] = info;
      }

      bean.setBars (bi);
    }
    catch (Exception e)
    {
      throw new StyleException ("Invalid BarChartStyle definition.", e);
    }
  }

  public Object clone ()
  {
    try
    {
      // The model is cloned as well, so the copy's settings can change without touching the
      // original's.
      BarChartStyle sty = (BarChartStyle) super.clone ();
      sty.setModel ((StyleModel) bean.clone ());
      return sty;
    }
    catch (CloneNotSupportedException e)
    {
      throw new InternalError (e.toString ());
    }
  }

  /**
   * Measures each non-empty bar name in plain Serif at fontSize and returns the widest, truncated
   * to int, or 0 when no bar has a name. Without a Graphics2D it measures with an anti-aliased
   * context that has no transform.
   */
  public int getMaxLegendWidth (Graphics2D g, int fontSize)
  {
    int curWidth = 0;
    int maxWidth = 0;
    Font defaultFont = new Font ("Serif", Font.PLAIN, fontSize);
    String label = null;

    BarInfo[] bi = bean.getBars ();
    FontRenderContext frc;
    if (g == null)
      frc = new FontRenderContext (null, true, false);
    else
      frc = g.getFontRenderContext ();
    for (int i = 0; i < bean.getNumBars (); i++)
    {
      label = bi[i].getName ();
      if (label != null && label.length () != 0)
      {
        curWidth = (int) defaultFont.getStringBounds (label, frc).getWidth ();
        if (curWidth > maxWidth)
          maxWidth = curWidth;
      }
    }
    return maxWidth;
  }

  public StyleModel getModel ()
  {
    return bean;
  }

  public void setModel (StyleModel model)
  {
    if (model instanceof BarChartStyleModel)
    {
      bean = (BarChartStyleModel) model;
    }
    else
    {
      throw new IllegalArgumentException ("Not a BarChartStyleModel instance.");
    }
  }

  public String getDefinition ()
  {
    return bean.toXMLString ();
  }

  public void setDimension (int width, int height)
  {
    bean.setWidth (width);
    bean.setHeight (height);
  }

  /**
   * There is nothing to resolve for this style, so it always reports success; the refresh method
   * gives the same result.
   */
  public boolean resolveStyles (StyleCache sc, Hashtable dynaStyles)
  {
    return true;
  }

  public boolean refreshResolvedStyles (StyleCache sc, Hashtable dynaStyles)
  {
    return resolveStyles (sc, dynaStyles);
  }

  public void apply (VisContext vc, Graphics2D g, float x, float y,
      StyleModifiers stymods) throws StyleNotApplicableException
  {
    throw new StyleNotApplicableException ("BarChartStyle not applicable to a point.");
  }

  public void apply (VisContext vc, Graphics2D g, Rectangle2D rect,
      StyleModifiers stymods) throws StyleNotApplicableException
  {
    int n = bean.getNumBars ();
    if (n <= 0)
      return;

    // Builds sample values that peak in the middle and fall off outwards. For n=5: inc=33, m=2,
    // values 34,67,96,67,34. For n=4: inc=33, m=1, values 67,96,67,34; at i=2 the left index is
    // -1, and the catch absorbs that exception so the right side is still filled.
    int inc = 100 / (n / 2 + 1);
    int m = (int) (n / 2.0 + 0.5) - 1;
    double[] fakeValues = new double[n];
    fakeValues[m] = 96; // corresponding to the middle item
    // from the middle outwards, decreasing sample values
    for (int i = 1; i <= n / 2; i++)
    {
      try
      {
        fakeValues[m - i] = 100 - i * inc;
      }
      catch (Exception ex)
      {
      }
      try
      {
        fakeValues[m + i] = 100 - i * inc;
      }
      catch (Exception ex)
      {
      }
    }
    // The sample always uses its own scale and shows the axis; the model's flags are restored in
    // finally even if drawing throws.
    boolean sf = bean.isShareScale ();
    boolean xaxis = bean.isShowXAxis ();
    bean.setShareScale (false);
    bean.setShowXAxis (true);
    try
    {
      drawBarChart (g, rect, fakeValues, true);
    }
    finally
    {
      bean.setShareScale (sf);
      bean.setShowXAxis (xaxis);
    }
  }

  public void apply (VisContext vc, Graphics2D g, Shape shp, int gtype,
      StyleModifiers stymods) throws StyleNotApplicableException
  {
    // Only a rectangle, taken as the legend sample, is accepted here, because there are no
    // attribute values to chart.
    if (shp instanceof Rectangle2D)
    {
      apply (null, g, (Rectangle2D) shp, stymods);
    }
    else
    {
      throw new StyleNotApplicableException ("BarChartStyle not applicable without values.");
    }
  }

  public void apply (VisContext vc, Graphics2D g, Shape shp, int gtype,
      String label, Point2D labelPoint, ConflictResolver cr, Field[] values,
      StyleModifiers stymods) throws StyleNotApplicableException
  {
    // Modifiers from convertToPixelSize override the model size with pixel dimensions.
    int w = bean.getWidth ();
    int h = bean.getHeight ();
    if (stymods != null && stymods instanceof BarChartStyleModifiers)
    {
      w = ((BarChartStyleModifiers) stymods).getBarWidth ();
      h = ((BarChartStyleModifiers) stymods).getBarHeight ();
    }
    if (labelPoint == null)
    {
      // only polygon (3) and multi-polygon (7) geometries get a computed location
      if (gtype != 3 && gtype != 7)
        return;

      // The conflict resolver is passed on as a RectArray here, so on this path it must be one or
      // null; the search looks for room for the chart inside the polygon.
      float pos[] = LabelHelper.findLoc4RectInPolygon (shp, 5.0, 5.0,
                                                       (RectArray) cr, true, false,
                                                       null);
      if (pos != null)
        labelPoint = new Point2D.Float (pos[0], pos[1]);
    }
    if (labelPoint != null && cr != null)
    {
      // The footprint is centred on the point and reserved before the values are checked, so the
      // space stays taken even if no chart is drawn. Integer halving applies, e.g. w=25 gives an
      // offset of 12.
      cr.insert (labelPoint.getX () - w / 2, labelPoint.getY () - h / 2, w, h);
    }

    int numBars = bean.getNumBars ();
    // Fields map to bars by position; extra fields are ignored, and too few draws nothing.
    if (values == null || values.length < numBars)
    {
      log.warning ("Insufficient attribute fields for the given bar chart style.");
      return;
    }
    else
    {
      double[] vs = new double[numBars];
      try
      {
        for (int i = 0; i < numBars; i++)
        {
          // noData becomes NaN, which leaves that bar's slot empty. Any string that does not parse
          // as a double aborts the whole chart.
          if (values[i].isNoData ())
          {
            vs[i] = Double.NaN;
          }
          else
          {
            if (values[i].getShortJavaTypeName ().equalsIgnoreCase ("string"))
            {
              vs[i] = Double.parseDouble (values[i].getString ());
            }
            else
            {
              vs[i] = values[i].getDouble ();
            }
          }
        }
      }
      catch (Exception e)
      {
        log.warning ("invalid (type of) values for BarChartStyle.");
        return;
      }
      if (labelPoint == null)
        return;
      // Coordinates are truncated to int and the chart is centred on them, e.g. cx=100, w=25 gives
      // a left edge of 88.
      int cx = (int) labelPoint.getX ();
      int cy = (int) labelPoint.getY ();
      drawBarChart (g, new Rectangle2D.Double (cx - w / 2, cy - h / 2, w, h), vs,
                    false);
    }
  }

  public void apply (VisContext vc, Graphics2D g, Shape shp, int gtype,
      String label, Point2D labelPoint, ConflictResolver cr, Field[] values,
      String[] styleColumns,
      StyleModifiers stymods) throws StyleNotApplicableException
  {
    if (values == null)
    {
      throw new StyleNotApplicableException ("BarChartStyle not applicable without attribute values.");
    }
    else
    {
      int numBars = bean.getNumBars ();
      if (styleColumns == null)
      {
        apply (null, g, shp, gtype, label, labelPoint, cr, values, stymods);
      }
      else
      {
        // Checked before lookup because column names are matched to bars by index.
        if (numBars < 1)
          throw new StyleNotApplicableException ("BarChartStyle must have at least one bar.");
        if (styleColumns.length < numBars)
          throw new StyleNotApplicableException ("Not enough style columns for BarChartStyle.");
        Field[] svalue = new Field[numBars];
        for (int i = 0; i < numBars; i++)
        {
          svalue[i] = null;
          String column = styleColumns[i];
          // Matches the column name against the given fields; a missing column fails the whole
          // feature.
          svalue[i] = Util.getField (column, values);
          if (svalue[i] == null)
            throw new StyleNotApplicableException ("Unable to find attribute "
                + column + " for BarChartStyle.");
        }
        apply (null, g, shp, gtype, label, labelPoint, cr, svalue, stymods);
      }
    }
  }

  public void apply (VisContext vc, Graphics2D g, Shape shp, int gtype,
      String label, Point2D labelPoint, ConflictResolver cr, Field[] values,
      String[] styleColumns, Style subStyle,
      String[] substyleColumns, String changeProperty, 
      StyleModifiers stymods) throws StyleNotApplicableException
  {
    // the sub-style parameters are not used by this style
    if (styleColumns == null)
    {
      // The sub-style arguments are dropped; only styleColumns decides which overload handles the
      // call.
      apply (null, g, shp, gtype, label, labelPoint, cr, values, stymods);
    }
    else
    {
      apply (null, g, shp, gtype, label, labelPoint, cr, values, styleColumns, stymods);
    }
  }

  public void drawBarChart (Graphics2D g2, Rectangle2D rect, double[] values,
      boolean drawBarName)
  {
    int n = bean.getNumBars ();
    double w = rect.getWidth ();
    double h = rect.getHeight ();
    // Splits the width among n bars after n-1 one-pixel gaps: w=40, n=3 gives 38/3≈12.67, drawn 12
    // wide; never below 1.
    double barW = (w - n + 1.0) / n;
    double vpp = 0.0;
    double min = bean.getMinValue ();
    double max = bean.getMaxValue ();
    if (barW < 1.0)
      barW = 1.0;

    // NaN entries are skipped, and a NaN first value is replaced by the first real one; if every
    // value is NaN both stay NaN.
    double localMin = values[0], localMax = values[0];
    for (int i = 0; i < values.length; i++)
    {
      if (Double.isNaN (values[i]))
        continue;

      if (Double.isNaN (localMax) || localMax < values[i])
        localMax = values[i];
      if (Double.isNaN (localMin) || localMin > values[i])
        localMin = values[i];
    }

    // The model's fixed range is used only when sharing is on and both ends are set; otherwise
    // each chart scales to its own values.
    if (!bean.isShareScale () || Double.isNaN (min) || Double.isNaN (max))
    {
      min = localMin;
      max = localMax;
    }

    // The range runs from zero, or from min when min is negative: min=-20, max=80 gives 100, and
    // all-positive values give max.
    double valueRange = max - (min < 0 ? min : 0);
    int yoffset = 6;
    if (!drawBarName)
      yoffset = 0;

    // Pixels per value unit; yoffset keeps 6 pixels for bar names in legend mode.
    vpp = (h - yoffset) / valueRange;
    int zeroY = 0;
    // The zero baseline is raised by the pixel height of the most negative local value: h=50, no
    // names, range 100 gives vpp 0.5, so localMin=-20 gives zeroY=10.
    if (localMin < 0)
    {
      zeroY = (int) (Math.abs (localMin) * vpp);
    }

    float[] labelX = null, labelY = null;
    if (drawBarName)
    {
      labelX = new float[n];
      labelY = new float[n];
    }

    double sx = rect.getMinX ();
    for (int i = 0; i < n; i++)
    {
      BarInfo bi = bean.getBarInfo (i);
      Color c = bi.getColor ();
      g2.setColor (c);
      double value = values[i];
      // Starts at the baseline; positive bars move their top up by barH, negative bars hang down
      // from it.
      double sy = rect.getMaxY () - zeroY + yoffset;
      double barH = 0.0;
      if (!Double.isNaN (value))
        barH = Math.abs (value) * vpp;
      if (value >= 0)
      {
        sy -= barH;
      }
      // adjust for screen position with rounding
      if (((int) sy) + ((int) barH) < (int) rect.getMaxY ())
        barH += 1.0;

      // The slot still advances below, so bars after a NaN keep their positions.
      if (!Double.isNaN (value))
      {
        // no bar for noData (NaN) value
        g2.fillRect ((int) sx, (int) sy, (int) barW, (int) barH);
        Color strokeColor = bean.getStrokeColor ();
        if (strokeColor != null)
        {
          g2.setStroke (barStroke);
          g2.setColor (strokeColor);
          g2.drawRect ((int) sx, (int) sy, (int) barW, (int) barH);
        }
      }

      if (drawBarName)
      {
        // Name anchors sit centred over each bar, 6 pixels above its top.
        labelX[i] = (float) (sx + barW / 2.0);
        labelY[i] = (float) (sy - 6);
      }
      // The gap widens to 2 pixels when bars are outlined, so adjacent outlines do not overlap.
      if (bean.getStrokeColor () == null)
        sx = (int) sx + (int) barW + 1; // gap between bars == 1
      else
        sx = (int) sx + (int) barW + 2; // gap between bars == 2 if stroke color
    }

    // Names are drawn after all bars so text lands on top; a failure on one label skips only that
    // label.
    if (drawBarName)
    {
      StyleText st = new StyleText (new Font ("serif", Font.PLAIN, 9), Color.black,
                                    2f);
      for (int i = 0; i < n; i++)
      {
        BarInfo bi = bean.getBarInfo (i);
        String txt = bi.getName ();
        try
        {
          st.apply (g2, labelX[i], labelY[i],
                    LabelingHints.VALUE_OPOINT_HALIGN_CENTER, 0.0, 0, txt, null);
        }
        catch (Exception ex)
        {
        }
      }
    }

    // draw the horizontal axis if user wants
    if (bean.isShowXAxis ())
    {
      g2.setColor (Color.gray);
      // The axis sits on the zero baseline, moved up a pixel when it would fall on or below the
      // bottom edge, and runs to just past the last bar.
      int y = (int) rect.getMaxY () - zeroY + yoffset;
      if (y >= rect.getMaxY ())
        y = y - 1;
      g2.drawLine ((int) rect.getMinX () - 1, y, (int) (sx + 1), y);
    }
  }

  public Object getPropertyValue (String propertyType)
  {
    // This style exposes no properties; every lookup yields null.
    return null;
  }

  public StyleModifiers convertToPixelSize (VisContext vc)
  {
    // Null means the model's width and height are already pixels and apply uses them directly.
    if (bean.getBarSize ().isPixelUnit ())
      return null;

    BarChartStyleModifiers barmods = new BarChartStyleModifiers ();
    // With no context, a full-extent or zero-size query window there is no scale, so the modifiers
    // are returned without a width or height set here.
    if (vc == null
        || Util.isFullExtent (vc.getQueryWindow ().getMinX (),
                              vc.getQueryWindow ().getMinY (),
                              vc.getQueryWindow ().getMaxX (),
                              vc.getQueryWindow ().getMaxY ())
        || vc.getQueryWindow ().getWidth () == 0 || vc.getQueryWindow ().getHeight
                                                                         () == 0)
    {
      if (bean.getBarSize ().isPixelUnit ())
      {
        barmods.setBarWidth (bean.getWidth ());
        barmods.setBarHeight (bean.getHeight ());
      }
    }
    else
    {
      Rectangle2D devW = vc.getDeviceWindow ();
      Rectangle2D queW = vc.getQueryWindow ();
      // Map units per pixel on each axis, from the query extent over the device extent.
      double pixelX = queW.getWidth () / devW.getWidth ();
      double pixelY = queW.getHeight () / devW.getHeight ();
      Double convFactor = null;
      // With no size unit the factor stays null, and no sizes are set below.
      if (bean.getSizeUnit () != null)
        convFactor = SRS.getDistanceConversionFactor (bean.getSizeUnit ());

      if (bean.getBarSize ().isPixelUnit ())
      {
        barmods.setBarWidth (bean.getWidth ());
        barmods.setBarHeight (bean.getHeight ());
      }
      else if (convFactor != null)
      {
        // check if conversion to degrees is necessary
        double barw = bean.getDoubleWidth () * convFactor;
        if (vc.getSrs () != null && vc.getSrs ().isGeodetic ())
        {
          double dgw = SphereCG.convertRadius (0, 0, barw);
          barmods.setBarWidth ((int) (dgw / pixelX + 0.5));
        }
        else
          barmods.setBarWidth ((int) (barw / pixelX + 0.5));
        double barh = bean.getDoubleHeight () * convFactor;
        if (vc.getSrs () != null && vc.getSrs ().isGeodetic ())
        {
          double dgw = SphereCG.convertRadius (0, 0, barh);
          barmods.setBarHeight ((int) (dgw / pixelY + 0.5));
        }
        else
          barmods.setBarHeight ((int) (barh / pixelY + 0.5));
      }
    }
    return barmods;
  }
}
