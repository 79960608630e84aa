/*
 * Sets up the process-wide diagnostics framework through one eagerly created singleton. init
 * detects the server platform and picks a matching platform extension. It resolves Oracle home and
 * ADR location from the extension's values, letting system properties override them, and registers
 * a set of diagnostic dumps with the shared dump manager. It then loads the diagnostics
 * configuration, sets up thread dumps and dump sampling, and builds the data extractor (with
 * bundled rules), the incident manager and the uncaught-exception handler before handing itself to
 * the extension. The getters return fields set only by init. A volatile state field makes calls
 * after a successful init return at once, while a failed init leaves the state reset so it can run
 * again.
 */
package oracle.dfw.spi.portable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.logging.Level;

import oracle.core.ojdl.logging.LogUtil;
import oracle.dfw.common.ApplicationContext;
import oracle.dfw.common.DiagnosticsEventManager;
import oracle.dfw.common.LoggerFactory;
import oracle.dfw.config.DiagnosticsConfiguration;
import oracle.dfw.dump.DiagnosticDump;
import oracle.dfw.dump.DumpManager;
import oracle.dfw.framework.DiagnosticsFrameworkProviderLifecycle;
import oracle.dfw.impl.common.SecurityContext;
import oracle.dfw.impl.common.TempFileManager;
import oracle.dfw.impl.dump.ClassHistogram;
import oracle.dfw.impl.dump.DMSConfigDump;
import oracle.dfw.impl.dump.DMSDump;
import oracle.dfw.impl.dump.DumpManagerImpl;
import oracle.dfw.impl.dump.ExecutionContextDump;
import oracle.dfw.impl.dump.HTTPRequestTrackerDump;
import oracle.dfw.impl.dump.ThreadDump;
import oracle.dfw.impl.incident.ADRInfo;
import oracle.dfw.impl.incident.DiagnosticsDataExtractorImpl;
import oracle.dfw.impl.incident.IncidentManagerImpl;
import oracle.dfw.impl.incident.UncaughtExceptionHandler;
import oracle.dfw.incident.DiagnosticsDataExtractor;
import oracle.dfw.incident.IncidentFacts;
import oracle.dfw.incident.IncidentManager;
import oracle.dfw.sampling.DumpSampling;
import oracle.dfw.sampling.DumpSamplingArchive;
import oracle.dfw.spi.jse.JSEDiagnosticsFrameworkExtension;
import oracle.dfw.spi.weblogic.WebLogicDiagnosticsFrameworkExtension;
import oracle.dfw.spi.websphere.WebSphereDiagnosticsFrameworkExtension;
import oracle.dms.event.HTTPRequestTracker;
import oracle.dms.instrument.internal.PerThreadSensorDump;
import oracle.dms.jfr.JFREnvironmentInspector;
import oracle.jrf.ServerPlatformSupport;
import oracle.jrf.ServerPlatformSupportFactory;

/**
 * Implements the framework lifecycle contract for WebLogic, WebSphere and plain Java SE, using a
 * platform extension for the server-specific values.
 */
