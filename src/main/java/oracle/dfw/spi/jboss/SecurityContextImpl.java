/*
 * Supplies the current JAAS Subject to the diagnostic framework on JBoss and runs actions as a
 * given Subject. getCurrentSubject first reads the Subject bound to the caller's access control
 * context. It falls back to the JPS SubjectUtil lookup only when that read yields null. executeAs
 * hands the work to the JPS SubjectSecurity instance held in a field.
 */
package oracle.dfw.spi.jboss;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

import oracle.dfw.common.LoggerFactory;
import oracle.dfw.impl.common.SecurityContext;
import oracle.security.jps.internal.api.runtime.SubjectSecurity;
import oracle.security.jps.util.SubjectUtil;

class SecurityContextImpl implements SecurityContext {
    private SubjectSecurity m_jpsSecurity = SubjectSecurity.getInstance();

    private Logger m_logger = LoggerFactory.getFrameworkLogger();

    SecurityContextImpl() throws Exception {
    }

    public Subject getCurrentSubject() {
        // The caller's context is captured before entering doPrivileged, because a context read
        // inside the privileged block would be cut off at this class's privileged frame.
        final AccessControlContext callerContext = AccessController.getContext();
        final Subject subjectUsingJAASAPI =
            AccessController.doPrivileged(new PrivilegedAction<Subject>() {
                public Subject run() {
                    return Subject.getSubject(callerContext);
                }
            });
        
        // A non-null JAAS result always wins, and the JPS lookup runs only when JAAS returns null.
        final Subject subject =
            subjectUsingJAASAPI != null ? subjectUsingJAASAPI : SubjectUtil.getCurrentSubject(); 
            
        // When FINER is off, control still reaches the else branch, but that branch checks FINER
        // again, so nothing is logged either way.
        if (subjectUsingJAASAPI == null && m_logger.isLoggable(Level.FINER)) {
            m_logger.finer("unable to get Subject using JAAS API; using JPS security got: " +
                           subject);
        } else {
            if (m_logger.isLoggable(Level.FINER)) {
                m_logger.finer("using the JAAS API got Subject: " + subject);
            }
        }
        return subject;
    }
    
    public <T> T executeAs(Subject subject,
                           PrivilegedExceptionAction<T> action) throws PrivilegedActionException {
        return m_jpsSecurity.executeAs(subject, action);
    }
}
