/*
 * Turns a line style definition into drawing. The definition is either SVG-like XML parsed by
 * parseLineStyles or a LineStyleModel passed in, and it is kept in bean. From bean the class
 * derives cached java.awt strokes and paints a shape in three passes: a full-width casing stroke,
 * a narrower fill stroke over it, then the center line, hash marks, markers and marker pattern on
 * top. The strokes are transient. createStrokes rebuilds them after setModel or deserialization,
 * and only for sizes whose units can be used directly as pixels. Named marker styles must be
 * looked up through resolveStyles before any marker can be drawn. When sizes are in ground units,
 * convertToPixelSize returns a LineStyleModifiers, and the drawing methods build fresh strokes
 * from its pixel values instead of using the cached ones.
 */
package oracle.sdovis.style;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Logger;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.SizeDefinition;
import oracle.mapviewer.share.SizeDefinition2D;
import oracle.mapviewer.share.style.LineStyleModel;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mapviewer.share.style.StyleUtils;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mapviewer.share.util.SphereCG;
import oracle.sdovis.SRS;
import oracle.sdovis.StyleCache;
import oracle.sdovis.VisContext;
import oracle.sdovis.util.ConflictResolver;
import oracle.sdovis.util.RenderingUtils;
import oracle.sdovis.util.ShapeUtil;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Line style with optional parallel (casing) lines, a center line, hash marks,
 * markers along the line and marker patterns.
 */

public class StyleLine implements Style
{
    private static final Logger log =
      LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    static final long serialVersionUID = -9142054770024138861L;

  /**
   * The single source of every style setting; it is the only non-transient state, so it alone
   * survives serialization, and every stroke below is derived from it.
   */
  LineStyleModel bean;
  /**
   * Casing stroke at the overall line width; hasParallelLine reports whether it is non-null, so
   * leaving it null means no casing is drawn from the model.
   */
  transient Stroke    parallelStroke = null;
  /**
   * Fill stroke of width lineWidth minus twice the wing width; prepareFillStroke builds it lazily
   * when null, so any setter that changes those widths clears it.
   */
  transient Stroke    overallFillStroke = null;
  /**
   * Center line stroke; null means no center line unless the modifiers passed at draw time give a
   * positive center line width.
   */
  transient Stroke    centerLineStroke   = null;
  /**
   * Hash mark stroke, built only when the hash mark unit is pixel-like; with other units the width
   * comes from the modifiers at draw time instead.
   */
  transient Stroke    hashMarkStroke = null;
  /**
   * Marker pattern stroke cached from model sizes; it holds clones of mpMarkerStyles, so it is
   * dropped whenever those styles are re-resolved.
   */
  transient MarkerStroke mpStroke = null;
  /**
   * Marker styles resolved from the names in bean.getMpMarkerStyles(), in the same order; filled
   * by resolveStyles.
   */
  transient StyleMarker[]  mpMarkerStyles= null;
  /**
   * Marker style resolved from bean.getMarkerStyleName(); drawing skips single markers while this
   * is null.
   */
  transient StyleMarker    markerStyle      = null;

  /** default constructor */
  public StyleLine()
  {
    // A fresh model with every stroke left null, so nothing is drawn until the setters or setModel
    // supply widths.
    bean = new LineStyleModel();
  }

  public StyleLine(StyleModel model)
  {
      // Goes through setModel so the type is checked and the strokes are derived from the model at
      // once.
      setModel(model);
  }

  /**
   * Constructor - using a valid SVG definition
   * If the provided line style is invalid, a StyleException will be thrown
   */
  public StyleLine(String svg) throws StyleException
  {
    // The model must exist before parsing, because parseLineStyles writes every value into it.
    bean = new LineStyleModel();
    // parseLineStyles returns false when the XML does not parse, when there are no line elements,
    // or when none of them has class base, parallel or hashmark; a marker pattern without marker
    // children throws IllegalArgumentException instead and is not turned into StyleException here.
    if (!parseLineStyles(svg))
    {
      throw new StyleException("Invalid line style definition.");
    }
  }
  
  public String getDefinition() {
    // The definition is regenerated from the model, so after setters or setModel it reflects the
    // current values rather than the text the object was built from.
    return bean.toXMLString();
  }

  public Object clone()
  {
    try {
        // super.clone copies field references, so the clone starts out sharing the strokes and
        // resolved marker styles of this object.
        StyleLine sty = (StyleLine) super.clone();
        // Giving the clone its own cloned model lets either copy's settings change without
        // touching the other; setModel then rebuilds those strokes whose units are pixel-like,
        // while markerStyle, mpMarkerStyles and mpStroke stay shared with the original.
        sty.setModel((StyleModel)bean.clone());
        return sty;
    } catch (CloneNotSupportedException e) {
        // CloneNotSupportedException is checked, so it is rethrown as an unchecked InternalError
        // to keep clone free of a throws clause.
        throw new InternalError(e.toString());
    }
  }

