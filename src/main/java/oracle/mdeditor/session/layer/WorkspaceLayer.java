package oracle.mdeditor.session.layer;

import java.util.Vector;

import oracle.maps.core.Layer;
import oracle.maps.geoobject.WorkSpace;
import oracle.mapviewer.share.FeatureConflictDescriptor;

/**
 * A map layer tied to an edit workspace, with operations for versioning, listing and resolving
 * conflicts, and merging. Every operation may throw, so callers must handle failure as well as a
 * false result.
 */
public interface WorkspaceLayer extends Layer {

  /**
   * Property key for the workspace name, qualified with this interface's full name so it does not
   * clash with other property keys.
   */
  public static final String PROPERTY_WORKSPACENAME = "oracle.mdeditor.session.layer.WorkspaceLayer.workspacename";

  /**
   * @throws Exception if fail to get workspace object
   * @return edit workspace object
   */
  public WorkSpace getWorkspace() throws Exception;

  /**
   * @throws Exception if fail to get conflict features
   * @return Vector list of FeatureConflictDescriptor objects, for all the
   *         versioned feature sets, if any.
   */
  public Vector<FeatureConflictDescriptor> getConflicts() throws Exception;

  /**
   * Resolve conflict
   * @param fcList list of FeatureConflictDescriptor objects
   * @throws Exception if fail to resolve conflicts
   * @return true if success
   */
  public boolean resolveConflicts(Vector<FeatureConflictDescriptor> fcList) throws Exception;

  /**
   * Merge workspace
   * @throws Exception if fail to merge workspace
   * @return true if success
   */
  public boolean mergeWorkspace() throws Exception;

  /**
   * @throws Exception if workspace can not tell if version enabled
   * @return true if version enabled for the workspace
   */
  public boolean isVersionEnabled() throws Exception;

  /**
   * Enable version for workspace
   * @throws Exception if fail to enable version
   * @return true if success
   */
  public boolean enableVersioning() throws Exception;

  /**
   * Disable version for workspace
   * @return true if success
   * @throws Exception if fail to disable version
   */
  public boolean disableVersioning() throws Exception;

  /**
   * Check if workspace can be disabled the versioning
   * @return true if the versioning of the workspace can be disabled
   * @throws Exception if fail to tell whether version can be disabled
   */
  public boolean canDisableVersioning() throws Exception;
}
