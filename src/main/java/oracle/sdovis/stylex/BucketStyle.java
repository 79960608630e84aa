/*
 * Maps a feature's attribute value to one bucket of a series and draws the feature with that
 * bucket's render style, or with the series default style when no bucket matches. The series lives
 * in a BucketStyleModel and is filled either by the add and link methods or by fetchBuckets from
 * an XML Buckets element. Bucket style names must then be turned into Style objects by
 * resolveStyles, because choosing and drawing read only the resolved objects. convertToPixelSize
 * builds an AdvancedStyleModifiers keyed by upper-cased style name, an underscore and the bucket
 * index, and chooseRenderStyle looks modifiers up with the same key when a value is drawn. Drawing
 * entry points either draw at once, hand cased lines to the VisContext's CasedLineHelper, recolour
 * a base style from a second bucket style, or write UTFGrid output with a given colour; the
 * rectangle variant draws a legend of every bucket.
 */
package oracle.sdovis.stylex;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Logger;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.LabelingHints;
import oracle.mapviewer.share.RenderingRule;
import oracle.mapviewer.share.style.LineStyleModel;
import oracle.mapviewer.share.style.MarkerStyleModel;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mapviewer.share.style.TextStyleModel;
import oracle.mapviewer.share.stylex.AbstractBucketStyleModel;
import oracle.mapviewer.share.stylex.Bucket;
import oracle.mapviewer.share.stylex.BucketSeries;
import oracle.mapviewer.share.stylex.BucketStyleModel;
import oracle.mapviewer.share.stylex.CollectionBucket;
import oracle.mapviewer.share.stylex.PieChartStyleModel;
import oracle.mapviewer.share.stylex.RangedBucket;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.CasedLineHelper;
import oracle.sdovis.DataException;
import oracle.sdovis.StyleCache;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.VisContext;
import oracle.sdovis.style.MarkerStyleModifiers;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleArea;
import oracle.sdovis.style.StyleColor;
import oracle.sdovis.style.StyleException;
import oracle.sdovis.style.StyleLine;
import oracle.sdovis.style.StyleMarker;
import oracle.sdovis.style.StyleModifiers;
import oracle.sdovis.style.StyleNotApplicableException;
import oracle.sdovis.style.StyleTable;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.util.ConflictResolver;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * When this object is also a VariableMarkerStyle or VariablePieChartStyle, getMaxLegendWidth,
 * convertToPixelSize and chooseRenderStyle build modifier keys from the base marker name or the
 * literal PIECHART instead of each bucket's render style name.
 */
public class BucketStyle implements AdvancedStyle
{
  private static Logger log = LogFactory.getLogger( LogFactory.LoggerEnum.SDOVIS );     
  public static final int EQUALRANGED = 1;
  public static final int RANGEDBUCKET = 2;
  public static final int COLLECTIONBUCKET = 3;

  // used to measure label strings when no Graphics2D is given
  private static FontRenderContext frc = new FontRenderContext( null, true, false );

  /**
   * Holds the bucket series and its default styles; every bucket query and lookup in this class
   * goes through it, and clone replaces it with a cloned model.
   */
  protected AbstractBucketStyleModel bean;
  double equalRangeMin = 0.0;
  double equalRangeMax = 0.0;
  // true when any bucket render style is a line style supporting cased lines
  private boolean hasCasedLineStyles = false;


  /**
   * Constructs a bucket style object.
   */
  public BucketStyle()
  {
    // Starts from a new BucketStyleModel whose series addBucket, linkStyleToBucket and
    // setDefaultStyle then fill.
    bean = new BucketStyleModel();
  }

  /**
   * Constructs a bucket style object.
   */
  public BucketStyle( BucketSeries bkts )
  {
    // Wraps the given series in a new BucketStyleModel, so later changes made through this style
    // are made on that series.
    bean = new BucketStyleModel( bkts );
  }

  /**
   * Creates an instance of the bucket style.
   */
  public BucketStyle(StyleModel model) {
    // setModel throws IllegalArgumentException for any model that is not a BucketStyleModel, so
    // construction fails for such a model.
    setModel(model);
  }

  /**
   * Constructs a bucket style object from an xml definition.
   */
  public BucketStyle( Document doc ) throws StyleException
  {
    // A fresh model is created first so that fetchBuckets can fill its existing series in place.
    bean = new BucketStyleModel();

    try
    {
      // Walks AdvancedStyle, then BucketStyle, then Buckets; the Buckets element carries the
      // attributes and children that fetchBuckets reads.
      Node aNode = XMLDOMParser.getSubElement( doc, "AdvancedStyle" );
      aNode = XMLDOMParser.getSubElement( aNode, "BucketStyle" );
      aNode = XMLDOMParser.getSubElement( aNode, "Buckets" );
      fetchBuckets( aNode, bean.getBucketSeries() );
      return;
    } 
    catch ( Exception exc )
    {
      // Every failure, whether a missing element, an unparsable number or a null text node,
      // becomes the same StyleException, and the original exception is not attached.
      throw new StyleException( "Invalid Bucket style definition." );
    }
  }

  public Object clone()
  {
    try
    {
      // super.clone copies fields shallowly, so the clone would share bean without the next line.
      BucketStyle sty = (BucketStyle)super.clone();
      // Giving the copy a cloned model means bucket or default-style changes on one object do not
      // reach the other; setModel also limits this to BucketStyleModel instances.
      sty.setModel( (StyleModel)bean.clone() );

      return sty;
    } 
    catch ( CloneNotSupportedException e )
    {
      throw new InternalError( e.toString() );
    }
  }

  public String getDefinition()
  {
    // The XML comes entirely from the model, so it reflects the buckets and names stored there
    // rather than any resolved Style objects.
    return bean.toXMLString();
  }

  /**
   * Sets the default style for the BucketStyle series.
   */
  public void setDefaultStyleName( String defStyle )
  {
    bean.getBucketSeries().setDefaultRenderStyleName( defStyle );
    // Clearing the resolved object makes the next resolveStyles look the new name up, because it
    // only fetches a default style while the object is null.
    bean.getBucketSeries().setDefaultRenderStyle( null );
  }

  /**
   * Sets the default style for the BucketStyle series.
   */
  public void setDefaultStyle( Style sty )
  {
    // With the name cleared, convertToPixelSize logs a warning and stores no default-style
    // modifiers for a default set this way.
    bean.getBucketSeries().setDefaultRenderStyleName( null );
    bean.getBucketSeries().setDefaultRenderStyle( sty );
  }

  public Style getDefaultStyle()
  {
    return (Style)bean.getBucketSeries().getDefaultRenderStyle();
  }

  public String getDefaultStyleName()
  {
    return bean.getBucketSeries().getDefaultRenderStyleName();
  }

