package oracle.sdovis;

import java.awt.geom.Rectangle2D;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;

/**
 * This is a helper class to invoke Theme.prepareData() in a separate thread, to support multi-threaded execution.
 */
public class LoadThemeData extends Thread {

  private static Logger log = 
  LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    
  Theme mTheme = null;
  Rectangle2D mQueryWin = null;
  VisContext vc = null;
  long reqTimeout = 0;

  Exception exception = null;

  /**
   * Creates a loader for the given theme, query window and VisContext.
   */
  public LoadThemeData(Theme mt, Rectangle2D mqw, VisContext vc) {
    mTheme = mt;
    mQueryWin = mqw;
    this.vc = vc;
    // only WMS and map cache themes use a request timeout
    if (mt instanceof WMSMapTheme || mt instanceof MapCacheTheme)
      reqTimeout = mt.getDecorator().getRequestTimeout();
    else
      reqTimeout = 0;
  }
  
  @Override
public void run() {
    // Runtime exceptions other than DataException are not caught here, but the finally block still
    // runs.
    log.finer("LoadThemeData running thread: "+ Thread.currentThread().getName());
    try {
      mTheme.prepareData(mQueryWin, vc);
      mTheme.postPreparation(vc);
    } catch (OutOfMemoryError om) {
      log.severe("Out of memory error while preparing " + mTheme.getName() + " : " + om.getMessage());
      if (vc != null) {
        vc.setDataException(new DataException("Out of memory."));
      }
      return;
    }
    catch (DataException de) {
      // A user abort is logged only, not recorded as a data exception.
      if (de.isAbortedByUser()) {
        log.log(Level.FINEST, "Theme " + mTheme.getName() + " is aborted per user's request.", de);
        return;
      }
      exception = de;
      // store the exception from loading data into the VisContext
      if (vc != null) {
        vc.setDataException(de);
      }
      log.log(Level.SEVERE, "Exception fetching data for theme " + mTheme.getName() + ".", de);
      return;
    }
    finally {
      // Runs on every outcome, so the theme is always flagged prepared, even after a failure or an
      // abort.
      try { 
        // mark as prepared
        mTheme.getDecorator().setPrepared(true);  
      } catch (Exception npe) {
      }
      mTheme = null;
      vc = null;
    }
  }
}
