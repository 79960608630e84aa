/*
 * Exposes one MXBean through which a caller can query and act on the incident managers of every
 * server in a domain. Each call is forwarded to a per-server IncidentManager MBean through a proxy
 * built on the MBean server supplied at registration. The constructor picks the platform and the
 * object-name key that identifies a server, and preRegister must run before any query. Domain-wide
 * reads match all IncidentManager names and gather results by server. Per-server calls resolve one
 * object name, and file operations on another server also register the returned handle for
 * streaming.
 */
package oracle.dfw.spi.portable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import oracle.as.jmx.framework.mapping.MBeanProxy;
import oracle.as.management.streaming.StreamingMBean;
import oracle.dfw.common.LoggerFactory;
import oracle.dfw.impl.jmx.Streaming;
import oracle.dfw.incident.Incident;
import oracle.dfw.incident.Problem;
import oracle.dfw.jmx.IncidentManagerMXBean;
import oracle.dfw.jmx.IncidentManagerProxyMXBean;
import oracle.jrf.ServerPlatformSupport;
import oracle.jrf.ServerPlatformSupportFactory;

public class JMXIncidentManagerProxy implements IncidentManagerProxyMXBean,
                                                MBeanRegistration {

    /**
     * Server platform detected in the constructor; it decides how per-server object names are
     * formed in getIncidentManagerMXBean and getStreamingMBean.
     */
    private enum Platform {
        JBOSS,
        WEBLOGIC,
        WEBSPHERE
    }

    private Platform m_platform;
    private MBeanServer m_domainMbeanServer;
    /**
     * Name of the server this proxy runs in; file calls that target any other server name also
     * register their handle for streaming.
     */
    private String m_adminServerName;
    /**
     * Key property read from each matched object name to label results by server, for example
     * Location on WebLogic; it is left null on JBoss.
     */
    private String m_serverKey;
    /**
     * The same key in the form appended to a base object name, with a leading comma and a trailing
     * equals sign, ready for the server name to follow.
     */
    private String m_serverKeyValue;

    private static final String INCIDENT_MANAGER_OBJECT_NAME = "oracle.dfw:type=oracle.dfw.jmx.IncidentManagerMXBean,name=IncidentManager";
    /**
     * Appended to a base name to turn it into a property-list pattern, which also matches names
     * that carry further key properties such as the per-server key.
     */
    private static final String WILDCARD = ",*";

    private static final String STREAMER_OBJECT_NAME =
        "oracle.dfw:type=oracle.dfw.jmx.Streaming,name=Streamer";
     
    /**
     * Only the WebLogic and WebSphere branches set the server keys; the JBoss branch sets just the
     * platform, so the plain object names are used there.
     */
    public JMXIncidentManagerProxy() throws Exception {
        ServerPlatformSupport helper = ServerPlatformSupportFactory.getInstance();
        m_adminServerName = helper.getServerName();
        if (helper.isWebLogic()) {
            m_platform = Platform.WEBLOGIC;
            m_serverKey = "Location"; 
            m_serverKeyValue = ",Location=";
        } else if (helper.isWebSphere()) {
            m_platform = Platform.WEBSPHERE;
            m_serverKey = "process"; 
            m_serverKeyValue = ",process=";
        } else if (helper.isJBoss()) {
            m_platform = Platform.JBOSS;
        } 
    }

    /**
     *
     * @return Map of server name to the ADR homes of that server
     * @throws Exception
     */
    public Map<String, List<String>> getADRHomes() throws Exception {
        Map<String,List<String>> allHomes =
            new HashMap<String, List<String>>();
        // The pattern matches the IncidentManager of every server registered in the domain MBean
        // server, so when none is registered the method returns an empty map.
        Set<ObjectName> objNames =
            getDomainMBeanServer().
            queryNames(new ObjectName(INCIDENT_MANAGER_OBJECT_NAME +
                                      WILDCARD),
                       null);
        for (ObjectName imObjName : objNames) {
            String serverName = imObjName.getKeyProperty(m_serverKey);
            // A failure on one server is logged at FINER and that server is left out of the map,
            // so one unreachable server does not fail the whole call.
            try {
                // Passing the matched name directly skips the per-server name construction in
                // getIncidentManagerMXBean. If two names give the same key value, the later one in
                // iteration order replaces the earlier entry.
                allHomes.put(serverName,
                             getIncidentManagerMXBean(imObjName,
                                                      null).getADRHomes());
            } catch (Exception e) {
                LoggerFactory.getFrameworkLogger()
                    .log(Level.FINER,
                         "unable to get ADR Home information from server " + serverName,
                         e);
            }
        }
        return allHomes;
    }
    
    public Map<String,List<Problem>> getProblems() throws Exception {
        return getProblemsInADRHome(null);
    }

    /**
     * A null ADRHome asks each server for its problems without naming a home, the same as
     * getProblems(); otherwise the home is passed on to every server.
     */
    public Map<String,List<Problem>> getProblemsInADRHome(String ADRHome)
    throws Exception {
        Map<String,List<Problem>> allProblems =
            new HashMap<String, List<Problem>>();
        Set<ObjectName> objNames =
            getDomainMBeanServer().
            queryNames(new ObjectName(INCIDENT_MANAGER_OBJECT_NAME +
                                      WILDCARD),
                       null);
        for (ObjectName imObjName : objNames) {
            String serverName = imObjName.getKeyProperty(m_serverKey);
            // As in getADRHomes, errors are logged and skipped per server rather than thrown to
            // the caller.
            try {
                if (ADRHome == null) {
                    allProblems.put(serverName,
                                    getIncidentManagerMXBean(imObjName,
                                                             null).getProblems());
                } else {
                    allProblems.put(serverName,
                                    getIncidentManagerMXBean(imObjName,
                                                             null).getProblems(ADRHome));
                }
            } catch (Exception e) {
                LoggerFactory.getFrameworkLogger()
                    .log(Level.FINER,
                         "unable to get problem information from server " + serverName,
                         e);
            }
        }
        return allProblems;

    }

    public List<Problem> getProblems(String serverName)
    throws Exception {
        return getProblems(serverName, null);
    }

    /**
     * Single-server lookups pass no object name, so the target is resolved from serverName, and a
     * null or empty serverName raises IllegalArgumentException.
     */
    public List<Problem> getProblems(String serverName,
                                     String ADRHome)
    throws Exception {
        if (ADRHome == null) {
            return getIncidentManagerMXBean(null, serverName).getProblems();
        } else {
            return getIncidentManagerMXBean(null,
                                            serverName).getProblems(ADRHome);
        }
    }

    public Problem getProblem(String serverName,
                              String problemId)
    throws Exception{
        return getProblem(serverName, null, problemId);
    }

    public Problem getProblem(String serverName,
                              String ADRHome,
                              String problemId)
    throws Exception{
        // Empty ids are rejected as well as null, and the check runs before any MBean lookup is
        // made.
        if (problemId == null || problemId.length() == 0) {
            throw new IllegalArgumentException("problemId argument cannot be null");
        }

        if (ADRHome == null) {
            return getIncidentManagerMXBean(null,
                                            serverName).getProblem(problemId);
        } else {
            return getIncidentManagerMXBean(null,
                                            serverName).getProblem(ADRHome, problemId);
        }
    }
    
    public List<Incident> getIncidents(String serverName,
                                       String problemId)
    throws Exception {
        return getIncidents(serverName, null, problemId);
    }

    public List<Incident> getIncidents(String serverName,
                                       String ADRHome,
                                       String problemId)
    throws Exception {
        // Same check as in getProblem: a null or empty problemId fails before the server is
        // resolved.
        if (problemId == null || problemId.length() == 0) {
            throw new IllegalArgumentException("problemId argument cannot be null");
        }

        if (ADRHome == null) {
            return getIncidentManagerMXBean(null,
                                            serverName).getIncidents(problemId);
        } else {
            return getIncidentManagerMXBean(null,
                                            serverName).getIncidents(ADRHome, problemId);
        }
    }

    public Incident getIncident(String serverName, String incidentId)
    throws Exception {
        return getIncident(serverName, null, incidentId);
    }

    public Incident getIncident(String serverName,
                                String ADRHome,
                                String incidentId)
    throws Exception {
        // A null or empty incidentId fails here, before the target server is resolved.
        if (incidentId == null || incidentId.length() == 0) {
            throw new IllegalArgumentException("incidentId argument cannot be null");
        }

        if (ADRHome == null) {
            return getIncidentManagerMXBean(null,
                                            serverName).getIncident(incidentId);
        } else {
            return getIncidentManagerMXBean(null,
                                            serverName).getIncident(ADRHome, incidentId);
        }
    }

    public String addIncidentFile(String serverName,
                                  String incidentId,
                                  String filename)
    throws Exception {
        return addIncidentFile(serverName, null, incidentId, filename);
    }
    
    /**
     * The handle from the server is returned unchanged, whether or not it is also registered for
     * streaming.
     */
    public String addIncidentFile(String serverName,
                                  String ADRHome,
                                  String incidentId,
                                  String filename)
    throws Exception {
        String handle = null;
        IncidentManagerMXBean im = 
            getIncidentManagerMXBean(null,
                                     serverName);

        if (ADRHome == null) {
            handle = im.addIncidentFile(incidentId, filename);
        } else {
            handle = im.addIncidentFile(ADRHome, incidentId, filename);
        }
        
        // serverName cannot be null here, because getIncidentManagerMXBean already rejected null
        // and empty names. For any other server, the handle is recorded through
        // Streaming.addRemoteHandle together with a proxy to that server's Streamer MBean. Nothing
        // is recorded for the local server or when the local name is unknown.
        if (m_adminServerName != null &&
            m_adminServerName.compareTo(serverName) != 0) {
            StreamingMBean sbean = getStreamingMBean(serverName);

            Streaming.addRemoteHandle(handle,
                                      sbean);
        }
        
        return handle;
    }

    public String getIncidentFileContents(String serverName,
                                          String incidentId,
                                          String filename)
    throws Exception {
        return getIncidentFileContents(serverName,
                                       null, 
                                       incidentId, 
                                       filename);
    }

    public String getIncidentFileContents(String serverName,
                                          String ADRHome,
                                          String incidentId,
                                          String filename)
    throws Exception {

        String handle = null;
        IncidentManagerMXBean im =
            getIncidentManagerMXBean(null,
                                     serverName);

        if (ADRHome == null) {
            handle = im.getIncidentFileContents(incidentId, filename);
        } else {
            handle = im.getIncidentFileContents(ADRHome, incidentId, filename);
        }
        
        // Same rule as in addIncidentFile: only a handle from a server other than this one is
        // recorded with that server's Streamer proxy.
        if (m_adminServerName != null && 
            m_adminServerName.compareTo(serverName) != 0) {
            StreamingMBean sbean = getStreamingMBean(serverName);

            Streaming.addRemoteHandle(handle, sbean);
        }
        
        return handle;
    }

    public Incident createIncident(String serverName,
                                   String incidentTime,
                                   String messageId,
                                   String executionContextId,
                                   String description,
                                   String applicationName) 
    throws Exception {
        return createIncident(serverName,
                              null,
                              incidentTime,
                              messageId,
                              executionContextId,
                              description,
                              applicationName);
    }
    
    public Incident createIncident(String serverName,
                                   String ADRHome,
                                   String incidentTime,
                                   String messageId,
                                   String executionContextId,
                                   String description,
                                   String applicationName) 
    throws Exception {
        // The target server is resolved before ADRHome is checked, so a bad serverName fails
        // whichever overload applies.
        IncidentManagerMXBean bean =
            getIncidentManagerMXBean(null,
                                     serverName);
        if (ADRHome == null) {
            return bean.createIncident(incidentTime,
                                       messageId,
                                       executionContextId,
                                       description,
                                       applicationName);
        } else {
            return bean.createIncident(ADRHome,
                                       incidentTime,
                                       messageId,
                                       executionContextId,
                                       description,
                                       applicationName);
        }
    }

    /**
     * Resolves the target MBean in one of two ways: from an already matched name, which takes
     * precedence and skips the serverName check, or from serverName by the platform rules. The
     * result is wrapped in an IncidentManagerMXBean proxy on the domain MBean server.
     */
    private IncidentManagerMXBean getIncidentManagerMXBean(ObjectName imObjName,
                                                           String serverName) 
    throws Exception {
        ObjectName incidentManagerON = null; 

        if (imObjName != null) {
            incidentManagerON = imObjName;
        } else {
            if (serverName == null || serverName.length() == 0) {
                throw new IllegalArgumentException("serverName argument cannot be null");
            }

            // WebLogic names are built directly; for server1 the result is
            // oracle.dfw:type=oracle.dfw.jmx.IncidentManagerMXBean,name=IncidentManager,Location=server1.
            if (m_platform == Platform.WEBLOGIC) {
                incidentManagerON = new ObjectName(INCIDENT_MANAGER_OBJECT_NAME +
                                                   m_serverKeyValue +
                                                   serverName);
            } else if (m_platform == Platform.WEBSPHERE) {
                // WebSphere names can carry further key properties, so a pattern ending in
                // ,process= plus the server name and ,* is queried, and the single match is used.
                Set<ObjectName> objNames =
                    getDomainMBeanServer().
                    queryNames(new ObjectName(INCIDENT_MANAGER_OBJECT_NAME +
                                              m_serverKeyValue +
                                              serverName +
                                              WILDCARD),
                               null);
                // Zero matches and more than one match both fail, since neither identifies a
                // single server's MBean.
                if (objNames == null || objNames.size() != 1) {
                    throw new Exception("IncidentManager MBean not found for server " + serverName);
                }
                incidentManagerON = objNames.iterator().next();
            } else if (m_platform == Platform.JBOSS) {
                // JBoss uses the plain name with no server key, so serverName only has to be
                // non-empty and does not choose among MBeans.
                incidentManagerON = new ObjectName(INCIDENT_MANAGER_OBJECT_NAME);
            }
        }
            
        return (IncidentManagerMXBean)
                MBeanProxy.newProxyInstance(getDomainMBeanServer(),
                                            incidentManagerON,
                                            IncidentManagerMXBean.class,
                                            true);
    }

    /**
     * Builds the Streamer MBean name by the same per-platform rules as getIncidentManagerMXBean,
     * but always from serverName, because no matched name is passed in.
     */
    private StreamingMBean getStreamingMBean(String serverName) throws Exception {
        if (serverName == null || serverName.length() == 0) {
            throw new IllegalArgumentException("serverName argument cannot be null");
        }

        ObjectName streamingON = null;

        if (m_platform == Platform.WEBLOGIC) {
            streamingON = new ObjectName(STREAMER_OBJECT_NAME +
                                         m_serverKeyValue +
                                         serverName);
        } else  if (m_platform == Platform.WEBSPHERE) { 
            Set<ObjectName> objNames =
                getDomainMBeanServer().
                queryNames(new ObjectName(STREAMER_OBJECT_NAME +
                                          m_serverKeyValue +
                                          serverName +
                                          WILDCARD),
                           null);
            // As for the IncidentManager lookup, the WebSphere pattern must match exactly one
            // Streamer MBean.
            if (objNames == null || objNames.size() != 1) {
                throw new Exception("Streaming MBean not found for server " + serverName);
            }
            streamingON = objNames.iterator().next();
        } else if (m_platform == Platform.JBOSS) {
            streamingON = new ObjectName(STREAMER_OBJECT_NAME);
        }

        return (StreamingMBean)MBeanProxy.newProxyInstance(getDomainMBeanServer(),
                                                           streamingON,
                                                           StreamingMBean.class,
                                                           false);
    }

    /**
     * Returns the server captured in preRegister; it is null until the proxy has been registered.
     */
    private MBeanServer getDomainMBeanServer() throws Exception {
        return m_domainMbeanServer;
    }

    public void postDeregister() {
    }

    public void postRegister(Boolean registrationDone) {
    }

    public void preDeregister() throws Exception {
    }

    /**
     * Stores the MBean server this proxy is registered in, which every later lookup uses, and
     * keeps the name the registrant chose.
     */
    public ObjectName preRegister(MBeanServer server,
                                  ObjectName name) throws Exception {
        m_domainMbeanServer = server;
        return name;
    }
}
