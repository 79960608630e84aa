/*
 * Runs one daemon sampling thread per configured dump sample. Each thread first waits until its
 * diagnostic dump is known and then runs the dump once per interval. It writes the output under a
 * temporary sampling directory and records the produced files in a table keyed by a growing index,
 * deleting the oldest entries beyond the rotation count. A static registry keyed by sample name,
 * guarded by init_lock_s, creates, looks up and stops the instances. Configuration-change and
 * dump-registration events reach each instance through handleEvent, which updates the settings and
 * wakes the thread. dumpArchives packs the retained samples into one text or zip file and
 * describes them to a readme writer.
 */
package oracle.dfw.sampling;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.dfw.common.DiagnosticsEvent;
import oracle.dfw.common.DiagnosticsEventManager;
import oracle.dfw.common.DiagnosticsListener;
import oracle.dfw.config.DiagnosticsConfiguration;
import oracle.dfw.config.DiagnosticsConfigurationChangedEvent;
import oracle.dfw.config.DumpSampleInfo;
import oracle.dfw.dump.DiagnosticDump;
import oracle.dfw.dump.DumpContext;
import oracle.dfw.dump.DumpExecutionException;
import oracle.dfw.dump.DumpRegistrationEvent;
import oracle.dfw.dump.DumpResult;
import oracle.dfw.dump.DumpWriterException;
import oracle.dfw.framework.DiagnosticsFramework;
import oracle.dfw.impl.common.TempFileManager;
import oracle.dfw.impl.incident.ADRInfo;
import oracle.dfw.resource.DiagnosticsResourceBundle;

public class DumpSampling extends Thread implements DiagnosticsListener
{
   // logger name
   static final String LOGGER_NAME = "oracle.dfw.sampling";  
   // thread name
   static final String THREAD_NAME = "DFW Diagnostic Dump Sampling";   
   // default number of records to hold
   static final long DEFAULT_NUM_RECORDS_TO_HOLD = 10; 
   // default interval 
   static final long DEFAULT_INTERVAL = 60000; 
   // default sleep 
   static final long DEFAULT_SLEEP = 1000; 
   // default timeout 
   static final long DEFAULT_SHUTDOWN_TIMEOUT = 1000; 
   // default dump directory
   public static final String DEFAULT_DUMP_DIR = "sampling"; 
   // extension of a dump file
   private static final String DMP_EXTENSION = "txt";   
   // extension of a compressed file
   private static final String ZIP_EXTENSION = "zip";   
   // replacement of non-alphanumeric characters
   private static final String NONLETTERORDIGIT_REPLACEMENT = "_";   
   // IO buffer size
   private static final int IOBUFFERSIZE = 1024*64;

   // flag. It is default true, i.e. it will idle itself during healthy system.
   private static boolean idleWhenHealthy_s = true;
   // flag. It is default true, i.e., the system is healthy if it fails to detect
   // any incidents during specified last time range. 
   private static boolean isHealthy_s = true;
   // the next time for health check
   private static long nextHealthCheckTime_s = 0;
   // tick-time range threshold. This value is used to detemine whether there is no
   // incidents detected during the specified last time range.
   static private long minHealthyPeriodMillis_s = 3L*24*60*60*1000; // default, 3 days
   
   // health check lock
   private static byte[] healthCheckLock_s = new byte[0];
   // guards the instance map and the server check
   private static byte[] init_lock_s = new byte[0];
   // cache of all dump-sampling configurations in library through this JVM
   private static Map< String, DumpSampling > dumpSamplingMap_s = new HashMap<String, DumpSampling>(1);
   // event listener
   private static DumpSamplingEventListener eventListener_s = new DumpSamplingEventListener();

   // sampling enabling
   private static boolean enabled_s = true;
   // is allowed on all servers, except the BI server
   private static boolean isServerAllowed_s = true;
   // already checked the server
   private static boolean alreadyCheckedServer_s = false;
   
   /**
    * Sample index to the files one run produced. Keys come from index_ in increasing order, so the
    * lowest key is the oldest retained sample.
    */
   private Hashtable< Long, SampleArchiveInfo > archiveInfos_ = new Hashtable< Long, SampleArchiveInfo >();
   /**
    * Counts sampling cycles. It grows after each wakeup that is not skipped for health, even when
    * no dump ran because the interval or rotation count is zero.
    */
   private long index_;
   /**
    * Rotation count, the number of samples to retain. updateRuntimeSettings clamps a negative
    * value to 0; the constructor takes the configured value as is.
    */
   private long nKept_;
   /**
    * Milliseconds between samples. Zero makes run wait without a timeout until it is notified.
    */
   private long interval_;
   /**
    * Loop flag for run. It is cleared by stopIt, by assigning a synchronous dump, or by an
    * interrupted wait for dump registration.
    */
   private boolean keepSampling_;
   private Logger logger_;
   private DiagnosticDump diagnosticDump_;
   /**
    * Context for the assigned dump. It carries the output path and the configured dump arguments.
    */
   private DumpContext dumpCtx_;   
   private DumpSampleInfo di_;
   /**
    * Monitor for the timed wait between samples. updateRuntimeSettings and stopIt notify it so the
    * waiting thread wakes early.
    */
   private byte[] configUpdateLock_ = new byte[0];
   /**
    * Monitor that run waits on until isDumpRegistered_ becomes true. handleEvent and stopIt notify
    * it.
    */
   private byte[] dumpRegisterLock_ = new byte[0];
   /**
    * Set under configUpdateLock_ when the timing settings change. run then restarts its wait with
    * the new values instead of taking a sample.
    */
   private boolean intervalIsUpdated_ = false;
   private boolean isDumpRegistered_;
   private DumpSamplingMetrics dumpSamplingMetrics_;
   /**
    * Absolute time in milliseconds of the next planned sample, or 0 when the interval is 0.
    * getMetrics reports it.
    */
   private long nextSamplingTime_;
   /**
    * When true, sample times are aligned to whole multiples of the interval on the wall clock
    * instead of counting from the last wakeup.
    */
   private boolean syncClock_;
   
