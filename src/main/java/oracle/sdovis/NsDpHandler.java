package oracle.sdovis;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.ext.NSDataSet;
import oracle.mapviewer.share.ext.NSRow;
import oracle.mapviewer.share.ext.NsDpInfo;

/**
 * Fetches the non-spatial data joined to a theme in a thread of its own while the map is being
 * prepared, then joins it to the theme's features.
 */
public class NsDpHandler {

    protected final NsDpInfo def;
    protected final Supplier<NSDataSet> provider;
    protected NSDataSet data = null;
    protected Thread thread = null;
    protected Exception failure = null;

    /**
     * @param def how the data joins its theme
     * @param provider gives the data set (run in the handler's thread)
     */
    public NsDpHandler(NsDpInfo def, Supplier<NSDataSet> provider) {
        this.def = def;
        this.provider = provider;
    }

    public NsDpInfo getDef() {
        return def;
    }

    /**
     * The fetched data; null before the thread finished or when it failed.
     */
    public NSDataSet getData() {
        return data;
    }

    public synchronized void startThread() {
        if (thread != null)
            return;
        thread = new Thread("NsDpHandler " + def.getTheme()) {
            public void run() {
                try {
                    data = provider.get();
                } catch (Exception e) {
                    failure = e;
                }
            }
        };
        thread.start();
    }

    /**
     * Waits for the fetch; throws what the fetch threw.
     */
    public void waitForThread() throws Exception {
        Thread t = thread;
        if (t != null)
            t.join();
        if (failure != null)
            throw failure;
    }

    /**
     * Joins the data to the theme: unless unmatched features are to be shown, features whose
     * join column value has no row in the data are dropped.
     */
    public void doDataJoin(VisContext vc) {
        if (def.isShowUnmatched() || vc.getThemeList() == null)
            return;
        Theme t = vc.getThemeList().getLastMatchingTheme(def.getTheme());
        if (t == null || t.getProducer() == null)
            return;
        Set<String> keys = new HashSet<String>();
        if (data != null && data.getRows() != null)
            for (NSRow row : data.getRows())
                if (row.getKeyAttribute() != null)
                    keys.add(String.valueOf(row.getKeyAttribute().getValue()));
        StyledFeatureI[] feats = t.getProducer().getStyledFeatures();
        if (feats == null)
            return;
        List<StyledFeatureI> kept = new ArrayList<StyledFeatureI>();
        for (StyledFeatureI sf : feats) {
            Field[] attrs = sf.getAttributes();
            if (attrs == null)
                continue;
            for (Field f : attrs) {
                if (f != null && def.getJoinColumnSpatial().equalsIgnoreCase(f.getName())
                    && keys.contains(String.valueOf(f.getValue()))) {
                    kept.add(sf);
                    break;
                }
            }
        }
        t.getProducer().setStyledFeatures(kept.toArray(new StyledFeatureI[kept.size()]));
    }

    public void destroy() {
        data = null;
        thread = null;
    }
}
