/*
 * Shows a list of strings, sorted and optionally preselected, under a header label, and lets a
 * caller read back what the user picked.
 */
package oracle.mdeditor.ui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import oracle.mdeditor.ui.resources.MessagesBundle;

public class ListPanel extends JPanel {
    private JList list = new JList(new DefaultListModel());
    private JScrollPane scrollPane1 = new JScrollPane(list);
    private JLabel dataLabel = new JLabel(MessagesBundle.getMessage("List_items"));

    /**
     * The values list is sorted in place, so the caller's list is reordered and must be
     * modifiable, and its first item is preselected when there is one. A null header keeps the
     * default List_items text, and selectionMode takes the ListSelectionModel mode constants.
     */
    public ListPanel(List<String> values, String listHeader, int selectionMode) {

        if(listHeader != null){
            dataLabel.setText(listHeader);
        }

        list.setSelectionMode(selectionMode);

        DefaultListModel lmodel = (DefaultListModel)list.getModel();
        lmodel.clear();
        if(values != null) {
            Collections.sort(values);
            for(String value: values) {
                lmodel.addElement(value);
            }
            if(values.size() > 0) {
                list.setSelectedIndex(0);
            }
        }
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception {
        this.setLayout(new GridBagLayout());
        this.setSize(new Dimension(450, 233));
        this.add(dataLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
        // The scroll pane spans two columns and takes all extra space in both directions, while
        // the header stays at its preferred size.
        this.add(scrollPane1, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0
            ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
    }

    /**
     * Returns the selected strings in increasing index order, which is their sorted order; the
     * array is empty when nothing is selected.
     */
    public Object[] getSelectedItems() {
        return list.getSelectedValues();
    }
}
