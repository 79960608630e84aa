// Stand-in for the outside widget toolkit's TitledPane: a content panel inside an etched frame
// whose title is a component (for example a check box) set into the top edge (replacement, see
// README).
package oracle.bali.ewt.border;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class TitledPane extends JPanel {
    private static final int GAP = 5;
    private static final int TITLE_X = 8;

    private final Border frameBorder = BorderFactory.createEtchedBorder();
    private Component title;
    private Component content;

    public TitledPane() {
        super(null);
    }

    public void setTitle(Component title) {
        if (this.title != null) {
            remove(this.title);
        }
        this.title = title;
        if (title != null) {
            add(title);
        }
        revalidate();
        repaint();
    }

    public void setContent(Component content) {
        if (this.content != null) {
            remove(this.content);
        }
        this.content = content;
        if (content != null) {
            add(content);
        }
        revalidate();
        repaint();
    }

    private Dimension titleSize() {
        return title == null ? new Dimension(0, 0) : title.getPreferredSize();
    }

    /** Space between the pane's edges and its content. */
    private Insets contentInsets() {
        Insets b = frameBorder.getBorderInsets(this);
        Insets own = getInsets();
        int top = Math.max(titleSize().height, b.top);
        return new Insets(own.top + top + GAP, own.left + b.left + GAP,
                          own.bottom + b.bottom + GAP, own.right + b.right + GAP);
    }

    @Override
    public void doLayout() {
        Insets own = getInsets();
        Dimension t = titleSize();
        if (title != null) {
            title.setBounds(own.left + TITLE_X, own.top,
                            Math.min(t.width, Math.max(0, getWidth() - own.left - own.right - 2 * TITLE_X)),
                            t.height);
        }
        if (content != null) {
            Insets in = contentInsets();
            content.setBounds(in.left, in.top, Math.max(0, getWidth() - in.left - in.right),
                              Math.max(0, getHeight() - in.top - in.bottom));
        }
    }

    private Dimension size(Dimension contentSize) {
        Insets in = contentInsets();
        int w = Math.max(contentSize.width + in.left + in.right, titleSize().width + 2 * TITLE_X);
        return new Dimension(w, contentSize.height + in.top + in.bottom);
    }

    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        return size(content == null ? new Dimension(0, 0) : content.getPreferredSize());
    }

    @Override
    public Dimension getMinimumSize() {
        if (isMinimumSizeSet()) {
            return super.getMinimumSize();
        }
        return size(content == null ? new Dimension(0, 0) : content.getMinimumSize());
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Insets own = getInsets();
        int top = own.top + titleSize().height / 2;
        // the frame runs through the middle of the title, with a gap left for the title
        frameBorder.paintBorder(this, g, own.left, top, getWidth() - own.left - own.right,
                                getHeight() - top - own.bottom);
        if (title != null) {
            g.setColor(getBackground());
            g.fillRect(title.getX(), title.getY(), title.getWidth(), title.getHeight());
        }
    }
}
