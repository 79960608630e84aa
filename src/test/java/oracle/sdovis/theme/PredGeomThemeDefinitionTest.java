/*
 * Tests two parts of PredGeomThemeDefinition: rebuilding its in-memory index of styled features,
 * and listing the styles its styling rules name. For the style list, a dynamic-proxy data source
 * is enlisted with DSManager. Its style cache's store resolves every style name to a red color, so
 * the definition looks styles up without a database. The finally block removes that source again,
 * so other tests do not see it.
 */
package oracle.sdovis.theme;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.mapviewer.share.ThemeStyleInfo;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.StyleCache;
import oracle.sdovis.StyleStore;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DataSourceI;
import oracle.sdovis.style.StyleColor;
import oracle.sdovis.style.StylingRule;
import org.junit.jupiter.api.Test;

/** The predefined theme's style list and its in-memory feature index. */
class PredGeomThemeDefinitionTest
{
    private static StyledFeature point(double x, double y)
    {
        StyledFeature f = new StyledFeature();
        f.setGeometry(new JSDOGeometry(x, y, 8307));
        return f;
    }

    @Test
    void rebuiltIndexReturnsOnlyTheNewFeatures()
    {
        PredGeomThemeDefinition def = new PredGeomThemeDefinition();
        // The second build must replace the first. The search rectangle 0..10 covers all three
        // points, so a count of 1 shows the first two points are gone.
        assertTrue(def.buildRTree(new ArrayList<>(Arrays.asList(point(1, 1), point(2, 2)))));
        assertTrue(def.buildRTree(new ArrayList<>(Arrays.asList(point(3, 3)))));
        assertEquals(1, def.searchStyledFeatures(new Rectangle2D.Double(0, 0, 10, 10)).size());
    }

    @Test
    void rulesSharingAFeatureStyleListEveryLabelStyle() throws Exception
    {
        StyleCache sc = new StyleCache("PGTEST", 10);
        sc.setStyleStore((StyleStore) Proxy.newProxyInstance(StyleStore.class.getClassLoader(),
            new Class<?>[] {StyleStore.class},
            (p, m, a) -> m.getName().equals("getStyleObject") ? new StyleColor(Color.red) : null));
        // Removes any source with this name left over from an earlier run before the proxy is
        // enlisted.
        DSManager.remove("PGTEST");
        DSManager.enlist((DataSourceI) Proxy.newProxyInstance(DataSourceI.class.getClassLoader(),
            new Class<?>[] {DataSourceI.class},
            (p, m, a) -> m.getName().equals("getName") ? "PGTEST" : m.getName().equals("getStyleCache") ? sc
                : m.getReturnType() == boolean.class ? (Object) false : null));
        try
        {
            StylingRule[] rules = new StylingRule[2];
            for (int i = 0; i < 2; i++)
            {
                rules[i] = new StylingRule();
                // Both rules share one feature style, so the expected list names it once, followed
                // by each label style in rule order.
                rules[i].setFeatureStyleName("C.ROAD");
                rules[i].setLabelStyleName("T.LABEL" + i);
            }
            PredGeomThemeDefinition def = new PredGeomThemeDefinition();
            def.setDataSourceName("PGTEST");
            def.setStylingRules(rules);
            List<String> names = new ArrayList<>();
            for (ThemeStyleInfo si : def.getStyleList())
                names.add(si.getName());
            assertEquals(Arrays.asList("C.ROAD", "T.LABEL0", "T.LABEL1"), names);
        }
        finally
        {
            DSManager.remove("PGTEST");
        }
    }
}