   DumpSampling()
   {
      super();
      keepSampling_ = true;
      index_ = 0;
      nKept_ = DEFAULT_NUM_RECORDS_TO_HOLD;
      interval_ = DEFAULT_INTERVAL;
      nextSamplingTime_ = 0;
      
      // Daemon so that a sampling thread never keeps the JVM alive by itself.
      setDaemon(true);
      isDumpRegistered_ = false;
      
      logger_ = Logger.getLogger( LOGGER_NAME, DiagnosticsResourceBundle.class.getName() );
   }

   DumpSampling( DumpSampleInfo di )
   {
      this();
      // A null argument leaves the defaults in place with no dump and no metrics object.
      if( di == null )
         return;
      nKept_ = di.getRotationCount();
      // Configured in seconds and stored in milliseconds, e.g. 30 becomes 30000.
      interval_ = di.getSamplingInterval() * 1000L;
      di_= di;
      syncClock_ = di.isSyncClock();
      // This may already clear keepSampling_ when the dump runs synchronously. That is why metrics
      // are created below only if sampling is still on.
      assignDiagnosticDump();
      setName( THREAD_NAME + " - "+ di_.getSampleName() );
      
      // create metrics for the sampling
      if( keepSampling_ )
         dumpSamplingMetrics_ = new DumpSamplingMetrics( this );
   }
   
   public static void recreateAllInstances( DiagnosticsConfiguration config )
   {
      // Holding the init lock across remove and create means no other registry call sees the
      // registry half rebuilt.
      synchronized( init_lock_s )
      {
         removeAllInstances();
         Map< String, DumpSampleInfo > dsMap = config.getDumpSamples();
         if( dsMap != null )
         {
            for( DumpSampleInfo dsInfo : dsMap.values() )
            {
               createInstance( dsInfo );
            }   
         }   
      }
   }
   
   public static void removeAllInstances()
   {
      synchronized( init_lock_s )
      {       
         if( dumpSamplingMap_s.size() > 0 )
         {
            for( Map.Entry< String, DumpSampling > samplings : dumpSamplingMap_s.entrySet() )
            {
               // stopIt joins each thread for up to DEFAULT_SHUTDOWN_TIMEOUT while the init lock
               // is held, so callers of other registry methods may wait that long per instance.
               samplings.getValue().stopIt();
            }
            dumpSamplingMap_s.clear();
         }
      }
   }
   
   public static void removeInstance( String name )
   {
      synchronized( init_lock_s )
      {
         // Removing first and then stopping leaves no entry for a thread that is shutting down.
         DumpSampling ds = dumpSamplingMap_s.remove( name );
         if( ds != null )
            ds.stopIt();
      }
   }
   
   public static DumpSampling createInstance( DumpSampleInfo di )
   {
      DumpSampling ds = null;
      synchronized( init_lock_s )
      {
         // Returns null for every sample once checkServer has disallowed this server.
         if( !isServerAllowed_s )
            return null;
         
         // An existing instance with the same sample name is returned unchanged; the new settings
         // are not applied to it.
         ds = dumpSamplingMap_s.get( di.getSampleName() );
         if( ds == null )
         {
            ds = new DumpSampling( di );
            // The listener is registered only when the constructor kept sampling on, so an
            // instance refused for a synchronous dump gets no events.
            if( ds.keepSampling_ )
               DiagnosticsEventManager.registerListener( ds );
            dumpSamplingMap_s.put( di.getSampleName(), ds );
            // Started after it is put into the registry, so the running thread is already
            // reachable by name.
            ds.startIt();
         }
      }
      return ds;
   }
      
   public static DumpSampling getInstance( String name )
   {
      DumpSampling ds = null;
      synchronized( init_lock_s )
      {
         ds = dumpSamplingMap_s.get( name );
      }
      return ds;
   }
   
   public static boolean contains( String name )
   {
      boolean result = false;
      synchronized( init_lock_s )
      {
         result = dumpSamplingMap_s.containsKey( name );
      }
      return result;
   }
   
   public static Set< String > getNameSet()
   {
      HashSet< String > names = new HashSet< String >(1);
      synchronized( init_lock_s )
      {
         // Copied under the lock so callers can iterate the returned set without holding
         // init_lock_s.
         names.addAll( dumpSamplingMap_s.keySet() );
      }
      return names;
   }

   public static DiagnosticsListener getEventListener()
   {
      return eventListener_s;
   }
   
   public static List< DumpSampling > getAllInstances()
   {
      LinkedList< DumpSampling > list = null;
      synchronized( init_lock_s )
      {
         Collection< DumpSampling > c = dumpSamplingMap_s.values();
         // A snapshot list, so later registry changes do not affect the caller's iteration.
         list = new LinkedList< DumpSampling >( c );
      }
      return list;
   }
   
   public static boolean isEnabled()
   {
      // Both the runtime switch and the one-time server check must allow sampling.
      return (enabled_s && isServerAllowed_s);
   }
   
