/*
 * Adds vector-theme attributes to the base definition: renderable and identifiable column lists,
 * rendering rules, and one optional highlight style. It merges the two column lists into the
 * distinct attribute set. For the base class's style listing it reports only the highlight style,
 * leaving the rendering and labeling lists null.
 */
package oracle.sdovis.theme;

import java.util.ArrayList;
import java.util.List;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.RenderingRule;

public abstract class VectorThemeDefinition extends ThemeDefinition {
    protected Field[] renderableColumns = null;
    protected Field[] identifiableColumns = null;
    protected String highlightStyleName = null;
    protected RenderingRule[] renderRules = null;

    public Field[] getIdentifiableColumns() {
        return this.identifiableColumns;
    }

    public void setIdentifiableColumns(Field[] aIdentifiableColumns) {
        this.identifiableColumns = aIdentifiableColumns;
    }

    public Field[] getRenderableColumns() {
        return this.renderableColumns;
    }

    public void setRenderableColumns(Field[] aRenderableColumns) {
        this.renderableColumns = aRenderableColumns;
    }

    /**
     * Every renderable column is kept as given, and an identifiable column is appended only if no
     * column already in the list has the same name. For example, renderable [A,B] and identifiable
     * [B,C] give [A,B,C]. Returns null, not an empty array, when both lists are null or empty.
     */
    @Override
    public Field[] getDistinctAttrColumns() {
        int aLength1 = this.renderableColumns == null ? 0 : this.renderableColumns.length;
        int aLength2 = this.identifiableColumns == null ? 0 : this.identifiableColumns.length;
        if (aLength1 == 0 && aLength2 == 0) {
            return null;
        }
        List<Field> aList = new ArrayList<>(aLength1 + aLength2);
        if (aLength1 > 0) {
            for (int i = 0; i < aLength1; i++) {
                aList.add(this.renderableColumns[i]);
            }
        }
        if (aLength2 > 0) {
            for (int i2 = 0; i2 < aLength2; i2++) {
                Field aField = this.identifiableColumns[i2];
                boolean isDup = false;
                // Compares against the growing list, so a name repeated among the identifiable
                // columns is also kept only once.
                for (int j = 0; j < aList.size(); j++) {
                    if (aList.get(j).getName().equals(aField.getName())) {
                        isDup = true;
                    }
                }
                if (!isDup) {
                    aList.add(aField);
                }
            }
        }
        Field[] aAttributes = new Field[aList.size()];
        return aList.toArray(aAttributes);
    }

    public void setHighlightStyleName(String aHighlightStyleName) {
        this.highlightStyleName = aHighlightStyleName;
    }

    public String getHighlightStyleName() {
        return this.highlightStyleName;
    }

    public RenderingRule[] getRenderingRules() {
        return this.renderRules;
    }

    public void setRenderingRules(RenderingRule[] aRenderingRules) {
        this.renderRules = aRenderingRules;
    }

    public abstract String getKeyColumn();

    @Override
    public String[] getRenderingStyles() {
        // Null here means getStyleList lists no rendering styles for this definition unless a
        // subclass overrides this method.
        return null;
    }

    @Override
    public String[] getLabelingStyles() {
        return null;
    }

    @Override
    public String[] getHighlightStyles() {
        // Null when no highlight style is set, otherwise a one-element array that getStyleList
        // resolves and flags as highlighting.
        String[] aStr = null;
        if (this.highlightStyleName != null) {
            aStr = new String[1];
            aStr[0] = this.highlightStyleName;
        }
        return aStr;
    }
}
