/*
 * Contract for an editing session. It holds a name and description, announced through property
 * support under the two keys below, a map canvas and a layer manager. It can save its definition
 * and its data separately and tracks unsaved changes, which clearChanges resets. It can also
 * delete sessions and build its configuration panel.
 */
package oracle.mdeditor.session;

import java.awt.Component;
import java.util.Collection;

import javax.swing.JPanel;

import oracle.maps.core.Layer;
import oracle.maps.core.LayerManager;
import oracle.maps.core.MapCanvas;
import oracle.maps.util.PropertySupport;

public interface EditSession extends PropertySupport {

    public static final String PROPERTY_NAME = "oracle.mdeditor.session.EditSession.name";
    public static final String PROPERTY_DESCRIPTION = "oracle.mdeditor.session.EditSession.description";

    public String getName();
    public void setName(String name);
    public String getDescription();
    public void setDescription(String description);
    public MapCanvas getMapCanvas();
    public LayerManager getLayers();
    public boolean addLayer(Layer layer);
    public boolean removeLayer(Layer layer);

    public boolean saveDefinition();
    public boolean saveData();
    public boolean isModified();
    public void clearChanges();

    public boolean delete(Collection<EditSession> sessions);
    public JPanel getConfigurationPanel(Component parent);
}