   public static void setEnable( boolean enable )
   {
      enabled_s = enable;
   }
   
   public static boolean idleWhenHealthy()
   {
      return idleWhenHealthy_s;
   }
   
   public static void setIdleWhenHealthy( boolean idleWhenHealthy )
   {
      synchronized( healthCheckLock_s )
      {
         // No change means the cached health status is kept.
         if( idleWhenHealthy_s == idleWhenHealthy )
            return;
         
         idleWhenHealthy_s = idleWhenHealthy;
         // Resetting to healthy makes the next isSystemHealthy call query the incident time again
         // at once, instead of waiting out the cached period.
         isHealthy_s = true;
      }
   }
   
   public static long getMinimumHealthyPeriod()
   {
      return minHealthyPeriodMillis_s;
   }
   
   public static void setMinmumHealthyPeriod( long healthyPeriod )
   {
      // Negative periods are ignored, while 0 is accepted.
      if( healthyPeriod < 0 )
         return;
      
      synchronized( healthCheckLock_s )
      {
         if( minHealthyPeriodMillis_s == healthyPeriod )
            return;
         
         minHealthyPeriodMillis_s = healthyPeriod;
         isHealthy_s = true; // reset to healthy status
      }
   }
   
   /*        
    *   Disallows sampling on the BI server or when the server cannot be checked.
    */
   static void checkServer()
   {
      // Fast path without the lock. The flag is then rechecked under init_lock_s so only one
      // caller performs the property lookup.
      if( alreadyCheckedServer_s )
         return;
         
      synchronized( init_lock_s )
      {
         if( !alreadyCheckedServer_s )
         {
            boolean isBIServer = false;
            
            try
            {
               // A non-empty value marks the server as disallowed, and any Throwable from the
               // lookup also disallows sampling.
               String val = AccessCheck.getProperty( "bi.oracle.home" );
               if( val != null && val.length() > 0 )
                  isBIServer = true;
          
               if( isBIServer )
                  isServerAllowed_s = false;
            }
            catch( Throwable th )
            {
               isServerAllowed_s = false;
            }
            
            alreadyCheckedServer_s = true;
         }
      }
   }
   
   static
   {
      // Runs once when the class loads, so createInstance already sees the outcome.
      checkServer();
   } 
   
   void startIt()
   {
      try
      {
         // Starts the thread only once, and never for an instance whose sampling was turned off
         // during construction.
         if( !isAlive() && keepSampling_ )
            start();
      }
      catch( IllegalStateException ilsx )
      {
         if( logger_.isLoggable( Level.FINEST ) )
            logger_.log( Level.FINEST, this + 
                         " has been started already" );
      }
   }

   void stopIt()
   {
      try
      {
         synchronized( this )
         {
            // Cleared while holding this object's monitor, which run holds while sampling, so a
            // sample already in progress finishes before the flag takes effect.
            keepSampling_ = false;

            synchronized( configUpdateLock_ )
            {
               // Wakes the wait between samples; without this the thread would sleep out its full
               // interval, or forever when the interval is 0.
               configUpdateLock_.notifyAll();
            }
            notifyAll();
         }
         
         synchronized( dumpRegisterLock_ )
         {
            // Wakes a thread still waiting for dump registration so that its while condition sees
            // keepSampling_ as false.
            dumpRegisterLock_.notifyAll();
         }

         // Bounded join, so a dump that runs long delays the caller by at most
         // DEFAULT_SHUTDOWN_TIMEOUT.
         join( DEFAULT_SHUTDOWN_TIMEOUT );
      }
      catch( Exception ex )
      {
         if( logger_.isLoggable( Level.FINE ) )
            logger_.log( Level.FINE, this + 
                         " cannot be stopped.",
                          ex );
      }
      if( logger_.isLoggable( Level.FINEST ) )
         logger_.log( Level.FINEST, "Archive info : " + archiveInfos_ );
   }
   
