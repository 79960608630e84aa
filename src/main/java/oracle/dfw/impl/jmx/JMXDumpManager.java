package oracle.dfw.impl.jmx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.as.jmx.framework.annotations.Inject;
import oracle.as.jmx.framework.services.JMXSupport;
import oracle.as.management.exception.ASException;
import oracle.as.management.streaming.Streamer;
import oracle.dfw.common.DiagnosticsException;
import oracle.dfw.dump.DiagnosticDump;
import oracle.dfw.dump.DumpContext;
import oracle.dfw.dump.DumpManager;
import oracle.dfw.dump.DumpResult;
import oracle.dfw.impl.common.TempFileManager;
import oracle.dfw.impl.dump.DumpManagerImpl;
import oracle.dfw.incident.Incident;
import oracle.dfw.incident.IncidentFacts;
import oracle.dfw.incident.IncidentManager;
import oracle.dfw.jmx.DiagnosticDumpInfo;
import oracle.dfw.jmx.DumpManagerMXBean;

/**
 * The diagnostic dump manager JMX interface implementation. Lists dumps,
 * executes dumps and interacts with the incident manager.
 * 
 */
public class JMXDumpManager implements DumpManagerMXBean {

  /**
   * Constructor
   * @param dumpManager Implementation of dump manager
   * @param incidentManager Incident manager for associating dump output files with incidents
   */
  public JMXDumpManager(DumpManager dumpManager, IncidentManager incidentManager) {
    // Throws ClassCastException unless the manager is a DumpManagerImpl, because the field is
    // typed to the implementation class.
    m_dumpManager = (DumpManagerImpl)dumpManager;
    m_incidentManager = incidentManager;
  }
  
  /**
   * Inject JMXSupport
   * @param jmxSupport 
   * @throws Exception 
   */
  @Inject
  public void setJMXSupport(JMXSupport jmxSupport) throws Exception {
    m_jmxSupport = jmxSupport;
  }
  
  @Override
  public String getTemporaryDumpPath() throws IOException {
    return TempFileManager.getTemporaryDirectory().getAbsolutePath();
  }

  @Override
  public List<DiagnosticDumpInfo> getSystemDumps() {
    // Needs setJMXSupport to have run, since every entry is built with the injected locale.
    ArrayList<DiagnosticDumpInfo> dumps = new ArrayList<DiagnosticDumpInfo>();
    for (DiagnosticDump dump : m_dumpManager.getSystemDumps()) {
      dumps.add(new DiagnosticDumpInfo(dump, m_jmxSupport.getLocale()));
    }
    return dumps;
  }

  @Override
  public List<DiagnosticDumpInfo> getApplicationDumps(String appName) {
    ArrayList<DiagnosticDumpInfo> dumps = new ArrayList<DiagnosticDumpInfo>();
    for (DiagnosticDump dump : m_dumpManager.getApplicationDumps(appName)) {
      dumps.add(new DiagnosticDumpInfo(dump, m_jmxSupport.getLocale()));
    }
    return dumps;
  }
  
  @Override
  public List<String> executeDump(String dumpName, String appName, Map<String,String> dumpArgs)
                                  throws Exception {
    DumpResult result = null;
    try {
      DumpContext dc = DumpContext.createDumpContext(dumpName);
      // An empty appName is treated like null, meaning the dump is not app scoped.
      if (appName != null && appName.length() > 0 ) {
        dc.setAppScoped(appName);
      }
  
      if (dumpArgs != null) {
        for (Map.Entry<String, String> arg : dumpArgs.entrySet()) {
          dc.addArgument(arg.getKey(), arg.getValue());
        }
      }
      result = m_dumpManager.executeDump(dc, null, true);
    } catch (Exception e) {
      // all exceptions must be of unchecked types or be declared to be thrown
      throw ASException.toException(e, Exception.class);
    }
    // result is not null here, since any failure in the try block is rethrown.
    return result.getDumpFiles();
  }
  

