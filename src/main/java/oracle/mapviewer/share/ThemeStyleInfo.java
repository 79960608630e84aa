/*
 * Describes one style a theme uses. The name is fixed when the object is built; the type, the
 * description and three role flags are set afterwards.
 */
package oracle.mapviewer.share;

import java.io.Serializable;

/**
 * A style a theme uses, by name, with the roles it plays in the theme: rendering, labeling
 * and/or highlighting.
 */
public class ThemeStyleInfo implements Serializable
{
    private String name;
    private String type;
    private String description;
    /**
     * The flags are independent, so one style can be rendering, labeling and highlighting at once.
     * Each is false until its setter sets it.
     */
    private boolean rendering = false;
    private boolean labeling = false;
    private boolean highlighting = false;

    /**
     * There is no setter for the name, so it stays as constructed.
     */
    public ThemeStyleInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isRendering() {
        return rendering;
    }

    public void setRendering(boolean rendering) {
        this.rendering = rendering;
    }

    public void setLabeling(boolean labeling) {
        this.labeling = labeling;
    }

    public void setHighlighting(boolean highlighting) {
        this.highlighting = highlighting;
    }
}
