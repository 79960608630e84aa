/*
 * Wraps a content container under a painted header strip: clicking the header shows or hides the
 * content, and a spacer row below takes the extra height while the panel is collapsed. After
 * construction, add, remove and layout calls on the panel are forwarded to the content container,
 * so callers fill it as if it were the panel itself. The header offers a popup menu for expanding
 * and for toggling the panel's row weight inside a CollapsibleDockFrame. It also supports
 * dragging: a snapshot of the panel follows the pointer in an always-on-top window, and on release
 * the enclosing dock frame moves the panel to the drop point. Name changes from the content are
 * re-fired so the dock frame can retitle.
 */
package oracle.mdeditor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Paint;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import oracle.maps.resources.icons.IconLoader;
import oracle.mdeditor.resources.icons.Icons;

@SuppressWarnings("serial")
public class CollapsiblePanel extends JPanel implements PropertyChangeListener {

    /**
     * When false, setExpanded ignores every call and the current state stays fixed.
     */
    private boolean collapsible = true;

    /**
     * When false, header drags do nothing, moveComponent ignores the panel, and checkHeaders
     * leaves its header alone.
     */
    private boolean undockable = true;

    /**
     * Starts false, so a new panel shows only its header until it is expanded.
     */
    private boolean expanded = false;

    /**
     * Takes precedence over the content's name in getName.
     */
    private String title = null;

    private HeaderPanel headerPanel = null;

    /**
     * The container that add, remove, setLayout and getLayout are forwarded to.
     */
    private Container contentPanel = null;

    private JPanel spacer = new JPanel();

    /**
     * The right arrow is painted while the panel is collapsed, and the down arrow while it is
     * expanded.
     */
    private static ImageIcon openIcon = IconLoader.getIcon("arrow_right.png");

    private static ImageIcon closeIcon = IconLoader.getIcon("arrow_down.png");

    private static Color headerFontColor = Color.decode("0x333333");

    /**
     * Created with the panel, but its window exists only after prepare runs at the start of a
     * drag.
     */
    private Floater floater = new Floater();

    /**
     * Creates a new CollapsiblePanel without a title, consisting of an empty
     * panel.
     */
    public CollapsiblePanel() {
        this(null, null);
    }

    /**
     * Creates a new CollapsiblePanel with the given title and attaches a
     * simple JPanel as the content pane.
     */
    public CollapsiblePanel(String title) {
        this(title, null);
    }

    /**
     * Creates a new CollapsiblePanel without a title around the given
     * content.
     */
    public CollapsiblePanel(Component contentPane) {
        this(null, contentPane);
    }

