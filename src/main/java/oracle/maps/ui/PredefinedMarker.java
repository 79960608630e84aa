/*
 * Builds a fixed set of shared markers from icon files when the class is first used, and exposes
 * them as one array in a set order. Ten of them are given separate default, hover and selected
 * images and an explicit anchor; small_flag has one image and an explicit anchor, while star and
 * small_dot have one image and are anchored at their centre. StyleBean takes list[0] as its
 * default marker and builds its marker thumbnails from this array, so a marker's index here is
 * also its thumbnail index. Because the fields are static, every caller shares the same IconMarker
 * objects, and changing one (for example its anchor) affects every use.
 */
package oracle.maps.ui;

import java.awt.Point;

import oracle.maps.resources.icons.IconLoader;

/** 
 * This class loads in predefined IconMarker's icons.
 */

public class PredefinedMarker {
/**
 * The four flags share anchor (6,35), the pixel that draw places on the target point.
 */
public static final IconMarker blue_flag =  new IconMarker(IconLoader.getIconImage("f_bl_ena.png"), IconLoader.getIconImage("f_bl_ovr.png"),IconLoader.getIconImage("f_bl_dwn.png"),new Point(6,35));
public static final IconMarker green_flag =  new IconMarker(IconLoader.getIconImage("f_gr_ena.png"), IconLoader.getIconImage("f_gr_ovr.png"),IconLoader.getIconImage("f_gr_dwn.png"),new Point(6,35));
public static final IconMarker orange_flag =  new IconMarker(IconLoader.getIconImage("f_or_ena.png"), IconLoader.getIconImage("f_or_ovr.png"),IconLoader.getIconImage("f_or_dwn.png"),new Point(6,35));
public static final IconMarker red_flag =  new IconMarker(IconLoader.getIconImage("f_rd_ena.png"), IconLoader.getIconImage("f_rd_ovr.png"),IconLoader.getIconImage("f_rd_dwn.png"),new Point(6,35));
/**
 * The four pins share anchor (18,45).
 */
public static final IconMarker blue_pin =  new IconMarker(IconLoader.getIconImage("n_bl_ena.png"), IconLoader.getIconImage("n_bl_ovr.png"),IconLoader.getIconImage("n_bl_dwn.png"),new Point(18,45));
public static final IconMarker green_pin =  new IconMarker(IconLoader.getIconImage("n_gr_ena.png"), IconLoader.getIconImage("n_gr_ovr.png"),IconLoader.getIconImage("n_gr_dwn.png"),new Point(18,45));
public static final IconMarker orange_pin =  new IconMarker(IconLoader.getIconImage("n_or_ena.png"), IconLoader.getIconImage("n_or_ovr.png"),IconLoader.getIconImage("n_or_dwn.png"),new Point(18,45));
public static final IconMarker red_pin =  new IconMarker(IconLoader.getIconImage("n_rd_ena.png"), IconLoader.getIconImage("n_rd_ovr.png"),IconLoader.getIconImage("n_rd_dwn.png"),new Point(18,45));
public static final IconMarker orange_ball =  new IconMarker(IconLoader.getIconImage("ball_ena.png"), IconLoader.getIconImage("ball_ovr.png"),IconLoader.getIconImage("ball_dwn.png"),new Point(10,11));
public static final IconMarker small_pin =  new IconMarker(IconLoader.getIconImage("pin_sm_ena.png"), IconLoader.getIconImage("pin_sm_ovr.png"),IconLoader.getIconImage("pin_sm_dwn.png"),new Point(15,38));
/**
 * Single-image marker: hover and selected images stay null, so draw shows this image in every
 * mode, and the anchor is the image centre.
 */
public static final IconMarker star =  new IconMarker(IconLoader.getIconImage("star.png"));
/**
 * One image with an explicit anchor (2,13).
 */
public static final IconMarker small_flag =  new IconMarker(IconLoader.getIconImage("small_flag.png"),new Point(2,13));
public static final IconMarker small_dot =  new IconMarker(IconLoader.getIconImage("small_dot.png"));

/**
 * The order sets thumbnail indices in StyleBean and makes star the default marker; the array is
 * public and not final, so reassigning or editing it changes what both see.
 */
public static IconMarker[] list = new IconMarker[]{
    star,
    small_dot,
    small_flag,
    small_pin,
    orange_ball,
    blue_pin,
    green_pin,
    orange_pin,
    red_pin,
    blue_flag,
    green_flag,
    orange_flag,
    red_flag
};
 
    /**
     * Returns the shared array itself, so changes made through it are visible everywhere.
     */
    public static IconMarker[] getList() {
        return list;
    }
   
}
