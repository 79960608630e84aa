/*
 * Stacks components in a single column inside a scrollable GridBagLayout panel that stands in for
 * the internal frame's content pane. An empty spacer kept in the last row takes the leftover
 * height whenever no component has vertical weight. Every add passes through addImpl, which turns
 * Integer, Point, GridBagConstraints or null constraints into a row, shifts the rows at or below
 * it down by one, and then re-places the spacer. Property changes from children also re-place the
 * spacer and, while no title was given, rebuild the title from the children's names.
 * moveComponent, findSiblingOn and checkHeaders let a CollapsiblePanel be dragged into another
 * frame on the same desktop pane or into a new frame, and header visibility is then recomputed on
 * both sides.
 */
package oracle.mdeditor.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;

import javax.swing.BorderFactory;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class CollapsibleDockFrame extends JInternalFrame
        implements PropertyChangeListener {

    /**
     * Read on the destination frame by moveComponent; when false, a drop over this frame opens a
     * new frame instead.
     */
    private boolean acceptingDrops = true;

    /**
     * True while no explicit title is set; each add, remove and child property change then
     * rebuilds the title through updateTitle.
     */
    private boolean autoTitle = false;

    /**
     * Returned by the overridden getContentPane, so the root-pane redirection of JInternalFrame
     * and this class's own code place components here rather than in the real content pane.
     */
    private JPanel contentPane = new JPanel(new GridBagLayout());

    private JScrollPane scrollPane = new JScrollPane(contentPane);

    /**
     * Kept as the last row by updateSpacer; when it is the only child of contentPane, the frame
     * holds no components.
     */
    private JPanel spacer = new JPanel();

    public CollapsibleDockFrame() {
        this(null, true, true, true, true);
    }

    public CollapsibleDockFrame(String title) {
        this(title, true, true, true, true);
    }

    public CollapsibleDockFrame(String title, boolean resizable, boolean closable,
            boolean maximizable, boolean iconifiable) {
        super(title, resizable, closable, maximizable, iconifiable);

        // Clear the listeners associated with the icon, as we want different
        // behavior.
        JInternalFrame.JDesktopIcon icon = getDesktopIcon();
        // Strips every listener already installed on the desktop icon, so only the adapter below
        // reacts: a press selects the frame and a click restores it from the icon, and a vetoed
        // change leaves the state as it was.
        for (MouseMotionListener listener : icon.getMouseMotionListeners()) {
            icon.removeMouseMotionListener(listener);
        }
        for (MouseListener listener : icon.getMouseListeners()) {
            icon.removeMouseListener(listener);
        }
        icon.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                try {
                    setSelected(true);
                } catch (PropertyVetoException ex) {
                }
            }

            public void mouseClicked(MouseEvent e) {
                if (isIcon()) {
                    try {
                        setIcon(false);
                    } catch (PropertyVetoException ex) {
                    }
                }
            }
        });

        // A null title turns on automatic titling; setTitle(null) later does the same.
        if (title == null) {
            autoTitle = true;
        }

        // Scrolls 16 pixels per unit step.
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        // Goes through super because getContentPane is overridden to return the inner panel, while
        // the scroll pane belongs in the frame's real content pane.
        super.getContentPane().add(scrollPane);

        // Empty spacer kept at the bottom so the components stay at the top.
        //
        spacer.setPreferredSize(new Dimension(0, 0));

        setVisible(true);
    }

    /**
     * While root-pane checking is on, JInternalFrame routes add, remove and setLayout through this
     * method, so they reach the inner GridBagLayout panel. It returns null while the superclass
     * constructor is still running, because field initializers have not executed yet.
     */
    public Container getContentPane() {
        return contentPane;
    }

    /**
     * Scan all components and return true if a weight was found.
     */
    private boolean hasNonZeroWeightY() {
        // updateSpacer calls this only after taking the spacer out, so the spacer's own weight is
        // not counted.
        GridBagLayout layout = (GridBagLayout) getContentPane().getLayout();
        for (Component c : getContentPane().getComponents()) {
            GridBagConstraints gbc = layout.getConstraints(c);
            if (gbc.weighty > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compute the highest component's y location.
     */
    private int maxGridY() {
        // On an empty panel this returns 0, the first component's row.
        int maxGridY = 0;
        // Called from updateSpacer with the spacer removed, this gives the lowest real row; called
        // from addImpl's null branch with the spacer present, it gives the spacer's row.
        GridBagLayout layout = (GridBagLayout) getContentPane().getLayout();
        for (Component c : getContentPane().getComponents()) {
            GridBagConstraints gbc = layout.getConstraints(c);
            if (maxGridY < gbc.gridy) {
                maxGridY = gbc.gridy;
            }
        }
        return maxGridY;
    }

    /**
     * Reads two children as one component plus the spacer, which updateSpacer appends last, so
     * child 0 is that component. The result is true only in that case, and for a CollapsiblePanel
     * only when that panel is undockable.
     */
    public boolean canUndock() {
        if (getContentPane().getComponentCount() == 2) {
            Component c = getContentPane().getComponent(0);
            if (c instanceof CollapsiblePanel) {
                return ((CollapsiblePanel) c).isUndockable();
            } else {
                return true;
            }
        }
        return false;
    }

    protected void addImpl(Component comp, Object constraints, int index) {
        // During the JInternalFrame constructor the root pane is added while contentPane is still
        // null, so that add must take the inherited path.
        if (getContentPane() == null) {
            super.addImpl(comp, constraints, index);
            return;
        }

        // Ensure we have GridBagConstraints to add this in a cell.
        //
        GridBagLayout layout = (GridBagLayout) getContentPane().getLayout();
        GridBagConstraints newConstraints = null;
        // An Integer is the target row itself, e.g. 0 to insert at the top.
        if (constraints instanceof Integer) {
            int y = (Integer) constraints;

            newConstraints = new GridBagConstraints(
                    0, y, 1, 1, 1, 0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
        } else if (constraints instanceof Point) {
            Point p = (Point) constraints;
            // A Point in the inner panel's coordinates picks the grid row under it from the last
            // layout pass; moveComponent converts drop points into those coordinates.
            int y = (int) layout.location((int) p.getX(), (int) p.getY()).getY();

            newConstraints = new GridBagConstraints(
                    0, y, 1, 1, 1, 0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
        } else if (constraints instanceof GridBagConstraints) {
            // Used as given, including its gridy; the row shifting below still applies.
            newConstraints = (GridBagConstraints) constraints;
        } else if (constraints == null) {
            // With no constraints, an index other than -1 is read as a row. Otherwise maxGridY
            // returns the spacer's row, so the component lands just above the spacer: with rows 0
            // and 1 filled and the spacer at 2, y is 2, the spacer shifts to 3 and is re-placed
            // there.
            int y = (index != -1) ? index : maxGridY();
            newConstraints = new GridBagConstraints(
                    0, y, 1, 1, 1, 0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
        } else {
            throw new IllegalArgumentException(
                    "Constraints must be Integer, Point, GridBagConstraints or null.");
        }

        // Bump all the components down an index.
        //
        for (Component c : getContentPane().getComponents()) {
            // getConstraints hands back a copy, so setConstraints is needed for the shift to
            // stick. Inserting at row 1 over rows 0, 1 and 2 moves 1 to 2 and 2 to 3, which frees
            // row 1.
            GridBagConstraints gbc = layout.getConstraints(c);
            if (gbc.gridy >= newConstraints.gridy) {
                gbc.gridy += 1;
                layout.setConstraints(c, gbc);
            }
        }

        // Lets this frame hear the "expanded", "name" and "weightY" events fired by
        // CollapsiblePanel; propertyChange answers them by re-placing the spacer and retitling.
        comp.addPropertyChangeListener(this);

        // The inherited addImpl forwards to getContentPane with index -1, appending the component
        // without running this override again.
        super.addImpl(comp, newConstraints, -1);
        updateSpacer();

        if (autoTitle) {
            updateTitle();
        }
        validate();
    }

    @Override
    public void remove(Component comp) {
        // The inherited remove reaches the inner panel through getContentPane.
        super.remove(comp);
        if (getContentPane() != null) {
            comp.removePropertyChangeListener(this);
            // When the spacer is the only child left, a closable frame closes itself, e.g. after
            // the last panel is dragged out. Otherwise the frame retitles and relays out.
            if (isClosable() && getContentPane() != null
                    && getContentPane().getComponentCount() == 1
                    && getContentPane().getComponent(0).equals(spacer)) {
                try {
                    setClosed(true);
                } catch (PropertyVetoException e1) {
                    e1.printStackTrace();
                }
            } else {
                if (autoTitle) {
                    updateTitle();
                }
                validate();
            }
        }
    }

    private void updateSpacer() {
        // Uses the inherited remove and addImpl so the spacer bypasses the row shifting, listener
        // and close-on-empty logic of this class's overrides. Removing it first keeps maxGridY and
        // hasNonZeroWeightY from seeing it.
        super.remove(spacer);
        // Places the spacer one row below the lowest component. Its weight is 1 when no component
        // has vertical weight, so it absorbs the extra height; otherwise it is 0, so the weighted
        // components get that height.
        super.addImpl(spacer, new GridBagConstraints(0, maxGridY() + 1, 1, 1,
                1, hasNonZeroWeightY() ? 0 : 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0), -1);
        validate();
    }

    @Override
    public LayoutManager getLayout() {
        // Hands out the inner GridBagLayout while root-pane checking is on; CollapsiblePanel's
        // popup casts the result to read and flip a panel's row weight.
        if (isRootPaneCheckingEnabled()) {
            return getContentPane().getLayout();
        } else {
            return super.getLayout();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        // Java 9 and later fire this while AWT walks the children, which updateSpacer changes.
        if ("graphicsConfiguration".equals(e.getPropertyName()))
            return;
        // Any other child property, such as a weightY toggle, can change whether the spacer should
        // carry weight, so the spacer is re-placed.
        updateSpacer();
        if (autoTitle) {
            updateTitle();
        }
    }

    /**
     * Sets the title for this frame. If the title is null, then this frame will
     * attempt to manage the title using the title of the docked components.
     */
    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        // updateTitle calls super.setTitle, so automatic titles do not clear this flag.
        autoTitle = (title == null);
    }

    /**
     * Find a visible CollapsibleDockFrame on point, in screen coordinate
     * space.
     */
    public CollapsibleDockFrame findSiblingOn(Point point) {
        JDesktopPane desktopPane = getDesktopPane();
        CollapsibleDockFrame dst = null;
        int minZ = Integer.MAX_VALUE;
        // Use the z-order in the desktop pane to determine which frame is on
        // top.
        for (Component c : desktopPane.getComponents()) {
            // Skips this frame and hidden frames; the screen point is converted into each
            // candidate's own coordinates before calling contains.
            if (!equals(c) && c instanceof CollapsibleDockFrame && c.isVisible()) {
                Point p = new Point(point);
                SwingUtilities.convertPointFromScreen(p, c);
                // A lower z-order index is nearer the front, so the smallest index wins; null is
                // returned when no sibling lies under the point.
                if (c.contains(p) && desktopPane.getComponentZOrder(c) < minZ) {
                    dst = (CollapsibleDockFrame) c;
                    minZ = desktopPane.getComponentZOrder(c);
                }
            }
        }
        return dst;
    }

    /**
     * Move comp from 'this' to the dst, if it can accept drops, or a new frame
     * if no frame could be found.
     */
    public void moveComponent(Component comp, Point point) {
        // Ignore components that can't be undocked.
        if (comp instanceof CollapsiblePanel) {
            if (!((CollapsiblePanel) comp).isUndockable()) {
                return;
            }
        }

        JDesktopPane desktopPane = getDesktopPane();

        boolean newFrame = false;
        Object constraints = null;

        // There are three outcomes: drop into an accepting sibling at the row under the point, do
        // nothing while the point is still over this frame, or open a new, non-maximizable frame
        // at the point with the component in row 0.
        CollapsibleDockFrame dst = findSiblingOn(point);
        // If the frame under the point can accept drops, drop it there.
        if (dst != null && dst.isAcceptingDrops()) {
            constraints = new Point(point);
            // Converted into the destination's inner panel, because addImpl resolves a Point
            // against that panel's grid.
            SwingUtilities.convertPointFromScreen((Point) constraints,
                    dst.getContentPane());
        } else {
            // If the point moved is still over this frame, don't do anything.
            Point p = new Point(point);
            SwingUtilities.convertPointFromScreen(p, this);
            if (contains(p)) {
                return;
            } else {
                newFrame = true;
                dst = new CollapsibleDockFrame();
                dst.setMaximizable(false);

                Point dp = new Point(point);
                // Desktop-pane coordinates place the new frame's corner at the drop point.
                SwingUtilities.convertPointFromScreen(dp, desktopPane);
                dst.setLocation(dp);
                desktopPane.add(dst);

                constraints = new GridBagConstraints(0, 0, 1, 1, 1, 0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0);
            }
        }

        // Removal comes first and may close this frame if only the spacer remains; header
        // visibility is then recomputed for whatever is left.
        remove(comp);
        checkHeaders();

        dst.add(comp, constraints);
        dst.checkHeaders();
        dst.moveToFront();

        if (newFrame) {
            // Only a new frame is sized to its contents; an existing frame keeps its size.
            dst.pack();
        }
        desktopPane.repaint();
    }

    /**
     * Check the number of components in this frame, and make sure the headers
     * are showing appropriately.
     */
    public void checkHeaders() {
        int num = getContentPane().getComponentCount();
        // Headers show only when at least two components sit beside the spacer, e.g. a count of 3.
        boolean show = (num > 2);
        for (Component c : getContentPane().getComponents()) {
            if (c instanceof CollapsiblePanel) {
                CollapsiblePanel cp = (CollapsiblePanel) c;
                if (cp.isUndockable()) {
                    cp.getHeaderPanel().setVisible(show);

                    // If hiding the header, then let it be "expanded";
                    if (!show) {
                        cp.setExpanded(true);
                    }
                }
            }
        }
    }

    /**
     * Joins the names of named children with ", ", leaving out collapsed CollapsiblePanels.
     * Expanded panels A and B with a collapsed C give "A, B", and with no named child the title is
     * empty.
     */
    private void updateTitle() {
        StringBuilder sb = new StringBuilder("");
        for (Component c : contentPane.getComponents()) {
            if (c.getName() != null && !c.getName().isEmpty()) {
                if (!(c instanceof CollapsiblePanel)
                        || ((CollapsiblePanel) c).isExpanded()) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(c.getName());
                }
            }
        }
        // super.setTitle keeps autoTitle set.
        super.setTitle(sb.toString());
    }

    public void setAcceptingDrops(boolean acceptingDrops) {
        this.acceptingDrops = acceptingDrops;
    }

    public boolean isAcceptingDrops() {
        return acceptingDrops;
    }
}
