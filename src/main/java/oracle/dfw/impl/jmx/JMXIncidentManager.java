/*
 * Exposes incident data over JMX: problems and incidents, manual incident creation, and incident
 * files streamed in either direction. Reads go to the wrapped IncidentManager. Creation goes
 * through the DiagnosticsDataExtractor, using facts built from a parsed timestamp. A download
 * opens the incident file with privilege and hands it to Streamer, returning a stream id. An
 * upload registers an output stream whose close or cancel notification returns to
 * handleNotification, which then records the file on the incident or deletes it. The constructor
 * registers this object for diagnostics events, so each incident creation is rebroadcast through
 * the injected EventBroadcaster.
 */
package oracle.dfw.impl.jmx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;

import javax.management.Notification;
import javax.management.NotificationListener;

import oracle.as.jmx.framework.annotations.Inject;
import oracle.as.jmx.framework.services.EventBroadcaster;
import oracle.as.management.exception.ASException;
import oracle.as.management.streaming.Streamer;
import oracle.core.ojdl.logging.LogUtil;
import oracle.core.ojdl.util.TimestampFormat;
import oracle.dfw.common.DFWUtils;
import oracle.dfw.common.DiagnosticsEvent;
import oracle.dfw.common.DiagnosticsEventManager;
import oracle.dfw.common.DiagnosticsException;
import oracle.dfw.common.DiagnosticsListener;
import oracle.dfw.common.LoggerFactory;
import oracle.dfw.impl.incident.ADRInfo;
import oracle.dfw.incident.DiagnosticsDataExtractor;
import oracle.dfw.incident.ErrorMessage;
import oracle.dfw.incident.Incident;
import oracle.dfw.incident.IncidentCreationEvent;
import oracle.dfw.incident.IncidentFacts;
import oracle.dfw.incident.IncidentManager;
import oracle.dfw.incident.Problem;
import oracle.dfw.jmx.IncidentManagerMXBean;
import oracle.dfw.resource.DiagnosticTranslation;

/**
 * The incident manager JMX interface implementation. Provides access to incidents,
 * problems, and the ability to add files to incidents. Implements the handling
 * of streaming incident files.
 * 
 */
