package oracle.dfw.spi.portable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import oracle.as.config.notification.DocumentChangeListener;
import oracle.as.config.notification.DocumentChangeNotifierFactory;
import oracle.as.config.notification.DocumentChangedEvent;
import oracle.as.jmx.framework.util.ConfigMBeanSupport;
import oracle.dfw.common.LoggerFactory;
import oracle.dfw.config.DiagnosticsConfiguration;
import oracle.dfw.config.DiagnosticsConfigurationException;
import oracle.dfw.config.DumpSampleInfo;
import oracle.dfw.framework.DiagnosticsFramework;
import oracle.dfw.jmx.DiagnosticsConfigMBean;
import oracle.dfw.sampling.DumpSamplingArchive;
import oracle.jrf.ServerPlatformSupport;
import oracle.jrf.ServerPlatformSupportFactory;

/**
 * This is a ConfigMBeanSupport subclass that manages diagnostics
 * configuration information.
 */
public class JMXDiagnosticsConfig
  extends ConfigMBeanSupport
  implements DiagnosticsConfigMBean, DocumentChangeListener
{
  public JMXDiagnosticsConfig()
  {
    m_logger = LoggerFactory.getFrameworkLogger();
    // Any failure to obtain platform support is treated as "not WebSphere AS". The document
    // listener then depends only on read-only mode.
    try
    {
      ServerPlatformSupport helper = 
         ServerPlatformSupportFactory.getInstance();
      m_isWebSphereAS = helper.isWebSphereAS();
    } 
    catch(Exception e)
    { 
      // Ignore
      m_isWebSphereAS = false;
    }
  }

  /**
   * Load diagnostics configuration information.
   */
  public void load() throws IOException
  {
    if (getJMXSupport().isReadOnly())
    {
      // Read-only: obtain the configuration from the diagnostics framework
      if (m_config == null)
      {
        try
        {
          DiagnosticsFramework df = new DiagnosticsFramework();
          m_config = df.getConfiguration();
        }
        catch(Exception e)
        {
          m_logger.log(Level.WARNING, "failure loading diagnsotics configuration", e);
        }
      }
    }
    else
    {          
      // Writable: parse the configuration from the data source
      m_sendEvents = false;

      InputStream is = null;
      try
      {
        is = AccessController.doPrivileged( 
                 new PrivilegedExceptionAction<InputStream>()
                 {
                   @Override
                   public InputStream run() throws IOException
                   {
                     return getDataSource().getInputStream();
                   } 
                 }
             );  
      }
      catch (PrivilegedActionException e)
      {
        // run declares only IOException as a checked exception, so the wrapped exception is always
        // an IOException and this cast cannot fail.
        throw (IOException)e.getException();
      }           

      try
      {
        // The first writable load parses directly into a new configuration object. Later loads
        // parse into a temporary object and sync it into the existing one, so the instance held in
        // m_config is kept.
        if (m_config == null)
        {
          m_config = new DiagnosticsConfiguration();
          m_config.parseDiagnosticsConfiguration(is);
        } 
        else if (!m_pendingChanges)
        {
          DiagnosticsConfiguration loadedConfig =
            new DiagnosticsConfiguration();
          loadedConfig.parseDiagnosticsConfiguration(is);
          m_config.sync(loadedConfig);
        }
      }
      catch(Exception e)
      {
        // Any parse failure is reported as an IOException, with the original exception kept as its
        // cause.
        IOException ioe = new IOException("failure reading diagnostics configuration");
        ioe.initCause(e);
        throw ioe;
      }
      finally
      {
        // The stream is closed on both success and failure, so a failed parse does not leave the
        // data source open.
        is.close();
      }
    } // if (getJMXSupport().isReadOnly())
  }

  /**
   * In addition to performing the normal work of the superclass preRegister(), 
   * register a listener for configuration document changes when read-only
   * or running on WebSphere AS.
   */
  @Override
  public ObjectName preRegister(MBeanServer server, ObjectName name) 
    throws Exception
  {
    // Listen for changes to the configuration document
    if (getJMXSupport().isReadOnly() || m_isWebSphereAS)
    {
      DocumentChangeNotifierFactory.getInstance().getNotifier()
             .addDocumentChangeListener(getConfigURL().toURI(), this);
    }
          
    return super.preRegister(server, name);
  }

  /**
   * Save the current configuration to disk.
   */
  protected void doSave()
    throws IOException
  {
    // doSave writes the complete document from m_config, so m_config must already have been
    // loaded.
    OutputStream os = null;
    try
    {
      os = AccessController
        .doPrivileged(new PrivilegedExceptionAction<OutputStream>()
        {
          @Override
          public OutputStream run() throws IOException
          {
            return getDataSource().getOutputStream();
          }
        });
    }
    catch (PrivilegedActionException e)
    {
      throw (IOException) e.getException();
    }

    try
    {
      m_config.createDiagnosticsConfiguration(os);
      // The pending flag is cleared only after the whole document has been written. If the write
      // fails it stays true, so load keeps skipping the sync and the unsaved values are kept.
      m_pendingChanges = false;
    }
    catch(Exception e)
    {
      IOException ioe = new IOException("failure saving diagnostics configuration");
      ioe.initCause(e);
      throw ioe;
    }
    finally
    {
      os.close();
    }
  }

  //
  // DocumentChangeListener implementation
  //

  /**
   * Called when the configuration document is added; reloads it.
   */
  public boolean documentAdded(DocumentChangedEvent event) 
    throws Exception
  {
    // A newly added document is handled exactly like a changed one: it is read and synced into the
    // current configuration.
    return documentChanged(event);
  }

  /**
   * Called when the configuration document changes; reloads it and syncs
   * the current configuration.
   */
  public boolean documentChanged(DocumentChangedEvent event) 
    throws Exception
  {
    // The stream is opened inside a privileged block in the same way as in load, and the same
    // IOException unwrapping applies.
    InputStream is = null;
    try
    {
      is = AccessController
        .doPrivileged( new PrivilegedExceptionAction<InputStream>()
                         {
                           @Override
                           public InputStream run() throws IOException
                           {
                             return getDataSource().getInputStream();
                           } 
                         } 
                       );  
    }
    catch (PrivilegedActionException e)
    {
      throw (IOException)e.getException();
    }           

    // Unlike load, this always syncs the file contents into m_config, even while changes are
    // pending. It also calls sync on m_config directly, so m_config must already have been loaded.
    try
    {
      // read the configuration and sync it with the current one
      DiagnosticsConfiguration loadedConfig =
         new DiagnosticsConfiguration();
      loadedConfig.parseDiagnosticsConfiguration(is);
      m_config.sync(loadedConfig);
      return true;
    }
    catch(Exception e)
    {
      IOException ioe = new IOException("failure reading diagnostics configuration");
      ioe.initCause(e);
      throw ioe;
    }
    finally
    {
      is.close();
    }
  }

  /**
   * Called when the configuration document is removed.
   * Does nothing.
   */
  public boolean documentRemoved(DocumentChangedEvent event)
  {
    return true;
  }

  //
  // DiagnosticsConfigMBean implementation
  //
  
  /**
   * Returns the value of the "Incident Creation Enabled" attribute.
   * @return The value of the "Incident Creation Enabled" attribute.
   */
  @Override
  public boolean isIncidentCreationEnabled()
  {
    return m_config.isIncidentCreationEnabled();
  }
  
  /**
   * Sets the value of the "Incident Creation Enabled" attribute.
   * @param enable the value of the "Incident Creation Enabled" attribute.
   */
   @Override
   public void setIncidentCreationEnabled(boolean enable)
   {
     // The pending flag is raised before the update is applied, so it stays true even if
     // setAttributes throws. The other setters follow the same order.
     m_pendingChanges = true;
     Map<String, Object> valueUpdate = new HashMap<String, Object>();
     valueUpdate.put("incidentCreationEnabled", enable);
     m_config.setAttributes(valueUpdate, m_sendEvents);
  }
  
  /**
   * Returns the value of the "Log Detection Enabled" attribute.
   * @return The value of the "Log Detection Enabled" attribute.
   */
  @Override
  public boolean isLogDetectionEnabled()
  {
     return m_config.isLogDetectionEnabled();
  }

  /**
   * Sets the value of the "Log Detection Enabled" attribute.
   * @param enable the value of the "Log Detection Enabled" attribute.
   */
  @Override
  public void setLogDetectionEnabled(boolean enable)
  {
    m_pendingChanges = true;
    Map<String, Object> valueUpdate = new HashMap<String, Object>();
    valueUpdate.put("logDetectionEnabled", enable);
    m_config.setAttributes(valueUpdate, m_sendEvents);
  }

  /**
   * Returns the value of the "Maximum Total Incident Size" attribute.
   * @return The value of the "Maximum Total Incident Size" attribute.
   */
  @Override
  public int getMaxTotalIncidentSize()
  {
    return m_config.getMaxTotalIncidentSize();
  }

  /**
   * Sets the value of the "Maximum Total Incident Size" attribute.
   * @param size the value of the "Maximum Total Incident Size" attribute.
   */
  @Override
  public void setMaxTotalIncidentSize(int size)
  {
    m_pendingChanges = true;
    Map<String, Object> valueUpdate = new HashMap<String, Object>();
    valueUpdate.put("maxTotalIncidentSize", size);
    m_config.setAttributes(valueUpdate, m_sendEvents);
  }

  /**
   * Returns the value of the "Flood Control Enabled" attribute.
   * @return The value of the "Flood Control Enabled" attribute.
   */
   @Override
   public boolean isFloodControlEnabled()
   {
      return m_config.isFloodControlEnabled(); 
   }

   /**
    * Sets the value of the "Flood Control Enabled" attribute.
    * @param enable the value of the "Flood Control Enabled" attribute.
    */
   @Override
   public void setFloodControlEnabled(boolean enable)
   {
     m_pendingChanges = true;
     Map<String, Object> valueUpdate = new HashMap<String, Object>();
     valueUpdate.put("floodControlEnabled", enable);
     m_config.setAttributes(valueUpdate, m_sendEvents);
   }

   /**
    * Returns the value of the "Flood Control Incident Count" attribute.
    * @return The value of the "Flood Control Incident Count" attribute.
    */
   @Override
   public int getFloodControlIncidentCount()
   {
     return m_config.getFloodControlIncidentCount();
   }

   /**
    * Sets the value of the "Flood Control Incident Count" attribute.
    * @param count the value of the "Flood Control Incident Count" attribute.
    */
   @Override
   public void setFloodControlIncidentCount(int count)
   {
      m_pendingChanges = true;
      Map<String, Object> valueUpdate = new HashMap<String, Object>();
      valueUpdate.put("floodControlIncidentCount", count);
      m_config.setAttributes(valueUpdate, m_sendEvents);
   }

   /**
    * Returns the value of the "Flood Control Incident Time Period" attribute.
    * @return The value of the "Flood Control Incident Time Period" attribute.
    */
   @Override
   public int getFloodControlIncidentTimePeriod()
   {
      return m_config.getFloodControlIncidentTimePeriod();
   }

   /**
    * Sets the value of the "Flood Control Incident Time Period" attribute.
    * @param timePeriod the value of the "Flood Control Incident Time Period" attribute.
    */
   @Override
   public void setFloodControlIncidentTimePeriod(int timePeriod)
   {
      m_pendingChanges = true;
      Map<String, Object> valueUpdate = new HashMap<String, Object>();
      valueUpdate.put("floodControlIncidentTimePeriod", timePeriod);
      m_config.setAttributes(valueUpdate, m_sendEvents);
   }
     
   /**
    * Returns the value of the "Maximum Size of Temporary Files" attribute.
    * @return The value of the "Maximum Size of Temporary Files" attribute.
    */
   @Override
   public long getMaxTotalTempSize()
   {
      return m_config.getTempDirMaxSize();
   }

   /**
    * Sets the value of the "Maximum Size of Temporary Files" attribute.
    * @param size the value of the "Maximum Size of Temporary Files" attribute.
    */
   @Override
   public void setMaxTotalTempSize(long size)
   {
      m_pendingChanges = true;
      Map<String, Object> valueUpdate = new HashMap<String, Object>();
      // The key strings select the attribute inside DiagnosticsConfiguration and do not always
      // match the MBean attribute name. Here "maxSize" pairs with getTempDirMaxSize, and
      // "interval" pairs with getTempDirInterval.
      valueUpdate.put("maxSize", size);
      m_config.setAttributes(valueUpdate, m_sendEvents);
   }

   /**
    * Returns the value of the "Temporary File Cleanup Interval" attribute.
    * @return The value of the "Temporary File Cleanup Interval" attribute.
    */
   @Override
   public long getTempCleanupInterval()
   {
      return m_config.getTempDirInterval();
   }
  
   /**
    * Sets the value of the "Temporary File Cleanup Interval" attribute.
    * @param interval the value of the "Temporary File Cleanup Interval" attribute.
    */
   @Override
   public void setTempCleanupInterval(long interval)
   {
      m_pendingChanges = true;
      Map<String, Object> valueUpdate = new HashMap<String, Object>(); 
      valueUpdate.put("interval", interval);
      m_config.setAttributes(valueUpdate, m_sendEvents);
   }

   /**
    * Returns the value of the "ReservedMemoryKB" attribute.
    * @return The value of the "ReservedMemoryKB" attribute.
    */
   @Override
   public int getReservedMemoryKB()
   {
     return m_config.getReservedMemoryKB();
   }

   /**
    * Sets the value of the "ReservedMemoryKB" attribute.
    * @param size the value of the "ReservedMemoryKB" attribute.
    */
   @Override
   public void setReservedMemoryKB(int size)
   {
     m_pendingChanges = true;
     Map<String, Object> valueUpdate = new HashMap<String, Object>();
     valueUpdate.put("reservedMemoryKB", size);
     m_config.setAttributes(valueUpdate, m_sendEvents);
   }

   /**
    * Returns the value of the "UseExternalThreadDumpCommand" attribute.
    * @return The value of the "UseExternalThreadDumpCommand" attribute.
    */
   @Override
   public boolean isUseExternalThreadDumpCommand()
   {
     return m_config.useThreadDumpExternalCommands();
   }

   /**
    * Sets the value of the "UseExternalThreadDumpCommand" attribute.
    * @param useExternalCommands the value of the "UseExternalThreadDumpCommand" attribute.
    */
   @Override
   public void setUseExternalThreadDumpCommand(boolean useExternalCommands)
   {
      m_pendingChanges = true;
      Map<String, Object> valueUpdate = new HashMap<String, Object>();
      valueUpdate.put("useExternalCommands", useExternalCommands);
      m_config.setAttributes(valueUpdate, m_sendEvents);
   }

   /**
    * Returns the value of the "UncaughtExceptionDetectionEnabled" attribute.
    * @return The value of the "UncaughtExceptionDetectionEnabled" attribute.
    */
   @Override
   public boolean isUncaughtExceptionDetectionEnabled()
   {
     return m_config.isUncaughtExceptionDetectionEnabled();
   }

   /**
    * Sets the value of the "UncaughtExceptionDetectionEnabled" attribute.
    * @param enable the value of the "UncaughtExceptionDetectionEnabled" attribute.
    */
   @Override
   public void setUncaughtExceptionDetectionEnabled(boolean enable)
   {
      m_pendingChanges = true;
      Map<String, Object> valueUpdate = new HashMap<String, Object>();
      valueUpdate.put("uncaughtExceptionDetectionEnabled", enable);
      m_config.setAttributes(valueUpdate, m_sendEvents);
   } 

  /** 
   * Retrieve information representing if dump sampling is enabled.
   * @return true if dump sampling is enabled, false otherwise
   */
  @Override
  public boolean isDumpSamplingEnabled()
  {
    return m_config.isDumpSamplingEnabled();
  }

  /**
   * Enable dump sampling.
   * @param enable
   * if true, enabled dump sampling
   * if false, disable dump sampling
   * @exception IOException in case of error.
   */
  @Override
  public void enableDumpSampling( boolean enable) throws IOException
  {
    m_pendingChanges = true;
    Map<String, Object> valueUpdate = new HashMap<String, Object>();
    valueUpdate.put("enabled", enable);
    m_config.setAttributes(valueUpdate, m_sendEvents);
  }

  /**
   * Returns the value of the "Dump Sampling Idle When Healthy" attribute.
   *
   * @return The value of the "Dump Sampling Idle When Healthy" attribute.
   */
  @Override
  public boolean isDumpSamplingIdleWhenHealthy()
  {
    return m_config.isDumpSamplingIdleWhenHealthy();
  }


  /**
   * Sets the value of the "Dump Sampling Idle When Healthy" attribute.
   * @param idleWhenHealthy the value of the "Dump Sampling Idle When Healthy" attribute.
   */
  @Override
  public void setDumpSamplingIdleWhenHealthy(boolean idleWhenHealthy)
  {
    m_pendingChanges = true;
    Map<String, Object> valueUpdate = new HashMap<String, Object>();
    valueUpdate.put("idleWhenHealthy", idleWhenHealthy);
    // This setter and setDumpSamplingMinimumHealthyPeriod use the single-argument setAttributes,
    // so m_sendEvents is not passed here.
    m_config.setAttributes(valueUpdate);
  }

  /**
   * Returns the value of the "Dump Sampling Minimum Healthy Period" attribute.
   * @return The value of the "Dump Sampling Minimum Healthy Period" attribute.
   */
  @Override
  public long getDumpSamplingMinimumHealthyPeriod()
  {
    // The value returned is in milliseconds, as the called method's name shows.
    return m_config.getDumpSamplingMinimumHealthyPeriodInMillis();
  }


  /**
   * Sets the value of the "Dump Sampling Minimum Healthy Period" attribute.
   * @param period the value of the "Dump Sampling Minimum Healthy Period" attribute.
   */
  @Override
  public void setDumpSamplingMinimumHealthyPeriod(long period)
  {
    m_pendingChanges = true;
    Map<String, Object> valueUpdate = new HashMap<String, Object>();
    valueUpdate.put("minHealthyPeriod", period);
    m_config.setAttributes(valueUpdate);
  }

  /**
   * Retrieve information about a dump sample.
   * @param sampleNAme
   * @return dump sample info or null if sampleName doesn't exist.
   */
  @Override
  public DumpSampleInfo listDumpSampleInfo(String sampleNAme)
  {
    DumpSampleInfo resultInfo = null;
    // retrieve dump samples
    Map<String, DumpSampleInfo> m = m_config.getDumpSamples();

    // Returns null both when there are no samples and when no sample has this name.
    if ((m != null) && (m.size() > 0))
    {
      resultInfo = m.get(sampleNAme);
    }

    return resultInfo;
  }

  /**
   * List all dump samples.
   * @return DumpSampleInfo[] an array of DumpSampleInfo instances.
   */
  @Override
  public DumpSampleInfo[] listDumpSampleInfo()
  {
    // Never returns null: with no samples it returns an empty array. Element order follows the
    // values of the returned map.
    DumpSampleInfo[] info = null;
    
    // retrieve dump samples
    Map<String, DumpSampleInfo> m = m_config.getDumpSamples();

    if ((m != null) && (m.size() > 0))
    {
      info = m.values().toArray(new DumpSampleInfo[m.size()]);
    }
    else
    {
      info = new DumpSampleInfo[0];
    }

    return info;
  }

  /**
   * Add a new dump sample to the list of dump samples.
   * @param sampleName
   * @param diagnosticDumpName
   * @param appName
   * @param samplingInterval
   * @param rotationCount
   * @param dumpedImplicitly
   * @param toAppend
   * @param dumpArguments
   * @exception Exception if sampleName already exists.
   */
  @Override
  public void addDumpSample(String sampleName,
                            String diagnosticDumpName, 
                            String appName,
                            long samplingInterval,
                            long rotationCount,
                            boolean dumpedImplicitly, 
                            boolean toAppend, 
                            Map<String, String> dumpArguments) 
    throws Exception
  {
    // This overload has no syncClock parameter, so new samples added through it always get
    // syncClock false.
    addDS(sampleName, diagnosticDumpName, appName, samplingInterval, rotationCount,
          dumpedImplicitly, toAppend, false, dumpArguments);
  }

  /**
   * Add a new dump sample to the list of dump samples.
   * @param sampleName
   * @param diagnosticDumpName
   * @param appName
   * @param samplingInterval
   * @param rotationCount
   * @param dumpedImplicitly
   * @param toAppend
   * @param syncClock
   * @param dumpArguments
   * @exception Exception if sampleName already exists.
   */
  @Override
  public void addDumpSample(String sampleName,
                            String diagnosticDumpName, 
                            String appName,
                            int samplingInterval,
                            int rotationCount,
                            boolean dumpedImplicitly, 
                            boolean toAppend, 
                            boolean syncClock,
                            Map<String, String> dumpArguments) 
    throws Exception
  {
    // The int interval and rotation count are widened to long, so both overloads store the same
    // kind of DumpSampleInfo.
    addDS(sampleName, diagnosticDumpName, appName, samplingInterval, rotationCount,
          dumpedImplicitly, toAppend, syncClock, dumpArguments);
  }

  /**
   * Add a new dump sample to the list of dump samples.
   * @param sampleName
   * @param diagnosticDumpName
   * @param appName
   * @param samplingInterval
   * @param rotationCount
   * @param dumpedImplicitly
   * @param toAppend
   * @param syncClock
   * @param dumpArguments
   * @exception Exception if sampleName already exists.
   */
  private void addDS(String sampleName,
                     String diagnosticDumpName, 
                     String appName,
                     long samplingInterval,
                     long rotationCount,
                     boolean dumpedImplicitly, 
                     boolean toAppend,
                     boolean syncClock,
                     Map<String, String> dumpArguments) 
    throws Exception
  {
    // The diagnostic dump used by the dump sampling archive itself cannot be sampled and is
    // rejected with DFW-40210. A null dump name skips this check. The check runs before the
    // duplicate-name check.
    if ((diagnosticDumpName != null) && (diagnosticDumpName.equals(DumpSamplingArchive.getDiagnosticDumpName())))
    {
      throw new DiagnosticsConfigurationException("DFW-40210",  diagnosticDumpName);
    }

    DumpSampleInfo dumpSampleInfo = 
      new DumpSampleInfo(sampleName, 
                         diagnosticDumpName, 
                         appName, 
                         Long.valueOf(samplingInterval), 
                         Long.valueOf(rotationCount),
                         Boolean.valueOf(dumpedImplicitly), 
                         Boolean.valueOf(toAppend), 
                         Boolean.valueOf(syncClock), 
                         dumpArguments);
    
    // retrieve dump samples
    Map<String, DumpSampleInfo> m = m_config.getDumpSamples();

    // When there are no samples yet, a new map is created. It reaches the configuration only
    // through the setAttributes call below.
    if (m == null)
    {
      m = new HashMap<String, DumpSampleInfo>(1);
    }

    // if sampleName is not unique, throw an exception
    if (m.containsKey(dumpSampleInfo.getSampleName()) == false)
    {
      // add DumpSampleInfo to dump sample map
      m.put(dumpSampleInfo.getSampleName(), dumpSampleInfo);
      // The same map instance that was returned by getDumpSamples, now holding the new entry, is
      // handed back under the "dumpSampling" key.
      m_pendingChanges = true;
      Map<String, Object> valueUpdate = new HashMap<String, Object>();
      valueUpdate.put("dumpSampling", m);
      m_config.setAttributes(valueUpdate, m_sendEvents);
    }
    else
    {
      // sample name must be unique
      throw new Exception("DumpSample \"" + sampleName + "\" already exists");
    }
  }

  /**
   * Update an existing dump sample in the list of dump samples.
   * @param sampleName
   * @param appName
   * @param samplingInterval
   * @param rotationCount
   * @param dumpedImplicitly
   * @param toAppend
   * @param dumpArguments
   * @param updateAppName
   * @param updateSamplingInterval
   * @param updateRotationCount
   * @param updateDumpedImplicitly
   * @param updateToAppend
   * @param updateDumpArguments
   * @exception Exception if sampleName does not exist
   */
  @Override
  public void updateDumpSample(String sampleName,
                               String appName, 
                               long samplingInterval,
                               long rotationCount,
                               boolean dumpedImplicitly, 
                               boolean toAppend, 
                               Map<String, String> dumpArguments,
                               boolean updateAppName,
                               boolean updateSamplingInterval,
                               boolean updateRotationCount, 
                               boolean updateDumpedImplicitly,
                               boolean updateToAppend,
                               boolean updateDumpArguments)
    throws Exception
  {
    // This overload has no syncClock parameter, so updateSyncClock is passed as false and the
    // sample's existing syncClock value is kept.
    updateDS(sampleName, appName, samplingInterval, rotationCount, dumpedImplicitly,
             toAppend, false, dumpArguments, updateAppName, updateSamplingInterval,
             updateRotationCount, updateDumpedImplicitly, updateToAppend, false, 
             updateDumpArguments);
  }

  /**
   * Update an existing dump sample in the list of dump samples.
   * @param sampleName
   * @param appName
   * @param samplingInterval
   * @param rotationCount
   * @param dumpedImplicitly
   * @param toAppend
   * @param syncClock
   * @param dumpArguments
   * @param updateAppName
   * @param updateSamplingInterval
   * @param updateRotationCount
   * @param updateDumpedImplicitly
   * @param updateToAppend
   * @param updateSyncClock
   * @param updateDumpArguments
   * @exception Exception if sampleName does not exist
   */
  @Override
  public void updateDumpSample(String sampleName,
                               String appName, 
                               int samplingInterval,
                               int rotationCount,
                               boolean dumpedImplicitly, 
                               boolean toAppend,
                               boolean syncClock,
                               Map<String, String> dumpArguments,
                               boolean updateAppName,
                               boolean updateSamplingInterval,
                               boolean updateRotationCount, 
                               boolean updateDumpedImplicitly,
                               boolean updateToAppend,
                               boolean updateSyncClock,
                               boolean updateDumpArguments)
    throws Exception
  {
    updateDS(sampleName, appName, samplingInterval, rotationCount, dumpedImplicitly,
             toAppend, syncClock, dumpArguments, updateAppName, updateSamplingInterval,
             updateRotationCount, updateDumpedImplicitly, updateToAppend, updateSyncClock, 
             updateDumpArguments);
  }

  /**
   * Shared by both updateDumpSample overloads. The int variants are widened to long. Throws
   * without touching the pending flag when the sample does not exist.
   */
  public void updateDS(String sampleName,
                       String appName, 
                       long samplingInterval,
                       long rotationCount,
                       boolean dumpedImplicitly, 
                       boolean toAppend,
                       boolean syncClock,
                       Map<String, String> dumpArguments,
                       boolean updateAppName,
                       boolean updateSamplingInterval,
                       boolean updateRotationCount, 
                       boolean updateDumpedImplicitly,
                       boolean updateToAppend,
                       boolean updateSyncClock,
                       boolean updateDumpArguments)
    throws Exception
  {
    DumpSampleInfo dumpSampleInfo = null;

    // retrieve dump samples
    Map<String, DumpSampleInfo> m = m_config.getDumpSamples();

    if ((m != null) && (m.containsKey(sampleName)))
    {
      // remove the dump sample info
      DumpSampleInfo old = m.remove(sampleName);

      Map<String, String> oldMap = old.getDumpArguments();

      // an empty argument map is carried over as no arguments (null)
      if ((oldMap != null) && (oldMap.size() == 0))
      {
        oldMap = null;
      }

      dumpSampleInfo =
          new DumpSampleInfo(old.getSampleName(), old.getDiagnosticDumpName(),
                             old.getAppName(), old.getSamplingInterval(), old.getRotationCount(),
                             old.canBeDumpedImplicitly(), old.isAppending(), old.isSyncClock(),
                             oldMap);

      // re-add the dump sample info
      m.put(sampleName, dumpSampleInfo);

      // update fields
      if (updateAppName)
      {
        dumpSampleInfo.setAppName(appName);
      }

      if (updateSamplingInterval)
      {
        dumpSampleInfo.setSamplingInterval(samplingInterval);
      }

      if (updateRotationCount)
      {
        dumpSampleInfo.setRotationCount(rotationCount);
      }

      if (updateDumpedImplicitly)
      {
        dumpSampleInfo.setToBeDumpedImplicitly(dumpedImplicitly);
      }

      if (updateToAppend)
      {
        dumpSampleInfo.setToAppend(toAppend);
      }

      if (updateSyncClock)
      {
        dumpSampleInfo.setSyncClock(syncClock);
      }

      if (updateDumpArguments)
      {
        dumpSampleInfo.setDumpArguments(dumpArguments);
      }

      m_pendingChanges = true;

      Map<String, Object> valueUpdate = new HashMap<String, Object>();
      valueUpdate.put("dumpSampling", m);
      m_config.setAttributes(valueUpdate, m_sendEvents);
    }
    else
    {
      throw new Exception("dump sample \"" + sampleName + "\" does not exist");
    }
  }

  /**
   * Remove a dump sample from the list of dump samples.
   * @param sampleName
   * @exception Exception if sampleName does not exist
   */
  @Override
  public void removeDumpSample(String sampleName) throws Exception
  {
    // retrieve dump samples
    Map<String, DumpSampleInfo> m = m_config.getDumpSamples();

    // An unknown name throws and leaves the pending flag untouched.
    if ((m != null) && (m.containsKey(sampleName)))
    {
      // remove the sample from the map of dump samples
      boolean removed = (m.remove(sampleName) != null);

      // Only a name mapped to a null value can make removed false here, and in that case nothing
      // is updated.
      if (removed)
      {
        m_pendingChanges = true;

        Map<String, Object> valueUpdate = new HashMap<String, Object>();
        valueUpdate.put("dumpSampling", m);
        m_config.setAttributes(valueUpdate, m_sendEvents);
      }
    }
    else
    {
      throw new Exception("dump sample \"" + sampleName + "\" does not exist");
    }
  }

  /**
   * Returns all the filters.
   * @return NotNull Map<ID, Filter>
   */
  @Override
  public Map<String, String>  getProblemKeyFilters()
  {
    return m_config.getProblemKeyFilters();
  }
  
  /**
   * Returns the ProblemKeyFilter with a given ID
   * @param filterId a given ID.
   * @return the filter pattern, or null if there is none with that ID
   */
  @Override
  public String getProblemKeyFilter( String filterId )
  {
    // Returns null when no filter has this ID.
    return m_config.getProblemKeyFilters().get( filterId );
  }

  /**
   * Remove the ProblemKeyFilter with the specified ID
   * @param filterId a given ID.
   * @return true if the filter was removed.
   */
  @Override
  public boolean removeProblemKeyFilter( String filterId )
  {        
      // Works on a copy, like addProblemKeyFilter. The pending flag and the update happen only
      // when an entry was actually removed, so removing an unknown ID changes nothing and returns
      // false.
      Map<String, String> filters = new HashMap<String, String>(m_config.getProblemKeyFilters());
      boolean removed = filters.remove(filterId) != null;
      if (removed)
      {
        m_pendingChanges = true;
        Map<String, Object> valueUpdate = new HashMap<String, Object>();
        valueUpdate.put("problemKeyFilters",filters);
        m_config.setAttributes(valueUpdate, m_sendEvents);
      }
      return removed;
  }

  /**
   * Add a ProblemKeyFilter with the given pattern.  This method will assign an ID to the 
   * ProblemKeyFilter and store the new filter.  It will return the assigned ID.
   * @param filterPattern a given Pattern to add.
   * @return The Id assigned to the new ProblemKeyFilter
   */
  @Override
  public String addProblemKeyFilter( String filterPattern )
  {
    // A null or empty pattern is rejected before any state changes.
    if( filterPattern == null || filterPattern.length() == 0 )
    {
      throw new IllegalArgumentException( "filterPattern should not be null or zero length" );
    }
    // The flag is set only after the pattern has been validated, so a rejected pattern leaves the
    // pending state unchanged.
    m_pendingChanges = true;
    // The filters are copied, and the copy is passed back through setAttributes, so the map
    // returned by the configuration is never modified here.
    Map<String, String> filters = new HashMap<String, String>(m_config.getProblemKeyFilters());
    String id = null;
    // Picks the smallest positive integer, as a string, that is not already an ID. For example,
    // with IDs "1", "2" and "4" the new ID is "3". An ID freed by removeProblemKeyFilter is
    // reused, and keys that are not numeric never block a choice.
    int i = 1;
    do
    {
      id = String.valueOf( i++ );
    } while( filters.containsKey( id ) );
    filters.put( id, filterPattern);
    Map<String, Object> valueUpdate = new HashMap<String, Object>();
    valueUpdate.put("problemKeyFilters",filters);
    m_config.setAttributes(valueUpdate, m_sendEvents);
    return id;
  }

  // Private variables

  private Logger            m_logger;
  /**
   * Stays false unless the constructor detects WebSphere AS.
   */
  private boolean           m_isWebSphereAS = false;
  private boolean           m_sendEvents = true;
  /**
   * The flag is volatile because it is written by the JMX setters and read by load and doSave,
   * which may run on other threads.
   */
  private volatile boolean  m_pendingChanges = false;
  private DiagnosticsConfiguration   m_config;
}