  /**
   * Reads in bucket info from XML node and stores in BucketSeries object.
   */
  public static BucketSeries fetchBuckets( Node elem, BucketSeries buckets )
  {
    /* If elem has child nodes, they define ranged or collection buckets;
     * otherwise equal-ranged buckets are set up from the nbuckets, low
     * and high attributes.
     */
    boolean equalranged = false;

    // A null child list and an empty child list both lead to the equal-ranged branch below.
    ArrayList nl = XMLDOMParser.getRealChildNodes( elem );
    int nBuckets = 0;
    Node aNode = null;
    if ( nl != null )
    {
      nBuckets = nl.size();
    } 
    else
    {
      nBuckets = 0;
    }

    if ( nBuckets == 0 )
    {       // equal ranged bucket 
      equalranged = true;
      // Only the equal-ranged form needs nbuckets; a missing or non-numeric attribute throws
      // NumberFormatException out of this method.
      nBuckets = Integer.parseInt( XMLDOMParser.getAttribute( elem, "nbuckets" ) );
    }

    if ( buckets == null )
    {
      buckets = new BucketSeries();
    } else
    {
      // A reused series is emptied first so parsing again replaces its buckets instead of
      // appending to them.
      buckets.removeAll();
    }

    // The default style name is set only when the attribute is present and non-empty; otherwise
    // this method leaves the series' default name as it was.
    String defStyleName = XMLDOMParser.getAttribute( elem, "default_style" );
    if ( defStyleName != null && defStyleName.length() > 0)
    {
      buckets.setDefaultRenderStyleName( defStyleName );
    }

    String defLabelStyleName = XMLDOMParser.getAttribute( elem, "default_label_style" );
    if ( defLabelStyleName != null && defLabelStyleName.length() > 0 )
    {
      buckets.setDefaultLabelStyleName( defLabelStyleName );
    }

    if ( equalranged )
    {       // equal ranged bucket 
      // we also assume that data values are of type double (numeric)
      double low = Double.parseDouble( XMLDOMParser.getAttribute( elem, "low" ) );
      // Both bounds are parsed as doubles; a missing or bad low or high attribute throws here.
      double high = Double.parseDouble( XMLDOMParser.getAttribute( elem, "high" ) );
      String stylenames = XMLDOMParser.getAttribute( elem, "styles" );

      // The loops below fetch buckets by the decimal index string, so they rely on the buckets set
      // up here having ids "0", "1" and so on in order; for styles "A,B,C" bucket "0" gets A, "1"
      // gets B and "2" gets C.
      buckets.setupEqualRangedBuckets( low, high, nBuckets );
      if ( stylenames != null && stylenames.length() > 0 )
      {
        // process stylenames
        ArrayList al = Util.splitBy( stylenames, "," );
        // The comma-separated names are assigned by position, so the nth name goes to the nth
        // bucket.
        String styleNames[] = (String[])al.toArray( new String[al.size()] );

        // now style them
        for ( int i = 0; i < styleNames.length; i++ )
        {
          buckets.getBucketById( "" + i ).setRenderStyleName( styleNames[i] );
        }
      }

      stylenames = XMLDOMParser.getAttribute( elem, "label_styles" );
      if ( stylenames != null && stylenames.length() > 0 )
      {
        // process stylenames
        ArrayList al = Util.splitBy( stylenames, "," );
        String styleNames[] = (String[])al.toArray( new String[al.size()] );

        // now set label styles to buckets
        for ( int i = 0; i < styleNames.length; i++ )
        {
          // Label style names are matched to buckets by position, in the same way as the render
          // style names.
          buckets.getBucketById( "" + i ).setLabelStyleName( styleNames[i] );
        }
      }
      buckets.setScheme( RANGEDBUCKET );
    } 
    else
    {
      buckets.setScheme( EQUALRANGED );
      // The loop index counts every child element, so ids follow child position; children
      // RangedBucket, Other, CollectionBucket produce ids "0" and "2", and the unrecognised
      // element is skipped.
      for ( int i = 0; i < nBuckets; i++ )
      {
        Node e = (Node)nl.get( i );
        // Element names are matched without regard to case.
        if ( e.getNodeName().equalsIgnoreCase( "RangedBucket" ) )
        {
          String label = XMLDOMParser.getAttribute( e, "label" );
          Field low = null, high = null;
          String lowstr = XMLDOMParser.getAttribute( e, "low" );
          // Each bound is optional; an absent or empty attribute leaves that bound as a null Field
          // in the RangedBucket.
          if (lowstr != null && lowstr.length() > 0) 
            low = new Field(Double.parseDouble(lowstr));
          String highstr = XMLDOMParser.getAttribute( e, "high" );
          if (highstr != null && highstr.length() > 0) 
            high = new Field(Double.parseDouble(highstr));
          // Ranged bucket bounds are always parsed as doubles, whatever the data type of the
          // attribute being bucketed.
          RangedBucket rb = new RangedBucket( ""+i, low, high );
          if ( label != null && label.length() > 0 )
            rb.setBucketLabel( label );
          // The bucket is added before its style names are set; the names are set on the same
          // object, so they still appear in the series.
          buckets.add( rb );
          String stystr = XMLDOMParser.getAttribute( e, "style" );
          if (stystr !=null && stystr.length()>0) 
          { 
            rb.setRenderStyleName( stystr );
          }
          stystr = XMLDOMParser.getAttribute( e, "label_style" );
          if ( stystr != null && stystr.length() > 0 )
          {
            rb.setLabelStyleName( stystr );
          }
        } 
        else if ( e.getNodeName().equalsIgnoreCase( "CollectionBucket" ) )
        {
          String label = XMLDOMParser.getAttribute( e, "label" );
          String delim = XMLDOMParser.getAttribute( e, "delimiter" );
          String type = XMLDOMParser.getAttribute( e, "type" );
          boolean keepWS = false;
          // Only the text TRUE, in any case, turns whitespace keeping on; any other value, or
          // none, keeps the default of trimming.
          String keepWS_ = XMLDOMParser.getAttribute( e, "keep_white_space" );
          if (keepWS_ != null && keepWS_.length() > 0) 
          {
            if ("TRUE".equalsIgnoreCase(keepWS_)) {
              keepWS = true;
            }
          }
          // by default, white space's regarded insignificant.
          if ( delim == null || delim.length() == 0 )
            delim = ",";

          // The values are the text of the first child node, read as a single string; an element
          // with no child makes getNodeValue fail, and the constructor reports that as an invalid
          // definition.
          aNode = e.getFirstChild();
          String els = 
            keepWS ? aNode.getNodeValue() : aNode.getNodeValue().trim();
          // Values are split on the delimiter attribute, or on a comma when it is absent.
          ArrayList al = Util.splitBy(els, delim);

          ArrayList al2 = new ArrayList( al.size() );
          // If splitting yields nothing, the whole text becomes the single value in the else
          // branch.
          if ( al.size() > 0 )
          {
            String sv;
            for ( int k = 0; k < al.size(); k++ )
            {
              sv = keepWS ? (String)al.get( k ) : ((String)al.get( k )).trim();
              // A value that starts with #DEFAULT# in any case is reduced to exactly #DEFAULT#;
              // for example "#default#x" becomes "#DEFAULT#".
              if ( sv.toUpperCase().indexOf( "#DEFAULT#" ) == 0 )
                sv = "#DEFAULT#";

              // Each value becomes a Field of the type named by the type attribute, which may be
              // absent.
              al2.add( Field.createField( sv, type ) );
            }
          } 
          else
          {
            String sv = els;
            if ( sv.toUpperCase().indexOf( "#DEFAULT#" ) == 0 )
              sv = "#DEFAULT#";

            al2.add( Field.createField( sv, type ) );
          }

          // The collected values form a CollectionBucket whose id is the child's position string.
          CollectionBucket cb = new CollectionBucket( ""+i, al2 );
          if ( label != null && label.length() > 0 )
            cb.setBucketLabel( label );
          buckets.add( cb );

          String stystr = XMLDOMParser.getAttribute( e, "style" );
          if (stystr != null && stystr.length() > 0) 
          {
            cb.setRenderStyleName( stystr );
          }
          stystr = XMLDOMParser.getAttribute( e, "label_style" );
          if ( stystr != null && stystr.length() > 0 )
            cb.setLabelStyleName( stystr );

          // Delimiter, type and whitespace setting are kept on the bucket along with its values.
          cb.setDelimiter( delim );
          cb.setType( type );
          cb.setKeepWhiteSpace( keepWS );
        }
      }
    }

    return buckets;
  }

  public double getEqualRangeMinValue()
  {
    return equalRangeMin;
  }

  public double getEqualRangeMaxValue()
  {
    return equalRangeMax;
  }

  /**
   * Adds a bucket to the bucket style object.
   */
  public void addBucket( Bucket bkt )
  {
    // The bucket is added as given; any style names on it stay unresolved until resolveStyles
    // runs.
    bean.getBucketSeries().add( bkt );
  }

  /**
   * Links a style to a given bucket.
   */
  public void linkStyleToBucket( Style sty, String id )
  {
    // An unknown id is silently ignored; a known bucket gets the Style object directly, but a
    // later resolveStyles replaces it when the bucket also has a render style name that the cache
    // can find.
    Bucket bkt = bean.getBucketSeries().getBucketById( id );
    if (bkt != null)
      bkt.setRenderStyle( sty );
  }
  
  /**
   * Links a label style to a given bucket.
   */
  public void linkLabelStyleToBucket(Style sty, String id)
  {
    // Same rules as linkStyleToBucket, applied to the bucket's label style.
    Bucket bkt = bean.getBucketSeries().getBucketById(id);
    if (bkt != null)
      bkt.setLabelStyle(sty);
  }

  /**
   * Returns the number of bucket defined.
   */
  public int getNumBuckets()
  {
    return bean.getBucketSeries().size();
  }

  /**
   * Returns the bucket identified by the given id.
   */
  public Bucket getBucketById(String id)
  {
    return bean.getBucketSeries().getBucketById( id );
  }

  /**
   * Returns the bucket at the specified index.
   */
  public Bucket getBucket(int index)
  {
    return bean.getBucketSeries().getBucket( index );
  }

  /**
   * Returns the index of the bucket for the specified value.
   */
  public int getBucketIndex(Field value)
  {
    // Delegates to the series; chooseRenderStyle treats a negative result as "no bucket" and uses
    // the default style.
    return bean.getBucketSeries().getBucketIndex( value );
  }

  /**
   * Returns the style associated with the specified attribute value.
   */
  public Style chooseStyle(Field value)
  {
    // No matching bucket gives the series default style; a matching bucket whose style was never
    // resolved gives null.
    Bucket bkt = pickBucket( value );
    if ( bkt == null )
    {
      return (Style)bean.getBucketSeries().getDefaultRenderStyle();
    }
    return (Style)bkt.getRenderStyle();
  }

  /**
   * Returns the label style associated with the specified attribute value.
   */
  public Style chooseLabelStyle( Field value )
  {
    // Mirrors chooseStyle, but falls back to the series' default label style.
    Bucket bkt = pickBucket( value );
    if ( bkt == null )
    {
      return (Style)bean.getBucketSeries().getDefaultLabelStyle();
    }
    return (Style)bkt.getLabelStyle();
  }

  /**
   * Check if any of the supporting styles is a line style that
   * supports cased lines.
   */
  public boolean hasCasedLineStyles()
  {
    // Reflects only the last resolveStyles call, which resets and recomputes the flag.
    return hasCasedLineStyles;
  }

  /* resolves the bucket and default styles by name
   */
  public boolean resolveStyles( StyleCache sc, Hashtable dynaStyles )
  {
    // Reset first so a style removed since the previous call no longer counts.
    hasCasedLineStyles = false;
    boolean res = true;
    // An empty series returns true straight away, so in that case the default styles are not
    // looked up either.
    if ( bean.getBucketSeries().size() == 0 )
      return true;
    ArrayList list = bean.getBucketSeries().getBuckets();
    for ( int i = 0; i < list.size(); i++ )
    {
      Bucket bkt = (Bucket)list.get( i );

      String name = bkt.getRenderStyleName();
      if ( name != null )
      {
        // The name is looked up through Util.getStyle with both the style cache and the dynamic
        // styles table.
        Style sty = Util.getStyle( name, sc, dynaStyles );
        if ( sty != null )
        {
          bkt.setRenderStyle( sty );
          // Ordinary styles resolve their own nested names; advanced styles are not asked to
          // recurse.
          if ( !(sty instanceof AdvancedStyle) )
            sty.resolveStyles( sc, dynaStyles );

          // flag styles supporting cased lines for later processing
          if ( sty instanceof StyleLine && ((StyleLine)sty).supportCasedLine() )
            hasCasedLineStyles = true;
        } 
        else
        {
          // A missing style marks the result false, but the loop keeps going so the other buckets
          // are still resolved.
          res = false;
        } 
      }

      name = bkt.getLabelStyleName();
      if ( name != null )
      {
        Style sty = Util.getStyle( name, sc, dynaStyles );
        if ( sty != null )
        {
          bkt.setLabelStyle( sty );
          if ( !(sty instanceof AdvancedStyle) )
            sty.resolveStyles( sc, dynaStyles );
        } 
        else
        {
          res = false;
        } 
      }
    }

    String defaultStyleName = 
      bean.getBucketSeries().getDefaultRenderStyleName();
    Style defaultStyle = 
      (Style)bean.getBucketSeries().getDefaultRenderStyle();
    // The default is looked up only when no object is set yet, so a style given through
    // setDefaultStyle is kept.
    if ( defaultStyleName != null && defaultStyle == null )
    {
      defaultStyle = Util.getStyle( defaultStyleName, sc, dynaStyles );
      // A failed lookup stores null, and unlike a missing bucket style it does not make the result
      // false.
      bean.getBucketSeries().setDefaultRenderStyle( defaultStyle );
    }
    if ( defaultStyle != null && !(defaultStyle instanceof AdvancedStyle) )
    {
      defaultStyle.resolveStyles( sc, dynaStyles );
    }

    defaultStyleName = bean.getBucketSeries().getDefaultLabelStyleName();
    defaultStyle = 
      (Style)bean.getBucketSeries().getDefaultLabelStyle();
    // Same lookup rule as for the default render style, applied to the default label style.
    if ( defaultStyleName != null && defaultStyle == null )
    {
      defaultStyle = Util.getStyle( defaultStyleName, sc, dynaStyles );
      bean.getBucketSeries().setDefaultLabelStyle( defaultStyle );
    }
    if ( defaultStyle != null && !(defaultStyle instanceof AdvancedStyle) )
    {
      defaultStyle.resolveStyles( sc, dynaStyles );
    }

    return res;
  }