  private boolean parseLineStyles(String svg)
  {
    XMLDOMParser parser = new XMLDOMParser();
    // A definition that does not parse as XML is reported as invalid, and the constructor turns
    // that into StyleException.
    if (!parser.parse(svg))
      return false;

    // The cased flag sits on the root g element; it is applied only when non-empty, and any text
    // other than true, in any letter case, stores false.
    String cased = parser.getAttribute("g", "cased");
    if (cased != null && cased.length() > 0) {
      bean.setCased("true".equalsIgnoreCase(cased));
    }

    // The root style string supplies the defaults that the base, parallel and hashmark elements
    // fall back to below.
    String rootStyle = parser.getAttribute("g", "style");
    //get the line width specified in the root style
    SizeDefinition lwd = StyleUtils.getStrokeWidthSize(rootStyle);
    // The root stroke-width is the overall line width, which is also the width of the casing
    // stroke; with no width given it is stored as 0 with no unit.
    if(lwd != null)
    {
      bean.setLineWidth( (float) lwd.getValue());
      bean.setLineWidthUnit(lwd.getUnit());
    }
    else
    {
      bean.setLineWidth(0.0f);
      bean.setLineWidthUnit(null);
    }

    //get the marker name specified in the root style
    String measMarker = StyleUtils.getNamedString(rootStyle, "marker-name");
    // The name is stored upper-cased, so resolveStyles looks up the upper-case form of whatever
    // the definition wrote.
    if(measMarker != null)
    {
      bean.setMarkerStyleName(measMarker.toUpperCase());
      
      //work on the marker position 
      String posMarker = StyleUtils.getNamedString(rootStyle, "marker-position");
      if(posMarker != null)
      {
        // The two keyword values ask for markers at vertices; any other text is taken as a
        // fraction of the line length.
        if(posMarker.equalsIgnoreCase(LineStyleModel.MULTIMARKER_END_POINTS) || posMarker.equalsIgnoreCase(LineStyleModel.MULTIMARKER_ALL_POINTS) )
          bean.setMultipleMarkerPosition(posMarker);
        else
        {
          // A position that is not a number falls back to 0.75; for example "0.5" stores 0.5,
          // while "mid" stores 0.75.
          try{
            bean.setMarkerPosition(Double.parseDouble(posMarker));
          }catch(Exception e){
            bean.setMarkerPosition(0.75);
          }
          // The multiple-marker flag is read only in this fractional branch; in the keyword branch
          // it keeps its prior value, and casedFill3 uses vertex placement only when that flag is
          // also true.
          bean.setMultipleMarkerPosition(LineStyleModel.MULTIMARKER_ALONG_PATH);
          String multiMarker = StyleUtils.getNamedString(rootStyle, "multiple-marker");
          if(multiMarker != null && multiMarker.trim().equalsIgnoreCase("true"))
            bean.setMultipleMarker(true);
          else
            bean.setMultipleMarker(false);
        }
      }
      
      // marker-size sets width and height to the same value; a size that cannot be parsed stores
      // -1 for both, which means unset.
      String sizeMarker = StyleUtils.getNamedString(rootStyle, "marker-size");
      if(sizeMarker != null)
      {
        SizeDefinition mksize = SizeDefinition.parse(sizeMarker);
        if (mksize != null) {
          bean.setMarkerWidth(mksize.getValue());
          bean.setMarkerHeight(mksize.getValue());
          bean.setMarkerSizeUnit(mksize.getUnit());
        } else {
          bean.setMarkerWidth(-1);
          bean.setMarkerHeight(-1);
          bean.setMarkerSizeUnit(null);
        }
      }
      else
      {
      
        // With no marker-size, width and height are read separately, each defaulting to -1, and a
        // single unit is shared by both.
        double w = -1;
        String un = null;
        String wsizeMarker = StyleUtils.getNamedString(rootStyle, "marker-width");
        if(wsizeMarker != null)
        {
          SizeDefinition mkwsize = SizeDefinition.parse(wsizeMarker);
          if(mkwsize != null)
          {
            w = mkwsize.getValue();
            un = mkwsize.getUnit();
          }
        }
  
        double h = -1;
        String hsizeMarker = StyleUtils.getNamedString(rootStyle, "marker-height");
        if(hsizeMarker != null)
        {
          SizeDefinition mkhsize = SizeDefinition.parse(hsizeMarker);
          if(mkhsize != null)
          {
            h = mkhsize.getValue();
            // The height's unit is used only when the width gave none; for example marker-width
            // 10px with marker-height 2mm stores 10 by 2 in px.
            if(un == null)
              un = mkhsize.getUnit();
          }
        }
        bean.setMarkerWidth(w);
        bean.setMarkerHeight(h);
        bean.setMarkerSizeUnit(un);
      }
    }
    else
    {
        // With no marker name the model drops any earlier one, so casedFill3 skips single markers.
        bean.setMarkerStyleName(null);
    }

    String s = null;
    NodeList nl = parser.getElementNodes("line");
    // Without any line element there is nothing to draw, so the definition is invalid.
    if (nl == null)
      return false;

    // Elements are sorted by their class attribute, compared without regard to case; elements
    // without a class are skipped, and when two share a class the later one wins.
    Node base = null, parallel = null, hashmark = null, nd;
    for (int i=0 ; i< nl.getLength(); i++)
    {
      nd = nl.item(i);
      s = XMLDOMParser.getAttribute(nd, "class");
      if (s == null)
        continue;
      if (s.toUpperCase().equals("BASE"))
      {
        base = nd;
      }
      else
      if (s.toUpperCase().equals("PARALLEL"))
      {
        parallel = nd;
      }
      else
      if (s.toUpperCase().equals("HASHMARK"))
      {
        hashmark = nd;
      }
    }

    // At least one of base, parallel or hashmark must be present for the definition to count as
    // valid.
    if (base == null && parallel == null && hashmark == null)
      return false;  //no line definition is found

    double[] dash = null;
    //get the cap of the line ends
    String capS = StyleUtils.getNamedString(rootStyle, "stroke-linecap");
    // Cap and join are read before any stroke is built below, because every BasicStroke takes them
    // from the model; an unrecognised value leaves the model's current cap.
    if(capS != null)
    {
      capS = capS.toUpperCase();
      if(capS.equals("BUTT"))
      {
        bean.setCap(BasicStroke.CAP_BUTT);
      }
      else
      if(capS.equals("ROUND"))
      {
        bean.setCap(BasicStroke.CAP_ROUND);
      }
      else
      if(capS.equals("SQUARE"))
      {
        bean.setCap(BasicStroke.CAP_SQUARE);
      }
    }

    //get the joins between lines
    String joinS = StyleUtils.getNamedString(rootStyle, "stroke-linejoin");
    // Join names are matched upper-cased against the three BasicStroke join kinds; any other value
    // leaves the model's join unchanged.
    if(joinS != null)
    {
      joinS = joinS.toUpperCase();
      if(joinS.equals("BEVEL"))
      {
        bean.setJoin(BasicStroke.JOIN_BEVEL);
      }
      else
      if(joinS.equals("MITER"))
      {
        bean.setJoin(BasicStroke.JOIN_MITER);
      }
      else
      if(joinS.equals("ROUND"))
      {
        bean.setJoin(BasicStroke.JOIN_ROUND);
      }
    }

    if (base != null)
    {
      // The center line stroke is built only if the base element has at least one of dash, phase
      // or style; a bare base element leaves centerLineStroke as it was.
      boolean hasBase = false;   //has at least one attribute for base
      s = XMLDOMParser.getAttribute(base, "dash");
      if (s != null)
      {
          hasBase = true;
          // The dash list is split on commas and each entry parsed as a size; an entry that fails
          // to parse becomes 0, and the unit applied to the whole pattern is the last non-null
          // unit seen, so "10px,5" gives [10, 5] in px.
          ArrayList dashs = Util.splitBy(s, ",");
          String unit = null;
          if (dashs != null && dashs.size() > 0)
          {
              float[] centerLineDash = new float[dashs.size()];
              for (int i =0 ; i < dashs.size(); i++)
              {
                  SizeDefinition sizedef = SizeDefinition.parse((String) dashs.get(i));
                  if (sizedef != null)
                  {
                      centerLineDash[i] = (float)sizedef.getValue();
                  }
                  else
                  {
                      centerLineDash[i] = 0;
                  }
                  if (sizedef != null && sizedef.getUnit() != null)
                      unit = sizedef.getUnit();
              }
            bean.setCenterLineDashPattern(centerLineDash);
            bean.setCenterLineDashPatternUnit(unit);
            dash = null;
        }
      }
      s = XMLDOMParser.getAttribute(base, "phase");
      if (s != null)
      {
        hasBase = true;
        // The phase is parsed with Float.valueOf, so a non-numeric phase throws
        // NumberFormatException out of the constructor instead of making the parse return false.
        bean.setCenterLinePhase(Float.valueOf(s));
      }
      else
      {
          bean.setCenterLinePhase(0f);
      }

      s = XMLDOMParser.getAttribute(base, "style");
      if (s != null)
      {
          hasBase = true;
          // The base element's own stroke-width and fill colour describe the center line; a style
          // without stroke-width stores width 0 so the root fallback below applies.
          SizeDefinition lw = StyleUtils.getStrokeWidthSize(s);
          if(lw == null)
          {
              bean.setCenterLineWidth(0.0f);
              bean.setCenterLineWidthUnit(null);
          }
          else
          {
            bean.setCenterLineWidth((float) lw.getValue());
              bean.setCenterLineWidthUnit(lw.getUnit());
          }
        bean.setCenterLineColor(StyleUtils.getColor("fill", s));
      }
      // A center line with no colour of its own takes the root fill colour.
      if(bean.getCenterLineColor() == null)
      {
        bean.setCenterLineColor(StyleUtils.getColor("fill", rootStyle));
      }
      // A center line of width 0 takes the root stroke-width, so a base element without a width
      // draws as wide as the whole line.
      if(bean.getCenterLineWidth() == 0.0)
      {
        SizeDefinition cld = StyleUtils.getStrokeWidthSize(rootStyle);
        if(cld != null)
          {
          bean.setCenterLineWidth((float) cld.getValue());
          bean.setCenterLineWidthUnit(cld.getUnit());
          }
        else
        {
          bean.setCenterLineWidth(0.0f);
          bean.setCenterLineWidthUnit(null);
        }
      }
      if (hasBase)
      {
          // The miter limit of 1.0 matches the casing and fill strokes, so their corners stay
          // consistent.
          centerLineStroke = new BasicStroke(bean.getCenterLineWidth() ,
                  bean.getCap(),
                  bean.getJoin(),
                  1.0f, bean.getCenterLineDashPattern(),
                  bean.getCenterLinePhase());
      }
    }
    else
    {
      // Without a base element no center line is drawn from the model.
      centerLineStroke = null;
    }


    if(parallel != null)
    {
      s = XMLDOMParser.getAttribute(parallel, "dash");
      if (s != null)
      {
          // Parallel dashes are parsed the same way as the base dashes: unparsable entries become
          // 0, and the last non-null unit covers the whole pattern.
          ArrayList dashs = Util.splitBy(s, ",");
          String unit = null;
          if (dashs != null && dashs.size() > 0)
          {
              float[] parallelDash = new float[dashs.size()];
              for (int i =0 ; i < dashs.size(); i++)
              {
                  SizeDefinition sizedef = SizeDefinition.parse((String) dashs.get(i));
                  if (sizedef != null)
                  {
                      parallelDash[i] = (float)sizedef.getValue();
                  }
                  else
                  {
                      parallelDash[i] = 0;
                  }
                  if (sizedef != null && sizedef.getUnit() != null)
                      unit = sizedef.getUnit();
              }
            bean.setWingDashPattern(parallelDash);
            bean.setWingDashPatternUnit(unit);
            dash = null;
        }
      }
      // Unlike the base, a missing phase and a missing style here still lead to a casing stroke
      // being built below.
      s = XMLDOMParser.getAttribute(parallel, "phase");
      if (s != null)
        bean.setWingPhase(Float.valueOf(s));
      else
    {
       bean.setWingPhase(0f);
    }
    s = XMLDOMParser.getAttribute(parallel, "style");
      if (s != null)
      {
          // The parallel element's stroke-width is the wing width, the visible edge on each side
          // of the fill.
          SizeDefinition ww = StyleUtils.getStrokeWidthSize(s);
          if(ww == null)
        {
          bean.setWingWidth(0.0f);
          bean.setWingWidthUnit(null);
        }
          else
          {
            bean.setWingWidth((float) ww.getValue());
              bean.setWingWidthUnit(ww.getUnit());
          }

        bean.setWingColor(StyleUtils.getColor("fill", s));
      }
      // A wing with no colour of its own takes the root stroke colour, not the root fill colour
      // the center line uses.
      if(bean.getWingColor() == null)
      {
        bean.setWingColor(StyleUtils.getColor("stroke", rootStyle));
      }

      // The casing uses the overall width, and the fill stroke drawn over it is narrower, which
      // leaves the wing showing on each side; for example width 10 with wing 2 gives a 10-wide
      // casing, a 6-wide fill and 2 pixels of edge per side.
      parallelStroke = new BasicStroke(
              bean.getLineWidth(),
              bean.getCap(),
              bean.getJoin(),
              1.0f, bean.getWingDashPattern(),
              bean.getWingPhase());
    }
    else if (cased != null && cased.length() > 0 && "true".equalsIgnoreCase(cased))
    {
      // A cased line with no parallel element still gets a wing of width 0, so hasParallelLine and
      // supportCasedLine can report casing; casedFill1 draws only when a wing colour is present.
      setParallelLineStyle(null, 0, null, 0);  //a dummy parallel wing with size 0 to stand for 'supportCasedLine()'
    }

    if (hashmark != null)
    {
      // Hash marks are turned on whenever the element exists, even with no dash attribute.
      bean.setHashMarkEnabled(true);
      double[] hashDash = null;
      String unit = null;
      s = XMLDOMParser.getAttribute(hashmark, "dash");
        if (s != null)
        {
            ArrayList dashs = Util.splitBy(s, ",");
            if (dashs != null && dashs.size() > 0)
            {
                // The dash list reads as gap, length, then width; a first entry that cannot be
                // parsed falls back to a gap of 8.5.
                SizeDefinition d0 = SizeDefinition.parse((String)dashs.get(0));
                if (d0!= null)
                {
                    bean.setHashMarkGap((float)d0.getValue());
                    if (d0.getUnit() != null)
                        unit = d0.getUnit();
                }
                else
                {
                    bean.setHashMarkGap(8.5f);
                }
                // A missing or unparsable second entry gives a hash mark length of 3.
                d0 = dashs.size() > 1 ? SizeDefinition.parse((String)dashs.get(1)) : null;
                if (d0 != null)
                {
                    bean.setHashMarkLength((float)d0.getValue());
                    if (d0.getUnit() != null)
                        unit = d0.getUnit();
                }
                else
                {
                    bean.setHashMarkLength(3f);
                }
                // The width falls back to 1 only when a third entry exists but cannot be parsed;
                // with no third entry the model keeps its current width.
                if (dashs.size() > 2)
                {
                    d0 = SizeDefinition.parse((String)dashs.get(2));
                    if (d0!= null)
                    {
                        bean.setHashMarkWidth((float)d0.getValue());
                        if (d0.getUnit() != null)
                            unit = d0.getUnit();
                    }
                    else
                    {
                        bean.setHashMarkWidth(1f);
                    }
                }
                dash = null;
            }
            // The unit is the last non-null one among the three entries and is applied to all of
            // them.
            bean.setHashMarkUnit(unit);
            // A stroke is built here only for pixel-like units and only when a dash attribute was
            // given; other units leave the width to convertToPixelSize.
            if(isPixelUnit(bean.getHashMarkUnit())){
                hashMarkStroke = new BasicStroke(bean.getHashMarkWidth());
            }
        }
        s = XMLDOMParser.getAttribute(hashmark, "style");
        if (s != null)
            bean.setHashMarkColor(StyleUtils.getColor("fill", s));
        if (bean.getHashMarkColor() == null)
        {
          bean.setHashMarkColor(StyleUtils.getColor("stroke", rootStyle));
        }
    }

    if (rootStyle != null)
    {
      // The root fill colour is what casedFill2 paints between the wings.
      bean.setFillColor(StyleUtils.getColor("fill", rootStyle));

      // The fill stroke is precomputed only for pixel widths of at least 1. For example, width 8
      // with wing 3 gives a fill of 2, while width 6 with wing 3 gives 0, so no fill stroke is
      // made.
      if (bean.getLineWidth() >= 1.0 && bean.getLineWidthSize().isPixelUnit() && isPixelUnit(bean.getWingDashPatternUnit()))
      {
        float w = bean.getLineWidth() - 2 * bean.getWingWidth();
        if (w > 0)
          overallFillStroke = new BasicStroke(
                  w,
                  bean.getCap(),
                  bean.getJoin(),
                  1.0f, bean.getWingDashPattern(),
                  bean.getWingPhase());
        else
          overallFillStroke = null;
      }
      else
        overallFillStroke = null;
    }
    else
    {
      // Without a root style the fill colour falls back to red.
      bean.setFillColor(Color.red);   // fallback fill color when no root style is given
    }

    // The marker pattern is optional; without it, bean.getMpMarkerStyles() keeps its current
    // value.
    Node mpattern = parser.getElementNode("marker-pattern");
    if (mpattern != null)
    {
      String val = XMLDOMParser.getAttribute(mpattern, "offset");
      if (val != null)
      {
      	// An offset that cannot be parsed becomes 0 with no unit, which isPixelUnit treats as
      	// pixels.
      	SizeDefinition od = SizeDefinition.parse(val);
      	if (od != null) {
      	  bean.setMpStartingOffset((float)od.getValue());
      	  bean.setMpStartingOffsetUnit(od.getUnit());
      	} else {
          bean.setMpStartingOffset(0f);
          bean.setMpStartingOffsetUnit(null);
      	}
      }
      val = XMLDOMParser.getAttribute(mpattern, "interval");
      if (val != null)
      {
      	// An interval that cannot be parsed becomes 5 with no unit; a missing interval attribute
      	// leaves the model's value untouched.
      	SizeDefinition oi = SizeDefinition.parse(val);
      	if (oi != null) {
          bean.setMpInterval((float)oi.getValue());
          bean.setMpIntervalUnit(oi.getUnit());
      	} else {
          bean.setMpInterval(5f);
          bean.setMpIntervalUnit(null);
      	}
      }

      // -1 marks a dimension as unset, so prepareMPStroke and convertToPixelSize leave that
      // dimension to the marker's own size.
      double mpwidth = -1;  // to indicate unset
      String szunit = null;
      val = XMLDOMParser.getAttribute(mpattern, "width");
      if (val != null)
      {
      	SizeDefinition oi = SizeDefinition.parse(val);
      	if (oi != null) {
      		mpwidth = oi.getValue();
      	  	szunit = oi.getUnit();
      	} 
      }
      
      double mpheight = -1;
      val = XMLDOMParser.getAttribute(mpattern, "height");
      if (val != null)
      {
      	SizeDefinition oi = SizeDefinition.parse(val);
      	if (oi != null) {
      		mpheight = oi.getValue();
      	  	// A single unit covers both dimensions, and a parsed height overrides the width's
      	  	// unit; width 12px with height 1mm stores 12 by 1 in mm.
      	  	szunit = oi.getUnit();
      	}
      }
      bean.setMpMarkerSize(new SizeDefinition2D(mpwidth, mpheight, szunit));
      
      // Each marker child's text is a style name, kept in order; resolveStyles turns them into
      // mpMarkerStyles.
      ArrayList mps = XMLDOMParser.getSubElements(mpattern, "marker");
      if (mps != null && mps.size() != 0) {
      	String[] mpstyles = new String[mps.size()];
      	for (int i=0;i<mps.size();i++) {
      		Node mpv = (Node)mps.get(i);
          mpstyles[i] = XMLDOMParser.getElementValue(mpv);
      	}
        bean.setMpMarkerStyles(mpstyles);
      } else
      	throw new IllegalArgumentException("Marker pattern is missing <marker> element.");
    }

    return true;
  }

