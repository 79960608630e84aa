/*
 * Extends BaseMap with zoom levels, each with an SRID, a scale and its own theme descriptors. The
 * one-argument addMapToMapMaker picks the level nearest the VisContext's current scale and adds
 * only that level's themes, ignoring the inherited themes array and keepThemesOrder.
 */
package oracle.sdovis;

import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.DSManager;

public class BaseMap2 extends BaseMap
{

  private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  protected ZoomLevel[] zoomLevels; // zoom levels to be used to preload themes

  public BaseMap2() {
    super();
  }

  public void setZoomLevels(ZoomLevel[] zoomLevels)
  {
    this.zoomLevels = zoomLevels;
  }

  public ZoomLevel[] getZoomLevels()
  {
    return zoomLevels;
  }

  @Override
  public int addMapToMapMaker(DBMapMaker mapMaker)
  {
    if (zoomLevels == null) {
      return 0;
    }

    ZoomLevel currentZoomLevel = determineZoomLevel(mapMaker.getVisContext());
    if (currentZoomLevel == null) {
      return 0;
    }

    // Theme numbers here are array indexes and the count covers only calls that did not throw, so
    // with three themes where the second fails, numbers 0 and 2 are used and 2 is returned.
    int themeCount = 0;
    PredefinedThemeDesc[] themes = currentZoomLevel.themes;
    for (int i = 0; i < themes.length; i++) {
      try {
        addPredefinedTheme(mapMaker, themes[i], i);
        themeCount++;
      } catch (Exception e) {
        e.printStackTrace(System.err);
      }
    }
    return themeCount;
  }

  private static void addPredefinedTheme(DBMapMaker mapMaker, PredefinedThemeDesc th, int themeNumber) throws
     Exception {
    // Unlike BaseMap, this passes the descriptor's decorator itself, not a clone.
    mapMaker.addPredefinedTheme(th.name, mapMaker.getVisContext().getMasterDataSourceName(),
                                themeNumber, th.mods, null, null);
  }

  // picks the zoom level whose screen scale is closest to the current scale
  private ZoomLevel determineZoomLevel(VisContext visContext) {
    double curr_scale = visContext.getCurrentScale();
    ZoomLevel bestZoomLevel;

    SRSCache srsCache =
        DSManager.getSRSCache(visContext.getMasterDataSourceName());
    double min_diff = Double.POSITIVE_INFINITY;
    int bestZoomLevelIndex = -1;
    for (int i = 0; i < zoomLevels.length; i++) {
      ZoomLevel level = zoomLevels[i];
      final int srid = level.srid;
      final double zoomScale = level.scale;
      // Each level's scale is converted to a screen-inch scale through the SRS of its own SRID
      // before comparison; strict less-than keeps the earliest level on ties.
      double current_scale =
          srsCache.get(srid).getScreenInchScale(zoomScale, null);
      double abs_diff = Math.abs(current_scale - curr_scale);
      if (abs_diff < min_diff) {
        min_diff = abs_diff;
        bestZoomLevelIndex = i;
      }
    }
    log.finest("for current scale: " + curr_scale +
               ", best zoom level is: " + bestZoomLevelIndex);
    // An empty zoomLevels array leaves the index at -1, giving null, so addMapToMapMaker returns
    // 0.
    bestZoomLevel = bestZoomLevelIndex < 0 ? null : zoomLevels[bestZoomLevelIndex];
    return bestZoomLevel;
  }

  public static class ZoomLevel {
    public int                 id;
    public int                 srid;
    public double              scale;
    public PredefinedThemeDesc themes[];
  }

}