  public boolean refreshResolvedStyles( StyleCache sc, Hashtable dynaStyles )
  {
    // A missing or empty series needs no refresh and counts as success.
    if (bean.getBucketSeries() == null || 
        bean.getBucketSeries().size() == 0)
      return true;

    ArrayList list = bean.getBucketSeries().getBuckets();
    for ( int i = 0; i < list.size(); i++ )
    {
      Bucket bkt = (Bucket)list.get( i );
      Style sty = (Style)bkt.getRenderStyle();
      if ( sty != null && !(sty instanceof AdvancedStyle) )
      {
        sty.refreshResolvedStyles( sc, dynaStyles );
        // Clearing the resolved object after refreshing makes the final resolveStyles bind the
        // bucket again by name.
        bkt.setRenderStyle( null );
      }

      sty = (Style)bkt.getLabelStyle();
      if ( sty != null && !(sty instanceof AdvancedStyle) )
      {
        sty.refreshResolvedStyles( sc, dynaStyles );
        // Label styles are refreshed and cleared in the same way as render styles.
        bkt.setLabelStyle( null );
      }
    }
    // Both defaults are cleared because resolveStyles fetches a default only while it is null;
    // without this the old objects would be kept.
    bean.getBucketSeries().setDefaultRenderStyle( null );
    bean.getBucketSeries().setDefaultLabelStyle( null );

    return resolveStyles( sc, dynaStyles );
  }

  public Bucket pickBucket( Field value )
  {
    // Returns null when no bucket matches, which chooseStyle and chooseLabelStyle turn into the
    // default style.
    return bean.getBucketSeries().getBucket( value );
  }

  public Style getStyle( String bucketId )
  {
    Bucket bkt = bean.getBucketSeries().getBucketById( bucketId );
    if (bkt != null)
      return (Style)bkt.getRenderStyle();
    else return null; 
  }

  public Style getLabelStyle( String bucketId )
  {
    Bucket bkt = bean.getBucketSeries().getBucketById( bucketId );
    if (bkt != null)
      return (Style)bkt.getLabelStyle();
    else return null; 
  }

  /**
   * Computes the legend width as the widest bucket label plus room for the swatch, which is
   * whichever is larger: the widest marker or pie in pixels, or a margin derived from the label
   * width.
   */
  public int getMaxLegendWidth( Graphics2D g, int fontSize )
  {
    int curWidth = 0;
    int maxWidth = 0;
    // Labels with no text style are measured in Serif plain at the requested size.
    Font defaultFont = new Font( "Serif", Font.PLAIN, fontSize );
    Font theFont = defaultFont;
    String label = null;
    Style labelStyle = null;
    int maxMarkerWidth = 0;

    // A null VisContext makes convertToPixelSize treat the area as undefined, so scalable marker
    // and pie sizes get its stepwise default sizes.
    StyleModifiers stymods = convertToPixelSize( null );

    for ( int i = 0; i < getNumBuckets(); i++ )
    {
      Bucket bucket = bean.getBucketSeries().getBucket( i );
      Style sty = (Style)bucket.getRenderStyle();

      //support VariableMarkerStyle
      if ( sty != null && this instanceof VariableMarkerStyle && stymods != null )
      {
        // Starts from the marker's desired width; for a VariableMarkerStyle every bucket render
        // style is cast to StyleMarker.
        int w = ((StyleMarker)sty).getDesiredWidth();

        String basemarker =
          ((VariableMarkerStyle)this).getBaseMarkerName();

        // The key base marker name plus "_" plus index matches the one convertToPixelSize stores
        // for this bucket.
        StyleModifiers smods =
          ( (AdvancedStyleModifiers)stymods ).getStyleModifiers(
            basemarker.toUpperCase()+ "_" + i );

        // A stored marker modifier overrides the desired width.
        if ( smods != null && smods instanceof MarkerStyleModifiers )
          w = ( (MarkerStyleModifiers)smods ).getWidth();

        if ( maxMarkerWidth < w )
          maxMarkerWidth = w;
      }
      else if ( sty != null && this instanceof VariablePieChartStyle && stymods != null )
      {
        // A pie's width is its diameter, twice its radius.
        int w = ((PieChartStyle)sty).getPieRadius() * 2;

        StyleModifiers smods =
          ( (AdvancedStyleModifiers)stymods ).getStyleModifiers(
            "PIECHART_" + i );

        // Only a non-negative modified radius replaces the style's own radius.
        if ( smods != null && smods instanceof PieChartStyleModifiers &&
               ( (PieChartStyleModifiers)smods ).getPieRadius() >= 0 )
          w = ( (PieChartStyleModifiers)smods ).getPieRadius() * 2;

        if ( maxMarkerWidth < w )
          maxMarkerWidth = w;
      }

      //support StyleMarker
      else if ( sty != null && sty instanceof StyleMarker )
      {
        // For plain marker buckets the modifier key is the bucket's own render style name,
        // upper-cased, plus "_" plus index.
        int w = ((StyleMarker)sty).getDesiredWidth();

        if ( stymods != null && stymods instanceof
                               AdvancedStyleModifiers )
        {
          StyleModifiers smods =
            ( (AdvancedStyleModifiers)stymods ).getStyleModifiers(
              bean.getBucketSeries().getBucket( i ).
              getRenderStyleName().toUpperCase() +
              "_" + i );

          if ( smods != null && smods instanceof MarkerStyleModifiers )
           w = ( (MarkerStyleModifiers)smods ).getWidth();
        }

        if ( maxMarkerWidth < w )
          maxMarkerWidth = w;
      }

      // Buckets with no label, or an empty one, add nothing to the text width.
      label = bucket.getBucketLabel();
      if ( (label != null) && (label.length() != 0) )
      {
        // add extra space after a label
        label += " ";
        // Only a StyleText label style supplies a font; any other label style is measured with the
        // default font.
        labelStyle = (Style)bucket.getLabelStyle();
        if ( (labelStyle != null) && (labelStyle instanceof StyleText) )
        {
          theFont = ( (StyleText)labelStyle ).getFont();
        } 
        else
        {
          theFont = defaultFont;
        }

        // now see how wide this string would be in this font
        if ( g != null )
        {
          // A given Graphics2D's render context is used so the measurement matches how it will
          // draw.
          curWidth = (int)theFont.getStringBounds( label,
                                                   g.
                                                   getFontRenderContext() ).
                     getWidth();
        } 
        else
        {
          // Without a Graphics2D the shared static context is used.
          curWidth = (int)theFont.getStringBounds( label, frc ).getWidth();
        }
        if ( curWidth > maxWidth )
          maxWidth = curWidth;
      }
    }       // for

    //support VariableMarkerStyle, StyleMarker and VariablePieChartStyle

    double styW = ((maxWidth/0.8)*0.2)+3;

    // The swatch margin is a quarter of the label width plus 3 pixels; with labels 80 wide it is
    // 80/0.8*0.2+3 = 23, so a 30-pixel marker gives 80+30+3 = 113 while a 20-pixel one gives 80+23
    // = 103, truncated back to int.
    if ( maxMarkerWidth > styW )
    {
      maxWidth += maxMarkerWidth+3;
    }
    else
    {
      maxWidth += styW;
    }

    return maxWidth;
  }

  public void print()
  {
    // The names array is indexed by scheme code, with 0 labelled UNDEFINEDBUCKET, but each printed
    // line shows only index, label and render style name.
    int nBuckets = bean.getBucketSeries().size();
    String types[] = 
    {
      "UNDEFINEDBUCKET", "EQUALRANGED", "RANGEDBUCKET", "COLLECTIONBUCKET"
    };
    System.out.println( "Bucket contents:" );
    System.out.println( "#buckets: " + nBuckets );
    for ( int i = 0; i < nBuckets; i++ )
    {
      String haslabel = "";
      String hasstyle = "";
      Bucket bucket = bean.getBucketSeries().getBucket( i );
      // A missing label prints as empty text; a missing style name prints as null.
      if ( bucket.getBucketLabel() != null )
      {
        haslabel = bucket.getBucketLabel();
      }
      hasstyle = bucket.getRenderStyleName();

      System.out.println( "  " + i + " - label: " + haslabel + "  style: " + hasstyle + "\n" );
    }
  }

  /**
   * Always returns null.
   */
  public static AdvancedStyle create( Document doc, StyleCache sc, Hashtable dynaStyles )
    throws DataException
  {
    return null;
  }

  /**
   * Always returns null.
   */
  public static AdvancedStyle create( Document doc, StyleTable st ) throws DataException
  {
    return null;
  }

  /**
   * Always returns an empty array.
   */
  public static String[] getStyleNames( Document doc ) throws DataException
  {
    return new String[0];
  }

  //AbstractStyle
  public StyleModel getModel() {
    // Returns the live model, so changes made to it change this style directly.
    return bean;
  }

  public void setModel( StyleModel model )
  {
    // Rejects anything else with IllegalArgumentException, leaving the current model in place.
    if ( !(model instanceof BucketStyleModel) )
    {
      throw new IllegalArgumentException("Not a BucketStyleModel instance.");
    }
    bean = (BucketStyleModel)model;
  }