    /**
     * Creates a new CollapsiblePanel with the given title and attaches
     * content to this component
     */
    public CollapsiblePanel(String title, Component content) {

        this.title = title;

        headerPanel = new HeaderPanel();

        // Every Swing component is a Container and is used directly as the content; only null or a
        // non-Container AWT component gets a new JPanel, which then holds it.
        if (content instanceof Container) {
            contentPanel = (Container) content;
        } else {
            contentPanel = new JPanel();
            if (content != null) {
                contentPanel.add(content);
            }
        }

        // Listen to the content pane name changing.
        contentPanel.addPropertyChangeListener(this);

        // Add an empty spacer to the bottom of this panel so the header and
        // content panel are at the top always. If the panel is expanded, then
        // the spacer takes no space. If collapsed, the spacer takes on all the
        // extra space.
        //
        spacer.setPreferredSize(new Dimension(0, 0));

        // super.setLayout is required here because the override would forward to the already set
        // contentPanel. The JPanel constructor calls setLayout while contentPanel is still null,
        // which is why the override checks for null.
        super.setLayout(new GridBagLayout());

        // Add the header, content and spacer directly
        super.addImpl(headerPanel, new GridBagConstraints(0, 0, 1, 1, 1, 0,
                GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0), -1);
        // Content and spacer both carry weight 1, in rows 1 and 2, but only one of them is visible
        // at a time and GridBagLayout skips invisible components, so the visible one takes the
        // extra height.
        super.addImpl(contentPanel, new GridBagConstraints(0, 1, 1, 1, 1, 1,
                GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0,
                        0, 0, 0), 0, 0), -1);
        super.addImpl(spacer, new GridBagConstraints(0, 2, 1, 1, 1, 1,
                GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0,
                        0, 0, 0), 0, 0), -1);

        // Matches the initial collapsed state: content hidden, spacer shown.
        contentPanel.setVisible(expanded);
        spacer.setVisible(!expanded);
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        // Adding the content container to itself is ignored; anything else goes into the content
        // container with the same constraints and index.
        if (comp.equals(getContentPane())) {
            return;
        } else {
            getContentPane().add(comp, constraints, index);
        }
    }

    @Override
    public void remove(Component comp) {
        getContentPane().remove(comp);
    }

    @Override
    public void setLayout(LayoutManager mgr) {
        // Null only while the JPanel constructor runs; after that, the layout set is the
        // content's.
        if (getContentPane() == null) {
            super.setLayout(mgr);
        } else {
            getContentPane().setLayout(mgr);
        }
    }

    @Override
    public LayoutManager getLayout() {
        // Returns the content's layout, not the panel's own GridBagLayout.
        return getContentPane().getLayout();
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        // Only name changes are handled. The header repaints because getName may come from the
        // content, and the event is re-fired from this panel, where CollapsibleDockFrame listens
        // and rebuilds its title.
        if (e.getPropertyName().equalsIgnoreCase("name")) {
            headerPanel.repaint();
            firePropertyChange(e.getPropertyName(), e.getOldValue(),
                    e.getNewValue());
        }
    }

    /**
     * Returns the Container to which components should be added.
     */
    public Container getContentPane() {
        return contentPanel;
    }

    /**
     * Gets the HeaderPanel associated with this CollapsiblePanel.
     */
    public JPanel getHeaderPanel() {
        return headerPanel;
    }

    /**
     * If contained in a CollapsibleDockFrame, return a reference.
     */
    public CollapsibleDockFrame getDockFrame() {
        Container p = getParent();
        // A dock frame's inner panel sits in a scroll pane inside the frame, so the search climbs
        // through several ancestors; the result is null when the panel is not docked.
        while (p != null && !(p instanceof CollapsibleDockFrame)) {
            p = p.getParent();
        }
        return (CollapsibleDockFrame) p;
    }

    /**
     * Toggles the expanded state
     */
    public void toggleExpanded() {
        setExpanded(!isExpanded());
    }

    /**
     * Returns true if this component is showing its content.
     */
    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Sets the expanded state
     */
    public void setExpanded(boolean flag) {
        // Does nothing when the panel is not collapsible or the state is unchanged. The "expanded"
        // event makes an enclosing dock frame re-place its spacer and retitle, which drops
        // collapsed panels from the title.
        if (isCollapsible() && flag != expanded) {
            expanded = flag;
            contentPanel.setVisible(flag);
            spacer.setVisible(!flag);
            validate();

            firePropertyChange("expanded", !flag, flag);
        }
    }

    @Override
    public String getName() {
        // Never returns null: the title, else the content's name, else an empty string.
        String name = "";
        if (title != null) {
            name = title;
        } else if (contentPanel != null && contentPanel.getName() != null) {
            name = contentPanel.getName();
        }
        return name;
    }

    public void setUndockable(boolean undockable) {
        this.undockable = undockable;
    }

    public boolean isUndockable() {
        return undockable;
    }

    public void setCollapsible(boolean collapsable) {
        this.collapsible = collapsable;
    }

    public boolean isCollapsible() {
        return collapsible;
    }

    public Floater getFloater() {
        return floater;
    }

    /**
     * Returns the nearest CollapsiblePanel ancestor of c, or null.
     */
    public static CollapsiblePanel getCollapsiblePanelParent(Component c) {
        Container p = c.getParent();
        // The search starts at the parent, so c itself is never returned.
        while (p != null && !(p instanceof CollapsiblePanel)) {
            p = p.getParent();
        }
        return (CollapsiblePanel) p;
    }

    /**
     * Held at 20 pixels high by its preferred and minimum size; its width comes from the
     * horizontal fill in row 0.
     */
    private class HeaderPanel extends JPanel {

        private Font font;

        /**
         * Left edge of the title text, just past the 16-pixel icon drawn at PAD (2 + 16 = 18).
         */
        private final int OFFSET = 20;

        private final int PAD = 2;

        public HeaderPanel() {
            font = new Font("Tahoma", Font.BOLD, 12);
            
            Dimension d = new Dimension(0, 20);
            setPreferredSize(d);
            setMinimumSize(d);

            MouseAdapter ma = new HeaderMouseAdapter();
            addMouseListener(ma);
            addMouseMotionListener(ma);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            // Side of the square the icon is scaled into, and the height of the band the text is
            // centered in.
            int h = 16;

            // Set a nice background for the label
            Paint paint = new GradientPaint(
                    new Point2D.Double(getWidth() / 2.0, 0),
                    Color.lightGray,
                    new Point2D.Double(getWidth() / 2.0, getHeight()),
                    Color.white
                    );

            // Fills the full header with a vertical gradient, light gray at the top fading to
            // white at the bottom.
            g2.setPaint(paint);
            g2.fillRect(0, 0, getWidth(), getHeight());

            Image img = isExpanded() ? closeIcon.getImage() : openIcon.getImage();
            // Scales the arrow icon into a 16 by 16 square at (2, 2).
            g2.drawImage(img, PAD, PAD, h, h, this);

            g2.setFont(font);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            FontRenderContext frc = g2.getFontRenderContext();
            LineMetrics lm = font.getLineMetrics(CollapsiblePanel.this.getName(), frc);
            float height = lm.getAscent() + lm.getDescent();
            float x = OFFSET;
            // Baseline that centers the text in the 16-pixel band: with ascent 12 and descent 3,
            // height is 15 and y is (16 + 15) / 2 - 3 = 12.5.
            float y = (h + height) / 2f - lm.getDescent();

            g.setColor(headerFontColor);
            g2.drawString(CollapsiblePanel.this.getName(), x, y);
        }
    }

    private class HeaderMouseAdapter extends MouseAdapter {

        /**
         * Set by the first drag event and cleared on release, so the floater is prepared once per
         * drag.
         */
        private boolean dragging = false;

        private void maybeShowPopup(MouseEvent e) {
            // Called from press, release and click, because which of these reports a popup trigger
            // depends on the platform.
            if (e.isPopupTrigger()) {
                // Create a popup for this panel with the following options:
                // 1) Expand / collapse
                // 2) Use extra space, when docked in a frame
                JPopupMenu menu = new JPopupMenu();
                // The label reflects the state at the moment the menu opens.
                JMenuItem mi = new JMenuItem((isExpanded() ? "Collapse" : "Expand") + " panel");
                mi.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        toggleExpanded();
                    }
                });
                menu.add(mi);
                
                CollapsibleDockFrame df = getDockFrame();
                // The weight item appears only inside a dock frame; its icon shows whether the
                // panel's row currently has vertical weight.
                if (df != null) {
                    mi = new JMenuItem("Use extra space");
                    GridBagConstraints gbc = ((GridBagLayout) df.getLayout()).getConstraints(CollapsiblePanel.this);
                    mi.setIcon(Icons.getIcon((gbc.weighty > 0) ? "check.png" : "checkbox.gif"));
                    mi.addActionListener(new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            GridBagLayout gbl = (GridBagLayout) getDockFrame().getLayout();
                            GridBagConstraints gbc = gbl.getConstraints(CollapsiblePanel.this);
                            double oldVal = gbc.weighty;
                            // Flips the panel's row weight between 0 and 1 in the dock frame's
                            // grid. The "weightY" event makes the frame re-place its spacer, which
                            // loses its weight once any row has some.
                            gbc.weighty = (gbc.weighty > 0) ? 0 : 1;
                            gbl.setConstraints(CollapsiblePanel.this, gbc);
                            gbl.invalidateLayout(getDockFrame());
                            getDockFrame().repaint();
                            CollapsiblePanel.this.firePropertyChange("weightY", oldVal, gbc.weighty);
                        }
                    });
                    menu.add(mi);
                }
                menu.show(CollapsiblePanel.this, e.getX(), e.getY());
            }
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // A left click toggles the panel, and a popup may also show on the same click.
            if (e.getButton() == MouseEvent.BUTTON1) {
                CollapsiblePanel.this.toggleExpanded();
            }
            maybeShowPopup(e);
        }

        @Override
        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);

            // Only after a drag: an enclosing dock frame moves the panel to the release point, and
            // the floater is hidden, which disposes its window.
            if (dragging) {
                dragging = false;
                CollapsiblePanel cp = CollapsiblePanel.this;
                CollapsibleDockFrame src = cp.getDockFrame();
                if (src != null) {
                    src.moveComponent(cp, e.getLocationOnScreen());
                }
                cp.getFloater().setVisible(false);
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            // Don't start unless we can move it
            if (CollapsiblePanel.this.isUndockable()) {
                CollapsiblePanel cp = CollapsiblePanel.this;
                // Kick off a drag if we're not already in one.
                if (!dragging) {
                    // The first drag event paints the snapshot and opens the window; prepare must
                    // run before setVisible and setLocation, which use the popup it creates.
                    dragging = true;

                    cp.getFloater().prepare();
                    cp.getFloater().setVisible(true);
                }
                Point p = e.getLocationOnScreen();
                // Keeps the floater 10 pixels right of and below the pointer, in screen
                // coordinates.
                cp.getFloater().setLocation((int) p.getX() + 10, (int) p.getY() + 10);
            }
        }
    }

    /**
     * A drag image of the panel, shown inside a separate heavyweight window that MyPopup manages.
     */
    public class Floater extends JComponent {

        private MyPopup popup = null;

        private BufferedImage img = null;

        public Floater() {
        }

        public void prepare() {
            // Paints the whole panel at its current size into an ARGB image and builds a fresh
            // popup that holds this component. The preferred size equals the panel's, so packing
            // sizes the window to match.
            Dimension d = CollapsiblePanel.this.getSize();
            img = new BufferedImage((int) d.getWidth(), (int) d.getHeight(),
                    BufferedImage.TYPE_INT_ARGB);
            CollapsiblePanel.this.paintAll(img.createGraphics());
            popup = new MyPopup(CollapsiblePanel.this, this, 0, 0);

            setPreferredSize(d);
        }

        @Override
        public void setVisible(boolean aFlag) {
            super.setVisible(aFlag);
            popup.setVisible(aFlag);
        }

        @Override
        public void setLocation(int x, int y) {
            // Moves the popup window rather than this component; x and y are screen coordinates.
            popup.reset(CollapsiblePanel.this, this, x, y);
        }

        @Override
        public void paint(Graphics g) {
            g.drawImage(img, getX(), getY(), null);
        }

        private class MyPopup {

            // The heavyweight JWindow housing the popup contents.
            private Component component;

            public MyPopup(Component owner, Component contents, int ownerX,
                    int ownerY) {

                this();
                if (contents == null) {
                    throw new IllegalArgumentException(
                            "Contents must be non-null");
                }
                reset(owner, contents, ownerX, ownerY);
            }

            public MyPopup() {

            }

            /**
             * Shows or hides the window, then empties its content pane; reset adds the contents
             * back on the next setLocation. Hiding also disposes the window.
             */
            public void setVisible(boolean aFlag) {
                Component component = getComponent();
                if (component != null) {
                    component.setVisible(aFlag);
                    if (component instanceof JWindow) {
                        ((JWindow) component).getContentPane().removeAll();
                    }
                    if (!aFlag) {
                        dispose();
                    }
                }
            }

            public void dispose() {
                Component component = getComponent();

                // The ancestor is read before disposal so that a placeholder parent frame can be
                // found and disposed as well.
                Window window = SwingUtilities.getWindowAncestor(component);
                if (component instanceof JWindow) {
                    ((Window) component).dispose();
                    component = null;
                }
                if (window instanceof DefaultFrame) {
                    // Also dispose the placeholder frame created when the
                    // owner had no window.
                    //
                    window.dispose();
                }
            }

            public void reset(Component owner, Component contents,
                    int ownerX, int ownerY) {
                // The window is created on the first reset only and reused after that.
                if (getComponent() == null) {
                    this.component = createComponent(owner);
                }
                Component c = getComponent();
                if (c instanceof JWindow) {
                    JWindow component = (JWindow) getComponent();
                    component.setLocation(ownerX, ownerY);
                    component.getContentPane().add(contents, BorderLayout.CENTER);
                    contents.invalidate();
                    // No pack is needed while the window is hidden, because HeavyWeightWindow.show
                    // packs before showing.
                    if (component.isVisible()) {
                        // Only repack while the popup is visible.
                        //
                        pack();
                    }
                }
            }

            public void pack() {
                Component component = getComponent();
                if (component instanceof Window) {
                    ((Window) component).pack();
                }
            }

            private Window getParentWindow(Component owner) {
                Window window = null;
                // Uses the owner itself if it is a window, otherwise its window ancestor, and
                // falls back to a new placeholder frame.
                if (owner instanceof Window) {
                    window = (Window) owner;
                } else if (owner != null) {
                    window = SwingUtilities.getWindowAncestor(owner);
                }
                if (window == null) {
                    // No owner window, so use a placeholder frame as parent.
                    window = new DefaultFrame();
                }
                return window;
            }

            /**
             * Creates and returns an instance of <code>Component</code> used to
             * house the contents of the popup.
             */
            public Component createComponent(Component owner) {
                // In a headless environment no window is created; reset, setVisible and pack then
                // find a null component and do nothing.
                if (GraphicsEnvironment.isHeadless()) {
                    return null;
                }
                return new HeavyWeightWindow(getParentWindow(owner));
            }

            public Component getComponent() {
                return component;
            }

            private class HeavyWeightWindow extends JWindow {

                HeavyWeightWindow(Window parent) {
                    super(parent);

                    // This Window can NOT be the Focused Window and hence can
                    // NOT be the Focus Owner as well.
                    setFocusableWindowState(false);
                    setName("###overrideRedirect###");
                    try {
                        // If always-on-top is refused, the window is still shown, just without it.
                        setAlwaysOnTop(true);
                    } catch (SecurityException se) {
                        // swallow the SecurityException
                    }
                }

                public void update(Graphics g) {
                    paint(g);
                }

                public void show() {
                    // Packs before every show, so the window takes the preferred size of its
                    // contents.
                    this.pack();
                    super.show();
                }
            }

            //
            // Placeholder parent used when the owner has no window.
            //
            private class DefaultFrame extends Frame {
            }
        }
    }
}
