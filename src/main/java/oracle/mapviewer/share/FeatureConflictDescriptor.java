package oracle.mapviewer.share;

import java.io.Serializable;

/**
 * One conflict between a parent and a child workspace: the feature key, the attribute, its
 * value in each workspace, whether the record was deleted on either side (the workspace
 * manager's deleted flag as text, e.g. "YES" or "NO") and which workspace ("PARENT" or "CHILD")
 * the conflict is to be resolved with (null while undecided).
 */
public class FeatureConflictDescriptor implements Serializable
{
    private String key;
    private String attribute;
    private Object parentValue;
    private Object childValue;
    private String parentDeleted;
    private String childDeleted;
    private String resolveWorkspace;

    public FeatureConflictDescriptor(String key, String attribute, Object parentValue,
                                     Object childValue, String parentDeleted,
                                     String childDeleted, String resolveWorkspace) {
        this.key = key;
        this.attribute = attribute;
        this.parentValue = parentValue;
        this.childValue = childValue;
        this.parentDeleted = parentDeleted;
        this.childDeleted = childDeleted;
        this.resolveWorkspace = resolveWorkspace;
    }

    public String getKey() {
        return key;
    }

    public String getAttribute() {
        return attribute;
    }

    public Object getParentValue() {
        return parentValue;
    }

    public Object getChildValue() {
        return childValue;
    }

    public boolean isParentRecordDeleted() {
        return isSet(parentDeleted);
    }

    public boolean isChildRecordDeleted() {
        return isSet(childDeleted);
    }

    private static boolean isSet(String flag) {
        if (flag == null) {
            return false;
        }
        String f = flag.trim();
        return f.equalsIgnoreCase("YES") || f.equalsIgnoreCase("Y") || f.equalsIgnoreCase("TRUE")
               || f.equals("1");
    }

    public String getResolveWorkspace() {
        return resolveWorkspace;
    }

    public void setResolveWorkspace(String resolveWorkspace) {
        this.resolveWorkspace = resolveWorkspace;
    }
}