  /**
   * Draws a bucket along with its label.
   */
  protected void drawBucketWithLabel(Graphics2D g, Bucket bucket, 
                    Rectangle2D rect, float styPercentage, float lblPercentage, StyleModifiers
                    stymods) throws StyleNotApplicableException
  {
    // Draws one legend row: the style swatch fills the left styPercentage of the row and the label
    // starts 3 pixels to the right of it.
    double h = rect.getHeight();
    double w = rect.getWidth();
      
    Style sty = (Style)bucket.getRenderStyle();
    // A bucket without a resolved render style gets no swatch, but its label is still drawn.
    if ( sty != null )
    {
      // apply only relative to style width passed in
      Rectangle2D srect = new Rectangle2D.Double(rect.getMinX(),
                                                 rect.getMinY(),
                                                 w*styPercentage,
                                                 h);
      // The swatch rectangle keeps the row's full height and takes the share of its width given by
      // styPercentage.
      sty.apply( null, g, srect, stymods );
    }

    String label = bucket.getBucketLabel();
    // A null label ends the row after the swatch.
    if ( label == null )
      return;

    Style labelStyle = (Style)bucket.getLabelStyle();
    LineMetrics theLM = null;
    int theAscent = 0;          // add to drawString text start point
    int textHeight = 0;         // for a text height (ascent + descent)
    if ( (labelStyle != null) && (labelStyle instanceof StyleText) )
    {
      // typically labels will be rendered with some specified font
      Font oldFont = ( (StyleText)labelStyle ).getFont();
      // When the row is no taller than the font, a new StyleText is built at the row height with
      // the same font name, style, color and halo width; for a 12-pixel row and a 14-point font
      // the label is drawn at 12, and the bucket's own label style is left unchanged.
      Font newFont = null;
      Color oldColor = null;
      float oldFW = -1.0f;

      // shrink to h if possible
      if ( h <= oldFont.getSize() )
      {
        StyleText stx = ( (StyleText)labelStyle );
        newFont = new Font( oldFont.getName(), oldFont.getStyle(), (int)h );
        oldColor = stx.getColor();
        oldFW = ( (TextStyleModel) stx.getModel() ).getHaloWidth();
        labelStyle = new StyleText( newFont, oldColor, oldFW );
      } 
      else
      {
        newFont = oldFont;
      }
      // The font is also set on the Graphics2D before StyleText.apply draws the label.
      g.setFont( newFont );

      // Both branches give the same x when lblPercentage is 1 minus styPercentage; with minX 0,
      // width 100 and 0.2 they give 0+20+3 and 100-80+3, both 23.
      int x = 0;
      if ( lblPercentage <= 0.0f )
        x = (int)(rect.getMinX() + w * styPercentage + 3.0);
      else
        x = (int)(rect.getMaxX() - w * lblPercentage + 3.0);
      // The text anchor is the row's vertical middle, passed to StyleText.apply with start
      // alignment, zero rotation and no conflict resolver.
      int y = (int)(rect.getMinY() + rect.getHeight() / 2.0);

      ( (StyleText)labelStyle ).apply( g, x, y,
                                       LabelingHints.VALUE_OPOINT_HALIGN_START,
                                       0.0, 0, label, null );
    } 
    else
    {
      // no label style specified...
      // create a font and style based on bucket height
      Font theFont = null;
      // Rows shorter than 10 pixels get a 9-point Serif label; other rows get 10-point.
      if ( h < 10.0 )
      {
        theFont = new Font( "Serif", Font.PLAIN, 9 );
      } 
      else
      {
        theFont = new Font( "Serif", Font.PLAIN, 10 );
      }
      g.setFont( theFont );
      // Line metrics supply the ascent and full height used to centre the text in the row.
      theLM = theFont.getLineMetrics( label, g.getFontRenderContext() );
      theAscent = (int)theLM.getAscent();
      textHeight = (int)theLM.getHeight();

      // hard code to black
      g.setColor( Color.black );

      // Same x rule as the styled branch above.
      int x = 0;
      if ( lblPercentage <= 0.0f )
        x = (int)(rect.getMinX() + w * styPercentage + 3.0);
      else
        x = (int)(rect.getMaxX() - w * lblPercentage + 3.0);

      // The integer cast applies before halving, so a 25-pixel row with 12-pixel text gives 13/2 =
      // 6; text taller than the row is clamped to 0 so it starts at the row's top.
      int spaceShift = (int)(h - textHeight) / 2;
      if ( spaceShift < 0 )
        spaceShift = 0;
      int y = (int)(rect.getMinY() + theAscent + spaceShift);

      // drawString places the baseline at y, which is why the ascent is added to the row top.
      g.drawString( label, x, y );
    } 
  }

  public void apply( VisContext vc, Graphics2D g, float x, float y, StyleModifiers stymods )
    throws StyleNotApplicableException
  {
    // A bucket style needs a data value to choose a bucket, so a bare point cannot be drawn.
    throw new StyleNotApplicableException( "Cannot apply BucketStyle to a point." );
  }

  public void apply( VisContext vc, Graphics2D g, Rectangle2D rect, StyleModifiers stymods )
    throws StyleNotApplicableException
  {
    // this method draws a rectangle with labels
    // just like the legend.
    //

    // The rectangle is split into one segment per bucket;
    // the height of each segment is 1/N of the total rectangle
    // (less a small margin), where N is the number of buckets.
    //

    // Each segment is drawn with the bucket's label, if any,
    // on the right hand side.
    //

    int nBuckets = bean.getBucketSeries().size();
    // Draws every bucket as a legend row, stacking the rows down the rectangle.
    try
    {
      double sx = rect.getMinX();
      double sy = rect.getMinY();

      // Four pixels are held back and the rest is split evenly; a 104-pixel rectangle with 4
      // buckets gives rows of 25.
      double incr = (rect.getHeight() - 4.0) / nBuckets;

      //get max marker width for bucket styles
      int maxMarkerW = 0;
      // First pass finds the widest marker or pie so that every row can reserve the same swatch
      // width.
      for ( int i = 0; i < nBuckets; i++ )
      {
        Style sty = (Style)bean.getBucketSeries().
                    getBucket( i ).getRenderStyle();

        if ( sty != null && sty instanceof StyleMarker )
        {
          // A marker modifier stored under the bucket's render style name plus index overrides the
          // desired width.
          int mw = ((StyleMarker)sty).getDesiredWidth();
          if ( stymods != null && stymods instanceof AdvancedStyleModifiers )
          {
            StyleModifiers smods =
            ( (AdvancedStyleModifiers)stymods ).getStyleModifiers(
              bean.getBucketSeries().getBucket( i ).
              getRenderStyleName().toUpperCase() +
              "_" + i );

              if ( smods != null && smods instanceof MarkerStyleModifiers )
              mw = ( (MarkerStyleModifiers)smods ).getWidth();
          }
        
          if ( maxMarkerW < mw )
          maxMarkerW = mw;
        }
        else if ( sty != null && sty instanceof PieChartStyle )
        {
          // A pie is as wide as its diameter; only a non-negative modified radius replaces it.
          int mw = ((PieChartStyle)sty).getPieRadius() * 2;
        
          if ( stymods != null &&
               stymods instanceof AdvancedStyleModifiers )
          {
            StyleModifiers smods =
              ( (AdvancedStyleModifiers)stymods ).getStyleModifiers(
              bean.getBucketSeries().getBucket( i ).
              getRenderStyleName().toUpperCase()+ "_" + i );

            if ( smods != null && smods instanceof PieChartStyleModifiers &&
               ( (PieChartStyleModifiers)smods ).getPieRadius() >= 0 )
            {
              mw = ( (PieChartStyleModifiers)smods ).getPieRadius() * 2;
            }
          }

          if ( maxMarkerW < mw )
          {
            maxMarkerW = mw;
          }
        }
      }

      //assume 20% width for styles
      float styPercentage = 0.2f;

      //check if legend rect.width*0.2 is smaller than max variable marker, stymarker
      //or pie char width, if so recalculate percentage
      if ( rect.getWidth()*styPercentage < maxMarkerW )
      {
        // The swatch share grows to fit the widest marker; in a 100-pixel rectangle a 30-pixel
        // marker raises it from 0.2 to 0.3.
        styPercentage = (float)(maxMarkerW/rect.getWidth());
      }

      // A single rectangle object is reused for every row.
      Rectangle2D sr = new Rectangle2D.Float();
      for ( int i = 0; i < nBuckets; i++ )
      {
        //add style modifiers processing
        StyleModifiers smods = null;
        // Each row gets only the modifiers stored for its own bucket key, or null when none are
        // given.
        if ( stymods != null && stymods instanceof AdvancedStyleModifiers )
        {
          smods =
          ( (AdvancedStyleModifiers)stymods ).getStyleModifiers(
            bean.getBucketSeries().getBucket( i ).
           getRenderStyleName().toUpperCase() +
           "_" + i );
        }

        Bucket bucket = bean.getBucketSeries().getBucket( i );
        // Row i starts i row heights below the top and spans the full width.
        sr.setRect( sx, sy + i * incr, rect.getWidth(), incr );

        // The label share is the rest of the width, so drawBucketWithLabel starts the label just
        // past the swatch.
        drawBucketWithLabel( g, bucket, sr, styPercentage, 
                             1.0f-styPercentage, smods );
      }
    }
    catch ( Exception e )
    {
      // Any exception thrown while laying out or drawing the rows is caught, and a short marker
      // text is drawn near the top-left corner instead.
      g.drawString( " * bad style *", 10, 10 );
    }
  }

  public void apply( VisContext vc, Graphics2D g, Shape shp, int gtype, StyleModifiers stymods )
    throws StyleNotApplicableException
  {
    // A rectangle is drawn as the legend; any other shape has no value to choose a bucket with and
    // is rejected.
    if ( shp instanceof java.awt.geom.Rectangle2D )
    {
      apply( null, g, (Rectangle2D)shp, stymods );
    } 
    else
      throw new StyleNotApplicableException( "BucketStyle not applicable without an attr value." );
  }

  public void apply( VisContext vc, Graphics2D g, Shape shp, int gtype, String label,
                     Point2D labelPoint, ConflictResolver cr, Field values[], StyleModifiers stymods )
    throws StyleNotApplicableException
  {
    // Only the first value chooses the bucket; a null array throws, and an empty one fails when
    // its first element is read.
    if ( values == null )
      throw new StyleNotApplicableException( "BucketStyle not applicable without an attribute value." );

    // The description carries the chosen style and any pixel-size modifiers stored for its bucket.
    BucketDescription bd = chooseRenderStyle( values[0], stymods );
    // No bucket style and no default style means nothing is drawn, without an error.
    if (bd.style != null)
    {
      //prevent painting null size markers
      if ( bd.style instanceof StyleMarker && bd.styleMods != null &&
           bd.styleMods instanceof MarkerStyleModifiers && 
          ( ( (MarkerStyleModifiers)bd.styleMods ).getWidth() < 1 ||
           ( (MarkerStyleModifiers)bd.styleMods ).getHeight() < 1 ) ) 
        return;
          
      // The chosen style receives the full values array and the bucket's own modifiers, not the
      // AdvancedStyleModifiers given to this method.
      bd.style.apply( null, g, shp, gtype, label, labelPoint, cr, values, bd.styleMods );
    }
  }

  /**
   * This function is used by BucketStyle to rend a UTFGrid.
   * 
   * @param vc
   * @param g
   * @param shp
   * @param gtype
   * @param label
   * @param labelPoint
   * @param cr
   * @param values
   * @param stymods
   * @param color
   * @throws StyleNotApplicableException
   */
  public void applyUTFGrid( VisContext vc, Graphics2D g, Shape shp, int gtype, String label,
      Point2D labelPoint, ConflictResolver cr, Field values[], StyleModifiers stymods, Color color )
    throws StyleNotApplicableException
  {
    // UTFGrid counterpart of the apply above; the given color is passed to the chosen style's
    // UTFGrid drawing.
    if ( values == null )
      throw new StyleNotApplicableException( "BucketStyle not applicable without an attribute value." );

    BucketDescription bd = chooseRenderStyle( values[0], stymods );
    if (bd.style != null)
    {
      //prevent painting null size markers
      if ( bd.style instanceof StyleMarker && bd.styleMods != null &&
           bd.styleMods instanceof MarkerStyleModifiers )  
      {
          // A marker whose modified width or height is below 1 pixel is skipped in the grid too.
          if ( ( (MarkerStyleModifiers)bd.styleMods ).getWidth() < 1 ||
               ( (MarkerStyleModifiers)bd.styleMods ).getHeight() < 1 )
          {
              return;
          }
          if (bd.style instanceof StyleColor) {
              ((StyleColor)bd.style).applyUTFGrid(null, g, shp, gtype, label, labelPoint, cr, values, bd.styleMods, color);
          }
          else if (bd.style instanceof StyleMarker) {
              ((StyleMarker)bd.style).applyUTFGrid(null, g, shp, gtype, label, labelPoint, cr, values, bd.styleMods, color);
          } else {
              // Styles of other kinds are logged and not drawn in the grid.
              log.warning ("UTFGrid support needes to be implemented for style: "+bd.style.getDefinition());
          }
      }
      else if (bd.style instanceof StyleColor) {
          ((StyleColor)bd.style).applyUTFGrid(null, g, shp, gtype, label, labelPoint, cr, values, bd.styleMods, color);
      }
      else if (bd.style instanceof StyleMarker) {
          ((StyleMarker)bd.style).applyUTFGrid(null, g, shp, gtype, label, labelPoint, cr, values, bd.styleMods, color);
      }
      else {
          log.warning ("UTFGrid support needes to be implemented for style: "+bd.style.getDefinition());
      }
    }
  }
  