    /**
     * Rebuilds the transient strokes from the model, but only those whose sizes and dash units are
     * pixel-like; strokes that need ground units are left for the modifiers at draw time. Fields
     * it does not assign keep their earlier values.
     */
    private void createStrokes() {
        // A positive overall width, pixel units for the widths, and pixel units for the wing
        // dashes are all needed before the casing stroke can use raw model numbers.
        if (bean.getLineWidth() > 0 &&
            bean.getLineWidthSize().isPixelUnit() && bean.getWingWidthSize().isPixelUnit()
            && isPixelUnit(bean.getWingDashPatternUnit())) 
        {
            parallelStroke =
                new BasicStroke(bean.getLineWidth(),
                                bean.getCap(), bean.getJoin(), 1.0f,
                                bean.getWingDashPattern(), bean.getWingPhase());
        }
        // The center line stroke is made only for a positive pixel width with pixel-like dash
        // units.
        if (bean.getCenterLineWidth() > 0 && bean.getCenterLineWidthSize().isPixelUnit() 
            && isPixelUnit(bean.getCenterLineDashPatternUnit())) 
        {
            centerLineStroke = new BasicStroke(bean.getCenterLineWidth(),
                                               bean.getCap(), bean.getJoin(), 1.0f,
                                               bean.getCenterLineDashPattern(), bean.getCenterLinePhase());
        }
        // The fill stroke has no separate width check here, because the w > 0 test below already
        // rejects a fill of zero or negative width.
        if (bean.getLineWidthSize().isPixelUnit() && isPixelUnit(bean.getWingWidthUnit()) 
            && isPixelUnit(bean.getWingDashPatternUnit())) 
        {
            float w = bean.getLineWidth() - 2 * bean.getWingWidth();
            if (w > 0)
                overallFillStroke = new BasicStroke(w, bean.getCap(), bean.getJoin(), 1.0f,
                                                    bean.getWingDashPattern(), bean.getWingPhase());
        }
        // The hash stroke needs a positive width and a pixel-like hash unit.
        if (bean.getHashMarkWidth() > 0 && isPixelUnit(bean.getHashMarkUnit())) {
            hashMarkStroke = new BasicStroke(bean.getHashMarkWidth());
        }
    } // createStrokes