   public void run()
   {   
      try
      {
         // Blocks until the dump is known, by construction or by a DumpRegistrationEvent, or until
         // sampling is stopped.
         synchronized( dumpRegisterLock_ )
         {
            while( !isDumpRegistered_ && keepSampling_ )
               dumpRegisterLock_.wait();
         }
      }
      catch( InterruptedException inex )
      {
         if( logger_.isLoggable( Level.FINEST ) )
            logger_.log( Level.FINEST, this + " is unable to run due to dump " +
                        "registration." );
                        
         // An interrupted wait ends the thread without sampling; cleanup still runs below.
         keepSampling_ = false;
      }
      
      while( keepSampling_ )
      {
         try
         {          
            synchronized( configUpdateLock_ )
            {                               
               // The loop repeats only when a settings change set intervalIsUpdated_ during the
               // wait, so the next wait uses the new interval and clock mode and no sample is
               // taken.
               do                                 
               {                                                                 
                  intervalIsUpdated_ = false;              
                  // With syncClock_, the wait runs to the next wall-clock multiple of the
                  // interval. Example: interval 60000 and now % 60000 = 15000 give a 45000 ms
                  // wait, waking on the minute. Without it the full interval is waited.
                  long timeToWaitForNextSampling = ((syncClock_ && interval_ > 0) ? (interval_ - (System.currentTimeMillis()%interval_)) : interval_);
                  if ( interval_ > 0 )
                  {                
                     nextSamplingTime_ = System.currentTimeMillis()+timeToWaitForNextSampling;
                     // A wake from stopIt without a settings change falls through; the
                     // keepSampling_ test below then prevents a dump.
                     configUpdateLock_.wait( timeToWaitForNextSampling );
                  }                
                  else                                
                  {                 
                     nextSamplingTime_ = 0;     
                     configUpdateLock_.wait();    
                  }                
               }                
               while( intervalIsUpdated_ );              
            }                                                                    
            
            // This monitor keeps dumpArchives, getMetrics and updateRuntimeSettings from seeing
            // the table while a sample is added or purged.
            synchronized( this )
            {
               // A healthy system skips the sample, and also the index increment.
               if( idleWhenHealthy_s && isSystemHealthy() )
                  continue;
                  
               if( interval_ > 0 && nKept_ > 0 && keepSampling_ )
               {
                  // A zero interval or zero rotation count means nothing is sampled, but the index
                  // still advances.
                  executeDump();
                  // Drops the entry exactly nKept_ cycles old. Example: index_ 12 and nKept_ 10
                  // remove index 2, leaving at most 3 to 12.
                  purge( index_-nKept_, false );
                  // Catches leftovers the single purge misses, such as after the rotation count
                  // was lowered.
                  sizeCheck();
               }
               index_++;
            }
         }
         catch( InterruptedException inex )
         {
            if( logger_.isLoggable( Level.FINE ) )
               logger_.log( Level.FINE, this + 
                            " is interrupted.");
            // Interruption ends the loop. Other exceptions are only logged and sampling continues
            // with the next cycle.
            break;
         }
         catch( Exception ex )
         {
            // log it
            if( logger_.isLoggable( Level.FINE ) )
               logger_.log( Level.FINE, this + 
                            " is terminated unexpectedly.",
                            ex );
         }
      }
      
      // Reached on every exit from the loop, so retained sample files are deleted when the thread
      // ends.
      cleanup();
   }

   private void cleanup()
   {
      try
      {
         // The Throwable catch also covers an instance built without a metrics object; in that
         // case the purge and deregistration below are skipped.
         dumpSamplingMetrics_.destroyDMSSensors();
         
         // clean up
         purgeAll();
         DiagnosticsEventManager.deregisterListener( this );
      }
      catch( Throwable th )
      {
         if( logger_.isLoggable( Level.FINEST ) )
            logger_.log( Level.FINEST, this + 
                         " is unable to cleanup",
                         th );
      }
   }
   
   private void executeDump()
   {
      if( logger_.isLoggable( Level.FINEST ) )
            logger_.log( Level.FINEST, "execute Diagnostic Dump - " + diagnosticDump_ );
      
      // Taken before the dump runs, so the recorded time is the sample's start.
      long time = System.currentTimeMillis();
      try
      {
         // Restores the default sampling directory if the current path no longer exists, e.g.
         // after the temporary directory was cleaned.
         checkDumpPath( dumpCtx_, false );
         
         DumpResult dr = diagnosticDump_.executeDump( dumpCtx_ );
         
         String dumpPath = dr.getDumpContext().getDumpPath();
         LinkedList< String > files = new LinkedList< String  >();
         long fileSize = 0;
         // File names from the result are relative to the context's dump path.
         for( String f : dr.getDumpFiles() )
         {
            File dumpFile = new File( dumpPath + File.separator + f );
            
            // Only existing files count toward the size, but every path is recorded; purge later
            // skips missing ones.
            if( AccessCheck.exists( dumpFile ) )
               fileSize += AccessCheck.length( dumpFile );
            
            files.add( AccessCheck.getAbsolutePath( dumpFile ) );
         }
         
         if( files != null )
         {
            SampleArchiveInfo  dainfo = new SampleArchiveInfo( index_, time, files, fileSize, di_.getSampleName(), di_.getDiagnosticDumpName() );
            archiveInfos_.put( index_, dainfo );
         }
      }
      catch( DumpExecutionException deex )
      {
         if( logger_.isLoggable( Level.FINEST ) )
            logger_.log( Level.FINEST, "Unable to execute Diagnostic Dump", deex );
      }
      catch( DumpWriterException dwex )
      {
         if( logger_.isLoggable( Level.FINEST ) )
            logger_.log( Level.FINEST, "Unable to write Diagnostic Dump contents", dwex );
      }
   }

   private void purge( long idxToPurge, boolean force )
   {
      // The entry is removed from the table even if deleting its files stops early or fails.
      SampleArchiveInfo dainfo = archiveInfos_.remove( idxToPurge );
      purge( dainfo, force );
   }
   
   private void purge( SampleArchiveInfo dainfo, boolean force )
   {
      if( dainfo == null )
         return;
      List< String > files = dainfo.getFilenames();
      if( files == null )
         return;

      // Without force, deletion stops as soon as sampling is stopped. Files left over that way are
      // handled by the forced purgeAll in cleanup.
      for( int i=0; i < files.size() && (force|keepSampling_); i++ )
      {
         if( files.get( i ) != null )
         {
            File f = new File( files.get( i  ) );
            if( f != null && AccessCheck.exists( f ) )
            {
               // A failed delete is only logged, and the entry is already gone from the table.
               boolean result = AccessCheck.delete( f );
               if( !result )
               {
                  if( logger_.isLoggable( Level.FINEST ) )
                     logger_.log( Level.FINEST, "Unable to delete " + f );
               }
            }
         }
      }
   }
   
   private void purgeAll()
   {
      // Forced so that every retained file is deleted even though sampling has stopped.
      Collection< SampleArchiveInfo > collection = archiveInfos_.values();
      for( SampleArchiveInfo daInfo : collection )
         purge( daInfo, true );
      
      archiveInfos_.clear();
   }
 