  public void apply( VisContext vc, Graphics2D g, Shape shp, int gtype, String label,
                     Point2D labelPoint, ConflictResolver cr, Field values[],
                     String styleColumns[], StyleModifiers stymods )
    throws StyleNotApplicableException
  {
    if ( values == null )
      throw new StyleNotApplicableException( "BucketStyle not applicable without an attribute value." );

    // Without style columns the first value chooses the bucket.
    if ( styleColumns == null )
      apply( null, g, shp, gtype, label, labelPoint, cr, values, stymods );
    else
    {
      // modify only the value for style column..
      // only the first style column is used
      Field svalue[] = new Field[1];
      svalue[0] = null;

      String column = styleColumns[0];
      // The named column is picked out of values, and the chosen style then receives a one-element
      // array holding only that field.
      svalue[0] = Util.getField( column, values );
      if ( svalue[0] == null )
        throw new StyleNotApplicableException( "Unable to find column " + column + " for BucketStyle." );

      // A missing column has already thrown, so svalue[0] is never null here.
      apply( null, g, shp, gtype, label, labelPoint, cr, svalue, stymods );
    }
  }

  public void applyUTFGrid( VisContext vc, Graphics2D g, Shape shp, int gtype, String label,
      Point2D labelPoint, ConflictResolver cr, Field values[],
      String styleColumns[], StyleModifiers stymods, Color color )
    throws StyleNotApplicableException
  {
    if ( values == null )
      throw new StyleNotApplicableException( "BucketStyle not applicable without an attribute value." );

    if ( styleColumns == null )
      applyUTFGrid( null, g, shp, gtype, label, labelPoint, cr, values, stymods, color );
    else
    {
      // modify only the value for style column..
      // only the first style column is used
      Field svalue[] = new Field[1];
      svalue[0] = null;

      String column = styleColumns[0];
      svalue[0] = Util.getField( column, values );
      if ( svalue[0] == null )
        throw new StyleNotApplicableException( "Unable to find column " + column + " for BucketStyle." );

      applyUTFGrid( null, g, shp, gtype, label, labelPoint, cr, svalue, stymods, color );
    }
  }

  public void apply( VisContext vc, Graphics2D g, Shape shp, int gtype, String label,
                     Point2D labelPoint, ConflictResolver cr, Field[] values,
                     String[] styleColumns, Style subStyle, String[] substyleColumns,
                     String changeProperty, StyleModifiers stymods )
    throws StyleNotApplicableException
  {
    if ( values == null )
      throw new StyleNotApplicableException( "BucketStyle not applicable without an attribute value." );

    // With no sub style and no sub style column this is the plain column-based draw; any sub style
    // or sub column switches to applySubStyle with no deferral.
    if ((subStyle == null) && ((substyleColumns == null) || (substyleColumns.length==0)))
    {        
      apply( null, g, shp, gtype, label, labelPoint, cr, values, styleColumns, stymods);
    } 
    else 
    {
      applySubStyle(g, shp, gtype, label, labelPoint, cr, values, styleColumns, 
                          subStyle, substyleColumns, changeProperty, stymods, false, null, null);
    }
    return;
  }

  public void applyUTFGrid( VisContext vc, Graphics2D g, Shape shp, int gtype, String label,
      Point2D labelPoint, ConflictResolver cr, Field values[],
      String styleColumns[], Style subStyle, String[] substyleColumns, 
      String changeProperty, StyleModifiers stymods, Color color)
    throws StyleNotApplicableException
  {
    if ( values == null )
      throw new StyleNotApplicableException( "BucketStyle not applicable without an attribute value." );

    if ((subStyle == null) && ((substyleColumns == null) || (substyleColumns.length==0)))
    {        
      // Same split as the apply above, but along the UTFGrid paths.
      applyUTFGrid( null, g, shp, gtype, label, labelPoint, cr, values, styleColumns, stymods, color);
    } 
    else 
    {
      applySubStyleUTFGrid(g, shp, gtype, label, labelPoint, cr, values, styleColumns, 
                          subStyle, substyleColumns, changeProperty, stymods, false, null, null, color);
    }
    return;
  }
  
  /**
   * Handles two cases: with no sub style, the sub column's number scales the chosen marker's size;
   * with a sub style, that BucketStyle picks a colour from the sub column and the base style is
   * drawn with that fill colour.
   */
  private void applySubStyle(Graphics2D g, Shape shp, int gtype, String label,
                     Point2D labelPoint, ConflictResolver cr, Field values[],
                     String styleColumns[], Style subStyle, String[] substyleColumns, 
                     String changeProperty, StyleModifiers stymods, boolean deferCasedLines, VisContext vc, StyledFeatureI sf)
    throws StyleNotApplicableException
  {
    BucketStyle bkstyle;
    Style sty;
    Field svalue;
    String column;
    BucketDescription bdsty;
        
    // Nothing to apply, so nothing is drawn.
    if ((subStyle == null) && ((substyleColumns == null) || (substyleColumns.length==0))) {                              
      return;
    } 
        
    else if (subStyle == null) {
                                            
      // Without a sub style only the marker size scale factor change property is accepted.
      if (changeProperty == null || 
               !changeProperty.equalsIgnoreCase(RenderingRule.MARKER_SIZE_SCALE_FACTOR_CHANGE)) {
        throw new StyleNotApplicableException("Currently just "+ RenderingRule.MARKER_SIZE_SCALE_FACTOR_CHANGE +
          " change property is supported for null sub style");
      }
      // first of all get column value for sub_style
      svalue = null;            
      column = substyleColumns[0];                          
      svalue = Util.getField( column, values );
      if ( svalue == null )
        throw new StyleNotApplicableException( "Unable to find attribute " + column + " for Sub style column." );
      double factor = Double.NaN;
      try {
        // The sub column's text must parse as a positive number, for example "1.5"; zero,
        // negatives and non-numbers all end in the same exception.
        factor = Double.parseDouble(svalue.toString());
        if (factor <= 0.0) {
          throw new StyleNotApplicableException("Size ["+svalue.toString()+"] is not a valid scale factor");
        }
      } catch (Exception ex) {
        // The exception thrown for a non-positive factor is also caught here and rethrown with the
        // same message.
        throw new StyleNotApplicableException("Size ["+svalue.toString()+"] is not a valid scale factor");
      }

      // Get base style fo aplying style modifiers      
      svalue = values[0];
      // The base bucket is chosen from the first style column when there is one, and from the
      // first value otherwise.
      if (styleColumns != null) {
        svalue = Util.getField( styleColumns[0], values );
        if ( svalue == null )
          throw new StyleNotApplicableException( "Unable to find attribute " + styleColumns[0] + " for Bucket Style." );
      }                           
      // Modifiers come from stymods under the chosen bucket's key, as in chooseRenderStyle.
      bdsty = chooseRenderStyle( svalue, stymods); 
      sty = bdsty.style;
      if (sty == null) {                 
        log.warning ("Cannot find a suitable style based on your values [" + svalue + "].");
        return;
      }
      StyleModifiers mkmods = null;
      // Scaling needs a marker; any other base style is rejected.
      if (!(sty instanceof StyleMarker)) {
        throw new StyleNotApplicableException(RenderingRule.MARKER_SIZE_SCALE_FACTOR_CHANGE +
                  " change property can just be applied in marker styles");
      }
      mkmods = bdsty.styleMods;
      if (mkmods == null || !(mkmods instanceof MarkerStyleModifiers)) {
        // Without stored marker modifiers, new ones are built from the marker model's size, label
        // font size (12 when it has no font), label offsets and orientation.
        mkmods = new MarkerStyleModifiers();
        ((MarkerStyleModifiers)mkmods).setWidth((int)((MarkerStyleModel)sty.getModel()).getMarkerWidth());
        ((MarkerStyleModifiers)mkmods).setHeight((int)((MarkerStyleModel)sty.getModel()).getMarkerHeight());
        if (((MarkerStyleModel)sty.getModel()).getLabelFont() != null) {
          ((MarkerStyleModifiers)mkmods).setFontSize(((MarkerStyleModel)sty.getModel()).getLabelFont().getSize());
        }
        else {
          ((MarkerStyleModifiers)mkmods).setFontSize(12);
        }
        ((MarkerStyleModifiers)mkmods).setLabelOffsetX((int)((MarkerStyleModel)sty.getModel()).getLabelOffsetSizeX());
        ((MarkerStyleModifiers)mkmods).setLabelOffsetY((int)((MarkerStyleModel)sty.getModel()).getLabelOffsetSizeY());
        ((MarkerStyleModifiers)mkmods).setOrientationAngle(((StyleMarker)sty).getOrientation());
      }

      // Create sub style modifiers
      int backWidth = ((MarkerStyleModifiers)mkmods).getWidth();
      // Width and height are saved because mkmods may be the object held in stymods, which other
      // features read later.
      int backHeight = ((MarkerStyleModifiers)mkmods).getHeight();
      ((MarkerStyleModifiers)mkmods).setWidth((int)(((MarkerStyleModifiers)mkmods).getWidth() * factor));
      ((MarkerStyleModifiers)mkmods).setHeight((int)(((MarkerStyleModifiers)mkmods).getHeight() * factor));       
      // Scaling truncates to int; a 10x10 marker with factor 1.5 is drawn 15x15, and the lines
      // below restore 10x10.
      sty.apply( null, g, shp, gtype, label, labelPoint, cr, values, 
                       mkmods );

      //Restore modefiers
      ((MarkerStyleModifiers)mkmods).setWidth( backWidth);
      ((MarkerStyleModifiers)mkmods).setHeight(backHeight);
    } 
    else 
    {
      // A sub style must be an advanced style and, checked further below, a BucketStyle.
      if (!(subStyle instanceof AdvancedStyle))
        throw new StyleNotApplicableException("Just Bucket Styles are accepted as sub-styles");
      if (substyleColumns == null)
        throw new StyleNotApplicableException("Sub style column must be defined.");
      // A null change property is accepted and means a fill colour change; any other name is
      // rejected.
      if (changeProperty != null && 
               !changeProperty.equalsIgnoreCase(RenderingRule.FILL_COLOR_CHANGE)) {
        throw new StyleNotApplicableException("Currently just "+ RenderingRule.FILL_COLOR_CHANGE +
          " change property is supported for a sub style");
      }
      if (!(subStyle instanceof BucketStyle))
        throw new StyleNotApplicableException("Can not use Advanced Style "+subStyle.getModel().getName() +
          " as sub-style");

      // first of all get column value and apply sub_style 
      svalue = null;            
      column = substyleColumns[0];                       
      svalue = Util.getField( column, values );
      if ( svalue == null )
        throw new StyleNotApplicableException( "Unable to find attribute " + column + " for Sub style." );

      bkstyle = (BucketStyle) subStyle;
      // The sub style's bucket is chosen from the sub column value without modifiers; no bucket
      // and no default logs a warning and draws nothing.
      Style substy = bkstyle.chooseStyle( svalue );
      if (substy == null) {                 
        log.warning ("cannot find a suitable sub style based on your values [" + svalue + "].");
        return;
      }

      // Get base style fo aplying sub style and style modifiers      
      svalue = values[0];
      if (styleColumns != null) {
        svalue = Util.getField( styleColumns[0], values );
        if ( svalue == null )
          throw new StyleNotApplicableException( "Unable to find attribute " + styleColumns[0] + " for Bucket Style." );
      }                           
      // The base style is chosen as in the scale factor case and supplies the shape drawing, while
      // the sub style supplies only a fill colour.
      bdsty = chooseRenderStyle( svalue, stymods); 
      sty = bdsty.style;
      if (sty == null) {                 
        log.warning ("cannot find a suitable style based on your values [" + svalue + "].");
        return;
      }

      // Apply sub style
      Color substyColor = null;
      // The colour is read from the sub style's fill color, its line model's fill color, or its
      // marker's color style.
      if (substy instanceof StyleColor) {
        substyColor = ((StyleColor)substy).getFillColor();
      } 
      else if (substy instanceof StyleLine) {
        substyColor = ((LineStyleModel)substy.getModel()).getFillColor();
      } 
      else if (substy instanceof StyleMarker) {
        StyleMarker mk = (StyleMarker)substy;
        int mktype = ((MarkerStyleModel)mk.getModel()).getMarkerType();
        // Marker types 5 and 6 are rejected as sub styles, so the colour always comes from a
        // marker with a color style.
        if (mktype == 5 || mktype == 6) {
          throw new StyleNotApplicableException("Substyle marker type must be of vector type.");
        } 
        substyColor = ((StyleMarker)substy).getColorStyle().getFillColor();
      } 
      else {
        throw new StyleNotApplicableException("Invalid bucket style type of substyle.");
      }

      // A sub style without a fill colour draws nothing.
      if (substyColor != null) {          

        Color styStrokeColor = null;
        Color savedfillColor;
        if (sty instanceof StyleColor) {                        
          // A clone takes the new fill so the cached base style keeps its own colour; the clone is
          // drawn without modifiers.
          StyleColor cloneColor = (StyleColor)((StyleColor)sty).clone();
          cloneColor.setFillColor(substyColor);
          cloneColor.apply( null, g, shp, gtype, label, labelPoint, cr, values, null );
        } 
        else if (sty instanceof StyleLine) {
          // The line's shared model is recoloured for this draw and its saved fill colour is put
          // back after the draw or deferral.
          savedfillColor = ((LineStyleModel)sty.getModel()).getFillColor();
          StyleLine lclone;
          CasedLineHelper ch;
          ((LineStyleModel)sty.getModel()).setFillColor(substyColor);

          // defer cased lines of line geometries (gtype 2 or 6)
          if (deferCasedLines && 
              ((StyleLine)sty).supportCasedLine() &&
              (gtype == 2 || gtype == 6)) {
            // The clone is taken while the sub style colour is set, so a deferred cased line keeps
            // that colour after the model is restored.
            lclone = (StyleLine) ((StyleLine)sty).clone();
            ch = vc.getCasedLines();
            ch.addStyledFeature(sf, shp, lclone);
          }
          else {
            // Non-deferred lines draw at once with the shared, temporarily recoloured model.
            sty.apply( null, g, shp, gtype, label, labelPoint, cr, values,
                       bdsty.styleMods!=null ? bdsty.styleMods : null );
          }
          ((LineStyleModel)sty.getModel()).setFillColor(savedfillColor);
        } 
        else if (sty instanceof StyleMarker) {
          // The marker clone gets a new StyleColor with the sub style fill and the base marker's
          // own stroke colour.
          Color stkColor = ((StyleMarker)sty).getColorStyle().getStrokeColor();
          StyleMarker smClone = (StyleMarker)((StyleMarker)sty).clone();
          StyleColor newColor = new StyleColor(substyColor, stkColor);
          smClone.setColorStyle(newColor);
          smClone.apply( null, g, shp, gtype, label, labelPoint, cr, values,
                         bdsty.styleMods!=null ? bdsty.styleMods : null );
        }
        else {
          throw new StyleNotApplicableException("Invalid bucket style type of base style.");
        }
      }
    }
  }

