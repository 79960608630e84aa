/*
 * Reprojects the geometries of a theme's features in place, from from_srid to to_srid. The SRIDs
 * come from the per-request params when those are given, and otherwise from the params passed at
 * construction. Themes whose producer is not one of the listed geometry producers are rejected
 * with an exception. Every other path returns 0, and getPPPResult returns null.
 */
package oracle.sdovis.ppp;

import java.util.HashMap;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.mapviewer.utils.CSTransformUtils;
import oracle.mapviewer.utils.MapCSBean;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.theme.CustomGeomThemeProducer;
import oracle.sdovis.theme.DynGeomThemeProducer;
import oracle.sdovis.theme.LocalThemeDataProducer;
import oracle.sdovis.theme.PredGeomThemeProducer;
import oracle.sdovis.theme.ThemeDataProducer;
import oracle.sdovis.theme.WFSThemeProducer;

public class CSTransformP3 implements PPPInterface
{
  private static Logger log = LogFactory.getLogger( LogFactory.LoggerEnum.SDOVIS );
  /**
   * Fallback configuration, used only when process receives null request params.
   */
  HashMap initParams = null;

  public CSTransformP3( HashMap params )
  {
    init( params );
  }

  public void init( HashMap params )
  {
    initParams = params;
  }

  public int process( Theme t,
    VisContext ctx,
    HashMap params )
  {
    boolean done = false;
    ThemeDataProducer tdp = t.getProducer();
    done = ( ( tdp instanceof PredGeomThemeProducer )
      || ( tdp instanceof DynGeomThemeProducer )
      || ( tdp instanceof LocalThemeDataProducer )
      || ( tdp instanceof WFSThemeProducer )
      || ( tdp instanceof CustomGeomThemeProducer )
    );
    if ( !done )
      throw new IllegalArgumentException( "Only geometry themes are supported." );

    StyledFeatureI[] features = tdp.getStyledFeatures();
    if ( features == null || features.length == 0 )
      return ( 0 );

    String from = null;
    String to = null;

    // Non-null request params take precedence as a whole; a missing key there is not filled from
    // initParams and leads to the error below.
    if ( params != null )
    {
      from = (String) params.get( "from_srid" );
      to = (String) params.get( "to_srid" );
    }
    else
    {
      from = (String) initParams.get( "from_srid" );
      to = (String) initParams.get( "to_srid" );
    }

    // If either SRID is missing, the features are left untransformed and only an error is logged.
    if ( from == null || to == null )
    {
      log.severe( "Invalid from/to SRID: " + from + " --> " + to + "." );
      return ( 0 );
    }

    // Non-integer SRID text makes parseInt throw NumberFormatException, which is not caught here.
    if ( !MapCSBean.supported( Integer.parseInt( from ), Integer.parseInt( to ) ) )
    {
      log.severe( "Mid-tier does no support CS transform: " + from + " --> " + to + "." );
      return ( 0 );
    }

    // perform the transform.
    for ( int i = 0; i < features.length; i++ )
    {
      StyledFeatureI f = features[i];
      // The transformed geometry replaces the old one on the producer's own feature objects, so
      // the theme renders the reprojected shapes.
      f.setGeometry( CSTransformUtils.doTransform( f.getGeometry(), from, to ) );
    }

    return ( 0 );
  }

  public Object getPPPResult()
  {
    return ( null );
  }
}