   private void sizeCheck()
   {
      if( archiveInfos_ == null )
         return;
      if( archiveInfos_.size() <= nKept_ )
            return;
   
      // An ascending TreeSet, so purging starts with the oldest index. Example: rotation lowered
      // from 10 to 3 with 10 entries purges the lowest seven.
      TreeSet< Long > indices = new TreeSet< Long >( archiveInfos_.keySet() );
   
      for( Long idx : indices )
      {
          purge( idx, false );
          if( archiveInfos_.size() <= nKept_ )
             break;
          
          if( !keepSampling_ )
             break;
      }
   }
   
   /**
    * Synchronized on the instance, so no sample is added or purged while the archive is written.
    * It returns at most one name, the archive file.
    */
   synchronized List< String > dumpArchives( DumpContext context, boolean explicit, PrintWriter readmeWriter )
   {
      List< String > list = new LinkedList< String >(); 
      if( archiveInfos_ == null )
         return list;
      if( archiveInfos_.size() <= 0 )
         return list;
      // Implicit requests, with explicit false, are honored only when the settings allow implicit
      // dumping.
      if( !explicit && !di_.canBeDumpedImplicitly() )
         return list;

      TreeSet< Long > ids = new TreeSet< Long >( archiveInfos_.keySet() );
      Iterator< Long > ita = ids.iterator();
         
      try
      {
         File f = null;
         // Appending mode concatenates all samples into one text file; otherwise each sample file
         // becomes a zip entry.
         if( di_.isAppending() )
         {
            f = dumpArchives( context, ita, archiveInfos_, di_, ids.size(), readmeWriter );
         }
         else
         {
            f = zipArchives( context, ita, archiveInfos_, di_, readmeWriter );
         }
         
         list.add( f.getName() );
      }
      catch( IOException ioex )
      {
         if( logger_.isLoggable( Level.FINEST ) )
            logger_.log( Level.FINEST, "Unable to dump " + archiveInfos_, ioex );
      }
      
      return list;
   }

   private void assignDiagnosticDump()
   {
      DiagnosticsFramework df = null;
      try
      {
         df = new DiagnosticsFramework();
         
         // An empty or null application name looks the dump up in server scope instead of
         // application scope.
         boolean sScope = false;
         String appName = di_.getAppName();
         if( appName == null || appName.length() == 0 )
            sScope = true;
         DiagnosticDump d = df.getDumpManager().getDump( di_.getDiagnosticDumpName(), sScope, di_.getAppName() );
         
         // If the dump is not found, isDumpRegistered_ stays as it was, so run keeps waiting for a
         // DumpRegistrationEvent naming it.
         if( d != null )
            assignDiagnosticDump( d );
      }
      catch( Exception ex )
      {
         isDumpRegistered_ = false;
         diagnosticDump_ = null;
      }
   }
   
   private void assignDiagnosticDump( DiagnosticDump d )
   {
      diagnosticDump_ = d;
      // check run mode
      DiagnosticDump.DumpRunMode drm = d.getRunMode();
      // A synchronous dump is refused: sampling is turned off for good for this instance and no
      // context is created.
      if( drm == DiagnosticDump.DumpRunMode.SYNCHRONOUS )
      {
         if( logger_.isLoggable( Level.WARNING ) )
            logger_.log( Level.WARNING, "DFW-40209", d.getFullDumpName() );
         
         isDumpRegistered_ = false;
         diagnosticDump_ = null;
         keepSampling_ = false;
         return;
      }
      
      // The context is named owner.name of the dump.
      dumpCtx_ = DumpContext.createDumpContext( diagnosticDump_.getOwner()+"."+diagnosticDump_.getName() );
      
      // reset true always points the output at the temporary sampling directory, replacing any
      // previous path.
      checkDumpPath( dumpCtx_, true );
      
      // Set before the arguments are added. run reads the flag only under dumpRegisterLock_, which
      // the event path holds while calling this.
      isDumpRegistered_ = true;

      Map< String, String > arguments = di_.getDumpArguments();
      if( arguments != null )
      {
         for( Map.Entry< String ,String> e : arguments.entrySet() )
            dumpCtx_.addArgument( e.getKey(), e.getValue() );
      }
   }

   String getDiagnosticDumpName()
   {
      return di_.getDiagnosticDumpName();
   }
   
   String getSamplingName()
   {
      return di_.getSampleName();
   }
   
   public DumpSampleInfo getSettings()
   {
      // Builds a fresh settings object, with the dump arguments copied into a new map, so callers
      // cannot change the running configuration through it.
      DumpSampleInfo di = new DumpSampleInfo();
      di.setSampleName( di_.getSampleName() );
      di.setToBeDumpedImplicitly( di_.canBeDumpedImplicitly() );
      di.setAppName( di_.getAppName() );
      di.setDiagnosticDumpName( di_.getDiagnosticDumpName() );
      di.setRotationCount( di_.getRotationCount() );
      di.setSamplingInterval( di_.getSamplingInterval() );
      di.setToAppend( di_.isAppending() );
      di.setSyncClock( di_.isSyncClock() );
      Map< String, String > cloneArgs = new HashMap< String, String >(0);
      di.setDumpArguments( cloneArgs );
      
      Map< String, String > args = di_.getDumpArguments();
      if( args != null )
      {
         for( Map.Entry< String, String > e : args.entrySet() )
         {
            cloneArgs.put( e.getKey() , e.getValue() );
         }
      }
      return di;
   }
   
