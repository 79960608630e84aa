/*
 * Shows spatial geometries as a rendered map image in a Swing panel and turns mouse gestures into
 * zoom, pan and box-selection requests. A MapMaker holds three local themes (base, highlite,
 * selection), whose feature vectors are replaced through the set*Geometries methods. Callers then
 * call renderData or refresh to draw them. Rendering stores one image in mapImage, which
 * paintComponent copies inside the border insets. The inner mouse listener shares drag state and
 * the current action with the panel, and it either re-renders through MapMaker or passes a
 * world-coordinate rectangle to the SelectionBoxListener.
 */
package oracle.mdeditor.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

import oracle.mapviewer.share.OMSException;
import oracle.mapviewer.share.ScaleBar;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.MapMaker;
import oracle.sdovis.SRS;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.Theme;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleColor;
import oracle.sdovis.theme.LocalThemeDataProducer;
import oracle.spatial.edit.util.SelectionBoxListener;

/**
 * Because every render, zoom and pan replaces mapImage and then calls repaint, painting never
 * calls MapMaker itself.
 */
public class GeometryViewPanel extends JPanel {

    private MapMaker mapMaker = null;

    private Image mapImage = null;

    private LocalTheme baseTheme = null;

    private LocalTheme highliteTheme = null;

    private LocalTheme selectionTheme = null;

    /**
     * These three vectors are passed to the LocalTheme constructors, and each set*Geometries
     * method fills one of them before copying it into its theme's producer.
     */
    Vector<StyledFeatureI> baseFeatures = new Vector<StyledFeatureI>();

    Vector<StyledFeatureI> highliteFeatures = new Vector<StyledFeatureI>();

    Vector<StyledFeatureI> selectionFeatures = new Vector<StyledFeatureI>();

    private Style baseStyle = new StyleColor(Color.blue, Color.blue);

    private Style highliteStyle = new StyleColor(Color.red, Color.red);

    private Style selectionStyle = new StyleColor(Color.yellow, Color.yellow);

    /**
     * Holds the current mouse mode, expected to be one of the constants below. Press and click
     * compare it case-sensitively with equals, while drag and release use equalsIgnoreCase.
     */
    private String action = null;

    public final static String IDENTIFY = "identify";

    public final static String ZOOMIN = "zoomin";

    public final static String ZOOMOUT = "zoomout";

    public final static String ZOOMBOX = "zoombox";

    public final static String PAN = "pan";

    private boolean startDrag = false;

    private int startDragX = 0;

    private int startDragY = 0;

    /**
     * A value of -1 in lastDragX or lastDragY means that no rubber-band rectangle or moved image
     * has been drawn yet for the current drag.
     */
    private int lastDragX = -1;

    private int lastDragY = -1;

    private SelectionBoxListener boxListener = null;

    private SRS srs = null;