  /**
   * UTFGrid twin of applySubStyle with the same checks; the grid colour takes the place of the sub
   * style's colour.
   */
  private void applySubStyleUTFGrid(Graphics2D g, Shape shp, int gtype, String label,
          Point2D labelPoint, ConflictResolver cr, Field values[],
          String styleColumns[], Style subStyle, String[] substyleColumns, 
          String changeProperty, StyleModifiers stymods, boolean deferCasedLines, VisContext vc, StyledFeatureI sf,
          Color color)
throws StyleNotApplicableException
{
BucketStyle bkstyle;
Style sty;
Field svalue;
String column;
BucketDescription bdsty;
    
if ((subStyle == null) && ((substyleColumns == null) || (substyleColumns.length==0))) {                              
  return;
} 
    
else if (subStyle == null) {
                                        
  if (changeProperty == null || 
           !changeProperty.equalsIgnoreCase(RenderingRule.MARKER_SIZE_SCALE_FACTOR_CHANGE)) {
    throw new StyleNotApplicableException("Currently just "+ RenderingRule.MARKER_SIZE_SCALE_FACTOR_CHANGE +
      " change property is supported for null sub style");
  }
  // first of all get column value for sub_style
  svalue = null;            
  column = substyleColumns[0];                          
  svalue = Util.getField( column, values );
  if ( svalue == null )
    throw new StyleNotApplicableException( "Unable to find attribute " + column + " for Sub style column." );
  double factor = Double.NaN;
  try {
    factor = Double.parseDouble(svalue.toString());
    // Same rule as applySubStyle: the factor must parse as a number above zero.
    if (factor <= 0.0) {
      throw new StyleNotApplicableException("Size ["+svalue.toString()+"] is not a valid scale factor");
    }
  } catch (Exception ex) {
    throw new StyleNotApplicableException("Size ["+svalue.toString()+"] is not a valid scale factor");
  }

  // Get base style fo aplying style modifiers      
  svalue = values[0];
  if (styleColumns != null) {
    svalue = Util.getField( styleColumns[0], values );
    if ( svalue == null )
      throw new StyleNotApplicableException( "Unable to find attribute " + styleColumns[0] + " for Bucket Style." );
  }                           
  bdsty = chooseRenderStyle( svalue, stymods); 
  sty = bdsty.style;
  if (sty == null) {                 
    log.warning ("Cannot find a suitable style based on your values [" + svalue + "].");
    return;
  }
  StyleModifiers mkmods = null;
  if (!(sty instanceof StyleMarker)) {
    throw new StyleNotApplicableException(RenderingRule.MARKER_SIZE_SCALE_FACTOR_CHANGE +
              " change property can just be applied in marker styles");
  }
  mkmods = bdsty.styleMods;
  if (mkmods == null || !(mkmods instanceof MarkerStyleModifiers)) {
    mkmods = new MarkerStyleModifiers();
    ((MarkerStyleModifiers)mkmods).setWidth((int)((MarkerStyleModel)sty.getModel()).getMarkerWidth());
    ((MarkerStyleModifiers)mkmods).setHeight((int)((MarkerStyleModel)sty.getModel()).getMarkerHeight());
    if (((MarkerStyleModel)sty.getModel()).getLabelFont() != null) {
      ((MarkerStyleModifiers)mkmods).setFontSize(((MarkerStyleModel)sty.getModel()).getLabelFont().getSize());
    }
    else {
      ((MarkerStyleModifiers)mkmods).setFontSize(12);
    }
    ((MarkerStyleModifiers)mkmods).setLabelOffsetX((int)((MarkerStyleModel)sty.getModel()).getLabelOffsetSizeX());
    ((MarkerStyleModifiers)mkmods).setLabelOffsetY((int)((MarkerStyleModel)sty.getModel()).getLabelOffsetSizeY());
    ((MarkerStyleModifiers)mkmods).setOrientationAngle(((StyleMarker)sty).getOrientation());
  }

  // Create sub style modifiers
  int backWidth = ((MarkerStyleModifiers)mkmods).getWidth();
  // The size is saved before scaling and restored after drawing, as in applySubStyle.
  int backHeight = ((MarkerStyleModifiers)mkmods).getHeight();
  ((MarkerStyleModifiers)mkmods).setWidth((int)(((MarkerStyleModifiers)mkmods).getWidth() * factor));
  ((MarkerStyleModifiers)mkmods).setHeight((int)(((MarkerStyleModifiers)mkmods).getHeight() * factor));       
  ((StyleMarker)sty).applyUTFGrid( null, g, shp, gtype, label, labelPoint, cr, values, 
      mkmods, color);

  //Restore modefiers
  ((MarkerStyleModifiers)mkmods).setWidth( backWidth);
  ((MarkerStyleModifiers)mkmods).setHeight(backHeight);
} 
else 
{
  if (!(subStyle instanceof AdvancedStyle))
    throw new StyleNotApplicableException("Just Bucket Styles are accepted as sub-styles");
  if (substyleColumns == null)
    throw new StyleNotApplicableException("Sub style column must be defined.");
  if (changeProperty != null && 
           !changeProperty.equalsIgnoreCase(RenderingRule.FILL_COLOR_CHANGE)) {
    throw new StyleNotApplicableException("Currently just "+ RenderingRule.FILL_COLOR_CHANGE +
      " change property is supported for a sub style");
  }
  if (!(subStyle instanceof BucketStyle))
    throw new StyleNotApplicableException("Can not use Advanced Style "+subStyle.getModel().getName() +
      " as sub-style");

  // first of all get column value and apply sub_style 
  svalue = null;            
  column = substyleColumns[0];                       
  svalue = Util.getField( column, values );
  if ( svalue == null )
    throw new StyleNotApplicableException( "Unable to find attribute " + column + " for Sub style." );

  bkstyle = (BucketStyle) subStyle;
  // The sub style is still chosen so that a value with no sub bucket draws nothing, even though
  // its colour is not used.
  Style substy = bkstyle.chooseStyle( svalue );
  if (substy == null) {                 
    log.warning ("cannot find a suitable sub style based on your values [" + svalue + "].");
    return;
  }

  // Get base style fo aplying sub style and style modifiers      
  svalue = values[0];
  if (styleColumns != null) {
    svalue = Util.getField( styleColumns[0], values );
    if ( svalue == null )
      throw new StyleNotApplicableException( "Unable to find attribute " + styleColumns[0] + " for Bucket Style." );
  }                           
  bdsty = chooseRenderStyle( svalue, stymods); 
  sty = bdsty.style;
  if (sty == null) {                 
    log.warning ("cannot find a suitable style based on your values [" + svalue + "].");
    return;
  }

  // Apply sub style; the grid color replaces the sub style fill color
  Color substyColor = null;
  // Whatever kind of style the sub style is, the grid colour becomes the fill colour.
  if (substy instanceof StyleColor) {
    substyColor = color;
  } 
  else if (substy instanceof StyleLine) {
    substyColor = color;
  } 
  else if (substy instanceof StyleMarker) {
    StyleMarker mk = (StyleMarker)substy;
    int mktype = ((MarkerStyleModel)mk.getModel()).getMarkerType();
    // Marker types 5 and 6 are rejected as sub styles here as well.
    if (mktype == 5 || mktype == 6) {
      throw new StyleNotApplicableException("Substyle marker type must be of vector type.");
    } 
    substyColor = color;
  } 
  else {
    throw new StyleNotApplicableException("Invalid bucket style type of substyle.");
  }

  if (substyColor != null) {          

    Color styStrokeColor = null;
    Color savedfillColor;
    if (sty instanceof StyleColor) {                        
      StyleColor cloneColor = (StyleColor)((StyleColor)sty).clone();
      cloneColor.setFillColor(substyColor);
      // The recoloured clone is drawn to the grid without modifiers.
      cloneColor.applyUTFGrid( null, g, shp, gtype, label, labelPoint, cr, values, null, color);
    } 
    else if (sty instanceof StyleLine) {
      savedfillColor = ((LineStyleModel)sty.getModel()).getFillColor();
      StyleLine lclone;
      CasedLineHelper ch;
      ((LineStyleModel)sty.getModel()).setFillColor(substyColor);

      // defer cased lines of line geometries (gtype 2 or 6)
      if (deferCasedLines && 
          ((StyleLine)sty).supportCasedLine() &&
          (gtype == 2 || gtype == 6)) {
        lclone = (StyleLine) ((StyleLine)sty).clone();
        ch = vc.getCasedLines();
        // The deferred clone is handed over together with the grid colour.
        ch.addStyledFeatureUTFGrid(sf, shp, lclone, color);
      }
      else {
        ((StyleLine)sty).applyUTFGrid( null, g, shp, gtype, label, labelPoint, cr, values,
                   bdsty.styleMods!=null ? bdsty.styleMods : null, color );
      }
      ((LineStyleModel)sty.getModel()).setFillColor(savedfillColor);
    } 
    else if (sty instanceof StyleMarker) {
      Color stkColor = ((StyleMarker)sty).getColorStyle().getStrokeColor();
      StyleMarker smClone = (StyleMarker)((StyleMarker)sty).clone();
      StyleColor newColor = new StyleColor(substyColor, stkColor);
      smClone.setColorStyle(newColor);
      // The marker clone keeps the base stroke colour and takes the grid colour as its fill.
      smClone.applyUTFGrid( null, g, shp, gtype, label, labelPoint, cr, values,
                     bdsty.styleMods!=null ? bdsty.styleMods : null, color );
    }
    else {
      throw new StyleNotApplicableException("Invalid bucket style type of base style.");
    }
  }
}
}

