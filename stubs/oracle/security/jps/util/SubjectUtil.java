// Stand-in for the outside security platform's SubjectUtil: the JAAS subject of the calling
// access control context (replacement, see README).
package oracle.security.jps.util;

import java.security.AccessController;

import javax.security.auth.Subject;

public final class SubjectUtil {
    private SubjectUtil() {
    }

    /** The subject attached to the current access control context, or null. */
    public static Subject getCurrentSubject() {
        return Subject.getSubject(AccessController.getContext());
    }
}