public class PortableDiagnosticsFrameworkProvider
  implements DiagnosticsFrameworkProviderLifecycle
{
  /**
   * Private so the static INSTANCE below is the only object of this class.
   */
  private PortableDiagnosticsFrameworkProvider()
  {
  }

  public static DiagnosticsFrameworkProviderLifecycle getInstance() {
    return INSTANCE;
  }

  /**
   * Only the NOT_INITIALIZED state proceeds. Because the method is synchronized and reentrant, a
   * call from the same thread during setup (for example from setupExtension) sees INITIALIZING and
   * returns.
   */
  public synchronized void init() throws Exception {
    if (m_initialized != NOT_INITIALIZED) {
      return;
    }
    try
    {
      m_initialized = INITIALIZING;

      Platform platform = getPlatform();
      // m_appCtx is created only for the two server platforms, so on JSE it stays null and the
      // application-context wiring below is skipped.
      if (Platform.WEBLOGIC == platform) {
        m_platformExt = new WebLogicDiagnosticsFrameworkExtension();
        m_appCtx = new ApplicationContextImpl();
      } else if (Platform.WEBSPHERE == platform) {
        m_platformExt = new WebSphereDiagnosticsFrameworkExtension();
        m_appCtx = new ApplicationContextImpl();
      } else if (Platform.JSE == platform) {
        m_platformExt = new JSEDiagnosticsFrameworkExtension();
      }

      // Fallback ADR coordinates. With no system properties set and null extension values, ADRInfo
      // receives ".", "ofm", "domain" and "server".
      String adrBase = ".",
             productType = "ofm",
             productId = "domain",
             instanceId = "server";

      if (m_platformExt != null) {
        m_oracleHome = m_platformExt.getOracleHome();
        if (m_platformExt.getADRBase() != null) {
          adrBase = m_platformExt.getADRBase();
        }
        if (m_platformExt.getInstanceId() != null) {
          instanceId = m_platformExt.getInstanceId();
        }
        if (m_platformExt.getProductId() != null) {
          productId = m_platformExt.getProductId();
        }
      }

      //system properties override any default values
      m_oracleHome = getProperty("oracle.adr.home", m_oracleHome);
      // An empty string counts as unset. The resulting order of precedence is the oracle.adr.home
      // property, then the extension's value, then the oracle.home property, then the ORACLE_HOME
      // environment variable.
      if ((m_oracleHome == null) || (m_oracleHome.length() == 0)) {
        m_oracleHome = getProperty("oracle.home", null);
      }
      if ((m_oracleHome == null) || (m_oracleHome.length() == 0)) {
        m_oracleHome = AccessController.doPrivileged(new PrivilegedAction<String>()
        {
          public String run() {
            return System.getenv("ORACLE_HOME");
          }
        });
      }

      adrBase = getProperty("oracle.adr.base", adrBase);
      productType = getProperty("oracle.adr.product.type", productType);
      productId = getProperty("oracle.adr.product.id", productId);
      instanceId = getProperty("oracle.adr.instance.id", instanceId);

      // The temp-file area is rooted at the resolved ADR base before any dump is registered; its
      // size limits are applied only after the configuration is read.
      TempFileManager.init(adrBase);

      m_defaultADR = ADRInfo.getADRInfo(adrBase, productType, productId, instanceId);
      m_dumpManager = DumpManagerImpl.getInstance();
      if (m_appCtx != null) {
        m_dumpManager.setApplicationConext(m_appCtx);
        IncidentFacts.setApplicationContext(m_appCtx);
      }

      m_ctxDump = new ExecutionContextDump();
      m_httpRequestDump = new HTTPRequestTrackerDump();
      m_dumpManager.registerDump(m_ctxDump, true, null);
      m_dumpManager.registerDump(m_httpRequestDump, true, null);

      m_perThreadSensorDump = new PerThreadSensorDump();
      m_dumpManager.registerDump(m_perThreadSensorDump, true, null);

      if (platform == Platform.WEBLOGIC)
        m_dmsDump = new DMSDump(true);
      else {
        m_dmsDump = new DMSDump(false);
      }
      m_dumpManager.registerDump(m_dmsDump, true, null);

      m_dmsConfigDump = new DMSConfigDump();
      m_dumpManager.registerDump(m_dmsConfigDump, true, null);

      // The flight-recorder dump is loaded reflectively and built with a boolean that is true only
      // on WebLogic. Any Throwable, including linkage errors, is logged as a warning, and init
      // continues without that dump.
      if (JFREnvironmentInspector.isFlightRecorderAvailable() == JFREnvironmentInspector.Availability.AVAILABLE) {
        try {
          Class jfrClazz = Class.forName("oracle.dfw.impl.dump.JavaFlightRecorderDump");
          Constructor jfrConstructor = jfrClazz.getConstructor(new Class[] { Boolean.TYPE });
          m_jfrDump = (DiagnosticDump)jfrConstructor.newInstance(new Object[] { Boolean.valueOf(platform == Platform.WEBLOGIC) });
          m_dumpManager.registerDump(m_jfrDump, true, null);
        } catch (Throwable jre) {
          LoggerFactory.getFrameworkLogger().log(Level.WARNING, "DFW-40010", jre);
        }

      }

      m_config = new DiagnosticsConfiguration();
      File cfile = null;
      // A path given in the oracle.dfw.config property takes precedence over the extension's
      // configuration file.
      String filename = getProperty("oracle.dfw.config", null);
      if ((filename != null) && (filename.length() > 0)) {
        cfile = new File(filename);
      }
      if ((cfile == null) && (m_platformExt != null) && (m_platformExt.getDiagnosticsConfigFile() != null)) {
        cfile = m_platformExt.getDiagnosticsConfigFile();
      }

      if (cfile != null) {
        final File configFile = cfile;
        FileInputStream fis = null;
        try {
          // Opening the file runs privileged. A FileNotFoundException arrives wrapped in
          // PrivilegedActionException and is handled by the catch below.
          fis = AccessController.doPrivileged(new PrivilegedExceptionAction<FileInputStream>()
          {
            public FileInputStream run() throws FileNotFoundException {
              return new FileInputStream(configFile);
            }
          });
          m_config.parseDiagnosticsConfiguration(fis);
        } catch (PrivilegedActionException e) {
          // On a failed open, any partly filled configuration is replaced with a fresh default one
          // and the file's absolute path is logged.
          m_config = new DiagnosticsConfiguration();
          LogUtil.log(LoggerFactory.getFrameworkLogger(), Level.WARNING, "DFW-40205", new Object[] { configFile.getAbsolutePath() }, e.getException());
        }
        finally
        {
          if (fis != null) {
            try {
              // Failure to close the stream is ignored so it cannot abort init.
              fis.close(); } catch (Exception e) {
            }
          }
        }
      }
      if (m_config != null) {
        TempFileManager.setMaxSize(m_config.getTempDirMaxSizeInBytes());
        TempFileManager.setMinCheckInterval(m_config.getTempDirIntervalInMilli());

        // WebSphere gets a ThreadDump built without the configuration, no per-thread sensor
        // delegation and no class histogram. Other platforms get all three.
        if (Platform.WEBSPHERE == platform) {
          m_threadDump = new ThreadDump(false);
        } else {
          m_threadDump = new ThreadDump(m_config);
          m_threadDump.addDelegatedDump(m_perThreadSensorDump);
        }

        m_dumpManager.registerDump(m_threadDump, true, null);
        if (Platform.WEBSPHERE != platform) {
          m_histogramDump = new ClassHistogram(m_config);
          m_dumpManager.registerDump(m_histogramDump, true, null);
        }

        DumpSampling.setEnable(m_config.isDumpSamplingEnabled());
        DumpSampling.setIdleWhenHealthy(m_config.isDumpSamplingIdleWhenHealthy());
        DumpSampling.setMinmumHealthyPeriod(m_config.getDumpSamplingMinimumHealthyPeriodInMillis());
        // The sampling listener is registered even when sampling is disabled, while sampler
        // instances are rebuilt only when it is enabled.
        DiagnosticsEventManager.registerListener(DumpSampling.getEventListener());
        if (DumpSampling.isEnabled()) {
          DumpSampling.recreateAllInstances(m_config);
        }

        m_dumpSamplingArchive = new DumpSamplingArchive();
        m_dumpManager.registerDump(m_dumpSamplingArchive, true, null);
      }

      SecurityContext secContext = null;
      if (m_platformExt != null) {
        secContext = m_platformExt.getSecurityContext();
      }
      // The security context may be null, for example on JSE when no extension exists, and is
      // passed on as it is.
      HTTPRequestTracker.setSecurityContext(secContext);

      File[] customRulesDirs = null;
      if (m_platformExt != null) {
        customRulesDirs = m_platformExt.getCustomRuleDirs();
      }

      // Receives the same m_properties map that getProperty(String) reads and that setupExtension
      // is given.
      m_dde = new DiagnosticsDataExtractorImpl(m_oracleHome, m_defaultADR, m_appCtx, secContext, m_dumpManager, m_config, customRulesDirs, m_properties);

      InputStreamReader isr = null;
      try
      {
        InputStream rulesStream = AccessController.doPrivileged(new PrivilegedAction<InputStream>()
        {
          public InputStream run() {
            // getClass() here is the anonymous class, which is in this package, so the resource
            // name resolves relative to this package.
            return getClass().getResourceAsStream("portable-rules.xml");
          }

        });
        // If the resource is absent, rulesStream is null and this constructor throws a
        // NullPointerException. The catch logs it, and isr stays null so nothing is closed.
        isr = new InputStreamReader(rulesStream);
        m_dde.registerRules(isr, "portable-rules", true, null);
      } catch (Exception e) {
        LogUtil.log(LoggerFactory.getFrameworkLogger(), Level.WARNING, "DFW-40206", new Object[] { "portable-rules.xml" }, e);
      }
      finally
      {
        if (isr != null) {
          isr.close();
        }
      }
      try
      {
        // If the ADR cannot be set up, the failure is logged only at FINE and m_incidentManager
        // stays null, so getIncidentManager returns null.
        m_incidentManager = new IncidentManagerImpl(m_dde, m_defaultADR, m_config);
      } catch (Exception e) {
        LoggerFactory.getFrameworkLogger().log(Level.FINE, "ADR unavailable; ADR incident management will be disabled.");
        LoggerFactory.getFrameworkLogger().log(Level.FINE, "failure initializing ADR", e);
      }

      m_uncaughtHandler = new UncaughtExceptionHandler(m_dde);
      if (m_config != null) {
        m_uncaughtHandler.setEnable(m_config.isUncaughtExceptionDetectionEnabled());
      }
      // Runs last so the extension receives a provider whose parts are already built.
      if (m_platformExt != null)
        m_platformExt.setupExtension(this, m_properties);
    }
    finally
    {
      // Runs on success and on failure. After an exception the state goes back to NOT_INITIALIZED
      // so a later init can retry. On success, the next line then marks the provider INITIALIZED.
      m_initialized = NOT_INITIALIZED;
    }
    m_initialized = INITIALIZED;
  }

  /**
   * Reads a system property with a default inside a privileged block. This is distinct from the
   * public getProperty(String), which reads m_properties.
   */
  private static String getProperty(final String key, final String def)
  {
    return AccessController.doPrivileged(new PrivilegedAction<String>()
    {
      public String run() {
        return System.getProperty(key, def);
      }
    });
  }

  public boolean isInitialized()
  {
    // INITIALIZING counts as not initialized, so this is true only after init has finished without
    // throwing.
    return m_initialized == INITIALIZED;
  }

  public String getOracleHome()
  {
    return m_oracleHome;
  }

  public String getADRBase()
  {
    // m_defaultADR is assigned only in init, so this and the three getters below throw a
    // NullPointerException if called before init has reached that step.
    return m_defaultADR.getADRBase();
  }

  public String getProductType()
  {
    return m_defaultADR.getProductType();
  }

  public String getProductId()
  {
    return m_defaultADR.getProductId();
  }

  public String getInstanceId()
  {
    return m_defaultADR.getInstanceId();
  }

  public DiagnosticsDataExtractor getDDE()
  {
    return m_dde;
  }

  public DumpManager getDumpManager()
  {
    return m_dumpManager;
  }

  public IncidentManager getIncidentManager()
  {
    return m_incidentManager;
  }

  public DiagnosticsConfiguration getConfiguration()
  {
    return m_config;
  }

  public ApplicationContext getApplicationContext()
  {
    return m_appCtx;
  }

  public String setApplicationADRHome(String appName, String productType, String productId, String instanceId)
  {
    // Delegates to the extractor, which exists only after init; the extractor returns the
    // resulting home path.
    return m_dde.setApplicationADRHome(appName, productType, productId, instanceId);
  }

  public String getApplicationADRHome(String appName)
  {
    return m_dde.getApplicationADRHome(appName);
  }

  public String getProperty(String name)
  {
    // Looks up the map shared with the extractor and the extension; no code in this class adds
    // entries to it.
    return m_properties.get(name);
  }

  /**
   * Defaults to JSE. A missing JRF library (NoClassDefFoundError) or any exception from the
   * factory is logged at FINE and leaves JSE in place. WebLogic is checked before WebSphere.
   */
  private Platform getPlatform()
  {
    Platform platform = Platform.JSE;

    try {
      ServerPlatformSupport helper = ServerPlatformSupportFactory.getInstance();
      if (helper.isWebLogic()) {
        platform = Platform.WEBLOGIC;
      } else if (helper.isWebSphere())
        platform = Platform.WEBSPHERE;
    }
    catch (NoClassDefFoundError noclass) {
      LoggerFactory.getFrameworkLogger().fine("JRF libraries are unavailable: " + noclass.getMessage());
    } catch (Exception e) {
      LoggerFactory.getFrameworkLogger().fine("failure initializing JRF: " + e.getMessage());
    }

    return platform;
  }

  static enum Platform
  {
    WEBLOGIC, WEBSPHERE, JSE;
  }

  private HashMap<String, String> m_properties = new HashMap<>();
  private static int NOT_INITIALIZED = 0;
  private static int INITIALIZING = 1;

  private static int INITIALIZED = 2;
  /**
   * Volatile so isInitialized, which is not synchronized, sees updates made by init on another
   * thread.
   */
  private volatile int m_initialized = NOT_INITIALIZED;
  private DMSDump m_dmsDump;
  private DMSConfigDump m_dmsConfigDump;
  private DiagnosticDump m_jfrDump;
  private ExecutionContextDump m_ctxDump;
  private ThreadDump m_threadDump;
  private DumpSamplingArchive m_dumpSamplingArchive;
  private HTTPRequestTrackerDump m_httpRequestDump;
  private PerThreadSensorDump m_perThreadSensorDump;
  private ClassHistogram m_histogramDump;
  private UncaughtExceptionHandler m_uncaughtHandler;
  private String m_oracleHome;
  private ADRInfo m_defaultADR;
  private DiagnosticsConfiguration m_config;
  private DiagnosticsDataExtractorImpl m_dde;
  private DumpManagerImpl m_dumpManager;
  private IncidentManagerImpl m_incidentManager;
  private ApplicationContext m_appCtx;
  private DiagnosticsFrameworkPlatformExtension m_platformExt;
  private static final String PORTABLE_DIAG_RULES = "portable-rules.xml";
  /**
   * Created when the class is loaded; getInstance always returns this object.
   */
  private static final PortableDiagnosticsFrameworkProvider INSTANCE = new PortableDiagnosticsFrameworkProvider();
}
