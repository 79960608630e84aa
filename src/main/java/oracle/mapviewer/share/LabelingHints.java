package oracle.mapviewer.share;

import java.io.Serializable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The labeling hints of a text style, a map from hint keys to hint values. Keys and values are
 * the constants below, which the labelers compare by identity: where a point label sits
 * against its anchor (OPOINT), where a label along a line sits against the line (LINE), and
 * how the lines of a multi-line text are aligned.
 */
public class LabelingHints extends HashMap<Object, Object>
{
    /** The constants below in creation order; a Hint is found here by its index. */
    private static final List<Hint> HINTS = new ArrayList<>();

    /**
     * A hint key or value; it prints as its name. A deserialized Hint resolves to the constant
     * it was created as, so identity comparisons still hold.
     */
    private static final class Hint implements Serializable
    {
        private final String name;
        private final int index;

        private Hint(String name) {
            this.name = name;
            this.index = HINTS.size();
            HINTS.add(this);
        }

        private Object readResolve() {
            return HINTS.get(index);
        }

        public String toString() {
            return name;
        }
    }

    public static final Object KEY_OPOINT_HALIGN           = new Hint("opoint_halign");
    public static final Object KEY_OPOINT_VALIGN           = new Hint("opoint_valign");
    public static final Object KEY_LINE_HALIGN             = new Hint("line_halign");
    public static final Object KEY_LINE_VALIGN             = new Hint("line_valign");
    public static final Object KEY_MULTILINE_TEXT_ALIGN    = new Hint("multiline_text_align");

    public static final Object VALUE_OPOINT_HALIGN_START   = new Hint("start");
    public static final Object VALUE_OPOINT_HALIGN_CENTER  = new Hint("center");
    public static final Object VALUE_OPOINT_HALIGN_END     = new Hint("end");
    public static final Object VALUE_OPOINT_VALIGN_TOP     = new Hint("top");
    public static final Object VALUE_OPOINT_VALIGN_MIDDLE  = new Hint("middle");
    public static final Object VALUE_OPOINT_VALIGN_BOTTOM  = new Hint("bottom");
    public static final Object VALUE_OPOINT_VALIGN_BASELINE = new Hint("baseline");

    public static final Object VALUE_LINE_HALIGN_START     = new Hint("start");
    public static final Object VALUE_LINE_HALIGN_CENTER    = new Hint("center");
    public static final Object VALUE_LINE_HALIGN_END       = new Hint("end");
    public static final Object VALUE_LINE_VALIGN_TOP       = new Hint("top");
    public static final Object VALUE_LINE_VALIGN_MIDDLE    = new Hint("middle");
    public static final Object VALUE_LINE_VALIGN_BOTTOM    = new Hint("bottom");
    public static final Object VALUE_LINE_VALIGN_BASELINE  = new Hint("baseline");

    public static final Object VALUE_MULTILINE_TEXT_ALIGN_LEFT   = new Hint("left");
    public static final Object VALUE_MULTILINE_TEXT_ALIGN_CENTER = new Hint("center");
    public static final Object VALUE_MULTILINE_TEXT_ALIGN_RIGHT  = new Hint("right");
}
