package oracle.mdeditor.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * A left-aligned flow layout whose preferred size grows in height when the components wrap into
 * more rows, so a container in a narrow frame shows all its buttons instead of cutting the row.
 */
public class MultiRowFlowLayout extends FlowLayout
{
    private int requestedHeight = -1;

    public MultiRowFlowLayout()
    {
        super(FlowLayout.LEFT, 1, 1);
    }

    public Dimension preferredLayoutSize(Container target)
    {
        return layoutSize(target, true);
    }

    /**
     * The preferred height depends on the width, which is known only once the container is laid
     * out; when the rows need another height, the container is validated again.
     */
    public void layoutContainer(final Container target)
    {
        super.layoutContainer(target);
        int height = layoutSize(target, true).height;
        // Asked once per new height, so a parent that cannot give that height does not cause an
        // endless loop.
        if (target instanceof JComponent && target.getWidth() > 0 &&
            height != target.getHeight() && height != requestedHeight)
        {
            requestedHeight = height;
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    ((JComponent)target).revalidate();
                }
            });
        }
    }

    public Dimension minimumLayoutSize(Container target)
    {
        return layoutSize(target, false);
    }

    /**
     * Lays the components out in rows no wider than the container, or than the visible part of
     * the scroll pane holding it (any width while neither has one yet), and returns the size the
     * rows take.
     */
    private Dimension layoutSize(Container target, boolean preferred)
    {
        synchronized (target.getTreeLock())
        {
            Insets insets = target.getInsets();
            int hgap = getHgap();
            int vgap = getVgap();
            int maxWidth = target.getWidth();
            // Inside a scroll pane the container may be as wide as it likes, so the rows are
            // kept to the visible width instead.
            JViewport viewport = (JViewport)SwingUtilities.getAncestorOfClass(JViewport.class, target);
            if (viewport != null && viewport.getWidth() > 0)
                maxWidth = viewport.getWidth() - Math.max(0, SwingUtilities.convertPoint(target, 0, 0, viewport).x);
            if (maxWidth <= 0)
                maxWidth = Integer.MAX_VALUE;
            else
                maxWidth -= insets.left + insets.right + hgap * 2;

            int width = 0, height = 0;
            int rowWidth = 0, rowHeight = 0;
            for (int i = 0; i < target.getComponentCount(); i++)
            {
                Component c = target.getComponent(i);
                if (!c.isVisible())
                    continue;
                Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                if (rowWidth > 0 && rowWidth + hgap + d.width > maxWidth)
                {
                    width = Math.max(width, rowWidth);
                    height += rowHeight + vgap;
                    rowWidth = 0;
                    rowHeight = 0;
                }
                rowWidth += (rowWidth > 0 ? hgap : 0) + d.width;
                rowHeight = Math.max(rowHeight, d.height);
            }
            width = Math.max(width, rowWidth);
            height += rowHeight;
            return new Dimension(width + insets.left + insets.right + hgap * 2,
                                 height + insets.top + insets.bottom + vgap * 2);
        }
    }
}
