// Stand-in for the outside help system's Help: a Swing help window, navigators (contents, index,
// search) on the left and the topic's HTML page in a JEditorPane on the right (replacement, see
// README).
package oracle.help;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.HyperlinkEvent;

import oracle.help.library.helpset.HelpSet;
import oracle.help.navigator.Navigator;

public class Help {
    private final Navigator[] navigators = {
        new Navigator("Contents"), new Navigator("Index"), new Navigator("Search")
    };
    private JFrame frame;
    private JTabbedPane tabs;
    private JEditorPane page;
    private HelpSet shown;

    /** The three flags are display options of the original viewer; this viewer has one layout. */
    public Help(boolean option1, boolean option2, boolean option3) {
    }

    Navigator[] getNavigators() {
        return navigators.clone();
    }

    /** Opens the window on the book with the given navigator's tab in front. */
    void showNavigator(HelpSet book, Navigator navigator) {
        if (book == null) {
            return;
        }
        open(book);
        int i = Arrays.asList(navigators).indexOf(navigator);
        if (i >= 0) {
            tabs.setSelectedIndex(i);
        }
    }

    /** Opens the window on the book and shows the page of the topic. */
    public void showTopic(HelpSet book, String topicId) {
        if (book == null) {
            return;
        }
        open(book);
        URL url = book.getTopicURL(topicId);
        if (url == null) {
            page.setContentType("text/html");
            page.setText("<html><body>No help topic \"" + topicId + "\".</body></html>");
        } else {
            showPage(url);
        }
    }

    private void showPage(URL url) {
        try {
            page.setPage(url);
        } catch (IOException e) {
            page.setContentType("text/html");
            page.setText("<html><body>Cannot open " + url + ": " + e.getMessage() + "</body></html>");
        }
    }

    private void open(final HelpSet book) {
        if (frame == null || shown != book) {
            if (frame != null) {
                frame.dispose();
            }
            shown = book;
            page = new JEditorPane();
            page.setEditable(false);
            page.addHyperlinkListener(e -> {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
                    showPage(e.getURL());
                }
            });
            String[] ids = book.getTopicIds();
            String[] sorted = ids.clone();
            Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);

            final DefaultListModel<String> found = new DefaultListModel<>();
            final JTextField query = new JTextField();
            JButton go = new JButton("Search");
            go.addActionListener(e -> {
                found.clear();
                String q = query.getText().trim().toLowerCase(Locale.ROOT);
                for (String id : ids) {
                    if (!q.isEmpty() && pageText(book.getTopicURL(id)).contains(q)) {
                        found.addElement(id);
                    }
                }
            });
            query.addActionListener(go.getActionListeners()[0]);
            JPanel search = new JPanel(new BorderLayout());
            JPanel line = new JPanel(new BorderLayout());
            line.add(query, BorderLayout.CENTER);
            line.add(go, BorderLayout.EAST);
            search.add(line, BorderLayout.NORTH);
            search.add(new JScrollPane(topicList(book, new JList<>(found))), BorderLayout.CENTER);

            tabs = new JTabbedPane();
            // The Contents tab lists the topic ids flat, in the order of the help set file, and
            // the Index tab lists the same ids sorted case-insensitively, whereas the real viewer
            // builds these tabs from the book's table of contents and its keyword index.
            tabs.addTab(navigators[0].getLabel(), new JScrollPane(topicList(book, new JList<>(ids))));
            tabs.addTab(navigators[1].getLabel(), new JScrollPane(topicList(book, new JList<>(sorted))));
            tabs.addTab(navigators[2].getLabel(), search);

            frame = new JFrame(book.getTitle());
            frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
            JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tabs, new JScrollPane(page));
            split.setDividerLocation(220);
            frame.getContentPane().add(split);
            frame.setSize(900, 650);
            frame.setLocationByPlatform(true);
        }
        frame.setVisible(true);
        frame.toFront();
    }

    private JList<String> topicList(final HelpSet book, final JList<String> list) {
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && list.getSelectedValue() != null) {
                showPage(book.getTopicURL(list.getSelectedValue()));
            }
        });
        return list;
    }

    /** Lower-case text of a page without its markup; empty if it cannot be read. */
    private static String pageText(URL url) {
        try (InputStream in = url.openStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return html.replaceAll("<[^>]*>", " ").toLowerCase(Locale.ROOT);
        } catch (IOException e) {
            return "";
        }
    }
}
