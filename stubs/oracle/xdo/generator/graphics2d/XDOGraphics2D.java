// Stand-in for the outside document generator's PDF Graphics2D: the base a PDF drawing surface
// extends, with the TrueType fonts registered for embedding (replacement, see README). Nothing in
// this tree creates one, so the renderer's PDF font path stays idle.
package oracle.xdo.generator.graphics2d;

import java.awt.Font;
import java.awt.Graphics2D;
import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class XDOGraphics2D extends Graphics2D {
    private final Map<String, Font> fonts = new ConcurrentHashMap<>();

    /** Loads the TrueType file and registers it under fontName; an unreadable file is reported and skipped. */
    public void registerFont(String fontName, String ttfPath) {
        try {
            fonts.put(fontName, Font.createFont(Font.TRUETYPE_FONT, new File(ttfPath)));
        } catch (Exception e) {
            System.err.println("Cannot register font " + fontName + " from " + ttfPath + ": " + e);
        }
    }
}