  /**
   * Not implemented
   */
  public Object getPropertyValue( String propertyType )
  {
    // not implemented
    return null;
  }

  //converts %size to pixel size based on viewport width and height
  public StyleModifiers convertToPixelSize( VisContext vc )
  {
    // Builds pixel-size modifiers for the default style and for each bucket's render and label
    // styles, keyed as chooseRenderStyle and the legend code expect, and returns null when none
    // were produced.
    boolean undefArea = false;

    //check if extent is undefined and set undefArea to true
    if ( vc == null ||
         Util.isFullExtent( vc.getQueryWindow().getMinX(),
                            vc.getQueryWindow().getMinY(),
                            vc.getQueryWindow().getMaxX(),
                            vc.getQueryWindow().getMaxY() ) ||
                            vc.getQueryWindow().getWidth() == 0.0 &&
                            vc.getQueryWindow().getHeight() == 0.0 )
    {
      // Because && binds tighter, the area counts as undefined for a null context, a full-extent
      // query window, or a window whose width and height are both zero.
      undefArea = true;
    }

    //create default values for unbound area
    int size = 7;

    //create default values for unbound area
    int increment = 4;

    //initialize advanced style modifiers to be returned
    AdvancedStyleModifiers advmods = new AdvancedStyleModifiers();

    //initialize style modifiers
    StyleModifiers stymods = null;

    //get default style
    Style defaultStyle = getDefaultStyle();

    // Default-style modifiers are stored under the default style's upper-cased name only; a
    // default set by object alone logs a warning instead.
    if ( defaultStyle != null )
    {
      //get returned style modifiers
      stymods = defaultStyle.convertToPixelSize( vc );

      //if modifier was returned
      if ( stymods != null )
      {
        //store the default style name if specified
        if ( getDefaultStyleName() != null )
        {
          advmods.addStyleModifiers( getDefaultStyleName().toUpperCase(), stymods );
        }
        else
        {
          log.warning("Default style name is null. Not added to style modifiers list.");
        }
      }
    }

    //loop through bucket styles
    int n = getNumBuckets();

    // Each bucket adds at most one render entry and one label entry, both ending in "_" plus its
    // index.
    for ( int i = 0; i < n; i++ )
    {
      //get render style for bucket
      Style rstybkt = (Style)getBucket( i ).getRenderStyle();

      //if rend style is not null
      if ( rstybkt != null )
      {
        //initialize style modifiers
        stymods = rstybkt.convertToPixelSize( vc );

        //if modifier returned
        if ( stymods != null )
        {
          // By default the key starts with the bucket's render style name.
          String styname = getBucket( i ).getRenderStyleName();

          //set up for basemarker if VariableMarkerStyle
          if ( this instanceof VariableMarkerStyle )
          {
            // A VariableMarkerStyle uses one base marker name for every bucket key, matching
            // chooseRenderStyle.
            styname = ( (VariableMarkerStyle)this ).getBaseMarkerName();
            //increase size stepwise for an undefined area and non-pixel marker size
            if ( undefArea && !((MarkerStyleModel)rstybkt.getModel()).
                 getMarkerSize().isPixelUnit() )
            {
              ((MarkerStyleModifiers)stymods).setWidth(size);
              ((MarkerStyleModifiers)stymods).setHeight(size);
              // In an undefined area, non-pixel marker sizes grow stepwise over the buckets that
              // have modifiers: 7, 11, 15 and so on.
              size += increment;
            }
          }
          else if ( this instanceof VariablePieChartStyle )
          {
            // Variable pie charts key every bucket as PIECHART plus index, and non-pixel radii
            // follow the same 7, 11, 15 steps.
            styname = "PIECHART";
            //increase size stepwise for an undefined area and non-pixel radius size
            if ( undefArea && !((PieChartStyleModel)rstybkt.getModel()).
                 getPieRadiusSize().isPixelUnit() )
            {
              ((PieChartStyleModifiers)stymods).setPieRadius(size);
              size += increment;
            }
          }

          //store render style modifiers
          if ( styname != null )
          {
            // A VariableMarkerStyle with base marker M stores bucket 2 under "M_2" in upper case.
            advmods.addStyleModifiers( styname.toUpperCase()+"_"+i, stymods );
          }
          else
          {
            log.warning("Bucket " + i + " render style name is null. Not added to style modifiers list.");
          }
        }
      }

      //get label style for bucket
      Style lstybkt = (Style)getBucket( i ).getLabelStyle();

      //if label style not null
      if ( lstybkt != null )
      {
        //initialize style modifiers
        stymods = lstybkt.convertToPixelSize( vc );

        //if modifier returned
        if ( stymods != null )
        {
          //store modifier
          if ( getBucket( i ).getLabelStyleName() != null )
          {
            // Label modifiers use the label style name, so a bucket whose label and render style
            // share a name produces the same key for both.
            advmods.addStyleModifiers( getBucket( i ).
                                       getLabelStyleName().toUpperCase()+"_"+i, stymods );
          }
          else
          {
            log.warning("Bucket " + i + " label style name is null. Not added to style modifiers list.");
          }
        }
      }
    }

    // Returning null when nothing was produced lets callers skip all modifier lookups.
    if ( advmods.getStyleModifiers().size() == 0 )
    {
      return null;
    }

    stymods = advmods;

    return stymods;
  }

  /**
   * Used as block that will hold description of a bucket style.
   */
  public class BucketDescription
  {
    /**
     * The style chosen for the value: the bucket's render style, or the series default when no
     * bucket matches.
     */
    public Style style = null;
    /**
     * Modifiers found for the chosen bucket; stays null for the default style or when no modifiers
     * are given.
     */
    public StyleModifiers styleMods = null;
    /**
     * Index of the matching bucket, or -1 when the value is null or matches no bucket.
     */
    public int bucketIndex = -1;
    public BucketStyle bstyle = null;
  }

  /**
   * Choose the proper style based on the data value.
   */
  public BucketDescription chooseRenderStyle( Field value,
                                              StyleModifiers stymods )
  {
    // A null value returns an empty description, and callers then draw nothing.
    BucketDescription bd = new BucketDescription();
    if ( value == null )
      return bd;

    // A negative index selects the series default style.
    int bkidx = bean.getBucketSeries().getBucketIndex( value );
    bd.bucketIndex = bkidx;
    if ( bkidx < 0 )
    {
      bd.style = (Style)bean.getBucketSeries().getDefaultRenderStyle();
    } 
    else
    {
      bd.style = (Style)bean.getBucketSeries().getBucket( bkidx ).
                 getRenderStyle();
    }

    //support VariableMarkerStyle
    if ( bd.style != null && bkidx > -1 && stymods != null &&
         stymods instanceof AdvancedStyleModifiers )
    {
      // The key built here must match convertToPixelSize: the render style name, the base marker
      // name or PIECHART, upper-cased, plus "_" and the bucket index; with a
      // VariablePieChartStyle, bucket 3 looks up "PIECHART_3".
      String styname = 
        bean.getBucketSeries().getBucket (bkidx).getRenderStyleName();

      if ( this instanceof VariableMarkerStyle )
        styname = ( (VariableMarkerStyle)this).getBaseMarkerName();

      else if ( this instanceof VariablePieChartStyle )
      {
        styname = "PIECHART";
      }

      // A missing key leaves styleMods null, and the chosen style is then drawn without modifiers.
      bd.styleMods = ( (AdvancedStyleModifiers)stymods ).
                     getStyleModifiers( styname.toUpperCase() + "_" + bkidx);
    }
    return bd;
  }

