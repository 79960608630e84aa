// Stand-in for the outside security platform's SubjectSecurity: runs an action as a JAAS subject
// (replacement, see README).
package oracle.security.jps.internal.api.runtime;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

public final class SubjectSecurity {
    private static final SubjectSecurity INSTANCE = new SubjectSecurity();

    private SubjectSecurity() {
    }

    public static SubjectSecurity getInstance() {
        return INSTANCE;
    }

    public <T> T executeAs(Subject subject, PrivilegedExceptionAction<T> action)
        throws PrivilegedActionException {
        return Subject.doAs(subject, action);
    }
}
