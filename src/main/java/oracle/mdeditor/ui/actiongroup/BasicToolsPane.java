/*
 * Base class for a tool-button panel that keeps its buttons' enabled state in step with the active
 * edit session. The constructor subscribes to the edit session panel. Each session switch moves
 * this panel's listeners from the old session's layers to the new session's layers. Layer,
 * selection, visibility and editability changes then rerun updateUIStatus, which resets the
 * buttons and lets the subclass re-enable the ones that apply.
 */
package oracle.mdeditor.ui.actiongroup;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oracle.maps.core.LayerManager;
import oracle.maps.core.MapCanvas;
import oracle.maps.core.SelectionEvent;
import oracle.maps.core.SelectionListener;
import oracle.mdeditor.session.EditSession;
import oracle.mdeditor.ui.CollapsiblePanel;
import oracle.mdeditor.ui.EditSessionPanel;
import oracle.mdeditor.ui.MainAppPanel;
import oracle.mdeditor.ui.MultiRowFlowLayout;
import oracle.mdeditor.ui.SDEUIComponent;

public abstract class BasicToolsPane extends JPanel implements SDEUIComponent, SelectionListener,
    ChangeListener, PropertyChangeListener {
  protected MainAppPanel mainApp = null;
  /**
   * Filled in by the subclass constructor; it must be non-null before updateUIStatus runs, because
   * that method loops over it.
   */
  protected AbstractButton[] buttons = null;

  public BasicToolsPane(MainAppPanel mainApp) {
    this.mainApp = mainApp;
    // Registering here means each session switch reaches stateChanged, which then rewires the
    // layer listeners.
    this.mainApp.getEditSessionPanel().addChangeListener(this);
    this.setLayout(new MultiRowFlowLayout());
  }

  protected MainAppPanel getMainApp() {
    return mainApp;
  }

  protected MapCanvas getMapCanvas() {
    return mainApp.getMapCanvas();
  }

  public void selectionChanged(SelectionEvent e) {
    updateUIStatus();
  }

  public void propertyChange(PropertyChangeEvent evt) {
    updateUIStatus();
  }

  public void stateChanged(ChangeEvent e) {
    Object src = e.getSource();
    if (src instanceof EditSessionPanel) {
      EditSessionPanel panel = (EditSessionPanel)src;
      // Events from an EditSessionPanel are expected to be SessionChangeEvent; any other
      // ChangeEvent from that source would fail this cast.
      EditSessionPanel.SessionChangeEvent evt = (EditSessionPanel.SessionChangeEvent)e;
      EditSession oldSession = evt.getOldSession();
      // Listeners are removed from the old session first, so layers of a replaced session stop
      // driving this panel.
      if (oldSession != null && oldSession.getLayers() != null) {
        oldSession.getLayers().removeChangeListener(this);
        oldSession.getLayers().removeSelectionListener(this);
        oldSession.getLayers().removePropertyChangeListener("oracle.maps.core.Layer.visible", this);
        oldSession.getLayers().removePropertyChangeListener("oracle.maps.core.EditableLayer.editable", this);
      }
      EditSession newSession = evt.getNewSession();
      if (newSession != null && newSession.getLayers() != null) {
        newSession.getLayers().addChangeListener(this);
        newSession.getLayers().addSelectionListener(this);
        newSession.getLayers().addPropertyChangeListener("oracle.maps.core.Layer.visible", this);
        newSession.getLayers().addPropertyChangeListener("oracle.maps.core.EditableLayer.editable", this);
      }
    }
    // Only layer-manager changes refresh the buttons here; a session switch alone does not call
    // updateUIStatus.
    if (src instanceof  LayerManager) {
      updateUIStatus();
    }
  }

  public Component getComponent() {
    return this;
  }

  /**
   * All buttons are disabled and the enclosing collapsible panel is collapsed first, so the
   * subclass only has to enable what applies. The panel is expanded again only if at least one
   * button ends up enabled.
   */
  public void updateUIStatus() {
    for(AbstractButton btn:buttons) btn.setEnabled(false);
    CollapsiblePanel cp = CollapsiblePanel.getCollapsiblePanelParent(this);
    if (cp != null) cp.setExpanded(false);
    updateButtonsStatus();
    if (cp != null) {
      for(AbstractButton btn:buttons) {
        if (btn.isEnabled()) {
          cp.setExpanded(true);
          break;
        }
      }
    }
  }

  public abstract void updateButtonsStatus();
}