  public void setOverallStyle(Color c, float width, int endCapType, int joinType)
  {
    // Clearing the cached fill makes prepareFillStroke rebuild it from the new width; the casing
    // stroke is not rebuilt here, so it keeps the width it was made with.
    overallFillStroke = null;
      bean.setOverallStyle(c, width, endCapType, joinType);
  }

  public void setCenterLineStyle(Color c, float width, float[] dash, float phase)
  {
    // Cleared first so a width of 0 or less leaves no center line.
    centerLineStroke = null;
      bean.setCenterLineStyle(c, width, dash, phase);

      // The stroke reads the values back from the model rather than the arguments, so whatever the
      // model stored is what gets drawn.
      if (width > 0)
          centerLineStroke = new BasicStroke(bean.getCenterLineWidth() ,
                                             bean.getCap(), bean.getJoin(), 1.0f,
                                             bean.getCenterLineDashPattern(), bean.getCenterLinePhase());
  }

  public void setParallelLineStyle(Color c, float width, float[] dash, float phase)
  {
    // Both strokes depend on the wing settings, so both are dropped; the fill is rebuilt lazily by
    // prepareFillStroke.
    parallelStroke = null;
    overallFillStroke = null;
      bean.setWingLineStyle(c, width, dash, phase);

    // The casing uses the overall line width in force at this call; a later setOverallStyle does
    // not rebuild it, so call that first.
    if (bean.getLineWidth() >0)
      parallelStroke = new BasicStroke(
        bean.getLineWidth() ,
                  // This is the overall width
        bean.getCap(),
        bean.getJoin(),
        1.0f, bean.getWingDashPattern(),
        bean.getWingPhase());
  }

  // Can return null for empty fill stroke
  private Stroke prepareFillStroke(StyleModifiers stymods)
  {
    // With modifiers a new stroke is built on each call from their pixel widths and is not cached;
    // for example modifier width 10 with wing 2 gives 6, while 4 with wing 2 gives 0 and returns
    // null.
    if (stymods != null && stymods instanceof LineStyleModifiers)
    {
      LineStyleModifiers lmods = (LineStyleModifiers) stymods;
      float w = lmods.getLineWidth() - 2 * lmods.getWingWidth();
      if (w > 0)
        return new BasicStroke(w, bean.getCap(), bean.getJoin(), 1.0f,
                               lmods.getWingDashPattern(), lmods.getWingPhase());
      else
        return null;
    }
    else
    {
      // Without modifiers the stroke is built once from the model and cached until a setter clears
      // it; a non-positive fill width returns null and caches nothing.
      if(overallFillStroke == null)
      {
        float w = bean.getLineWidth() - 2 * bean.getWingWidth();
        if (w>0)
        {
            overallFillStroke = new BasicStroke(w, bean.getCap(), bean.getJoin(), 1.0f,
                                                bean.getWingDashPattern(), bean.getWingPhase());
        }
        else return null;

      }
      return overallFillStroke;
    }
  }

  public void resetMarkerPatternStroke()
  {  //Should be called when markerPattern changes
      // Makes the next call to prepareMPStroke without modifiers rebuild the stroke from the
      // model.
      mpStroke = null;
  }

  private MarkerStroke prepareMPStroke(StyleModifiers stymods)
  {
    // With modifiers each call clones the pattern styles and applies only the positive sizes, so a
    // modifier width of 0 keeps each marker's own width.
    if (stymods != null && stymods instanceof LineStyleModifiers)
    {
      LineStyleModifiers lmods = (LineStyleModifiers) stymods;
      StyleMarker[] mkclones = cloneMPStyles();
      if (lmods.getMpWidth()>0 || lmods.getMpHeight()>0) {
        for (int i=0;i<mkclones.length;i++)
        {
          if (lmods.getMpWidth() > 0) mkclones[i].setDesiredWidth(lmods.getMpWidth());
          if (lmods.getMpHeight() > 0) mkclones[i].setDesiredHeight(lmods.getMpHeight());
        } // for
      }
      return new MarkerStroke(mkclones, lmods.getMpInterval(), lmods.getMpStartingOffset());
    }
    else
    {
      // Without modifiers the stroke is built once; if either dimension is set, both are applied,
      // so an unset dimension is passed on as -1.
      if(mpStroke == null)
      { 
        StyleMarker[] mkclones = cloneMPStyles();
        if (bean.getMpMarkerWidth()>0 || bean.getMpMarkerHeight()>0) {
        for (int i=0;i<mkclones.length;i++)
          {
          mkclones[i].setDesiredWidth((int)bean.getMpMarkerWidth());
          mkclones[i].setDesiredHeight((int)bean.getMpMarkerHeight());
          } // for
        }
        // The interval and starting offset are the model's raw numbers, which suits only
        // pixel-like units; other units arrive here through the modifiers branch.
        mpStroke = new MarkerStroke(mkclones, bean.getMpInterval(), bean.getMpStartingOffset());
      }
      return mpStroke;
    }
  }

    // clone each resolved marker pattern style
  private StyleMarker[] cloneMPStyles()
  {
    // Unresolved pattern styles give null rather than an empty array.
    if (mpMarkerStyles == null) return null;
    // Clones keep the desired sizes set by prepareMPStroke from changing the shared resolved
    // styles.
    StyleMarker[] markers = new StyleMarker[mpMarkerStyles.length];
    for (int i=0;i<mpMarkerStyles.length; i++)
      markers[i] = (StyleMarker)mpMarkerStyles[i].clone();
    return markers;
  }

  public void setHashMarkStyle(Color c, float width, float height, float gap)
  {
      // The stroke is rebuilt from the given width with no unit check, replacing any stroke
      // derived earlier.
      bean.setHashMarkStyle(c, width, height, gap);
      hashMarkStroke = new BasicStroke(width);
  }

    public StyleMarker getMarkerStyle()
    {
        return markerStyle;
    }

    /**
     * A style set here stays in place, because resolveStyles looks a name up only while
     * markerStyle is null.
     */
    public void setMarkerStyle(StyleMarker sty)
    {
        this.markerStyle = sty;
    }

    public StyleMarker[] getMarkerPatternStyles()
    {
        return mpMarkerStyles;
    }

    public void setMarkerPatternStyles(StyleMarker[] mks)
    {
        // The cached mpStroke is not cleared here, so resetMarkerPatternStroke must follow for the
        // new styles to be drawn through the cached path.
        mpMarkerStyles = mks;
    }

  public boolean hasParallelLine()
  {
    // Casing presence depends on the stroke, not on the model width, so a cased line with a
    // zero-width wing still counts.
    return parallelStroke != null;
  }

  public boolean hasCenterLine()
  {
    return centerLineStroke != null;
  }

  public boolean hasFill()
  {
    // A fill shows only when the overall width exceeds both wings; for example width 6 with wing 3
    // gives false.
    return bean.getFillColor() != null && bean.getLineWidth() > 2 * bean.getWingWidth();
  }

  public boolean supportCasedLine()
  {
    // All three are needed: the cased flag, a casing stroke, and a visible fill between the wings.
    return bean.isCased() && hasParallelLine() && hasFill();
  }

    private void readObject(ObjectInputStream stream)
  throws IOException, ClassNotFoundException
  {
    // Restores bean; the transient strokes and resolved marker styles come back null.
    stream.defaultReadObject();

    // re-initialize the transient strokes
    createStrokes();
  }

    /**
     * Returns the underlying line style model.
     */
    public StyleModel getModel(){
        // Returns the live model; editing it does not rebuild strokes until setModel is called
        // again.
        return bean;
    }

    public void setModel(StyleModel model){
        // Only a LineStyleModel fits, because every drawing method reads line-specific properties
        // from bean.
        if(!(model instanceof LineStyleModel))
            throw new IllegalArgumentException("Not a LineStyleModel instance .");
        
        bean = (LineStyleModel)model;
        // The strokes must follow the new model, or drawing would use widths from the previous
        // one.
        createStrokes();
    }
    

    ///////////////////////////Style implementation methods///////////////////////////

    public boolean resolveStyles(StyleCache sc, Hashtable dynaStyles){
        // Looks up only what is still unresolved, and returns false if any name is missing while
        // still resolving the rest.
        boolean res = true;
        // get marker
        String name = bean.getMarkerStyleName();
        if (name != null && markerStyle == null) {
          // Each found marker also resolves its own nested styles.
          markerStyle = (StyleMarker)Util.getStyle(name, sc, dynaStyles);
          if (markerStyle == null)
            res = false;
          else
            markerStyle.resolveStyles(sc, dynaStyles);
        }

        String[] names = bean.getMpMarkerStyles();
        // get marker list
        if (names != null && mpMarkerStyles == null) {
          // A pattern name that is not found leaves a null slot in the array at that position.
          mpMarkerStyles = new StyleMarker[names.length];
          for (int i=0;i<names.length;i++) {
            mpMarkerStyles[i] = (StyleMarker)Util.getStyle(names[i], sc, dynaStyles);
            if (mpMarkerStyles[i] == null)
              res = false;
            else
              mpMarkerStyles[i].resolveStyles(sc, dynaStyles);
          }
        }
        return res;
    }

