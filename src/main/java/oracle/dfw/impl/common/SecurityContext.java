package oracle.dfw.impl.common;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

/**
 * The platform's view of the caller's security: who is running, and running an action as a
 * given subject. Each platform extension supplies its own implementation.
 */
public interface SecurityContext {

    /**
     * @return the subject of the current thread, or null when there is none
     */
    Subject getCurrentSubject();

    <T> T executeAs(Subject subject, PrivilegedExceptionAction<T> action)
        throws PrivilegedActionException;
}
