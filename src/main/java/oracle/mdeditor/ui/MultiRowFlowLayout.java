package oracle.mdeditor.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * A left-aligned flow layout whose preferred size grows in height when the components wrap into
 * more rows, so a container in a narrow frame shows all its buttons instead of cutting the row.
 */
public class MultiRowFlowLayout extends FlowLayout
{
    public MultiRowFlowLayout()
    {
        super(FlowLayout.LEFT, 1, 1);
    }

    public Dimension preferredLayoutSize(Container target)
    {
        return layoutSize(target, true);
    }

    public Dimension minimumLayoutSize(Container target)
    {
        return layoutSize(target, false);
    }

    /**
     * Lays the components out in rows no wider than the container (any width while the container
     * has none yet) and returns the size the rows take.
     */
    private Dimension layoutSize(Container target, boolean preferred)
    {
        synchronized (target.getTreeLock())
        {
            Insets insets = target.getInsets();
            int hgap = getHgap();
            int vgap = getVgap();
            int maxWidth = target.getWidth();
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