    public boolean refreshResolvedStyles(StyleCache sc, Hashtable dynaStyles){
        // reset resolved Styles
      markerStyle = null;
      mpMarkerStyles = null;
      // The cached pattern stroke holds clones of the old styles, so it must go too.
      mpStroke = null;
    
        //re-resolve
        return resolveStyles(sc, dynaStyles);

    }
    
    ///////////////////////////Style application methods///////////////////////////

    public void apply(VisContext vc, Graphics2D g, float x, float y, StyleModifiers stymods)
        throws StyleNotApplicableException{
        // A line style has no meaning for a single point.
        throw new StyleNotApplicableException("cannot apply LINE style to a point");
    }

    public void apply(VisContext vc, Graphics2D g, Rectangle2D rect, StyleModifiers stymods)
        throws StyleNotApplicableException{
        
        // Draws a sample line across the middle of the rectangle, inset 5 on each side; a
        // rectangle from x 0 to 100 and y 0 to 20 gives a line from (5, 10) to (95, 10).
        GeneralPath gp = new GeneralPath();
        float sx = (float)(rect.getMinX() + 5);
        float sy = (float)rect.getCenterY();
        gp.moveTo(sx, sy);
        float ex = (float)(rect.getMaxX() - 5);
        float ey = sy;
        gp.lineTo(ex, ey);
        // Geometry type 2 is passed with no label, resolver or values, so only the line itself is
        // drawn.
        apply(vc, g, gp, 2, null, null, null, null, stymods);     
    }

    public void apply(VisContext vc, Graphics2D g, Shape shp, int gtype, StyleModifiers stymods)
        throws StyleNotApplicableException{
        apply(vc, g, shp, gtype, null, null, null, null, stymods);
    }
    
    public void apply(VisContext vc, Graphics2D g2, Shape shp, int gtype, String label, Point2D labelPoint,
                      ConflictResolver cr, Field[] values, StyleModifiers stymods)
        throws StyleNotApplicableException{

        // The order matters: the casing goes down first, the fill paints over its middle, then the
        // center line and markers go on top.
        casedFill1(vc, g2, shp, gtype, label, labelPoint, cr, values, stymods);
        casedFill2(vc, g2, shp, gtype, label, labelPoint, cr, values, stymods);
        casedFill3(vc, g2, shp, gtype, label, labelPoint, cr, values, stymods);
    }


    public void applyUTFGrid(VisContext vc, Graphics2D g2, Shape shp, int gtype, String label, Point2D labelPoint,
                      ConflictResolver cr, Field[] values, StyleModifiers stymods, Color color)
        throws StyleNotApplicableException{

        // The same three passes, each setting the graphics colour to the given color so the whole
        // feature paints in one solid colour.
        casedFill1UTFGrid(vc, g2, shp, gtype, label, labelPoint, cr, values, stymods, color);
        casedFill2UTFGrid(vc, g2, shp, gtype, label, labelPoint, cr, values, stymods, color);
        casedFill3UTFGrid(vc, g2, shp, gtype, label, labelPoint, cr, values, stymods, color);
    }

    
    public void apply(VisContext vc, Graphics2D g, Shape shp, int gtype, String label, Point2D labelPoint,
                      ConflictResolver cr, Field[] values, String[] styleColumns, StyleModifiers stymods)
        throws StyleNotApplicableException{
        
        // The style columns play no part in a line style, so this delegates to the plain apply.
        apply(vc, g, shp, gtype, label, labelPoint, cr, values, stymods);
    }

    public void apply(VisContext vc, Graphics2D g, Shape shp, int gtype,  String label, Point2D labelPoint,
                      ConflictResolver cr, Field[] values, String[] styleColumns, Style subStyle, 
                      String[] substyleColumns, String changeProperty, StyleModifiers stymods)
         throws StyleNotApplicableException{
         // The sub-style, its columns and the change property are ignored; only the line style is
         // drawn.
         apply(vc, g, shp, gtype, label, labelPoint, cr, values, stymods);         
    }
    
    
    public void applyUTFGrid(VisContext vc, Graphics2D g, Shape shp, int gtype,  String label, Point2D labelPoint,
                      ConflictResolver cr, Field[] values, String[] styleColumns, Style subStyle, 
                      String[] substyleColumns, String changeProperty, StyleModifiers stymods, Color color)
         throws StyleNotApplicableException{

         applyUTFGrid(vc, g, shp, gtype, label, labelPoint, cr, values, stymods, color);
    }

    public void casedFill1(VisContext vc, Graphics2D g2, Shape shp, int gtype, String label, Point2D labelPoint,
                           ConflictResolver cr, Field[] values, StyleModifiers stymods)
         throws StyleNotApplicableException{

         // Called only to fill the fill-stroke cache before casedFill2; the returned stroke is not
         // used here.
         prepareFillStroke(stymods);

         Stroke parstrk = parallelStroke;
         // A positive modifier line width replaces the cached casing stroke with one in converted
         // pixels.
         if (stymods != null && stymods instanceof LineStyleModifiers)
         {
           LineStyleModifiers lmods = (LineStyleModifiers) stymods;
           float w = lmods.getLineWidth();
           if (w > 0)
           {
             parstrk = new BasicStroke(w, bean.getCap(), bean.getJoin(), 1.0f,
                                       lmods.getWingDashPattern(), lmods.getWingPhase());
           }
         }

         // The wing colour is set on the graphics even when no casing is drawn, so it stays as the
         // current colour afterwards.
         if (bean.getWingColor() != null) {
           g2.setColor(bean.getWingColor());
         }
         // No casing is drawn without a wing colour, which covers the zero-width wing made for
         // cased lines.
         if (parstrk != null && bean.getWingColor() != null) {
           g2.setStroke(parstrk);
           RenderingUtils.smartDraw(shp, g2, vc);
         }
    }


    public void casedFill1UTFGrid(VisContext vc, Graphics2D g2, Shape shp, int gtype, String label, Point2D labelPoint,
                           ConflictResolver cr, Field[] values, StyleModifiers stymods, Color color)
         throws StyleNotApplicableException{

         // As in casedFill1, this only fills the cache; its result is not used.
         prepareFillStroke(stymods);
         Stroke parstrk = parallelStroke;

         if (stymods != null && stymods instanceof LineStyleModifiers)
         {
           LineStyleModifiers lmods = (LineStyleModifiers) stymods;
           float w = lmods.getLineWidth();
           if (w > 0)
           {
             parstrk = new BasicStroke(w, bean.getCap(), bean.getJoin(), 1.0f,
                                       lmods.getWingDashPattern(), lmods.getWingPhase());
           }
         }

         // The model's wing colour still decides whether the casing is drawn, so the grid marks
         // only casing that would be visible in normal drawing.
         if (parstrk != null && bean.getWingColor() != null) {
           g2.setColor(color);
           g2.setStroke(parstrk);
           RenderingUtils.smartDraw(shp, g2, vc);
         }
    }
    

    public void casedFill2(VisContext vc, Graphics2D g2, Shape shp, int gtype, String label, Point2D labelPoint,
                           ConflictResolver cr, Field[] values, StyleModifiers stymods)
         throws StyleNotApplicableException{

         // A null stroke means the fill width is zero or less, so nothing is painted between the
         // wings.
         Stroke fillstrk = prepareFillStroke(stymods);

         if (bean.getFillColor() != null && fillstrk != null)
         {
           g2.setColor(bean.getFillColor());
           g2.setStroke(fillstrk);
           RenderingUtils.smartDraw(shp, g2, vc);
         }

    }


