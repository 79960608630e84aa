/*
 * Holds the values of one stored edit session. The name is fixed at construction, and every other
 * field is filled through its setter and stays null until then.
 */
package oracle.sdovis.edit.session;

import oracle.spatial.geometry.JGeometry;

/**
 * One stored edit session (a row of USER_SDO_EDIT_SESSIONS): name, editor, description, edit
 * area, workspace, status and XML definition.
 */
public class EditSessionDescriptor {

    protected String name;
    protected String editor;
    protected String description;
    /**
     * The edit area geometry is kept as the very reference passed to setArea.
     */
    protected JGeometry area;
    protected String workspace;
    protected String status;
    protected String definition;

    public EditSessionDescriptor(String name) {
        this.name = name;
    }

    public void setEditor(String editor) {
        this.editor = editor;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setArea(JGeometry area) {
        this.area = area;
    }

    public void setWorkspace(String workspace) {
        this.workspace = workspace;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }
}