   public void updateRuntimeSettings( DumpSampleInfo newDi )
   {
      synchronized( this )
      {
         DumpSampleInfo oldDi = di_;
         di_ = newDi; 
         // The dump is looked up again only when the new settings name a different dump.
         if( !newDi.equalDiagnsticDump( oldDi ) )
         {
            assignDiagnosticDump();
         }

         nKept_ = di_.getRotationCount();
         // Negative rotation counts become 0, which makes run skip dumps while still advancing the
         // index.
         if( nKept_ < 0 )
            nKept_ = 0;
      }
         
      synchronized( configUpdateLock_ )
      {
         long oldInterval_ = interval_;
         boolean oldsyncClock = syncClock_;
         // Seconds to milliseconds, and a negative result is clamped to 0, meaning wait until
         // notified.
         interval_ = di_.getSamplingInterval() * 1000L;
         syncClock_ = di_.isSyncClock();
         if( interval_ < 0 )
            interval_ = 0;
         // Only an interval change wakes the thread early, and the flag makes the wait restart
         // with the new value.
         if( oldInterval_ != interval_ )
         {
            intervalIsUpdated_ = true;                    
            configUpdateLock_.notifyAll();  
         }
         else
         {
            intervalIsUpdated_ = false;
         }
         // A clock-mode change alone sets the flag without notifying. The current wait runs to its
         // end, and the loop then recomputes the wait instead of sampling.
         if (oldsyncClock != di_.isSyncClock())
            intervalIsUpdated_ = true;
      }
   }
   
   synchronized Metrics getMetrics()
   {
      long oldestArchiveTime = -1;
      long mostRecentArchiveTime = -1;
      long samplingIntervalInMillis = interval_;
      long archivesCount = 0;
      double diskUsage = 0;
      String diagnosticDumpName = di_.getDiagnosticDumpName();
      boolean addToDFWDumpArchive = di_.canBeDumpedImplicitly();
   
      if( archiveInfos_ != null && archiveInfos_.size() > 0 )
      {
         archivesCount = archiveInfos_.size();
         // The ascending index order gives the oldest archive as the first key and the newest as
         // the last.
         TreeSet< Long > ids = new TreeSet< Long >( archiveInfos_.keySet() );
         SampleArchiveInfo  daInfo = archiveInfos_.get( ids.first() );
         oldestArchiveTime = daInfo.getTime();
         daInfo = archiveInfos_.get( ids.last() );
         mostRecentArchiveTime = daInfo.getTime();
         
         // measure usage -- KiB 
         Iterator< Long > ita = ids.iterator();
         while( ita.hasNext() )
         {
            daInfo = archiveInfos_.get( ita.next() );
            // Byte sizes summed over all samples. Example: three samples of 2048 bytes give 6144,
            // reported as 6.0 KiB.
            diskUsage += daInfo.getFileSize();
         }
         
         if( diskUsage > 0 )
            diskUsage /= 1024.0; 
      }
      
      Metrics metrics                  = new Metrics( oldestArchiveTime,
                                                      mostRecentArchiveTime,
                                                      nextSamplingTime_,
                                                      samplingIntervalInMillis,
                                                      archivesCount,
                                                      diskUsage,
                                                      diagnosticDumpName,
                                                      addToDFWDumpArchive );
      return metrics;
   }
   
   /**
    * Checks whether an incident was recorded in ADR within the minimum healthy period.
    * While unhealthy, the cached result is returned until the next check time.
    * @return true if no incident was recorded within the minimum healthy period
    */ 
   private static boolean isSystemHealthy()
   {
      long currentTime = System.currentTimeMillis();      
      synchronized( healthCheckLock_s )
      {         
         // While healthy, each call queries the incident time again; once unhealthy, the result is
         // cached until nextHealthCheckTime_s passes.
         if( isHealthy_s || currentTime > nextHealthCheckTime_s )
         {
            // Example: with a period of 3 days, an incident 1 day ago is after the threshold, so
            // the system is unhealthy and the next check is 3 days from now.
            long onsetThreshold = currentTime - minHealthyPeriodMillis_s;
            if( ADRInfo.getLastIncidentTime() > onsetThreshold ) 
            {
               isHealthy_s = false; 
            }      
            else 
            {
               isHealthy_s = true;
            }
            nextHealthCheckTime_s = currentTime + minHealthyPeriodMillis_s;
         }
      }
      return isHealthy_s;
   }
   
   static FileOutputStream getFileOutputStream( final File file )
      throws FileNotFoundException
   {
      try
      {
         // Opens the file inside a privileged block so that file permission checks stop at this
         // code's protection domain.
         return AccessController.doPrivileged( 
               new PrivilegedExceptionAction< FileOutputStream >()
               {
                  public FileOutputStream run() throws FileNotFoundException
                  {
                     return new FileOutputStream( file );
                  }
               }
            );
      }
      catch( PrivilegedActionException e )
      {
         // run can throw only FileNotFoundException, so the wrapped exception is unwrapped and
         // rethrown with its original type.
         throw (FileNotFoundException) e.getException();
      }
   }
   
   private static FileInputStream getFileInputStream( final File file )
      throws FileNotFoundException
   {
      try
      {
         // Same privileged open as getFileOutputStream, for reading a sample file.
         return AccessController.doPrivileged( 
               new PrivilegedExceptionAction< FileInputStream >()
               {
                  public FileInputStream run() throws FileNotFoundException
                  {
                     return new FileInputStream( file );
                  }
               }
            );
      }
      catch( PrivilegedActionException e )
      {
         throw (FileNotFoundException) e.getException();
      }
   }
   