    public void casedFill2UTFGrid(VisContext vc, Graphics2D g2, Shape shp, int gtype, String label, Point2D labelPoint,
                           ConflictResolver cr, Field[] values, StyleModifiers stymods, Color color)
         throws StyleNotApplicableException{

         Stroke fillstrk = prepareFillStroke(stymods);
         // The fill is painted in the given color, but only where a normal draw would paint a
         // fill.
         if (bean.getFillColor() != null && fillstrk != null)
         {
           g2.setColor(color);
           g2.setStroke(fillstrk);
           RenderingUtils.smartDraw(shp, g2, vc);
         }
    }

    
    public void casedFill3(VisContext vc, Graphics2D g2, Shape shp, int gtype, String label, Point2D labelPoint,
                           ConflictResolver cr, Field[] values, StyleModifiers stymods)
         throws StyleNotApplicableException{

          // Modifier strokes here use a miter limit of 10, while cached strokes use 1, so corner
          // joins may differ between pixel and converted styles.
          Stroke ctstrk = centerLineStroke;
          if (stymods != null && stymods instanceof LineStyleModifiers)
          {
            LineStyleModifiers lmods = (LineStyleModifiers) stymods;
            float w = lmods.getCenterLineWidth();
            if (w > 0)
            {
              ctstrk = new BasicStroke(w, bean.getCap(), bean.getJoin(), 10.0f,
                                       lmods.getCenterLineDashPattern(), lmods.getCenterLinePhase());
            }
          }

          // The colour comes from the center line colour; the dash pattern is whatever the model
          // or the modifiers supplied.
          if ( ctstrk != null)
          {
            g2.setColor( bean.getCenterLineColor());
            g2.setStroke(ctstrk);
            RenderingUtils.smartDraw(shp, g2, vc);
          }

          Stroke hmstrk = hashMarkStroke;
          if (stymods != null && stymods instanceof LineStyleModifiers)
          {
            LineStyleModifiers lmods = (LineStyleModifiers) stymods;
            // Modifiers always give a hash stroke, even with width 0, which BasicStroke draws as
            // its thinnest line.
            hmstrk = new BasicStroke(lmods.getHashMarkWidth());
          }

          // Gap and length come from the model unless modifiers are present, in which case the
          // converted pixel values replace both.
          if (bean.isHashMarkEnabled() && hmstrk != null)
          {
            float hmgap = bean.getHashMarkGap();
            float hmlength = bean.getHashMarkLength();
            if (stymods != null && stymods instanceof LineStyleModifiers)
            {
              hmgap = ((LineStyleModifiers) stymods).getHashMarkGap();
              hmlength = ((LineStyleModifiers) stymods).getHashMarkLength();
            }

            g2.setColor(bean.getHashMarkColor());
            g2.setStroke( hmstrk );
            ShapeUtil.drawHashmarksOnShape(g2, bean.getHashMarkColor(), shp, hmgap, hmlength);
          }

          // A marker is drawn only when the model names one and resolveStyles found it.
          if (bean.getMarkerStyleName() != null && markerStyle != null) {
            int realw = (int)bean.getMarkerWidth();
            int realh = (int)bean.getMarkerHeight();
            // Modifier sizes replace the model's marker sizes outright.
            if (stymods != null && stymods instanceof LineStyleModifiers) {
              realw = ((LineStyleModifiers) stymods).getMarkerWidth();
              realh = ((LineStyleModifiers) stymods).getMarkerHeight();
            }

            // Vertex placement needs both the multiple-marker flag and one of the two vertex
            // keywords; everything else goes to the fractional placement below.
            if(bean.isMultipleMarker() && (bean.getMultipleMarkerPosition().equalsIgnoreCase(LineStyleModel.MULTIMARKER_ALL_POINTS) || bean.getMultipleMarkerPosition().equalsIgnoreCase(LineStyleModel.MULTIMARKER_END_POINTS)))
            {
              //put markers at each point of the line
              double segpoints[] = ShapeUtil.lrSegmentPoints( shp);
              boolean all_points = true;
              if(bean.getMultipleMarkerPosition().equalsIgnoreCase(LineStyleModel.MULTIMARKER_END_POINTS))
                all_points = false;
              if (segpoints != null && segpoints.length > 0){
                // A clone keeps orientation and size changes off the shared resolved style.
                StyleMarker cloneMarker = (StyleMarker) markerStyle.clone();
                if (realw>0)
                  cloneMarker.setDesiredWidth(realw);
                if (realh>0)
                  cloneMarker.setDesiredHeight(realh);
                double firstx = 0, firsty = 0, lastx = 0, lasty = 0, dx = 0, dy = 0;
                for(int i=0;i< segpoints.length/4; i++){
                  if(i>0){
                    // When a segment starts away from where the previous one ended, the shape has
                    // a gap, so a marker marks the previous end before the orientation is updated.
                    if(segpoints[4*i] != lastx || segpoints[4*i+1] != lasty){
                      Rectangle2D sr = new Rectangle2D.Double(lastx + 0.5 - realw / 2, 
                          lasty + 0.5 - realh / 2,
                          realw, realh);
                      cloneMarker.apply(vc, g2, sr, null);
                    }
                  }else{
                    firstx = segpoints[4*i];
                    firsty = segpoints[4*i+1];
                  }
                  dx = segpoints[4*i+2] - segpoints[4*i];
                  dy = segpoints[4*i+3] - segpoints[4*i+1];

                  cloneMarker.setOrientation(dx, -dy, 0.0);
                  // All-points mode marks every segment start. End-points mode marks a start only
                  // when it differs from the previous end. For segments (5,5)-(15,5) and
                  // (15,5)-(15,15), end-points puts markers at (5,5) and (15,15), and all-points
                  // adds (15,5).
                  if(
                  (all_points) ||
                  (!all_points && (lastx!=segpoints[4*i] || lasty!=segpoints[4*i+1]))
                  ){
                    // The box is centred on the point using integer halving; a point (20, 30) with
                    // 9 by 9 markers gives a box at (16.5, 26.5), size 9 by 9.
                    Rectangle2D sr = new Rectangle2D.Double(segpoints[4*i] + 0.5 - realw / 2, 
                        segpoints[4*i+1] + 0.5 - realh / 2,
                        realw, realh);
                    cloneMarker.apply(vc, g2, sr, null);
                  }
                  lastx = segpoints[4*i+2];
                  lasty = segpoints[4*i+3];
                }
                // The last end is marked only when it differs from the first start, so a closed
                // ring does not get two markers at the same place.
                if(firstx != lastx || firsty != lasty){
                  Rectangle2D sr = new Rectangle2D.Double(lastx + 0.5 - realw / 2, 
                      lasty + 0.5 - realh / 2,
                      realw, realh);
                  cloneMarker.apply(vc, g2, sr, null);
                }
              }
            }
            else 
            if (realw < 0.75*ShapeUtil.lengthOf(shp) ) 
            {
                StyleMarker cloneMarker = (StyleMarker) markerStyle.clone();
                if (realw>0)
                  cloneMarker.setDesiredWidth(realw);
                if (realh>0)
                  cloneMarker.setDesiredHeight(realh);
                float[] pt = new float[2];
                // Steps from the position by the position itself while staying within 0 to 1. With
                // 0.25 and multiple markers, markers go at 0.25, 0.5, 0.75 and 1.0; without
                // multiple markers, only at 0.25.
                for(double dirpos = bean.getMarkerPosition(); (dirpos >=0 && dirpos<=1);dirpos += bean.getMarkerPosition()){
                  // lrPoint writes the point into pt and returns false when none is found; the
                  // marker's orientation comes from the segment that contains that point.
                  if (ShapeUtil.lrPoint(shp, dirpos, pt)) {
                    double segpoints[] = new double[4];
                    ShapeUtil.lrSegmentPoints( shp, dirpos, segpoints);
                    double dx = segpoints[2]-segpoints[0];
                    double dy = segpoints[3]-segpoints[1];
                    cloneMarker.setOrientation(dx, -dy, 0.0);
                    Rectangle2D sr = new Rectangle2D.Double(pt[0] + 0.5 - realw / 2, 
                                                            pt[1] + 0.5 - realh / 2,
                                                            realw, realh);
                    cloneMarker.apply(vc, g2, sr, null);
                  }
                  // The dirpos == 0 check also ends the loop when the position is 0, which would
                  // otherwise never advance.
                  if(!bean.isMultipleMarker() || dirpos==0 || dirpos==1)
                    break;
                }
            }
          }

          // Supports marker pattern
          if (bean.getMpMarkerStyles() != null) {
            // Modifiers give a fresh stroke in converted pixels; without them the cached model
            // stroke is used.
            MarkerStroke mstk = prepareMPStroke(stymods);
            if (mstk != null)
            {
              try
              {
                // Any exception while placing or drawing the pattern is printed to standard error
                // and swallowed, so apply still returns normally.
                MarkerStroke.MarkerPosition[] mps = mstk.placeMarkers(shp, vc);
                mstk.drawMarkers(g2, mps);
              }
              catch (Exception ex) { ex.printStackTrace(System.err); }
            }
          }

    }