    /**
     * The constructor prints and swallows any exception, so a failure in jbInit or in MapMaker
     * creation can leave mapMaker null. This is why most methods below check it before use.
     */
    public GeometryViewPanel() throws OMSException {
        super();
        try {
            jbInit();
            mapMaker = new MapMaker();
            mapMaker.setAntiAliasing(true);
            ScaleBar bar = new ScaleBar();
            bar.setMode("DUAL_MODES");
            bar.setLabelHaloSize(2.5f);
            mapMaker.getVisContext().setScaleBar(bar);
            baseTheme = new LocalTheme("base_theme", baseFeatures);
            highliteTheme = new LocalTheme("highlite_theme", highliteFeatures);
            selectionTheme = new LocalTheme("selection_theme",
                                            selectionFeatures);

            // The themes are registered in the order base, highlite, selection, and the panel
            // keeps its own references so it can swap their features later.
            mapMaker.addTheme(baseTheme);
            mapMaker.addTheme(highliteTheme);
            mapMaker.addTheme(selectionTheme);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception {
        this.setLayout(new GridBagLayout());
        this.setSize(new Dimension(500, 500));
        this.setPreferredSize(new Dimension(500, 500));
        this.setBackground(new Color(166, 202, 240));
        Border blackline =
            BorderFactory.createLineBorder(Color.black);
        this.setBorder(BorderFactory.createTitledBorder(blackline,
                                                        MessagesBundle.getMessage("Drawing_area")));

        // A resize re-renders the map at the new device size, and one listener object handles both
        // button and motion events so they share the drag fields.
        this.addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    this_componentResized(e);
                }
            });
        _mouseListener ml = new _mouseListener();
        addMouseListener(ml);
        addMouseMotionListener(ml);
    }

    /**
     * A null SRS is stored, but the themes' SRIDs and the visualization context are left
     * unchanged.
     */
    public void setSRS(SRS srs) {
        this.srs = srs;
        if (srs != null) {
            baseTheme.setSRID(srs.getSRID());
            highliteTheme.setSRID(srs.getSRID());
            selectionTheme.setSRID(srs.getSRID());
            mapMaker.getVisContext().setSrs(srs);
        }
    }

    public void setBoxSelectionListener(SelectionBoxListener box) {
        boxListener = box;
    }

    /**
     * With no themes the panel is blanked. Otherwise the current query window's center and height
     * are kept, so a resize only changes how many pixels show that extent.
     */
    private void this_componentResized(ComponentEvent e) {
        if (mapMaker == null)
            return;
        if (mapMaker.getThemes() == null ||
            mapMaker.getThemes().size() == 0) {
            clearPaintArea();
            return;
        }

        Rectangle2D mbr = mapMaker.getQueryWindow();
        if (mbr == null) {
            renderData(Double.NaN, Double.NaN, Double.NaN);
        } else
            renderData(mbr.getCenterX(), mbr.getCenterY(), mbr.getHeight());
    }

    /**
     * Clears the panel, then draws the last rendered image shifted by the distance from the drag
     * start. For example, starting at (100,100) and moving to (130,90) draws it 30 pixels right
     * and 10 up, previewing a pan without re-rendering.
     */
    private void renderMovingImg(Graphics g, int x, int y) {
        super.paintComponent(g);
        Insets insets = getInsets();
        int currentWidth = getWidth() - insets.left - insets.right;
        int currentHeight = getHeight() - insets.top - insets.bottom;

        int offx = x - startDragX;
        int offy = y - startDragY;

        if (mapImage != null)
            g.drawImage(mapImage, insets.left + offx, insets.top + offy,
                        mapImage.getWidth(null), mapImage.getHeight(null),
                        null);
    }

    public Theme getBaseTheme() {
        return baseTheme;
    }

    /**
     * Redraws at the current extent. When there is no query window yet, the NaN arguments make
     * renderData call the no-argument renderMap.
     */
    public void refresh() {
        Rectangle2D mbr = mapMaker.getQueryWindow();
        if (mbr == null)
            renderData(Double.NaN, Double.NaN, Double.NaN);
        else
            renderData(mbr.getCenterX(), mbr.getCenterY(), mbr.getHeight());
    }

    public void renderData() {
        renderData(Double.NaN, Double.NaN, Double.NaN);
    }

    /**
     * If any of the three values is NaN, the no-argument renderMap is used. A rendering exception
     * leaves mapImage null, so the panel paints only its background.
     */
    public void renderData(double centerX, double centerY, double size) {
        if (mapMaker == null)
            return;

        // mapImage is cleared before the theme check, so with no themes the old image is dropped
        // even though no repaint is requested here.
        mapImage = null;
        if (mapMaker.getThemes() == null ||
            mapMaker.getThemes().size() == 0) {
            return;
        }
        // Themes must be marked unprepared before each render. Zoom and pan in the mouse listener
        // do the same before asking MapMaker for a new image.
        unprepareThemes();

        Insets insets = getInsets();
        int currentWidth = getWidth() - insets.left - insets.right;
        int currentHeight = getHeight() - insets.top - insets.bottom;

        // The device size excludes the titled border. For example, a 500x500 panel with insets of
        // 20 on each side renders a 460x460 image.
        mapMaker.setDeviceSize(0.0, 0.0, currentWidth, currentHeight);
        try {
            if (!Double.isNaN(centerX) && !Double.isNaN(centerY) &&
                !Double.isNaN(size))
                mapImage = mapMaker.renderMap(centerX, centerY, size);
            else
                mapImage = mapMaker.renderMap();
        } catch (Exception ex) {
            mapImage = null;
        }
        repaint();
    }

    public void unprepareThemes() {
        if (mapMaker == null)
            return;

        // The themes vector is untyped, so each element is cast to Theme.
        Vector themes = mapMaker.getThemes();
        if (themes == null)
            return;

        for (int i = 0; i < themes.size(); i++) {
            Theme t = (Theme)themes.get(i);
            t.getDecorator().setPrepared(false);
        }
    }

    /**
     * Draws at the inset origin to match the inset-reduced device size used by renderData.
     */
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        Insets insets = getInsets();
        int currentWidth = getWidth() - insets.left - insets.right;
        int currentHeight = getHeight() - insets.top - insets.bottom;

        if (mapImage != null)
            g.drawImage(mapImage, insets.left, insets.top,
                        mapImage.getWidth(null), mapImage.getHeight(null), null);
    }

    public void clearPaintArea() {
        mapImage = null;
        repaint();
    }

    /**
     * Skips null entries, and a null or empty array leaves the base theme with no features. Each
     * feature gets the master data source and the blue base style. Nothing is rendered here, so
     * callers must follow with renderData or refresh.
     */
    public void setBaseGeometries(JSDOGeometry[] geoms) {
        baseFeatures.clear();
        if (geoms != null && geoms.length > 0)
            for (int i = 0; i < geoms.length; i++)
                if (geoms[i] != null) {
                    StyledFeatureI feat = new StyledFeature();
                    feat.setDataSource(mapMaker.getMasterDataSource());
                    feat.setGeometry(geoms[i]);
                    feat.setFeatureStyle(baseStyle);
                    baseFeatures.add(feat);
                }
        ((LocalThemeDataProducer)baseTheme.getProducer()).
            setStyledFeatures(baseFeatures.toArray(new StyledFeatureI[baseFeatures.size()]));
    }

    /**
     * Works like setBaseGeometries but fills the highlite theme with red-styled features.
     */
    public void setHighliteGeometries(JSDOGeometry[] geoms) {
        highliteFeatures.clear();
        if (geoms != null && geoms.length > 0)
            for (int i = 0; i < geoms.length; i++)
                if (geoms[i] != null) {
                    StyledFeatureI feat = new StyledFeature();
                    feat.setDataSource(mapMaker.getMasterDataSource());
                    feat.setGeometry(geoms[i]);
                    feat.setFeatureStyle(highliteStyle);
                    highliteFeatures.add(feat);
                }
        ((LocalThemeDataProducer)highliteTheme.getProducer()).
            setStyledFeatures(highliteFeatures.toArray(new StyledFeatureI[highliteFeatures.size()]));
    }

    /**
     * Works like setBaseGeometries but fills the selection theme with yellow-styled features.
     */
    public void setSelectionGeometries(JSDOGeometry[] geoms) {
        selectionFeatures.clear();
        if (geoms != null && geoms.length > 0)
            for (int i = 0; i < geoms.length; i++)
                if (geoms[i] != null) {
                    StyledFeatureI feat = new StyledFeature();
                    feat.setDataSource(mapMaker.getMasterDataSource());
                    feat.setGeometry(geoms[i]);
                    feat.setFeatureStyle(selectionStyle);
                    selectionFeatures.add(feat);
                }
        ((LocalThemeDataProducer)selectionTheme.getProducer()).
            setStyledFeatures(selectionFeatures.toArray(new StyledFeatureI[selectionFeatures.size()]));
    }

    public Rectangle2D getMapArea() {
        if (mapMaker == null)
            return null;

        return mapMaker.getQueryWindow();
    }

    public Image getMapImage() {
        return mapImage;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Converts a device pixel to world coordinates through MapMaker.inverse and returns null when
     * there is no MapMaker or the inverse fails. Unlike the listener, it does not subtract the
     * insets.
     */
    private double[] getWC(int x, int y) {
        if (mapMaker == null)
            return null;

        int[] dc = new int[2];
        dc[0] = x;
        dc[1] = y;
        double[] dataC = new double[2];
        if (!mapMaker.inverse(dc, dataC))
            return null;
        return dataC;
    }

    class _mouseListener extends MouseAdapter implements MouseMotionListener {


        public _mouseListener() {
            super();
        }

        public void mouseMoved(MouseEvent e) { }

        /**
         * Only drags that mousePressed marked as started do anything. Zoombox and identify draw an
         * XOR rectangle, and pan slides the cached image.
         */
        public void mouseDragged(MouseEvent e) {
            if (startDrag) {
                if ("zoombox".equalsIgnoreCase(action) || "identify".equalsIgnoreCase(action)) {
                    Graphics2D g2 = null;
                    // XOR mode: redrawing the previous rectangle erases it
                    if (lastDragX >= 0 && lastDragY >= 0) {
                        g2 = (Graphics2D)getGraphics();
                        g2.setColor(Color.red);
                        g2.setXORMode(Color.white);
                        int x = Math.min(startDragX, lastDragX);
                        int y = Math.min(startDragY, lastDragY);

                        g2.drawRect(x, y, Math.abs(lastDragX - startDragX),
                                    Math.abs(lastDragY - startDragY));
                    }
                    if (g2 == null)
                        g2 = (Graphics2D)getGraphics();
                    g2.setColor(Color.red);
                    g2.setXORMode(Color.white);
                    // The rectangle uses raw panel coordinates, with min and abs making it valid
                    // whichever way the drag goes. For example, a drag from (200,150) to (120,180)
                    // draws at (120,150), 80 wide and 30 high.
                    int x = Math.min(startDragX, e.getX());
                    int y = Math.min(startDragY, e.getY());

                    g2.drawRect(x, y, Math.abs(e.getX() - startDragX),
                                Math.abs(e.getY() - startDragY));
                    g2.dispose();
                } else if ("pan".equalsIgnoreCase(action)) {
                    Graphics g2 = null;
                    // No image is moved on the first drag event. Later ones redraw the whole
                    // shifted image, so nothing needs erasing.
                    if (lastDragX >= 0 && lastDragY >= 0) {
                        g2 = getGraphics();
                        renderMovingImg(g2, e.getX(), e.getY());
                        g2.dispose();
                    }
                }
                // The current point is saved so the next drag event or the release can erase the
                // rectangle drawn now.
                lastDragX = e.getX();
                lastDragY = e.getY();
            }
        }

        public void mouseEntered(MouseEvent e) { }

        public void mouseExited(MouseEvent e) { }

        public void mousePressed(MouseEvent e) {
            int btn = e.getButton();
            if (action == null)
                return;

            // Only drag-based modes start a drag. Zoomin, zoomout and unknown actions reset the
            // fields so drags and releases do nothing.
            if (action.equals(ZOOMBOX) || action.equals(IDENTIFY) || action.equals(PAN)) {
                startDrag = true;
                startDragX = e.getX();
                startDragY = e.getY();
                lastDragX = -1;
                lastDragY = -1;
            } else {
                startDrag = false;
                startDragX = -1;
                startDragY = -1;
                lastDragX = -1;
                lastDragY = -1;
            }
        }

        public void mouseReleased(MouseEvent e) {
            if (startDrag) {
                startDrag = false;
                if ("zoombox".equalsIgnoreCase(action) || "identify".equalsIgnoreCase(action)) {
                    Graphics2D g2 = null;
                    // A press and release without any drag event draws no rectangle and triggers
                    // no zoom or selection.
                    if (lastDragX < 0 || lastDragY < 0)
                        return;

                    g2 = (Graphics2D)getGraphics();
                    g2.setColor(Color.red);
                    g2.setXORMode(Color.white);
                    int x = Math.min(startDragX, lastDragX);
                    int y = Math.min(startDragY, lastDragY);
                    g2.drawRect(x, y, Math.abs(lastDragX - startDragX),
                                Math.abs(lastDragY - startDragY)); // erase
                    g2.dispose();

                    Insets is = ((JPanel)e.getComponent()).getInsets();
                    if (ZOOMBOX.equalsIgnoreCase(action)) {
                        int[] dc = new int[2];
                        // The zoom center is the box midpoint in inset-relative pixels. For
                        // example, x from 100 to 200 with a left inset of 10 gives 150 - 10 = 140.
                        dc[0] =
                                (Math.min(startDragX, e.getX()) + Math.max(startDragX, e.getX())) /
                                2 - is.left;
                        dc[1] =
                                (Math.min(startDragY, e.getY()) + Math.max(startDragY, e.getY())) /
                                2 - is.top;
                        double[] dataC = new double[2];
                        if (!mapMaker.inverse(dc, dataC))
                            return;

                        // The new height scales the current world height by the box's share of the
                        // device height. A 1000-unit window, a 50-pixel-high box and a 500-pixel
                        // device give 1000 * 50 / 500 = 100 units.
                        double WCheight =
                            mapMaker.getQueryWindow().getHeight();
                        renderData(dataC[0], dataC[1],
                                   WCheight * ((double)(Math.max(startDragY,
                                                                 e.getY()) -
                                                        Math.min(startDragY,
                                                                 e.getY())) /
                                               mapMaker.getDeviceHeight()));
                    } else if (boxListener != null) {
                        // Screen y grows downward, so the lower-left corner takes the larger y and
                        // the upper-right corner the smaller y. This gives a rectangle with
                        // positive width and height in world coordinates, assuming world y grows
                        // upward.
                        int[] llDC = new int[2];
                        llDC[0] = Math.min(startDragX, e.getX()) - is.left;
                        llDC[1] = Math.max(startDragY, e.getY()) - is.top;
                        double[] llWC = new double[2];
                        if (!mapMaker.inverse(llDC, llWC))
                            return;


                        int[] urDC = new int[2];
                        urDC[0] = Math.max(startDragX, e.getX()) - is.left;
                        urDC[1] = Math.min(startDragY, e.getY()) - is.top;
                        double[] urWC = new double[2];
                        if (!mapMaker.inverse(urDC, urWC))
                            return;

                        // The shift state is passed along with the world-space rectangle so the
                        // listener can treat shift-selection differently.
                        boxListener.processBox(new Rectangle2D.Double(llWC[0],
                                                                      llWC[1],
                                                                      urWC[0] -
                                                                      llWC[0],
                                                                      urWC[1] -
                                                                      llWC[1]),
                                               e.isShiftDown());
                    }
                } else if ("pan".equalsIgnoreCase(action)) {
                    // The image is drawn once more at the release point before MapMaker pans.
                    Graphics g = getGraphics();
                    renderMovingImg(g, e.getX(), e.getY());
                    g.dispose();

                    Insets is = ((JPanel)e.getComponent()).getInsets();

                    int offx = e.getX() - startDragX;
                    int offy = e.getY() - startDragY;

                    int currentWidth = getWidth() - is.left - is.right;
                    int currentHeight = getHeight() - is.top - is.bottom;

                    // new map center: panel center shifted against the drag offset
                    int x = currentWidth / 2 - offx;
                    int y = currentHeight / 2 - offy;

                    try {
                        unprepareThemes();
                        // As with a click pan, this point is relative to the area inside the
                        // border.
                        mapImage = mapMaker.pan(x, y);
                        repaint();
                    } catch (Exception ex) {
                        mapImage = null;
                    }
                }
            }
        }


        public void mouseClicked(MouseEvent e) {
            int btn = e.getButton();
            // Only the primary button acts.
            if (btn != MouseEvent.BUTTON1)
                return;

            if (mapMaker == null)
                return;

            if (action == null)
                return;

            // Click coordinates are made relative to the area inside the border, as MapMaker's
            // device size is.
            Insets is = ((JPanel)e.getComponent()).getInsets();
            int x = e.getX() - is.left;
            int y = e.getY() - is.top;
            try {
                if (action.equals(ZOOMIN) || action.equals(IDENTIFY)) {
                    int[] dc = new int[2];
                    dc[0] = x;
                    dc[1] = y;
                    double[] dataC = new double[2];
                    // If the pixel cannot be mapped to world coordinates, the click is ignored and
                    // no repaint happens.
                    if (!mapMaker.inverse(dc, dataC))
                        return;

                    if (action.equals(ZOOMIN)) {
                        double WCheight =
                            mapMaker.getQueryWindow().getHeight();
                        // Each click zooms in by 1.5 around the clicked point. A 300-unit window
                        // height becomes 200.
                        renderData(dataC[0], dataC[1], WCheight / 1.5);
                    } else if (boxListener != null) {
                        // The world size of one pixel is the window height over the device height,
                        // and the identify box spans 3 pixels on each side of the click. With 1000
                        // units over 500 pixels, one pixel is 2 units and the box is 12 by 12.
                        double pixel =
                            mapMaker.getQueryWindow().getHeight() / (double)mapMaker.getDeviceHeight();
                        Rectangle2D rect =
                            new Rectangle2D.Double(dataC[0] - 3 * pixel, dataC[1] -
                                                   3 * pixel, 6 * pixel,
                                                   6 * pixel);

                        boxListener.processBox(rect, e.isShiftDown());
                    }

                } else if (action.equals(ZOOMOUT)) {
                    unprepareThemes();
                    // Zoom out uses the same factor of 1.5 as zoom in, centered on the click, and
                    // any exception leaves mapImage null.
                    mapImage = mapMaker.zoomOut(1.5, x, y);
                } else if (action.equals(PAN)) {
                    unprepareThemes();
                    mapImage = mapMaker.pan(x, y);
                } else
                    return;
            } catch (Exception ex) {
                mapImage = null;
            }
            repaint();
        }
    }
}