public class JMXIncidentManager implements IncidentManagerMXBean, 
                                           NotificationListener,
                                           DiagnosticsListener {

  /**
   * Constructor
   * @param incidentManager Implementation of incident manager
   * @param dde Diagnostics data extractor
   * @param adrOracleHome - Oracle Home folder
   * @param defaultADR The default ADR Home
   */
  public JMXIncidentManager(IncidentManager incidentManager, 
                            DiagnosticsDataExtractor dde, String adrOracleHome,
                            ADRInfo defaultADR) {

    // The fields are set before the listener registration below, so an event delivered right after
    // registering already sees them; the event broadcaster is still unset until it is injected.
    m_incidentManager = incidentManager;
    m_dde = dde;
    m_adrOracleHome = adrOracleHome;
    m_defaultADR = defaultADR;
    
    // register listener so that we receive incident creation events
    DiagnosticsEventManager.registerListener(this);
  }
  
  /**
   * Inject EventBroadcaster
   * @param eventBroadcaster 
   */
  @Inject
  public void setEventBroadcaster(EventBroadcaster eventBroadcaster) {
    // handleEvent sends through this field, so injection has to happen before incident creation
    // events are delivered.
    m_eventBroadcaster = eventBroadcaster;
  }

  @Override
  public List<Problem> getProblems() {
    return m_incidentManager.getProblems();
  }
  
  @Override
  public List<Problem> getProblems(String ADRHome) throws Exception {
    // The overloads that take an ADR home pass any failure through ASException.toException so
    // callers get an Exception. The overloads without one call straight through and declare
    // nothing.
    try {
      return m_incidentManager.getProblems(ADRHome);
    } catch (Exception e) {
      throw ASException.toException(e, Exception.class);
    }
  }

  @Override
  public Problem getProblem(String problemId) {
    return m_incidentManager.getProblem(problemId);
  }
  
  @Override
  public Problem getProblem(String ADRHome, String problemId) throws Exception {
    try {
      return m_incidentManager.getProblem(ADRHome, problemId);
    } catch (Exception e) {
      throw ASException.toException(e, Exception.class);
    }
  }

  @Override
  public List<Incident> getIncidents(String problemId) {
    return m_incidentManager.getIncidents(problemId);
  }
  
  @Override
  public List<Incident> getIncidents(String ADRHome, String problemId) throws Exception {
    try {
      return m_incidentManager.getIncidents(ADRHome, problemId);
    } catch (Exception e) {
      throw ASException.toException(e, Exception.class);
    }
  }

  @Override
  public Incident getIncident(String incidentId) {
    return m_incidentManager.getIncident(incidentId);
  }
  
  @Override
  public Incident getIncident(String ADRHome, String incidentId) throws Exception {
    try {
      return m_incidentManager.getIncident(ADRHome, incidentId);
    } catch (Exception e) {
      throw ASException.toException(e, Exception.class);
    }
  }

  @Override
  public Incident createIncident(
                         String incidentTime, 
                         String messageId, 
                         String executionContextId, 
                         String description,
                         String applicationName) throws Exception {
    // Incidents created without an explicit ADR home go to the default home supplied at
    // construction.
    return createIncident(m_defaultADR.getADRHome(), incidentTime, messageId, executionContextId, description, applicationName);
  }

  
  @Override
  public Incident createIncident(
      String ADRHome,
      String incidentTime, 
      String messageId, 
      String executionContextId, 
      String description,
      String applicationName) throws Exception {
    // m_dde may be null when the object is constructed, and then manual creation is refused before
    // any parsing happens.
    if (m_dde == null) {
      throw new Exception("incident creation unavailable");
    }
    // A null or empty timestamp means now. Otherwise the string must match one of m_formats in
    // full; Long.MIN_VALUE is the sentinel for no match and is turned into an error.
    long time = 0l;
    if (incidentTime != null && incidentTime.length() > 0) {
      time = convertTimeToLong(incidentTime);
      if (time == Long.MIN_VALUE) {
        throw new Exception("incident timestamp " + incidentTime + " is invalid");
      }
    } else {
      time = System.currentTimeMillis();
    }
    try {
      IncidentFacts facts = IncidentFacts.createManualIncidentFacts(time);
      facts.setApplicationName(applicationName);
      facts.setExecutionContextId(executionContextId);
      facts.setDescription(description);
      if (messageId != null && messageId.length() > 0) {
        facts.setErrorMessage(new ErrorMessage(messageId));
      }
      // The requested home is resolved against the default ADR base, and its product type, product
      // id and instance id are what place the new incident.
      ADRInfo adrInfo = ADRInfo.getADRInfo(m_defaultADR.getADRBase(), ADRHome);
      facts.setADRHome(adrInfo.getProductType(), adrInfo.getProductId(), adrInfo.getInstanceId());
      return m_dde.createIncident(facts, true);
    } catch (Exception e) {
      throw ASException.toException(e, Exception.class);
    }
  }

  @Override
  public String getIncidentFileContents(String incidentId, String filename) throws Exception {
    //use system incident manager to get contents
    return getIncidentFileContents(m_defaultADR.getADRHome(), incidentId, filename);
  }

  @Override
  public String getIncidentFileContents(final String ADRHome, String incidentId, String filename) throws Exception {
    // These checks keep filename to a single entry inside the incident directory. For example
    // "../x" fails the leading dot test and "a/b" fails the separator test. ADRHome and incidentId
    // are only checked for being non-empty.
    if (incidentId == null || incidentId.length() == 0 || 
        ADRHome == null || ADRHome.length() == 0 ||
        filename == null || filename.length() == 0 ||
        filename.startsWith(".") || 
        filename.contains("/") || filename.contains("\\") || 
        filename.contains(":")) {
      //filename or incidentId or ADRHome should not be able to be created using relative path 
      throw new IllegalArgumentException("Invalid arguments;ADRHome=" + ADRHome + " incidentId=" + incidentId + " filename=" + filename);  
    }
    
    //find the incident from system manager
    Incident incident = null;
    try {
    	// Lookup failures and a missing incident both reach the caller as Exception. A missing
    	// incident is reported as DFW-40122 with the id as its token.
    	incident = m_incidentManager.getIncident(ADRHome, incidentId);
    } catch (Exception e) {
      throw ASException.toException(e, Exception.class);
    }
    if (incident == null) {
      DiagnosticsException de = new DiagnosticsException("DFW-40122", incidentId);
      throw ASException.toException(de, Exception.class);
    }

    //build the path to the file
    final File incidentFile = new File(incident.getIncidentDirectory(), filename);
    
    //verify that the file is in the incident file list
    if (!incident.getIncidentFiles().contains(filename)) {
      // Only files already listed on the incident may be read, even if another file with that name
      // sits in the directory. The error carries the filename, then the incident id, as tokens.
      DiagnosticsException de = new DiagnosticsException("DFW-40123");
      de.addToken(filename);
      de.addToken(incidentId);
      throw ASException.toException(de, Exception.class);
    }
    
    FileInputStream fis = null;
    //have to do use privileged to get around SecurityException at FileInputStream constructor
    //when determining whether user has permission to read or not
    try {
      // The open runs with this code's privileges. A FileNotFoundException comes back wrapped in
      // PrivilegedActionException, and the catch below unwraps it so the caller sees the original
      // exception.
      fis = AccessController.doPrivileged(new PrivilegedExceptionAction<FileInputStream>() {
          public FileInputStream run() throws FileNotFoundException {
              return new FileInputStream(incidentFile);
          }
      });
    } catch (PrivilegedActionException e) {
      throw e.getException();
    } 
    
    // add the stream
    String streamId = Streamer.addInputStream(fis);
    // The caller reads the file contents through Streamer using this id; the returned String is
    // the id, not the contents.
    return streamId;
  }
  
  @Override
  public String getADROracleHome(){
    return m_adrOracleHome;
  }

  @Override
  public String getADRBase(){
    return m_defaultADR.getADRBase();
  }

  @Override
  public String getADRHome(){
    return m_defaultADR.getADRHome();
  }      

  @Override
  public List<String> getADRHomes(){
    return m_incidentManager.getADRHomes();
  }      

  @Override
  public List<String> getADRHomesAbsolutePath(){
    ArrayList<String> homes = new ArrayList<String>();
    // A null list of homes yields an empty result rather than an exception.
    if (m_incidentManager.getADRHomes() != null) {
      for (String adrHome : m_incidentManager.getADRHomes()) {
        // Each relative home is joined to the default base with the platform separator; base
        // "/adr" and home "diag/x" give "/adr/diag/x" on a system using '/'.
        homes.add(m_defaultADR.getADRBase() + File.separatorChar + adrHome);
        }
    }
    return homes;
  }      

  @Override
  public String getADRHomeAbsolutePath(){
    return m_defaultADR.getADRBase() + File.separatorChar + m_defaultADR.getADRHome();
  }      

  @Override
  public String getADRProductId(String adrHome) {
    return DFWUtils.getADRProductId(adrHome);
  }

  @Override
  public String getADRInstanceId(String adrHome) {
    return DFWUtils.getADRInstanceId(adrHome);
  }

  @Override
  public String addIncidentFile(String incidentId, String filename) throws Exception {
    //use system incident manager to add file
    return addIncidentFile(m_defaultADR.getADRHome(), incidentId, filename);
  }

  @Override
  public String addIncidentFile(final String ADRHome, final String incidentId, String filename) throws Exception {
    // Same single-entry filename rule as getIncidentFileContents. Here incidentId must be
    // non-empty too, and ADRHome is not checked in this test.
    if (filename == null || filename.length() == 0 ||
        filename.startsWith(".") || 
        filename.contains("/") || filename.contains("\\") || 
        filename.contains(":") ||
        incidentId == null || incidentId.length() == 0) {
      //filename or incidentId should not be able to be created using relative path 
      throw new IllegalArgumentException("Invalid arguments; filename=" + filename + " incidentId=" + incidentId);  
    }
    
    // The limit counts characters, so a 64-character name passes and a 65-character name is
    // rejected.
    if(filename.length() > INCIDENT_FILE_NAME_LENGTH) {
      throw new Exception(
                         "file " + filename + " cannot be added to incident " + incidentId + 
                         " as it exceeds the maximum filename length of " + INCIDENT_FILE_NAME_LENGTH + " characters");  
    }
    
    //find the incident from system manager
    ADRInfo adrInfo = null;
    try {
      // The incident is looked up by the home that ADRInfo resolves against the default base, not
      // by the raw argument. The same resolved home is stored for the later close notification.
      adrInfo = ADRInfo.getADRInfo(m_defaultADR.getADRBase(), ADRHome);
    } catch (Exception e) {
      throw ASException.toException(e, Exception.class);
    }
    Incident incident = m_incidentManager.getIncident(adrInfo.getADRHome(), incidentId);
    if (incident == null) {
      DiagnosticsException de = new DiagnosticsException("DFW-40122", incidentId);
      throw ASException.toException(de, Exception.class);
    }
    
    //create the direct path to the new incident file
    final File fullPath = new File(incident.getIncidentDirectory(), filename);

    //create POJO to represent incidentId and incidentFile
    IncidentFile incFile = new IncidentFile(incident.getIncidentId(), fullPath.getAbsolutePath(), adrInfo.getADRHome());
    
    // IncidentFile becomes the source of both stream notifications, carrying everything
    // handleNotification needs after the stream ends.
    FileOutputStream fos = null;
    //have to do privileged to get around SecurityException at FileOutputStream constructor
    //while check if file can be created or not   
    try {
      // The file is created or truncated here, before any data arrives. If the stream is
      // cancelled, the cancel notification deletes it.
      fos = AccessController.doPrivileged(new PrivilegedExceptionAction<FileOutputStream>() {
        public FileOutputStream run() throws Exception {
          return new FileOutputStream(fullPath);
        }
      });
    } catch (PrivilegedActionException e) {
      throw e.getException();
    }
   
    // add the stream with specified close and cancel notification values
    String streamId = Streamer.addOutputStream(fos, this, new Notification(STREAM_CLOSED, incFile, 0), fos,
                                                             new Notification(STREAM_CANCELLED, incFile, 0), fos,
                                                             0);
    // The caller writes the file contents to this stream id. On close or cancel Streamer notifies
    // this listener, and the stream itself is the handback.
    return streamId;
  }
  
  /**
   * Handles the streaming incident file broadcast notification by adding the file
   * to the incident.
   */
  @Override
  public void handleNotification(Notification notification, Object handback) {
    // Only notifications whose handback is a FileOutputStream are acted on. Closing records just
    // the file name on the incident, since the file already sits in the incident directory.
    // Failures are logged as a warning rather than thrown, because no JMX caller is waiting.
    if (handback instanceof FileOutputStream && notification.getType().equals(STREAM_CLOSED)) {
      //add the written file to the incident
      final IncidentFile incFile = (IncidentFile)notification.getSource();
      if (incFile != null) {
        try {
          String filename = new File(incFile.m_incidentFile).getName();
          m_incidentManager.addIncidentFileWithADRHome(incFile.m_ADRHome, incFile.m_incidentId,filename);
        } catch (Exception e) {
          LogUtil.log(LoggerFactory.getFrameworkLogger(), Level.WARNING, "DFW-40124", new Object[] {incFile.m_incidentFile, incFile.m_incidentId}, e);
        }
      }
    } else if (handback instanceof FileOutputStream && notification.getType().equals(STREAM_CANCELLED)) {    
      //delete the created file from the file system
      final IncidentFile incFile = (IncidentFile)notification.getSource();
      if (incFile != null) {
        // On cancel the partly written file is removed with privilege, and only if it exists. A
        // failure is logged with the same message id as a failed add.
        final File realFile = new File(incFile.m_incidentFile);        
        try {
          AccessController.doPrivileged( new PrivilegedExceptionAction() {
            public Object run() throws Exception {
              if (realFile.exists()) {
                realFile.delete();
              }
              // Privileged actions should always return a value.
              return null;
            }});
        } catch (PrivilegedActionException e) {
          LogUtil.log(LoggerFactory.getFrameworkLogger(), Level.WARNING, "DFW-40124", new Object[] {incFile.m_incidentFile, incFile.m_incidentId}, e);
        }
      }
    }
  }
  
  /**
   * The formats are tried in table order and the first one that parses the whole string wins. For
   * time-only formats the parsed hour, minute, second and millisecond are copied onto a calendar
   * set to now, so "14:30" becomes 14:30:00.000 today. The copy calendar is non-lenient.
   */
  private long convertTimeToLong(String time) {
    for (Object[] entry : m_formats) {
      TimestampFormat tf = (TimestampFormat)entry[0];
      ParsePosition pp = new ParsePosition(0);
      long result = tf.parse(time, pp);
      // A pattern that parses only a prefix is skipped. For example, a date-plus-time string would
      // partly match "yyyy-MM-dd", but the index check sends it on to a later pattern covering
      // both.
      if (result != Long.MIN_VALUE && pp.getIndex() == time.length()) {
        int[] fields = (int[])entry[1];
        if (fields != null) {
          Calendar c1 = Calendar.getInstance();
          c1.setTimeInMillis(result);
          Calendar c2 = Calendar.getInstance();
          c2.setLenient(false);
          for (int f : fields) {
            c2.set(f, c1.get(f));
          }
          result = c2.getTimeInMillis();
        }
        return result;
      }
    }
    return Long.MIN_VALUE;
  }

  /**
   * Handler for diagnostic events. The only event handled is incident creation.
   * When this event is received a managed JMX event is broadcast.
   */
  @Override
  public void handleEvent(DiagnosticsEvent event) {
    // Events other than IncidentCreationEvent are ignored. The broadcast uses the incident id and
    // problem key as message tokens and attaches the serialized incident as user data.
    if (event instanceof IncidentCreationEvent) {
      Incident incident = ((IncidentCreationEvent)event).getIncident();
      m_eventBroadcaster.sendManagementEvent(
                         "diagnostic.incidents",
                         INCIDENT_CREATED_NOTIFICATION_TYPE,
                         DiagnosticTranslation.class.getName(),
                         "DFW_INCIDENT_MANAGER_NOTIF_DESC",
                         new String[]{incident.getIncidentId(), incident.getProblemKey()},
                         (Serializable)OpenTypeHelper.serializeIncident(incident),
                         this);
   }
  }

  /**
   * Returns the list of event classes handled by this implementation.
   */
  @Override
  @SuppressWarnings("unchecked")
  public Class<? extends DiagnosticsEvent>[] getHandledEventClasses() {
    // DiagnosticsEventManager uses this list to decide which events reach handleEvent.
    return new Class[] {IncidentCreationEvent.class};
  }

  /**
   * Constants for naming the notification types.
   */
  private static final String STREAM_CLOSED = "1";
  /**
   * These strings are the notification types given to Streamer in addIncidentFile and compared in
   * handleNotification; the two must stay distinct.
   */
  private static final String STREAM_CANCELLED = "2";
  /**
   * Management event type sent for every rebroadcast incident creation.
   */
  private static final String INCIDENT_CREATED_NOTIFICATION_TYPE = "oracle.dfw.incident.created";

  /**
   * Maximum length of a file name added to an incident.
   */
  private static final int INCIDENT_FILE_NAME_LENGTH = 64;
  
  /**
   * Class to represent an incident file.
   */
  private static class IncidentFile {
    /**
     * Incident id as reported by the incident, the absolute path of the written file, and the
     * resolved ADR home used when recording the file.
     */
    String m_incidentId;
    String m_incidentFile;
    String m_ADRHome;
    
    public IncidentFile(String incidentId, String incidentFile, String ADRHome) {
      m_incidentId = incidentId;
      m_incidentFile = incidentFile;
      m_ADRHome = ADRHome;
    }
  }

  /**
   * Each row pairs a format with either null, meaning use the parsed instant as is, or the
   * calendar fields to copy onto the current date. Order matters because the first full match
   * wins; the last row is the format's default instance.
   */
  private Object[][] m_formats = {
      {TimestampFormat.getInstance("ISO8601"), null},
      {TimestampFormat.getInstance("CLF"), null},
      {TimestampFormat.getInstance("HH:mm"),       new int[]{Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND}},
      {TimestampFormat.getInstance("HH:mm:ss"),    new int[]{Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND}},
      {TimestampFormat.getInstance("yyyy-MM-dd"), null},
      {TimestampFormat.getInstance("yyyy-MM-dd'T'HH:mm"), null},
      {TimestampFormat.getInstance("yyyy-MM-dd HH:mm"), null},
      {TimestampFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss"), null},
      {TimestampFormat.getInstance("yyyy-MM-dd HH:mm:ss"), null},
      {TimestampFormat.getInstance("yy/MM/dd HH:mm:ss"), null},
      {TimestampFormat.getInstance("yy/MM/dd HH:mm"), null},
      {TimestampFormat.getInstance("yyyy/MM/dd HH:mm:ss"), null},
      {TimestampFormat.getInstance("yyyy/MM/dd HH:mm"), null},
      {TimestampFormat.getInstance(), null}};
      
  /**
   * Set by injection after construction; handleEvent uses it.
   */
  private EventBroadcaster m_eventBroadcaster;
  private IncidentManager m_incidentManager;
  /**
   * May be null, in which case createIncident always fails.
   */
  private DiagnosticsDataExtractor m_dde;
  private String m_adrOracleHome;
  /**
   * Supplies the ADR base for path building and the home used by every overload without an ADR
   * home.
   */
  private ADRInfo m_defaultADR;
}
