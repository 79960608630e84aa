package oracle.sdovis;

import java.awt.geom.Rectangle2D;

import oracle.mapviewer.share.theme.ThemeDecorator;
import oracle.sdovis.theme.ThemeDataProducer;
import oracle.sdovis.theme.ThemeDefinition;

/**
 * A theme on a map: its definition (what to show), its decorator (how this request shows it:
 * scale limits, labeling, opacity...) and the producer that prepares its data for a window.
 */
public abstract class Theme {

    protected ThemeDefinition definition = null;
    protected ThemeDecorator decorator = new ThemeDecorator();
    protected ThemeDataProducer producer = null;

    /**
     * Whether the prepared features are to be labeled; producers switch it per preparation.
     */
    protected boolean showLabels = true;

    /**
     * Buffer in device pixels added around the query window when this theme's data is loaded.
     */
    public int windowBuffer = 0;

    /**
     * Releases the theme's producer and definition.
     */
    public void destroy() {
        decorator = null;
        if (producer != null)
            producer.destroy();
        definition = null;
    }

    /**
     * Whether features of this theme carry text labels.
     */
    public abstract boolean isTextLabelPresent();

    public ThemeDefinition getDefinition() {
        return definition;
    }

    public void setDefinition(ThemeDefinition definition) {
        this.definition = definition;
    }

    public ThemeDecorator getDecorator() {
        return decorator;
    }

    public void setDecorator(ThemeDecorator decorator) {
        this.decorator = decorator;
    }

    public ThemeDataProducer getProducer() {
        return producer;
    }

    public void setProducer(ThemeDataProducer producer) {
        this.producer = producer;
    }

    public String getName() {
        return definition == null ? null : definition.getName();
    }

    public void setName(String name) {
        definition.setName(name);
    }

    public String getDataSourceName() {
        return definition == null ? null : definition.getDataSourceName();
    }

    public int getSRID() {
        return definition == null ? 0 : definition.getSrid();
    }

    public String[] getRenderingStyles() {
        return definition == null ? null : definition.getRenderingStyles();
    }

    /**
     * The scale type of the request's decorator (RATIO or MAPVIEWER_NATIVE).
     */
    public String getScaleType() {
        return decorator.getScaleType();
    }

    /**
     * The decorator's fetch size when set, otherwise the definition's.
     */
    public int getFetchSize() {
        if (decorator.getFetchSize() > 0)
            return decorator.getFetchSize();
        return definition == null ? 100 : definition.getFetchSize();
    }

    public boolean withinRenderScaleLimits(double scale) {
        return decorator.withinScaleLimits(scale);
    }

    public boolean withinLabelScaleLimits(double scale) {
        return decorator.withinLabelScaleLimits(scale);
    }

    public boolean getShowLabels() {
        return showLabels;
    }

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    /**
     * Loads the theme's data for the given window; returns the number of prepared items.
     */
    public int prepareData(Rectangle2D window, VisContext vc) throws DataException {
        return producer.prepareData(window, vc);
    }

    public void postPreparation(VisContext vc) {
        producer.postPreparation(vc);
    }

    /**
     * Asks the producer to stop a preparation under way.
     */
    public void abortPreparation() {
        if (producer != null)
            producer.abort();
    }

    public int size() {
        return producer == null ? 0 : producer.size();
    }

    public StyledFeatureI getStyledFeature(int i) {
        return producer.getStyledFeature(i);
    }

    public StyledFeatureI[] getStyledFeatures() {
        return producer == null ? null : producer.getStyledFeatures();
    }

    /**
     * The non-spatial data handler of the context joined to the named theme, or null.
     */
    public static NsDpHandler getNsdpHandler(VisContext vc, String themeName) {
        java.util.Vector v = vc.getNsDpHandlers();
        if (v == null || themeName == null)
            return null;
        for (int i = 0; i < v.size(); i++) {
            NsDpHandler h = (NsDpHandler) v.get(i);
            if (h.getDef() != null && themeName.equalsIgnoreCase(h.getDef().getTheme()))
                return h;
        }
        return null;
    }

    public double[] getDataMBR() {
        return producer == null ? null : producer.getDataMBR();
    }
}
