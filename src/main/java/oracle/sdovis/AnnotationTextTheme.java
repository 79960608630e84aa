/*
 * Binds an annotation-text theme definition to an AnnotationTextThemeProducer, which does the data
 * work. Each constructor sets the definition first, then builds a producer around this theme,
 * passing on any extra args. prepareData hands its work to that producer.
 */
package oracle.sdovis;

import java.awt.geom.Rectangle2D;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.theme.AnnotationTextThemeDefinition;
import oracle.sdovis.theme.AnnotationTextThemeProducer;

/**
 * AnnotationText theme
 */

public class AnnotationTextTheme extends Theme {

  private static Logger log  = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  public AnnotationTextTheme(AnnotationTextThemeDefinition def) {
    this.setDefinition(def);
    this.setProducer(new AnnotationTextThemeProducer(this));
  }

  public AnnotationTextTheme(AnnotationTextThemeDefinition def, Object[] args) {
    this.setDefinition(def);
    this.setProducer(new AnnotationTextThemeProducer(this, args));
  }

  public void destroy() {
    decorator = null;
    // Lets the producer release its own state before the definition reference is dropped.
    producer.destroy();
    definition = null;
  }

  public int prepareData(Rectangle2D r, VisContext visContext)
         throws DataException
  {
    return getProducer().prepareData(r, visContext);
  }

  public boolean isTextLabelPresent() {
    return false;
  }
}