    public void casedFill3UTFGrid(VisContext vc, Graphics2D g2, Shape shp, int gtype, String label, Point2D labelPoint,
                           ConflictResolver cr, Field[] values, StyleModifiers stymods, Color color)
         throws StyleNotApplicableException{

          // Follows casedFill3 step by step, but every pass paints in the given color instead of
          // the model colours.
          Stroke ctstrk = centerLineStroke;
          if (stymods != null && stymods instanceof LineStyleModifiers)
          {
            LineStyleModifiers lmods = (LineStyleModifiers) stymods;
            float w = lmods.getCenterLineWidth();
            if (w > 0)
            {
              ctstrk = new BasicStroke(w, bean.getCap(), bean.getJoin(), 10.0f,
                                       lmods.getCenterLineDashPattern(), lmods.getCenterLinePhase());
            }
          }

          if ( ctstrk != null)
          {
            g2.setColor(color);
            g2.setStroke(ctstrk);
            RenderingUtils.smartDraw(shp, g2, vc);
          }

          Stroke hmstrk = hashMarkStroke;
          if (stymods != null && stymods instanceof LineStyleModifiers)
          {
            LineStyleModifiers lmods = (LineStyleModifiers) stymods;
            hmstrk = new BasicStroke(lmods.getHashMarkWidth());
          }

          if (bean.isHashMarkEnabled() && hmstrk != null)
          {
            float hmgap = bean.getHashMarkGap();
            float hmlength = bean.getHashMarkLength();
            if (stymods != null && stymods instanceof LineStyleModifiers)
            {
              hmgap = ((LineStyleModifiers) stymods).getHashMarkGap();
              hmlength = ((LineStyleModifiers) stymods).getHashMarkLength();
            }

            g2.setColor(color);
            g2.setStroke( hmstrk );
            // The model's hash colour and the given color are both passed on to the grid drawing
            // routine.
            ShapeUtil.drawHashmarksOnShapeUTFGrid(g2, bean.getHashMarkColor(), shp, hmgap, hmlength, color);
          }

          if (bean.getMarkerStyleName() != null && markerStyle != null) {
            int realw = (int)bean.getMarkerWidth();
            int realh = (int)bean.getMarkerHeight();
            if (stymods != null && stymods instanceof LineStyleModifiers) {
              realw = ((LineStyleModifiers) stymods).getMarkerWidth();
              realh = ((LineStyleModifiers) stymods).getMarkerHeight();
            }

            if(bean.isMultipleMarker() && (bean.getMultipleMarkerPosition().equalsIgnoreCase(LineStyleModel.MULTIMARKER_ALL_POINTS) || bean.getMultipleMarkerPosition().equalsIgnoreCase(LineStyleModel.MULTIMARKER_END_POINTS)))
            {
              //put markers at each point of the line
              double segpoints[] = ShapeUtil.lrSegmentPoints( shp);
              boolean all_points = true;
              if(bean.getMultipleMarkerPosition().equalsIgnoreCase(LineStyleModel.MULTIMARKER_END_POINTS))
                all_points = false;
              if (segpoints != null && segpoints.length > 0){
                StyleMarker cloneMarker = (StyleMarker) markerStyle.clone();
                if (realw>0)
                  cloneMarker.setDesiredWidth(realw);
                if (realh>0)
                  cloneMarker.setDesiredHeight(realh);
                double firstx = 0, firsty = 0, lastx = 0, lasty = 0, dx = 0, dy = 0;
                for(int i=0;i< segpoints.length/4; i++){
                  if(i>0){
                    if(segpoints[4*i] != lastx || segpoints[4*i+1] != lasty){
                      Rectangle2D sr = new Rectangle2D.Double(lastx + 0.5 - realw / 2, 
                          lasty + 0.5 - realh / 2,
                          realw, realh);
                      // Vertex markers use the same gap, start and end rules as casedFill3,
                      // painted through the marker's grid method.
                      cloneMarker.applyUTFGrid(vc, g2, sr, null, color);
                    }
                  }else{
                    firstx = segpoints[4*i];
                    firsty = segpoints[4*i+1];
                  }
                  dx = segpoints[4*i+2] - segpoints[4*i];
                  dy = segpoints[4*i+3] - segpoints[4*i+1];

                  cloneMarker.setOrientation(dx, -dy, 0.0);
                  if(
                  (all_points) ||
                  (!all_points && (lastx!=segpoints[4*i] || lasty!=segpoints[4*i+1]))
                  ){
                    Rectangle2D sr = new Rectangle2D.Double(segpoints[4*i] + 0.5 - realw / 2, 
                        segpoints[4*i+1] + 0.5 - realh / 2,
                        realw, realh);
                    cloneMarker.applyUTFGrid(vc, g2, sr, null, color);
                  }
                  lastx = segpoints[4*i+2];
                  lasty = segpoints[4*i+3];
                }
                if(firstx != lastx || firsty != lasty){
                  Rectangle2D sr = new Rectangle2D.Double(lastx + 0.5 - realw / 2, 
                      lasty + 0.5 - realh / 2,
                      realw, realh);
                  cloneMarker.applyUTFGrid(vc, g2, sr, null, color);
                }
              }
            }
            else 
            if (realw < 0.75*ShapeUtil.lengthOf(shp) ) 
            {
                StyleMarker cloneMarker = (StyleMarker) markerStyle.clone();
                if (realw>0)
                  cloneMarker.setDesiredWidth(realw);
                if (realh>0)
                  cloneMarker.setDesiredHeight(realh);
                float[] pt = new float[2];
                for(double dirpos = bean.getMarkerPosition(); (dirpos >=0 && dirpos<=1);dirpos += bean.getMarkerPosition()){
                  if (ShapeUtil.lrPoint(shp, dirpos, pt)) {
                    double segpoints[] = new double[4];
                    ShapeUtil.lrSegmentPoints( shp, dirpos, segpoints);
                    double dx = segpoints[2]-segpoints[0];
                    double dy = segpoints[3]-segpoints[1];
                    cloneMarker.setOrientation(dx, -dy, 0.0);
                    Rectangle2D sr = new Rectangle2D.Double(pt[0] + 0.5 - realw / 2, 
                                                            pt[1] + 0.5 - realh / 2,
                                                            realw, realh);
                    cloneMarker.applyUTFGrid(vc, g2, sr, null, color);
                  }
                  // Ends after one marker unless multiple markers are on, and always at the ends 0
                  // and 1.
                  if(!bean.isMultipleMarker() || dirpos==0 || dirpos==1)
                    break;
                }
            }
          }

          // Supports marker pattern
          if (bean.getMpMarkerStyles() != null) {
            MarkerStroke mstk = prepareMPStroke(stymods);
            if (mstk != null)
            {
              try
              {
                // Failures are printed and swallowed, just as in normal drawing.
                MarkerStroke.MarkerPosition[] mps = mstk.placeMarkers(shp, vc);
                mstk.drawMarkersUTFGrid(g2, mps, color);
              }
              catch (Exception ex) { ex.printStackTrace(System.err); }
            }
          }

    }    
    
    public Object getPropertyValue(String propertyType) 
    {
      // Returns null for every property type.
      return null;
    }
    
