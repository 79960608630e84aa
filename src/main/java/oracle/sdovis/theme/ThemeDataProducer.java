/*
 * Contract for objects that fetch and hold a theme's styled features: prepareData loads the
 * features for a window and device context and returns their count, after which size,
 * getStyledFeature and the selection queries read them, and destroy releases them. The feature cap
 * is read from and written to the theme's decorator unless an implementation overrides it.
 */
package oracle.sdovis.theme;

import java.awt.geom.Rectangle2D;

import oracle.sdovis.DataException;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;

public interface ThemeDataProducer {
    Theme getTheme();

    int size();

    int prepareData(Rectangle2D rectangle2D, VisContext visContext) throws DataException;

    void postPreparation(VisContext visContext);

    StyledFeatureI getStyledFeature(int i);

    double[] getDataMBR();

    StyledFeatureI[] getStyledFeatures();

    void setStyledFeatures(StyledFeatureI[] styledFeatures);

    LocalTheme getSelectedFeaturesAsTheme(Rectangle2D rectangle2D, String str);

    StyledFeatureI[] getSelectedFeatures(Rectangle2D rectangle2D);

    void destroy();

    void abort();

    StyledFeatureI getNewStyledFeatureInstance();

    // Kept by the theme's decorator, where the producers read it.
    default long getMaxFeaturesToBePrepared() {
        return getTheme().getDecorator().getMaxFeaturesToBePrepared();
    }

    default void setMaxFeaturesToBePrepared(long j) {
        getTheme().getDecorator().setMaxFeaturesToBePrepared(j);
    }
}
