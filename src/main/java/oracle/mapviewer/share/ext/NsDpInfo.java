package oracle.mapviewer.share.ext;

import java.io.Serializable;

/**
 * How non-spatial data joins a theme: the theme, the theme's column the data's keys match,
 * and whether features without matching data are still shown.
 */
public class NsDpInfo implements Serializable
{
    private String theme;
    private String joinColumnSpatial;
    private boolean showUnmatched;

    public String getTheme() {
        return theme;
    }

    public String getJoinColumnSpatial() {
        return joinColumnSpatial;
    }

    public boolean isShowUnmatched() {
        return showUnmatched;
    }
}