   /**
    * Concatenates every sample's files into one text file, each framed by the sample's header and
    * footer strings. Each sample also gets one readme line that points at its position in that
    * file.
    */
   private static File dumpArchives( DumpContext context, Iterator< Long > indices, Hashtable< Long, SampleArchiveInfo > archives, DumpSampleInfo di, int total, PrintWriter readmeWriter ) throws IOException
   {
      String suffix = di.getSampleName();
      File f = generateFileName( context, suffix, DMP_EXTENSION );
      FileOutputStream fos = null;
      OutputStreamWriter oswr = null;
      long lineNumber = 0;
      
      // The readme header is written before the output file is opened, so it appears even if
      // opening fails.
      writeArchiveHeader( readmeWriter, di, archives.size(), f );
      int i = 0;
      // Readme position counter. It also advances for indices without an entry, so the numbers
      // match the iteration order, not the count of written samples.
      long idx = 1;
      try
      {
         fos = getFileOutputStream( f );
         oswr = new OutputStreamWriter( new BufferedOutputStream( fos, IOBUFFERSIZE ) );
         while( indices.hasNext() )
         {
            SampleArchiveInfo daInfo = archives.get( indices.next() );
            if( daInfo == null )
            {
               idx++;
               continue;
            }
            writeArchiveDesc( readmeWriter, false, idx, daInfo, lineNumber+2, null, 0 );
            i++;
            oswr.write( daInfo.toHeaderString( i, total ) );
            // The code counts each header as 4 lines and each footer as 1; the readme pointers
            // depend on these counts.
            lineNumber+=4;
            oswr.flush();
           
            List< String > filenames = daInfo.getFilenames();
            for( String ar : filenames )
            { 
               File arFile = new File( ar );
               FileInputStream fis = getFileInputStream( arFile );
               BufferedInputStream bis = new BufferedInputStream( fis, IOBUFFERSIZE );
               LineNumberReader lrd = new LineNumberReader( new InputStreamReader( bis ) );
               
               try
               {
                  String line = null;
                  do
                  {
                     // Lines are read and written back with a single "\n" each, so original line
                     // endings are normalized and every copied line is counted.
                     line = lrd.readLine();
                     if( line != null )
                     {
                        oswr.write( line );
                        oswr.write( "\n" );
                        lineNumber++;
                     }
                  }
                  while( line != null );
                  oswr.flush();
               }
               finally
               {
                  lrd.close();
               }
            }
            
            oswr.write( daInfo.toFooterString( i, total ) );
            lineNumber++;
            oswr.flush();
            idx++;
         }
         readmeWriter.println();
         fos.flush();
      }
      finally
      {
         try
         {
            // Closing the writer also closes the wrapped stream; any IOException while closing is
            // swallowed, so the method still returns the file.
            if( oswr != null )
               oswr.close();
            
            if( fos != null )
               fos.close();
         }
         catch( IOException ioex )
         {
            fos = null;
         }
      }
      return f;
   }
   
   private static File zipArchives( DumpContext context, Iterator< Long > indices, Hashtable< Long, SampleArchiveInfo > archives, DumpSampleInfo di, PrintWriter readmeWriter ) throws IOException
   {
      String suffix = di.getSampleName();
      // Same name scheme as the text archive, with the zip extension.
      File f = generateFileName( context, suffix, ZIP_EXTENSION );
      writeArchiveHeader( readmeWriter, di, archives.size(), f );
      FileOutputStream fos = null;
      ZipOutputStream zout = null;
      byte[] buffer = new byte[IOBUFFERSIZE];
      try
      {
         fos = getFileOutputStream( f );
         zout = new ZipOutputStream( fos );
         long idx = 1;
         
         while( indices.hasNext() )
         {
            SampleArchiveInfo daInfo = archives.get( indices.next() );
            if( daInfo == null )
            {
               idx++;
               continue;
            }
            
            List< String > filenames = daInfo.getFilenames();
            for( String ar : filenames )
            { 
               File arFile = new File( ar );
               FileInputStream fis = getFileInputStream( arFile );
               
               // One readme line per file in zip mode, giving the entry name and the current size
               // of the file on disk.
               writeArchiveDesc( readmeWriter, true, idx, daInfo, 0, arFile.getName(), arFile.length() );
               
               try
               {
                  // Entries are named by the file's base name only, and each keeps the source
                  // file's modification time.
                  ZipEntry ze = new ZipEntry( arFile.getName() );
                  ze.setTime( arFile.lastModified() );
                  zout.putNextEntry( ze );
                  int len = 0;
                  do
                  {
                     // Copies through one shared 64 KiB buffer until read reports end of stream.
                     len = fis.read( buffer );
                     if( len > 0 )
                        zout.write( buffer, 0, len );
                  }
                  while( len > 0 );
                  zout.closeEntry();
               }
               finally
               {
                  fis.close();
               }
            }
            idx++;
         }
         readmeWriter.println();
         fos.flush();
      }
      finally
      {
         try
         {
            if( zout != null )
               zout.close();
            
            if( fos != null )
               fos.close();
         }
         catch( IOException ioex )
         {
            fos = null;
         }
      }
      return f;
   }
   