    public StyleModifiers convertToPixelSize(VisContext vc)
    {
      // When every size is already pixel-like there is nothing to convert, and null tells the
      // drawing methods to use the cached strokes.
      if (bean.getLineWidthSize().isPixelUnit() && bean.getCenterLineWidthSize().isPixelUnit() &&
          isPixelUnit(bean.getCenterLineDashPatternUnit()) && isPixelUnit(bean.getWingDashPatternUnit()) &&
          bean.getWingWidthSize().isPixelUnit() && isPixelUnit(bean.getHashMarkUnit()) &&
          bean.getMarkerSize2DDef().isPixelUnit() && bean.getMpStartingOffsetSize().isPixelUnit() &&
          bean.getMpIntervalSize().isPixelUnit() && bean.getMpMarkerSize().isPixelUnit())
      {
        return null;
      }
      LineStyleModifiers lnmods = new LineStyleModifiers();
      // Without a context, at full extent, or with a zero-size query window there is no
      // ground-to-pixel ratio, so only pixel values are copied and the rest keep the modifier
      // defaults.
      if (vc ==  null || Util.isFullExtent(vc.getQueryWindow().getMinX(), 
                                           vc.getQueryWindow().getMinY(),
                                           vc.getQueryWindow().getMaxX(), 
                                           vc.getQueryWindow().getMaxY()) 
          || vc.getQueryWindow().getWidth() == 0 || vc.getQueryWindow().getHeight() == 0)
      {
        // no conversion can be done w/o pixel length
        SizeDefinition blwidth = bean.getLineWidthSize();
        if (blwidth.isPixelUnit())
          lnmods.setLineWidth((float)blwidth.getValue());
        SizeDefinition clwidth = bean.getCenterLineWidthSize();
        if (clwidth.isPixelUnit())
          lnmods.setCenterLineWidth((float)clwidth.getValue());
        // A ground-unit line width left below the center width is raised to four more than it;
        // center width 3 gives 7.
        if (!blwidth.isPixelUnit() && lnmods.getLineWidth() < lnmods.getCenterLineWidth())
          lnmods.setLineWidth(lnmods.getCenterLineWidth()+4); // base line at least two pixels wider on each side

        float[] dash = bean.getCenterLineDashPattern(); 
        if (dash != null && dash.length>0)
        {
          String cldunit = bean.getCenterLineDashPatternUnit();
          if (isPixelUnit(cldunit))
          {
            // The pattern is copied into a new array so the modifiers do not share the model's
            // array.
            float[] dashmod = new float[dash.length];
            for(int i=0;i<dash.length;i++)
              dashmod[i] = dash[i];
            lnmods.setCenterLineDashPattern(dashmod);
          }
        }
        
        dash = bean.getWingDashPattern();
        if (dash != null && dash.length>0)
        {
          String wldunit = bean.getWingDashPatternUnit();
          if (isPixelUnit(wldunit))
          {
            float[] dashmod = new float[dash.length];
            for(int i=0;i<dash.length;i++)
              dashmod[i] = dash[i];
            lnmods.setWingDashPattern(dashmod);
          }
        }
        
        SizeDefinition wlwidth = bean.getWingWidthSize();
        // A ground-unit wing that is non-zero becomes 1 pixel, keeping the casing visible without
        // a scale.
        if (wlwidth.isPixelUnit())
          lnmods.setWingWidth((float)wlwidth.getValue());
        else if (wlwidth.getValue() != 0)
          lnmods.setWingWidth(1);
        lnmods.setWingPhase(bean.getWingPhase());
        
        // A ground-unit line width is kept wider than the wing; wing 1 makes it 5.
        if (!blwidth.isPixelUnit() && lnmods.getLineWidth() <= lnmods.getWingWidth())
          lnmods.setLineWidth(lnmods.getWingWidth()+4); // base line at least two pixels wider on each side

        String hmunit = bean.getHashMarkUnit();
        if (isPixelUnit(hmunit))
        {
          lnmods.setHashMarkGap(bean.getHashMarkGap());
          lnmods.setHashMarkLength(bean.getHashMarkLength());
          lnmods.setHashMarkWidth(bean.getHashMarkWidth());
        }

        SizeDefinition2D msize = bean.getMarkerSize2DDef();
        if (msize.isPixelUnit())
        {
          lnmods.setMarkerWidth((int)bean.getMarkerWidth());
          lnmods.setMarkerHeight((int)bean.getMarkerHeight());
        }

        SizeDefinition mpoff = bean.getMpStartingOffsetSize();
        if (mpoff.isPixelUnit())
          lnmods.setMpStartingOffset((float)mpoff.getValue());
        SizeDefinition mpintv = bean.getMpIntervalSize();
        if (mpintv.isPixelUnit())
          lnmods.setMpInterval((float)mpintv.getValue());

        SizeDefinition2D mpsize = bean.getMpMarkerSize();
        if (mpsize.isPixelUnit())
        {
          lnmods.setMpWidth((int)bean.getMpMarkerWidth());
          lnmods.setMpHeight((int)bean.getMpMarkerHeight());
        }        
      }
      else
      {
        Rectangle2D devW = vc.getDeviceWindow();
        Rectangle2D queW = vc.getQueryWindow();
        // The pixel size is query-window units per device pixel; a query height of 1000 over 500
        // device pixels gives 2 units per pixel.
        double pixelX = queW.getWidth() / devW.getWidth();

        double pixelY = queW.getHeight() / devW.getHeight();
        // pixelX is overwritten, so both axes use the vertical scale.
        pixelX = pixelY;  // use the vertical pixel size for both axes
        // A width that converts to zero or less is stored as 0, which turns off the modifier
        // strokes that test for w > 0.
        double v = getPixelValue(bean.getLineWidthSize(), pixelY, vc);
        if (v > 0)
        {
          lnmods.setLineWidth((float)v);
        }
        else
        {
          lnmods.setLineWidth(0);
        }

        v = getPixelValue(bean.getCenterLineWidthSize(), pixelY, vc);
        if (v > 0)
        {
          lnmods.setCenterLineWidth((float)v);
        }
        else
        {
          lnmods.setCenterLineWidth(0);
        }

        float[] dash = bean.getCenterLineDashPattern(); 
        if (dash != null && dash.length>0)
        {
          // Dash entries in ground units are converted one by one; any that convert to zero or
          // less stay 0 from the array's initial values.
          float[] dashmod = new float[dash.length];        
          String cldunit = bean.getCenterLineDashPatternUnit();
          if (isPixelUnit(cldunit))
          {
            for(int i=0;i<dash.length;i++)
              dashmod[i] = dash[i];
            lnmods.setCenterLineDashPattern(dashmod);
          }
          else
          {
            for(int i=0;i<dash.length;i++)
            {
              v = getPixelValue(new SizeDefinition(dash[i], cldunit), pixelX, vc);
              if (v > 0)
              {
                dashmod[i] = (float)v;
              }
            }
            lnmods.setCenterLineDashPattern(dashmod);
          }
        }
        
        dash = bean.getWingDashPattern();
        if (dash != null && dash.length>0)
        {
          String wldunit = bean.getWingDashPatternUnit();
          float[] dashmod = new float[dash.length];        
          if (isPixelUnit(wldunit))
          {
            for(int i=0;i<dash.length;i++)
              dashmod[i] = dash[i];
            lnmods.setWingDashPattern(dashmod);
          }
          else
          {
            for(int i=0;i<dash.length;i++)
            {          
              v = getPixelValue(new SizeDefinition(dash[i], wldunit), pixelX, vc);
              if (v > 0)
              {
                dashmod[i] = (float)v;                
              }
            }
            lnmods.setWingDashPattern(dashmod);
          }
        }
        
        // The wing width is set only when it converts to a positive value; otherwise the modifier
        // default stays.
        v = getPixelValue(bean.getWingWidthSize(), pixelY, vc);
        if (v > 0)
          lnmods.setWingWidth((float)v);
        lnmods.setWingPhase(bean.getWingPhase());

        String hmunit = bean.getHashMarkUnit();
        if (isPixelUnit(hmunit))
        {
          lnmods.setHashMarkGap(bean.getHashMarkGap());
          lnmods.setHashMarkLength(bean.getHashMarkLength());
          lnmods.setHashMarkWidth(bean.getHashMarkWidth());
        }
        else
        {
          // The gap and width are converted with pixelX and the length with pixelY; these are
          // equal here because pixelX was set to pixelY.
          v = getPixelValue(new SizeDefinition(bean.getHashMarkGap(), hmunit), pixelX, vc);
          if (v > 0)
            lnmods.setHashMarkGap((float)v);
          v = getPixelValue(new SizeDefinition(bean.getHashMarkLength(), hmunit), pixelY, vc);
          if (v > 0)
            lnmods.setHashMarkLength((float)v);
          v = getPixelValue(new SizeDefinition(bean.getHashMarkWidth(), hmunit), pixelX, vc);
          if (v > 0)
            lnmods.setHashMarkWidth((float)v);
        }

        // even if its pixel, it may be too big
        v = getPixelValue(new SizeDefinition(bean.getMarkerWidth(), bean.getMarkerSizeUnit()), pixelX, vc);
        if (v > 0)
          lnmods.setMarkerWidth((int)v);
        v = getPixelValue(new SizeDefinition(bean.getMarkerHeight(), bean.getMarkerSizeUnit()), pixelY, vc);
        if (v > 0)
          lnmods.setMarkerHeight((int)v);

        // Offset and interval are set only when they convert to a positive value.
        v = getPixelValue(bean.getMpStartingOffsetSize(), pixelX, vc);

        if (v > 0)
          lnmods.setMpStartingOffset((float)v);

        v = getPixelValue(bean.getMpIntervalSize(), pixelX, vc);
        if (v > 0)
          lnmods.setMpInterval((float)v);

        // even if its pixel, it may be too big
        v = getPixelValue(new SizeDefinition(bean.getMpMarkerWidth(), bean.getMpMarkerUnit()), pixelX, vc);
        if (v > 0)
          lnmods.setMpWidth((int)v);
        v = getPixelValue(new SizeDefinition(bean.getMpMarkerHeight(), bean.getMpMarkerUnit()), pixelY, vc);
        if (v > 0)
          lnmods.setMpHeight((int)v);
      }
      return lnmods;
    }
    
    // Helper
    private double getPixelValue(SizeDefinition value, double pixelSize, VisContext vc)
    {
      Double convFactor = null;
      // The conversion factor is looked up by unit name; a unit the SRS does not know gives null,
      // and 0 is returned below.
      if (value.getUnit() != null)
      {
        convFactor = SRS.getDistanceConversionFactor(value.getUnit());
      }
      // SizeDefinition's own pixel test decides here; the private isPixelUnit helper is not used
      // in this method.
      if (value.isPixelUnit())
        return value.getValue();
      else if (convFactor != null)
      {
        double cv = value.getValue()*convFactor;
        // For a geodetic SRS the converted distance goes through SphereCG.convertRadius with
        // origin arguments before it is divided by the pixel size.
        if (vc.getSrs() != null && vc.getSrs().isGeodetic())
        {
          double dgw = SphereCG.convertRadius(0, 0, cv);
          return dgw/pixelSize + 0.5;
        }
        else
        {
          // Adding 0.5 rounds only when callers cast to int: 11 units at 2 per pixel gives 6.0 and
          // casts to 6, while float widths keep the fraction, so 10 at 2 per pixel gives 5.5.
          return cv/pixelSize + 0.5; // round to the nearest pixel
        }
      }
      else return 0;
    }
    
    // Check for values that can be directly applied as pixel values
    private boolean isPixelUnit(String unit)
    {
      // A missing unit, px and pt all count as pixels, so pt values are used with no scaling.
      if (unit == null || unit.equalsIgnoreCase("px") || unit.equalsIgnoreCase("pt"))
        return true;
      else return false;
    }
    
} // StyleLine