  /**
   * Same choice as apply, but cased line styles on gtype 2 or 6 are queued in the VisContext
   * instead of drawn; vc must then be non-null.
   */
  public void applyDeferringCasedLines( Graphics2D g, Shape shp, int gtype, String label,
                                        Point2D labelPoint, ConflictResolver cr, Field args[], 
                                        StyleModifiers stymods, VisContext vc, StyledFeatureI sf  )
      throws StyleNotApplicableException
  {
    if ( args == null )
      throw new StyleNotApplicableException( "BucketStyle not applicable without an attribute value." );

    // Only the first argument chooses the bucket.
    BucketDescription bd = chooseRenderStyle( args[0], stymods );

    if (bd.style != null)
    {
      //prevent painting null sized markers
      if ( bd.style instanceof StyleMarker && bd.styleMods != null &&
            bd.styleMods instanceof MarkerStyleModifiers && 
            ( ( (MarkerStyleModifiers)bd.styleMods ).getWidth() < 1 ||
              ( (MarkerStyleModifiers)bd.styleMods ).getHeight() < 1 ) ) 
        return;
          
      // if the style supports CasedLines, and we are deferring drawing if
      // so then do not draw it, just extract the available info, and cache
      // the line

      // Drawing is deferred only if the styled feature is a line
      // (gtype 2 or 6); everything else is drawn right away.
      if ( (gtype == 2 ||
            gtype == 6	) &&
           bd.style instanceof StyleLine &&
           ((StyleLine)bd.style).supportCasedLine() )
      {
        CasedLineHelper ch = vc.getCasedLines();
        // The shape and the cached style itself, not a copy, are handed to the helper, so later
        // changes to that style also reach the queued entry.
        ch.addStyledFeature( sf, shp, bd.style );
      } 
      else
      {
        // Every other style, and any geometry type other than 2 or 6, is drawn immediately with
        // the bucket's modifiers.
        bd.style.apply( null, g, shp, gtype, label, labelPoint, cr, args,
                        bd.styleMods!=null ? bd.styleMods : null );
      }
    }
  }

  /**
   * This function is used by BucketStyle to defer rending a UTFGrid.
   * 
   * @param g
   * @param shp
   * @param gtype
   * @param label
   * @param labelPoint
   * @param cr
   * @param args
   * @param stymods
   * @param vc
   * @param sf
   * @param color
   * @throws StyleNotApplicableException
   */
  public void applyDeferringCasedLinesUTFGrid( Graphics2D g, Shape shp, int gtype, String label,
      Point2D labelPoint, ConflictResolver cr, Field args[], 
      StyleModifiers stymods, VisContext vc, StyledFeatureI sf, Color color  )
    throws StyleNotApplicableException
    {
      // UTFGrid twin of applyDeferringCasedLines, with the grid colour passed both to deferred
      // entries and to immediate drawing.
      if ( args == null )
        throw new StyleNotApplicableException( "BucketStyle not applicable without an attribute value." );

      BucketDescription bd = chooseRenderStyle( args[0], stymods );

      if (bd.style != null)
      {
        //prevent painting null sized markers
        if ( bd.style instanceof StyleMarker && bd.styleMods != null &&
              bd.styleMods instanceof MarkerStyleModifiers && 
              ( ( (MarkerStyleModifiers)bd.styleMods ).getWidth() < 1 ||
                ( (MarkerStyleModifiers)bd.styleMods ).getHeight() < 1 ) ) 
          return;
            
        // if the style supports CasedLines, and we are deferring drawing if
        // so then do not draw it, just extract the available info, and cache
        // the line

        // Drawing is deferred only if the styled feature is a line
        // (gtype 2 or 6); everything else is drawn right away.
        if ( (gtype == 2 ||
              gtype == 6	) &&
             bd.style instanceof StyleLine &&
             ((StyleLine)bd.style).supportCasedLine() )
        {
          CasedLineHelper ch = vc.getCasedLines();
          // The colour is queued along with the feature, the shape and the style.
          ch.addStyledFeatureUTFGrid( sf, shp, bd.style, color );
        } 
        else
        {
            // Markers, color styles and area styles draw into the grid; any other style logs a
            // warning and is drawn normally.
            if (bd.style instanceof StyleMarker) {
                ((StyleMarker)bd.style).applyUTFGrid(null, g, shp, gtype, label, labelPoint, cr, args,
                        bd.styleMods!=null ? bd.styleMods : null, color);
            }
            else if (bd.style instanceof StyleColor) {
                ((StyleColor)bd.style).applyUTFGrid(null, g, shp, gtype, label, labelPoint, cr, args,
                        bd.styleMods!=null ? bd.styleMods : null, color);
            }
            else if (bd.style instanceof StyleArea) {
                ((StyleArea)bd.style).applyUTFGrid(null, g, shp, gtype, label, labelPoint, cr, args,
                        bd.styleMods!=null ? bd.styleMods : null, color);
            }
            else {
                log.warning("UTFGrid has not been implemented.");
                // The fallback draws with the ordinary apply, so the given colour is not used for
                // such styles.
                bd.style.apply( null, g, shp, gtype, label, labelPoint, cr, args,
                        bd.styleMods!=null ? bd.styleMods : null );
            }
        }
      }
    }

  /**
   * Entry point with deferral: plain bucket styles, with or without a style column, go to the
   * simpler overload, while any sub style or sub column goes to applySubStyle with deferral turned
   * on.
   */
  public void applyDeferringCasedLines( Graphics2D g, Shape shp, int gtype, String label,
                                        Point2D labelPoint, ConflictResolver cr, Field values[],
                                        String styleColumns[], Style subStyle, String[] substyleColumns, 
                                        String changeProperty, StyleModifiers stymods,
                                        VisContext vc, StyledFeatureI sf  )
      throws StyleNotApplicableException
  {
    if ( values == null )
      throw new StyleNotApplicableException( "BucketStyle not applicable without an attribute value." );

    if ((subStyle == null) && ((substyleColumns == null) || (substyleColumns.length==0)))
    {        
      if ( styleColumns == null )
        applyDeferringCasedLines( g, shp, gtype, label, labelPoint, cr, values, stymods, vc, sf);
      else
      {
        // modify only the value for style column..
        // only the first style column is used
        Field svalue[] = new Field[1];
        svalue[0] = null;

        String column = styleColumns[0];
        svalue[0] = Util.getField( column, values );
        if ( svalue[0] == null )
          throw new StyleNotApplicableException( "Unable to find column " + column + " for BucketStyle." );
        // Only the style column's field is passed on, as in the non-deferring apply.
        applyDeferringCasedLines( g, shp, gtype, label, labelPoint, cr, svalue, stymods, vc, sf);
      }
    } 
    else 
    {
      // Passing true together with vc and sf lets applySubStyle queue recoloured cased lines
      // instead of drawing them.
      applySubStyle(g, shp, gtype, label, labelPoint, cr, values, styleColumns, 
                          subStyle, substyleColumns, changeProperty, stymods, true, vc, sf);
    }
    return;
  }

  /**
   * UTFGrid twin of the method above, with the same split between the plain and sub style paths.
   */
  public void applyDeferringCasedLinesUTFGrid( Graphics2D g, Shape shp, int gtype, String label,
      Point2D labelPoint, ConflictResolver cr, Field values[],
      String styleColumns[], Style subStyle, String[] substyleColumns, 
      String changeProperty, StyleModifiers stymods,
      VisContext vc, StyledFeatureI sf, Color color )
    throws StyleNotApplicableException
  {
    if ( values == null )
      throw new StyleNotApplicableException( "BucketStyle not applicable without an attribute value." );

    if ((subStyle == null) && ((substyleColumns == null) || (substyleColumns.length==0)))
    {        
      if ( styleColumns == null )
        applyDeferringCasedLinesUTFGrid( g, shp, gtype, label, labelPoint, cr, values, stymods, vc, sf, color);
      else
      {
        // modify only the value for style column..
        // only the first style column is used
        Field svalue[] = new Field[1];
        svalue[0] = null;

        String column = styleColumns[0];
        svalue[0] = Util.getField( column, values );
        if ( svalue[0] == null )
          throw new StyleNotApplicableException( "Unable to find column " + column + " for BucketStyle." );
        applyDeferringCasedLinesUTFGrid( g, shp, gtype, label, labelPoint, cr, svalue, stymods, vc, sf, color);
      }
    } 
    else 
    {
      // Deferral is turned on here too, with the grid colour passed through.
      applySubStyleUTFGrid(g, shp, gtype, label, labelPoint, cr, values, styleColumns, 
                          subStyle, substyleColumns, changeProperty, stymods, true, vc, sf, color);
    }
    return;
  }

  /**
   * Function used by applyUTFGrid to decide wether to
   * process a marker style that uses a URL column.
   * 
   * @return True if marker references an URL column
   */
  public boolean hasMarkerWithURLColumn(){
      // Checks the default style first and then each bucket's render style, and returns true at
      // the first marker of type 5 that has a URL column.
      boolean result = false;
      
      Style defaultStyle = getDefaultStyle();
      
      // quick verify if the whole feature
      // should be ignored
      if (defaultStyle != null && defaultStyle instanceof StyleMarker) {
          MarkerStyleModel stm = (MarkerStyleModel)((StyleMarker)defaultStyle).getModel();
          // A default marker of type 5 with a URL column ends the search at once.
          if (stm.getMarkerType() == 5 && stm.getUrlColumn() != null) {
              return true;
          }
      }
      
      int n = getNumBuckets();

      //for buckets look for marker reference
      for ( int i= 0; i < n; i++ ){

        //get bucket style
        Style stybkt = (Style)getBucket( i ).getRenderStyle();
        
      // Buckets without a resolved style, or with a non-marker style, are passed over.
      if ( stybkt != null && stybkt instanceof StyleMarker ) {
          MarkerStyleModel stm= (MarkerStyleModel)((StyleMarker)stybkt).getModel();
          if (stm.getMarkerType() == 5 && stm.getUrlColumn() != null) {
              return true;
          }
      } 
      }
      // Still false here, since the checks above return true directly when they find a match.
      return result;
  }
}