   /**
    * quantity is the number of table entries the callers pass in, not the number of files written.
    */
   static void writeArchiveHeader( PrintWriter w, DumpSampleInfo di, long quantity , File file )
   {
      w.println( "Diagnostic Dump Sampling" );
      w.println( "------------------------" );
      w.println( "Dump Sampling:    " + di.getSampleName() );
      w.println( "Diagnostic Dump:  " + di.getDiagnosticDumpName() );
      w.println( "Dump Arguments:   " + di.getDumpArguments() );
      w.println( "Interval (sec):   " + di.getSamplingInterval() );
      w.println( "Quantity:         " + quantity );
      w.println( "Archive Filename: " + file.getName() );
      w.println();
      w.println( "Samples" );
      w.println( "-------" );
   }
   
   /**
    * Produces lines such as "#1, idx:5, <date>, line#:2" for text archives, or the entry name and
    * byte count in place of the line pointer for zip archives.
    */
   static void writeArchiveDesc( PrintWriter w, boolean isZip, long idx, SampleArchiveInfo archInfo, long lineNumber, String filename, long len )
   {
      w.print( "#" );
      w.print( idx );
      w.print( ", idx:" );
      w.print( archInfo.getIndex() );
      w.print( ", " );
      // Formatted with Date.toString in the JVM's default time zone.
      w.print( new Date( archInfo.getTime() ) );
      w.print( ", " );
      if( isZip )
      {
         w.print( filename );
         w.print( " (" );
         w.print( len );
         w.print( " bytes)" );
      }
      else
      {
         w.print("line#:");
         w.print( lineNumber );
      }
      
      w.println();
   }

   static File generateFileName( DumpContext context, String suffix, String extension ) throws IOException
   {
      File file = null;
      String newSuffix = suffix;
      if( suffix != null )
      {
         StringBuffer strBuf = new StringBuffer();
         int len = suffix.length();
         // Every character that is not a letter or digit becomes "_". Example: "heap sample" with
         // extension txt gives "heap_sample.txt".
         for( int i=0; i< len; i++ )
         {
            char c = suffix.charAt( i );
            if( Character.isLetterOrDigit(c) )
               strBuf.append( c );
            else
               strBuf.append( NONLETTERORDIGIT_REPLACEMENT );
         }
         strBuf.append( '.' );
         strBuf.append( extension );
         newSuffix = strBuf.toString();
      }
      // A null suffix is passed through unchanged and gets no extension; the context chooses the
      // unique file name.
      file = context.generateUniqueFile( newSuffix );
      return file;
   }
   
   void checkDumpPath( DumpContext dumpCtx, boolean reset )
   {
      try
      {
         // Synchronized on the context, so concurrent checks do not both replace the path.
         synchronized( dumpCtx )
         {
            if( reset )
            {
               // reset true always moves the output to the temporary sampling directory; otherwise
               // it moves only when the current path is missing.
               dumpCtx.setDumpPath( getNewDumpPath() );
            }
            else
            {
               File ctxPath = new File( dumpCtx.getDumpPath() );
               if( !AccessCheck.exists( ctxPath ) )
                  dumpCtx.setDumpPath( getNewDumpPath() );
            }
         }
      }
      catch( IOException ioex )
      {
         // On IOException the context keeps its previous path, and only that path is logged.
         if( logger_.isLoggable( Level.FINEST ) )
            logger_.log( Level.FINEST, "Unable to set dump path, default to " + dumpCtx.getDumpPath() );
      }
   }
   
   static String getNewDumpPath() throws IOException
   {
      File root = TempFileManager.getTemporaryDirectory();
      File dumpPath = new File( root, DEFAULT_DUMP_DIR );
      // Only the last directory level is created, and the result of mkdir is not checked.
      if( !AccessCheck.exists( dumpPath ) )
         dumpPath.mkdir();
     
      return dumpPath.getAbsolutePath();
   }   
   
   public Class< ? extends DiagnosticsEvent>[] getHandledEventClasses()
   {
      // The two event types dispatched to handleEvent.
      return( new Class[] {DiagnosticsConfigurationChangedEvent.class,
                           DumpRegistrationEvent.class } );
   }
   
   public void handleEvent( DiagnosticsEvent event )
   {
      if( event instanceof DiagnosticsConfigurationChangedEvent )
      {
         DiagnosticsConfiguration config = ((DiagnosticsConfigurationChangedEvent) event)
                  .getDiagnosticsConfiguration();
         if( config == null )
            return;

         DumpSampleInfo oldDi = di_;
         // The new configuration is matched by this instance's sample name. A sample missing from
         // it is ignored here, so this thread keeps running.
         DumpSampleInfo newDi = config.getDumpSamples().get( oldDi.getSampleName() );

         if( newDi == null || !newDi.getSampleName().equals( oldDi.getSampleName() ) )
            return;

         updateRuntimeSettings( newDi );
      }
      else if( event instanceof DumpRegistrationEvent )
      {
         try
         {
            synchronized( dumpRegisterLock_ )
            {
               // Once a dump is registered, later registration events are ignored.
               if( !isDumpRegistered_ )
               {
                  DiagnosticDump d = ((DumpRegistrationEvent) event)
                           .getDump();

                  if( d != null )
                  {
                     String name = d.getFullDumpName();

                     // Only a registration whose full dump name equals the configured dump name is
                     // taken.
                     if( name != null && name.equals( di_.getDiagnosticDumpName() ) )
                     {
                        assignDiagnosticDump( d );
                     }
                  }
                  // Notifies even when nothing matched; the waiting thread rechecks its condition
                  // and waits again if the dump is still unknown.
                  dumpRegisterLock_.notifyAll();
               }
            }
         }
         catch( Exception ex )
         {
            if( logger_.isLoggable( Level.FINEST ) )
               logger_.log( Level.FINEST, "Unable to complete dump registeration." );
         }   
      }
   }   
}