  @Override
  public List<String> executeDump(String dumpName, String appName, Map<String,String> dumpArgs, String incidentId)
      throws Exception {
    // A null ADRHome makes the five-argument overload use the incident manager's default home.
    return executeDump(dumpName, appName, dumpArgs, null, incidentId);
  }

  @Override
  public List<String> executeDump(String dumpName, String appName, Map<String,String> dumpArgs, String ADRHome, String incidentId)
      throws Exception {
           
    // Checked first because the dump output can only be attached through the incident manager.
    if (m_incidentManager == null) {
      throw new Exception("incident manager is unavailable; dump output cannot be added to incident");
    }
    // ADR Home is optional, if it wasn't provided use the default one
    if (ADRHome == null) {
      ADRHome = m_incidentManager.getADRHome();
    }
    
    Incident incident = null;
    try {
      incident = m_incidentManager.getIncident(ADRHome, incidentId);
    } catch (Exception e) {
      // all exceptions must be of unchecked types or be declared to be thrown
      throw ASException.toException(e, Exception.class);
    }
    // An unknown incident id is reported as DFW-40122, with the id as its token.
    if (incident == null) {
      DiagnosticsException de = new DiagnosticsException("DFW-40122", incidentId);
      throw ASException.toException(de, Exception.class);
    }

    DumpResult result = null;
    try {
      IncidentFacts facts = IncidentFacts.createManualIncidentFacts(System.currentTimeMillis());
      DumpContext dc = DumpContext.createDumpContext(dumpName, ADRHome, incidentId, incident.getIncidentDirectory(), facts);
      if (appName != null && appName.length() > 0 ) {
        dc.setAppScoped(appName);
      }

      if (dumpArgs != null) {
        for (Map.Entry<String, String> arg : dumpArgs.entrySet()) {
          dc.addArgument(arg.getKey(), arg.getValue());
        }
      }
      result = m_dumpManager.executeDump(dc, null, true);

      // add the output files to the incident
      List<String> files = result.getDumpFiles();
      // A null or empty file list skips attaching, so the incident is left unchanged.
      if (files != null && files.size() > 0) {
        // STRING_ARRAY has length zero, so toArray allocates an array of the right size. The
        // shared constant is never written.
        m_incidentManager.addIncidentFileWithADRHome(ADRHome, incidentId, files.toArray(STRING_ARRAY));
      }
    } catch (Exception e) {
      // all exceptions must be of unchecked types or be declared to be thrown
      throw ASException.toException(e, Exception.class);
    }

    return result.getDumpFiles();
  }
  
  @Override
  public String getDumpContents(final String filename) throws Exception {
    // The filename must be a bare name: not empty, no leading dot, and no '/', '\\' or ':'. Only
    // then does joining it to the temporary directory name a file inside that directory.
    if (filename == null || filename.length() == 0 ||
        filename.startsWith(".") || 
        filename.contains("/") || filename.contains("\\") || 
        filename.contains(":")) {
      //filename should not be able to be created using relative path 
      throw new IllegalArgumentException("Invalid arguments; filename=" + filename);  
    }
    
    //force the file relative to temp directory
    final File fullPath = new File(TempFileManager.getTemporaryDirectory(),filename);
    
    FileInputStream fis = null;
    //have to do use privileged to get around SecurityException at FileInputStream constructor
    //when determining whether user has permission to read or not
    try {
      // Opens the file with this code's own permissions rather than the JMX caller's.
      // FileNotFoundException comes back wrapped in PrivilegedActionException and is unwrapped
      // below.
      fis = AccessController.doPrivileged(new PrivilegedExceptionAction<FileInputStream>() {
          public FileInputStream run() throws FileNotFoundException {
              return new FileInputStream(fullPath);
          }
      });
    } catch (PrivilegedActionException e) {
      throw e.getException();
    } 
    
    // add the stream
    String streamId = Streamer.addInputStream(fis);
    return streamId;
  }

  private static final String[]  STRING_ARRAY = new String[0];
  
  private DumpManagerImpl m_dumpManager;
  
  private IncidentManager m_incidentManager;

  private JMXSupport m_jmxSupport;
}
