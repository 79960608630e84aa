/*
 * Produces a text dump of the JVM's threads, either through an external command or internally
 * through the platform ThreadMXBean, followed by optional timing, context and DMS event sections
 * and a statistics block. executeDump reads the arguments declared in the constructor and builds
 * five escalating thresholds from the single threshold argument. It passes them through
 * takeSnapshot and the section writers. takeSnapshot turns thread ids into ThreadSnapshot objects
 * that pair ThreadInfo with the ExecutionContext found for that id; in progressive mode only
 * threads whose context has run long enough are kept, and elapsed time decides how much stack is
 * fetched. All instances share the static state (the MXBean, header text, date format and platform
 * flag), while m_useExternal belongs to each instance and can change through configuration events.
 */
package oracle.dfw.impl.dump;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import oracle.dfw.common.ArgumentType;
import oracle.dfw.common.DiagnosticsCategory;
import oracle.dfw.common.DiagnosticsEvent;
import oracle.dfw.common.DiagnosticsEventManager;
import oracle.dfw.common.DiagnosticsListener;
import oracle.dfw.config.DiagnosticsConfiguration;
import oracle.dfw.config.DiagnosticsConfigurationChangedEvent;
import oracle.dfw.dump.ComponentDiagnosticDump;
import oracle.dfw.dump.DelegatableDiagnosticDump;
import oracle.dfw.dump.DiagnosticDump;
import oracle.dfw.dump.DumpContext;
import oracle.dfw.dump.DumpExecutionException;
import oracle.dfw.dump.DumpResult;
import oracle.dfw.dump.DumpWriter;
import oracle.dfw.dump.DumpWriterException;
import oracle.dfw.dump.formatter.TableFormatter;
import oracle.dfw.resource.DiagnosticTranslation;
import oracle.dms.context.DMSContextManager;
import oracle.dms.context.ExecutionContext;

/**
 * A diagnostic dump which dumps information about the JVM's threads.
 */
public class ThreadDump extends ComponentDiagnosticDump
    implements DiagnosticsListener
{
    /**
     * Framing lines that internalThreadDump writes around the thread listing; a blank line follows
     * the footer.
     */
    public static final String HEADER = "===== FULL THREAD DUMP ===============";
    public static final String FOOTER = "===== END OF THREAD DUMP ===============";

    // Registers a dump to which event information is delegated
    public void addDelegatedDump(DelegatableDiagnosticDump delegatableDump)
    {
        // Entries are examined after each dump. Only those that are also DiagnosticDump instances
        // named perThreadSensorDump are run, and only when the event argument is true.
        mDelegatableDumps.add(delegatableDump);
    }

    /**
     * Declares the nine optional arguments that executeDump reads back: six booleans (timing,
     * context, progressive, samegroup, external, event), an integer stack depth, a long threshold
     * in milliseconds and a comma-separated ids string.
     */
    public ThreadDump()
    {
        defineArgument(TIMING_ARG, ArgumentType.BOOLEAN, false, DFW_MESSAGES,
            "DFW_THREADS_TIMING_ARG");
        defineArgument(CONTEXT_ARG, ArgumentType.BOOLEAN, false, DFW_MESSAGES,
            "DFW_THREADS_CONTEXT_ARG");
        defineArgument(PROGRESSIVE_ARG, ArgumentType.BOOLEAN, false, DFW_MESSAGES,
            "DFW_THREADS_PROGRESSIVE_ARG");
        defineArgument(DEPTH_ARG, ArgumentType.INTEGER, false, DFW_MESSAGES,
            "DFW_THREADS_STACKTRACE_DEPTH_ARG");
        defineArgument(SAMETHRGRP_ARG, ArgumentType.BOOLEAN, false, DFW_MESSAGES,
            "DFW_THREADS_SAMETHRGRP_ARG");
        defineArgument(THRESHOLD_ARG, ArgumentType.LONG, false, DFW_MESSAGES,
            "DFW_THREADS_THRESHOLD_ARG");
        defineArgument(IDS_ARG, ArgumentType.STRING, false, DFW_MESSAGES,
            "DFW_THREADS_IDS_ARG");
        defineArgument(EXTERNAL_ARG, ArgumentType.BOOLEAN, false, DFW_MESSAGES,
            "DFW_THREADS_EXTERNAL_ARG");
        defineArgument(EVENT_ARG, ArgumentType.BOOLEAN, false, DFW_MESSAGES,
            "DFW_THREADS_EVENT_ARG");
        // Both calls are guarded, so later constructions do no work here. identifyPlatform checks
        // a flag and constructHeaderInfo checks for an empty header.
        identifyPlatform();
        constructHeaderInfo();
    }

    /**
     * Lets the caller choose per instance whether the external command path is attempted; the
     * platform flag and the external argument still apply in executeDump.
     */
    public ThreadDump(boolean useExternalCommands)
    {
        this();
        m_useExternal = useExternalCommands;
    }

    /**
     * Takes the initial external setting from the configuration and registers for configuration
     * events, so handleEvent can change m_useExternal later. config is dereferenced at once, so it
     * must not be null.
     */
    public ThreadDump(DiagnosticsConfiguration config)
    {
        this();
        m_config = config;
        m_useExternal = m_config.useThreadDumpExternalCommands();
        DiagnosticsEventManager.registerListener(this);
    }

    /**
     * Writes one complete dump: the thread listing (external or internal), then the optional
     * timing, context and event sections over the captured snapshots, then the statistics block.
     * Missing arguments default to false, unlimited depth, a 30000 ms threshold and no id filter.
     */
    @Override
    public DumpResult executeDump(DumpContext context)
        throws DumpExecutionException, DumpWriterException
    {
        DumpWriter dw = new DumpWriter(context);
        final boolean includeTimingInfo = context.getArguments().getBool(TIMING_ARG, false);
        final boolean includeContextInfo = context.getArguments().getBool(CONTEXT_ARG, false);
        final boolean isProgressive = context.getArguments().getBool(PROGRESSIVE_ARG, false);
        final int depth = context.getArguments().getInt(DEPTH_ARG, Integer.MAX_VALUE);
        final boolean isSameThreadGroup = context.getArguments().getBool(SAMETHRGRP_ARG, false);
        final long threshold = context.getArguments().getLong(THRESHOLD_ARG, DEFAULT_THRESHOLD);
        final boolean isForceExternal = context.getArguments().getBool(EXTERNAL_ARG, false);
        final boolean includeEventInfo = context.getArguments().getBool(EVENT_ARG, false);
        final String idsStr = context.getArguments().getString(IDS_ARG, null);
        // Each level is a multiple of the base threshold and is indexed by the THRESHOLD_
        // constants. With the default 30000 ms the array is 30000, 60000, 90000, 120000, 150000,
        // so partial stacks start at 30 s and lock-owner tracing at 150 s.
        final long[] thresholds = new long[MAX_PROGRESSIVE_LEVEL];
        for (int i = 0; i < MAX_PROGRESSIVE_LEVEL; i++)
            thresholds[i] = (i+1)*threshold;
        // When ids are given they replace thread discovery entirely: only those threads are
        // snapshotted, and the deadlock section is skipped. parseIDs returns null for a string
        // with no positive numbers, and that case falls back to discovery.
        long[] excIDs = null;
        if (idsStr != null &&  idsStr.length() > 0)
            excIDs = parseIDs(idsStr);
        // Used for the header date, for the context elapsed times on the internal path and for the
        // elapsed figure in the statistics.
        final long capturedTime = System.currentTimeMillis();
        ArrayList<ThreadSnapshot> snapshots = null;
        boolean alreadyDumped = false;

        // Because && binds tighter than ||, the external argument forces this path even in
        // progressive mode or on platforms ruled out by identifyPlatform. Otherwise the path needs
        // non-progressive mode, the instance setting and the platform flag all to be true.
        if (isForceExternal || !isProgressive && m_useExternal && s_platformCanUseExternal)
        {
            // try to dump via the external utility
            try
            {
                ExternalUtility.execute(ExternalUtility.COMMAND.THREAD, dw);
                // Once the external command returns, the internal listing below is skipped, even
                // if the snapshot step that follows throws.
                alreadyDumped = true;
                // The external text cannot feed the later sections, so snapshots are taken only
                // when timing (if the JVM measures CPU time) or context output is requested. They
                // use depth 0 in non-progressive mode, so each ThreadInfo carries no stack frames.
                if (includeTimingInfo && s_timingSupported || includeContextInfo)
                {
                    // get Snapshots in order to construct timing and context information.
                    long[] ids = excIDs;
                    if (ids == null)
                        ids = getThreadIds(isSameThreadGroup);
                    snapshots = takeSnapshot(System.currentTimeMillis(), ids, 0, false, thresholds);
                }
            }
            catch (Exception ex)
            {
                // Any failure from the external command falls through to the internal JMX listing
                // below, and these two lines explain the switch.
                dw.dumpln("Unable to collect thread dump externally due to " + ex.getMessage());
                dw.dumpln("Use internal thread dump via JMX");
            }
        }
        // Also reached when the external path was not chosen at all.
        if (!alreadyDumped)
            snapshots = internalThreadDump(capturedTime,
                dw, depth, isProgressive, isSameThreadGroup, thresholds, excIDs);

        int snapshotCount = 0;
        // An empty or missing snapshot list skips every optional section, but the statistics still
        // report zero threads dumped.
        if (snapshots != null && snapshots.size() > 0)
        {
            if (includeTimingInfo && s_timingSupported)
                dumpThreadTimingInfo(snapshots, isProgressive, thresholds, dw);
            if (includeContextInfo)
                dumpContextInfo(snapshots, isProgressive, thresholds, dw);
            snapshotCount = snapshots.size();
            if (mDelegatableDumps != null && mDelegatableDumps.size() > 0)
            {
                for (Iterator<DelegatableDiagnosticDump> it = mDelegatableDumps.iterator(); it.hasNext(); )
                {
                    DelegatableDiagnosticDump eventDump = it.next();
                    if (eventDump != null && (eventDump instanceof DiagnosticDump))
                    {
                        DiagnosticDump dump = (DiagnosticDump) eventDump;
                        String name = dump.getName();
                        // The event section runs once per matching delegate, so two delegates with
                        // that name produce two event sections.
                        if (includeEventInfo && (name != null && name.equals("perThreadSensorDump")))
                            dumpEvents(snapshots, isProgressive, thresholds, eventDump, context, idsStr, dw);
                    }
                }
            }
        }
        // The statistics report the partial-stack threshold, which is the lowest of the five
        // levels.
        dumpStatistics(capturedTime, snapshotCount, thresholds[THRESHOLD_PARTIAL_STACK], isProgressive, dw);
        // Clearing drops the list's references to the snapshots once all output is written.
        if (snapshots != null)
            snapshots.clear();

        return dw.getDumpResult();
    }

    /**
     * Thread counts are read from the MXBean at the time of writing, not from the snapshots, so
     * they can differ from the number of threads dumped. Elapsed is measured from capturedTime to
     * now.
     */
    public static void dumpStatistics(long capturedTime, int dumpCount, long threshold, boolean progressive,
        DumpWriter dw)
    {
        dw.dumpln("===== THREAD STATISTICS =====");
        dw.dumpln("Live threads: " + s_bean.getThreadCount());
        dw.dumpln("Started threads: " + s_bean.getTotalStartedThreadCount());
        dw.dumpln("Peak live threads: " + s_bean.getPeakThreadCount());
        dw.dumpln("Daemon threads: " + s_bean.getDaemonThreadCount());
        dw.dumpln("Thread Dump mode: " + (progressive ? "Partial" : "Full"));
        dw.dumpln("Threads dumped: " + dumpCount);
        dw.dumpln("Progressive threshold: " + threshold + " msec");
        dw.dumpln("Thread Dump Elapsed: " + Long.toString(System.currentTimeMillis() - capturedTime) + " msec");
        dw.dumpln("===== END OF THREAD STATISTICS =====");
    }

    /**
     * Builds the VM description that follows the Full or Progressive prefix, for example " thread
     * dump <vm name> (<vm version> <vm info>):" plus a newline. It is filled only while empty, so
     * later constructions keep the first result.
     */
    private static void constructHeaderInfo()
    {
        synchronized (s_header)
        {
            if (s_header.length() == 0)
            {
                StringBuffer header = new StringBuffer();
                header.append(" thread dump ");
                header.append(AccessCheck.getProperty("java.vm.name"));
                header.append(" (");
                header.append(AccessCheck.getProperty("java.vm.version"));
                header.append(" ");
                header.append(AccessCheck.getProperty("java.vm.info"));
                header.append("):\n");
                s_header = header.toString();
            }
        }
    }

    /**
     * Writes the header, one block per snapshot, the deadlock report when it applies, and the
     * footer, then returns the snapshots for the later sections. Thread ids come from excIDs when
     * given; otherwise they come from the current thread's group or from every live thread.
     */
    public static ArrayList<ThreadSnapshot> internalThreadDump(
        long capturedTime,
        DumpWriter dw,
        int depth,
        boolean progressive,
        boolean sameThreadGroup,
        long[] thresholds,
        long[] excIDs
        )
    {
        //HEADER
        StringBuffer header = new StringBuffer();
        String timestamp = "";
        if (s_headerDateFormat != null)
        {
            // SimpleDateFormat keeps mutable state and is not thread-safe, so concurrent dumps
            // take turns on the shared instance.
            synchronized (s_headerDateFormat)
            {
                timestamp = s_headerDateFormat.format(new Date(capturedTime));
            }
        }

        header.append("\n");
        header.append(HEADER);
        header.append("\n");
        header.append(timestamp);
        header.append("\n");

        // Combined with s_header this yields a line such as "Full thread dump <vm name> (...)".
        String headerPrefix = progressive ? "Progressive" : "Full";

        header.append(headerPrefix);
        header.append(s_header);
        dw.dumpln(header.toString());

        long[] tids = null;

        if (excIDs != null)
            tids = excIDs;
        else
        if (sameThreadGroup)
            tids = getThreadIdsFromThisGroupOnly();
        else
            tids = getAllThreadIds();
        // verifySnapshots has already dropped any snapshot without ThreadInfo, so each entry here
        // prints a block.
        ArrayList<ThreadSnapshot> snapshots =
            takeSnapshot(capturedTime, tids, depth, progressive, thresholds);
        // dump thread information
        for (ThreadSnapshot ts : snapshots)
            dumpThreadInfo(ts, dw, true);

        // findMonitorDeadlockedThreads looks at every thread in the JVM, while the report can only
        // describe threads present in snapshots; the report runs only for a full capture with no
        // id list.
        if (!progressive && excIDs == null)
            dumpDeadlockThreads(dw, snapshots);

        dw.dumpln(FOOTER);
        dw.dumpln("");
        return snapshots;
    }

    /**
     * Returns the ids of threads deadlocked on object monitors, or null when there are none. The
     * privileged block runs the query with this code's permissions rather than the caller's.
     */
    private static long[] getDeadLockedThreads()
    {
        long[] tids = null;

        tids = AccessController.doPrivileged(new PrivilegedAction<long[]>() {
            public long[] run() {
                return s_bean.findMonitorDeadlockedThreads();
            }
        
        });
        return tids;
    }

    /**
     * Thread.activeCount is only an estimate, so the array can be larger than the number of
     * threads copied, and enumerate drops threads beyond the array's length. The id array is sized
     * by the copied count; a null entry leaves 0 in its slot. Returns null when no thread is
     * found.
     */
    private static long[] getThreadIdsFromThisGroupOnly()
    {
        long[] ids = null;

        Thread td = Thread.currentThread();
        int n = Thread.activeCount();
        if (n > 0)
        {
            Thread[] tarray = new Thread[n];
            int count = getThreadsOfThisGroup(tarray);
            if (count > 0)
            {
                ids = new long[count];

                for (int i = 0; i < count && i < tarray.length; i++)
                {
                    if (tarray[i] != null)
                        ids[i] = tarray[i].getId();
                }
            }
        }
        return ids;
    }

    /**
     * Makes the same selection internalThreadDump uses when no ids are supplied; the external path
     * uses it to find threads for the follow-up snapshot.
     */
    private static long[] getThreadIds(boolean isSameThreadGroup)
    {
        long[] tids = null;

        if (isSameThreadGroup)
            tids = getThreadIdsFromThisGroupOnly();
        else
            tids = getAllThreadIds();
        return tids;
    }

    /**
     * Lists every live thread in the JVM. A thread can end before its ThreadInfo is requested, and
     * its later lookup then returns null.
     */
    private static long[] getAllThreadIds()
    {
        long[] ids = AccessController.doPrivileged(new PrivilegedAction<long[]>() {
            public long[] run() {
                return s_bean.getAllThreadIds();
            }; 
        });
        return ids;
    }

    /**
     * Thread.enumerate copies the active threads of the current thread's group and its subgroups
     * into tarray and returns how many it copied.
     */
    private static int getThreadsOfThisGroup(final Thread[] tarray)
    {
        return AccessController.doPrivileged(new PrivilegedAction<Integer>() {
            public Integer run() {
                Thread td = Thread.currentThread();
                return td.enumerate(tarray);
            }
        
        }).intValue();
    }

    /**
     * Returns null when the thread with this id is no longer alive. depth caps the number of stack
     * frames, and 0 gives none.
     */
    private static ThreadInfo getThreadInfo(final long id, final int depth)
    {
        ThreadInfo info = null;

        info = AccessController.doPrivileged(new PrivilegedAction<ThreadInfo>() {
            public ThreadInfo run() {
                return s_bean.getThreadInfo(id, depth);
            }
        
        });
        return info;
    }

    /**
     * Array form of the depth-limited lookup. The result is parallel to ids, with null for threads
     * that are gone.
     */
    private static ThreadInfo[] getThreadInfo(final long[] ids, final int depth)
    {
        ThreadInfo[] info = null;

        info = AccessController.doPrivileged(new PrivilegedAction<ThreadInfo[]>() {
            public ThreadInfo[] run() {
                return s_bean.getThreadInfo(ids, depth);
            }
        
        });
        return info;
    }

    /**
     * Requests full stacks plus locked monitors and ownable synchronizers as asked. The MXBean
     * throws UnsupportedOperationException when either is requested but unsupported, and callers
     * catch it and retry with both false.
     */
    private static ThreadInfo[] getThreadInfo(final long[] ids, final boolean lockedMonitors,
        final boolean lockedSynchronizers)
    {
        ThreadInfo[] info = null;

        info = AccessController.doPrivileged(new PrivilegedAction<ThreadInfo[]>() {
            public ThreadInfo[]  run() {
                return s_bean.getThreadInfo(ids, lockedMonitors, lockedSynchronizers);
            }
        
        });
        return info;
    }

    /**
     * Builds a snapshot for each selected thread. In full mode every id is captured, at maxDepth
     * or with lock details when the depth is unlimited, and paired with its context if there is
     * one. In progressive mode only threads with an active context are kept. Under the partial
     * threshold the depth-1 probe is kept, from partial up to the full-stack level the depth is
     * maxDepth, and from there on the whole stack is fetched with locked monitors. Snapshots left
     * without ThreadInfo are removed at the end.
     */
    private static ArrayList<ThreadSnapshot> takeSnapshot(long capturedTime, long[] ids, int maxDepth,
        boolean isProgressive, long[] thresholds)
    {
        int initialLength = 0;
        if (ids != null)
            initialLength = ids.length;
        final ArrayList<ThreadSnapshot> snapshots = new ArrayList<ThreadSnapshot>(initialLength);
        // Maps a thread id to the execution context running on it. In full mode, threads absent
        // from the map get a null ECID, RID and values, with elapsed -1.
        final Map<Long, ExecutionContext> thread2ctxMap =
            DMSContextManager.getThreadId2ContextMap();
        if (isProgressive)
        {
            final Hashtable<Long, ThreadSnapshot> fullStackSh = new Hashtable<Long, ThreadSnapshot>();
            final Hashtable<Long, ThreadSnapshot> partialStackSh = new Hashtable<Long, ThreadSnapshot>();
            final ArrayList<Long> lockOwnerIds = new ArrayList<Long>();
            // The dumping thread is skipped at most once; after the first match the id comparison
            // is no longer made.
            boolean toExcludeMyself = true;
            final long myOwnId = Thread.currentThread().getId();

            for (int i = 0; i < ids.length; i++)
            {
                long ctxElapsedTime = -1;
                long tid = ids[i];

                // excluding myself, if called from progresssive
                if (toExcludeMyself && myOwnId == tid)
                {
                    toExcludeMyself = false;
                    continue;
                }

                // look up Execution Context; is it a valid Thread?
                final ExecutionContext ctx = thread2ctxMap.get(tid);
                if (ctx == null)
                    continue;
                long beginTime = ctx.getActivationTime();
                if (beginTime < 0)
                    continue;

                // get thread info and filter out threads not of interest
                final ThreadInfo ti = getThreadInfo(tid, 1);
                if (ti == null)
                    continue;
                String thrName = ti.getThreadName();
                if (thrName != null)
                {
                    // Names are lowercased first, so a name containing "standby" in any letter
                    // case is excluded.
                    thrName = thrName.toLowerCase();
                    if (thrName.indexOf("standby") != -1)
                        continue;
                }
                final LockInfo lockInfo = ti.getLockInfo();
                if (lockInfo != null)
                {
                    StackTraceElement[] stes = ti.getStackTrace();
                    if (stes != null && stes.length > 0 && stes[0] != null)
                    {
                        final StackTraceElement ste = stes[0];
                        final String topMethodName = ste.getMethodName();
                        // skip threads parked on a lock
                        if (topMethodName != null && topMethodName.equals("park"))
                            continue;
                    }
                }
                // Threads whose context holds no values, or exactly one value whose key contains
                // "dbRID", are also skipped.
                final Map<String, String> contextValues = ctx.getAllValues();
                if (contextValues == null || contextValues.size() == 0)
                    continue;
                else
                if (contextValues.size() == 1)
                {
                    final String key = contextValues.keySet().iterator().next();
                    if (key != null && key.indexOf("dbRID") != -1)
                        continue;
                }
                final String ecid = ctx.getECID();
                final String rid = ctx.getRIDasString();
                // Example with the default thresholds: a context active for 100000 ms passes 90000
                // but not 120000, so it lands in the partial-stack table; one active for 160000 ms
                // also records its lock owner.
                ctxElapsedTime = capturedTime - beginTime;
                // record secondary thread ids for hung or deadlock threads
                ThreadSnapshot snapshot = null;
                // Levels are tested from the highest down, so each thread lands in exactly one
                // bucket. Both upper levels share fullStackSh, and only the top level also records
                // the lock owner.
                if (ctxElapsedTime >= thresholds[THRESHOLD_LOCKOWNERTHREADS])
                {
                    long ownerId = ti.getLockOwnerId();
                    // Owners are captured after the loop, once each, even when several slow
                    // threads wait on them. A new owner snapshot starts without ThreadInfo and is
                    // filled by the full-stack refresh below. If the owner has no context, its
                    // elapsed time is -1.
                    if (ownerId > 0)
                        lockOwnerIds.add(ownerId);
                    snapshot = new ThreadSnapshot(tid, null, ecid, rid, contextValues, ctxElapsedTime);
                    fullStackSh.put(tid, snapshot);
                } 
                else
                if (ctxElapsedTime >= thresholds[THRESHOLD_FULLSTACKTRACE])
                {
                    snapshot = new ThreadSnapshot(tid, null, ecid, rid, contextValues, ctxElapsedTime);
                    fullStackSh.put(tid, snapshot);
                } 
                else
                if (ctxElapsedTime >= thresholds[THRESHOLD_PARTIAL_STACK])
                {
                    snapshot = new ThreadSnapshot(tid, null, ecid, rid, contextValues, ctxElapsedTime);
                    partialStackSh.put(tid, snapshot);
                }
                else
                {
                    // Below the partial threshold, the depth-1 probe is the thread's only stack
                    // information.
                    snapshot = new ThreadSnapshot(tid, ti, ecid, rid, contextValues, ctxElapsedTime);
                }
                snapshots.add(snapshot);
            }
            // For each recorded owner: an owner already in the full table needs nothing, and one
            // already in the list moves from the partial table into the full table. One absent
            // from the list gets a new snapshot built from its context, if it has one.
            for (long ownerId : lockOwnerIds)
            {
                if (fullStackSh.containsKey(ownerId))
                    continue;
                ThreadSnapshot s = findSnapshot(snapshots, ownerId);
                if (s == null)
                {
                    s = takeAContextSnapshot(ownerId, null, capturedTime, thread2ctxMap.get(ownerId));
                    snapshots.add(s);
                }
                else
                    partialStackSh.remove(ownerId);
                fullStackSh.put(ownerId, s);
            }
            // secondary thread ids for hung threads
            if (fullStackSh.size() > 0)
                updateSnapshotsWithStackTrace(fullStackSh, true, maxDepth);
            // Partial-table snapshots are fetched at maxDepth, and the full table above at
            // unlimited depth with locked monitors. Any snapshot still without ThreadInfo
            // afterwards, for example a thread that ended, is removed by verifySnapshots below.
            if (partialStackSh.size() > 0)
                updateSnapshotsWithStackTrace(partialStackSh, false, maxDepth);
        }
        else
        {
            ThreadInfo[] tInfos = null;
            // A depth limit means one lookup per thread with no lock details. Unlimited depth uses
            // one batched call that also asks for locked monitors and synchronizers when the JVM
            // supports them.
            if (maxDepth != Integer.MAX_VALUE)
            {
                tInfos = new ThreadInfo[ids.length];
                for (int i = 0; i < tInfos.length; i++)
                {
                    tInfos[i] = getThreadInfo(ids[i], maxDepth);
                }
            }
            else
            {
                try
                {
                    tInfos = getThreadInfo(ids, s_bean.isObjectMonitorUsageSupported(),
                                s_bean.isSynchronizerUsageSupported());
                }
                catch (UnsupportedOperationException uoex)
                {
                    tInfos = getThreadInfo(ids, false, false);
                }
            }
            // Null entries, for threads no longer alive or unknown ids, produce no snapshot.
            for (ThreadInfo ti : tInfos)
            {
                if (ti != null)
                {
                    final ExecutionContext ctx = thread2ctxMap.get(ti.getThreadId());
                    snapshots.add(takeAContextSnapshot(ti.getThreadId(), ti, capturedTime, ctx));
                }
            }
        }
        // Drops every snapshot without ThreadInfo, so callers can rely on m_threadInfo being set.
        verifySnapshots(snapshots);
        return snapshots;
    }

    /**
     * Elapsed is dumpTime minus the context's activation time, or -1 when there is no context or
     * its activation time is negative. Example: activation at 1000 and a dump at 46000 give 45000
     * ms. ti may be null for lock owners whose stack is filled later.
     */
    private static ThreadSnapshot takeAContextSnapshot(long tid, ThreadInfo ti, long dumpTime,
        ExecutionContext ctx)
    {
        String ecid = null;
        String rid = null;
        Map<String, String> contextValues = null;
        long elapsed = -1;

        if (ctx != null)
        {
            ecid = ctx.getECID();
            rid  = ctx.getRIDasString();
            contextValues = ctx.getAllValues();
            long actTime = ctx.getActivationTime();
            if (actTime >= 0)
                elapsed = dumpTime - actTime;
        }
        return new ThreadSnapshot(tid, ti, ecid, rid, contextValues, elapsed);
    }

    /**
     * Linear search by thread id that returns the first match, or null.
     */
    private static ThreadSnapshot findSnapshot(ArrayList<ThreadSnapshot> snapshots, long tid)
    {
        for (ThreadSnapshot s : snapshots)
            if (s != null && s.m_tid == tid)
                return s;
        return null;
    }

    /**
     * Returns the table's keys as primitive ids in the table's iteration order, or null for an
     * empty table.
     */
    private static long[] threadIdsOf(Hashtable<Long, ThreadSnapshot> snapshots)
    {
        long[] tids = null;

        if (snapshots.size() <= 0)
            return tids;

        Long[] tidObjs = new Long[snapshots.size()];
        tidObjs = snapshots.keySet().toArray(tidObjs);
        tids = new long[tidObjs.length];
        for (int i = 0; i < tids.length; i++)
            tids[i] = tidObjs[i];
        return tids;
    }

    /**
     * Fills the given snapshots with freshly captured thread information.
     */
    private static void updateSnapshotsWithStackTrace(Hashtable<Long, ThreadSnapshot> snapshots,
        boolean fullStack, int depth)
    {
        // Full stacks request locked monitors when the JVM supports them, but never ownable
        // synchronizers; partial stacks are cut at depth. Results are matched to snapshots by
        // thread id. If the lookup returns null, the table is emptied and the listed snapshots
        // keep whatever ThreadInfo they already had.
        final long[] tids = threadIdsOf(snapshots);
        ThreadInfo[] tinfos = null;
        if (fullStack)
        {
            try
            {
                tinfos = getThreadInfo(tids, s_bean.isObjectMonitorUsageSupported(), false);
            }
            catch (UnsupportedOperationException uoex)
            {
                tinfos = getThreadInfo(tids, false, false);
            }
        }
        else
            tinfos = getThreadInfo(tids, depth);

        if (tinfos != null)
        {
            for (ThreadInfo tinfo : tinfos)
            {
                if (tinfo != null)
                {
                    final ThreadSnapshot snapshot = snapshots.get(tinfo.getThreadId());
                    if (snapshot != null)
                        snapshot.m_threadInfo = tinfo;
                }
            }
        }
        else
            snapshots.clear();
    }

    /**
     * Prints one thread as a name line with id, plus ecid and elapsed when a context exists, then
     * the state line, the wait target, the frames with "locked" lines interleaved, and the locked
     * synchronizers. With withThreadState false, only the wait line, frames and locked monitors
     * are printed, as the deadlock report needs.
     */
    private static void dumpThreadInfo(ThreadSnapshot ts, DumpWriter dw, boolean withThreadState)
    {
        final ThreadInfo ti = ts.m_threadInfo;
        if (ti == null)
            return;
        StringBuilder sb = new StringBuilder();
        // print thread information
        if (withThreadState)
        {
            sb.append("\"");
            sb.append(ti.getThreadName());
            sb.append("\"");

            // The priority shown is fixed text and is not read from the thread.
            sb.append(" prio=10 id=");
            sb.append(ts.m_tid);
            sb.append(" ");
            if (ts.m_ecid != null)
            {
                sb.append("ecid=");
                sb.append(ts.m_ecid);
                sb.append(" elapsed=");
                sb.append(ts.m_elapsed);
                sb.append(" ");
            }
            sb.append("\n");
            sb.append(THREAD_STATE_FIELD);
            final Thread.State state = ti.getThreadState();
            if (state != null)
                sb.append(state.toString().toUpperCase());
            // Suspension is appended after the state, giving for example "RUNNABLE (suspended)".
            if (ti.isSuspended())
                sb.append(" (suspended)");
        }
        String topMethodName = null;
        boolean isNatveFrameOnTop = false;
        final StackTraceElement[] stes = ti.getStackTrace();
        if (stes != null && stes.length > 0 && stes[0] != null)
        {
            final StackTraceElement ste = stes[0];
            topMethodName = ste.getMethodName();
            isNatveFrameOnTop = ste.isNativeMethod();
        }

        // Becomes 1 when a native top frame is printed ahead of the lock line, so the frame loop
        // does not print that frame again.
        int initialStackIdx = 0;
        final LockInfo lockInfo = ti.getLockInfo();
        String extendedState = "";
        // A thread with a lock is reported as parking when its top method is park, and as waiting
        // on a monitor otherwise. The name and state line is flushed first so the lock description
        // follows it.
        if (lockInfo != null)
        {
            if (topMethodName != null && topMethodName.equals("park"))
            {
                if (withThreadState)
                {
                    extendedState = " (parking)";
                    sb.append(extendedState);
                    dw.dumpln(sb.toString());
                }
                if (isNatveFrameOnTop)
                {
                    dw.dumpln(INDENT + "at " + stes[0].toString());
                    initialStackIdx = 1;
                }
                dw.dumpln(getLockDescription("parking to wait for", lockInfo));
            }
            else
            {
                if (withThreadState)
                {
                    extendedState = " (on object monitor)";
                    sb.append(extendedState);
                    dw.dumpln(sb.toString());
                }
                if (isNatveFrameOnTop)
                {
                    dw.dumpln(INDENT + "at " + stes[0].toString());
                    initialStackIdx = 1;
                }
                dw.dumpln(getLockDescription("waiting on", lockInfo));
            }
        }
        else
        {
            // Without a lock, the state line is printed plainly, tagged as sleeping when the top
            // method is sleep.
            if (withThreadState)
            {
                if (topMethodName != null && topMethodName.equals("sleep"))
                {
                    extendedState = " (sleeping)";
                    sb.append(extendedState);
                }
                dw.dumpln(sb.toString());
            }
        }
        // Monitors are printed in array order, each just before the frame whose index equals its
        // locked stack depth; for example, a monitor locked at depth 2 appears above the third
        // frame.
        final MonitorInfo[]  lockMonInfo = ti.getLockedMonitors();
        int lockMonIdx = 0;

        // print stacktrace
        if (stes != null)
        {                 
            for (int i = initialStackIdx; i < stes.length; i++)
            {
                StackTraceElement ste = stes[i];
                if (ste == null)
                    continue;                       

                while (lockMonInfo != null && lockMonIdx < lockMonInfo.length
                       && lockMonInfo[lockMonIdx].getLockedStackDepth() == i)
                {
                    dw.dumpln(getLockDescription("locked", lockMonInfo[lockMonIdx]));
                    lockMonIdx++;
                }
                dw.dumpln(INDENT + "at " + ste.toString());
                // reset thread info
                if (ts.m_threadInfo != ti)
                    ts.m_threadInfo = ti;
            }
        }
        
        // print locked synchronizers
        if (withThreadState)
        {
            // The "Locked ownable synchronizers" heading is printed in every case, with "- None"
            // under it when the array is null or empty.
            LockInfo[] lockSyncInfo = ti.getLockedSynchronizers();
            dw.dumpln("");
            dw.dumpln("   Locked ownable synchronizers:");
            if (lockSyncInfo != null && lockSyncInfo.length > 0)
            {
                for (LockInfo li : lockSyncInfo)
                {
                    if (li != null)
                        dw.dumpln(getLockDescription("", li));
                }
            }
            else
                dw.dumpln(INDENT + "- None");
        }
        dw.dumpln();
    }

    /** 
     * must handle null thread info, indicating dead threads 
     * @param snapshots
     */
    private static void verifySnapshots(ArrayList<ThreadSnapshot> snapshots)
    {
        if (snapshots == null)
            return;
        // Decrementing i after a removal keeps the loop on the element that shifted into the
        // removed slot; for example, removing index 2 of 5 rechecks index 2 next.
        for (int i = 0; i < snapshots.size(); i++)
        {
            final ThreadSnapshot s = snapshots.get(i);
            if (s == null || s.m_threadInfo == null)
            {
                snapshots.remove(i--);
                if (snapshots.size() <= 0)
                    break;
            }
        }
    }

    /**
     * Formats a lock line such as "        - locked <0x2a> (a java.lang.Object)" for an identity
     * hash of 42, with the hash written in hex.
     */
    private static String getLockDescription(String state, LockInfo mInfo)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(INDENT);
        sb.append("- ");
        sb.append(state);
        sb.append(" <0x");
        sb.append(Long.toHexString(mInfo.getIdentityHashCode()));
        sb.append("> (a ");
        sb.append(mInfo.getClassName());
        sb.append(")");
        return sb.toString();
    }


    /**
     * Reports monitor deadlocks and returns the number of cycles found. Only snapshots blocked on
     * an owned lock enter the owner map, so chains can only be built from threads captured in
     * snapshotList.
     */
    private static int dumpDeadlockThreads(DumpWriter dw,
        ArrayList<ThreadSnapshot> snapshotList)
    {
        // dump deadlock threads
        long[] deadlocktids = ThreadDump.getDeadLockedThreads();
        int deadlocks = 0;
        if (deadlocktids == null || deadlocktids.length == 0 ||
            snapshotList == null || snapshotList.size() == 0)
            return deadlocks;
        final Hashtable<Long, Long> ownerIds = new Hashtable<Long, Long>(deadlocktids.length);
        final Hashtable<Long, ThreadSnapshot> snapshots = new Hashtable<Long, ThreadSnapshot>(deadlocktids.length);
        // set up owner threads
        for (ThreadSnapshot s : snapshotList)
        {
            if (s == null)
                continue;
            ThreadInfo tinfo = s.m_threadInfo;
            if (tinfo == null)
                continue;
            // getLockOwnerId is -1 when the thread is not blocked on a lock that another thread
            // owns.
            long ownerId = tinfo.getLockOwnerId();
            if (ownerId == -1)
                continue;
            ownerIds.put(s.m_tid, s.m_threadInfo.getLockOwnerId());
            snapshots.put(s.m_tid, s);
        }
        // Each chain lists the thread ids of one cycle, starting after the first deadlocked id and
        // ending with it.
        final ArrayList<ArrayList<Long>> chains = findCircularChains(deadlocktids, ownerIds);
        if (chains == null)
            return deadlocks;
        deadlocks = chains.size();
        // thread information
        for (int i = 0; i < chains.size(); i++)
        {
            ArrayList<Long>chain = chains.get(i);
            if (chain.size() > 0)
            {
                dw.dumpln("Found one Java-level deadlock:");
                dw.dumpln("=============================");
                for (int j = 0; j < chain.size(); j++)
                {
                    Long tid = chain.get(j);
                    ThreadSnapshot snapshot = snapshots.get(tid);
                    // Threads missing from the snapshot map are skipped without output in both
                    // listings.
                    if (snapshot != null)
                    {
                        ThreadInfo tinfo = snapshot.m_threadInfo;
                        LockInfo linfo = tinfo.getLockInfo();
                        if (linfo != null)
                        {
                            dw.dumpln("\"" + tinfo.getThreadName() + "\":");
                            dw.dump("  waiting to lock monitor (object 0x");
                            dw.dump(Long.toHexString(linfo.getIdentityHashCode()));
                            dw.dump(", a ");
                            dw.dump(linfo.getClassName());
                            dw.dumpln("),");
                            long ownerId = tinfo.getLockOwnerId();
                            if (ownerId >= 0)
                            {
                                ThreadSnapshot ownerSnapshot = snapshots.get(ownerId);
                                if (ownerSnapshot != null)
                                    dw.dumpln("  which is held by \"" +
                                        ownerSnapshot.m_threadInfo.getThreadName() + "\"");
                            }
                        }
                    }
                }
                dw.dumpln();
                dw.dumpln("Java stack information for the threads listed above:");
                dw.dumpln("===================================================");
                // The second pass prints each thread's stack without the state header, reusing
                // dumpThreadInfo.
                for (int n = 0; n < chain.size(); n++)
                {
                    Long tid = chain.get(n);
                    ThreadSnapshot snapshot = snapshots.get(tid);
                    if (snapshot != null)
                    {
                        dw.dumpln("\"" + snapshot.m_threadInfo.getThreadName() + "\":");
                        dumpThreadInfo(snapshot, dw, false);
                    }
                }
                dw.dumpln();
            }
        }
        // Example: two cycles give "Found 2 deadlocks." and one gives "Found 1 deadlock."
        if (deadlocks > 0)
        {
            dw.dump("Found " + deadlocks + " deadlock");
            dw.dumpln(deadlocks > 1 ? "s." : ".");
            dw.dumpln();
        }
        return deadlocks;
    }


    /**
     * Find all disjointed chains of threads which interlocked with circular chains
     */
    private static ArrayList<ArrayList<Long>> findCircularChains(long[] deadlocktids,
        Hashtable<Long, Long> ownertids)
    {
        final ArrayList<ArrayList<Long>> chains = new ArrayList<ArrayList<Long>>(1);
        final ArrayList<Long> workingSet = new ArrayList<Long>(deadlocktids.length);

        // Negative ids are dropped. Then the first remaining id is taken as the head, again and
        // again, and its owner chain is followed through the working set.
        for (long id : deadlocktids)
        {
            if (id >= 0)
                workingSet.add(Long.valueOf(id));
        }

        // Example: deadlocked 5, 7, 9 with owners 5→7, 7→9, 9→5. Head 5 gives tail 7, which
        // matches and is removed; the tail becomes 9, which also matches; the tail then becomes 5,
        // equal to the head, giving the chain [7, 9, 5].
        while (workingSet.size() > 0)
        {
            ArrayList<Long> chain = new ArrayList<Long>(2);
            long head = workingSet.remove(0).longValue();
            Long tail = ownertids.get(head);
            if (tail == null) // evidence of a broken chain
                continue;
            for (int i =0; i < workingSet.size(); )
            {
                Long tId = workingSet.get(i);
                if (tail.equals(tId))
                {
                    chain.add(tId);
                    workingSet.remove(i);
                    tail = ownertids.get(tId);
                    if (tail == null)
                        break;
                    if (tail.equals(head))
                    {
                        chain.add(Long.valueOf(head));
                        chains.add(chain);
                        break;
                    }
                    // The scan restarts at 0 because the next link may already have been passed. A
                    // chain whose tail is not in the working set ends without being added.
                    i = 0;
                }
                else
                    i++;
            }
        }

        return chains;
    }

    /**
     * Adds one row. CPU and user time come from the MXBean in nanoseconds and are divided by
     * 1,000,000, so 2,500,000 ns shows as 2. Blocked and waited times are in milliseconds and stay
     * -1 unless contention monitoring is enabled. A negative elapsed time prints NA.
     */
    private static void dumpThreadTimingInfo(long id, ThreadInfo ti, String ecid,
        long ctxElapsed, TableFormatter tf)
    {
        String elapsedStr = ctxElapsed < 0 ? "NA" : Long.toString(ctxElapsed);
        tf.addRow("id=" +id,
            s_bean.getThreadCpuTime(id)/1000000,
            s_bean.getThreadUserTime(id)/1000000,
            ti.getBlockedTime(),
            ti.getWaitedTime(),
            ti.getBlockedCount(),
            ti.getWaitedCount(),
            elapsedStr,
            ecid);
    }

    /**
     * In progressive mode a row appears only when elapsed exceeds the timing threshold, 90000 ms
     * by default; the comparison is strict, so exactly 90000 is left out. In full mode every
     * snapshot gets a row.
     */
    static void dumpThreadTimingInfo(ArrayList<ThreadSnapshot> snapshots,
        boolean isProgressive, long[] thresholds, DumpWriter dw)
    {
        dw.dumpln("===== THREAD TIMING STATISTICS =====");
        dw.dumpln();
        TableFormatter tf = new TableFormatter(dw, true);
        tf.addColumn("id", 10, false);
        tf.addColumn("Cpu/ms", 12, false);
        tf.addColumn("User/ms", 12, false);
        tf.addColumn("Blk/ms", 12, false);
        tf.addColumn("Wait/ms", 12, false);
        tf.addColumn("#Blk", 12, false);
        tf.addColumn("#Wait", 12, false);
        tf.addColumn("CxEl/ms", 12, false);
        tf.addColumn("ECID", 40, false);

        for (ThreadSnapshot ts : snapshots)
            if (ts != null && ts.m_threadInfo != null)
                if (isProgressive)
                {
                    if (ts.m_elapsed > thresholds[THRESHOLD_TIMING])
                        dumpThreadTimingInfo(ts.m_tid, ts.m_threadInfo, ts.m_ecid, ts.m_elapsed, tf);
                }
                else
                    dumpThreadTimingInfo(ts.m_tid, ts.m_threadInfo, ts.m_ecid, ts.m_elapsed, tf);
        dw.dumpln();
        dw.dumpln("===== END OF THREAD TIMING STATISTICS =====\n");
    }

    /**
     * Lists only snapshots that have an ECID. In progressive mode, elapsed must also exceed the
     * context threshold, 60000 ms by default.
     */
    static void dumpContextInfo(ArrayList<ThreadSnapshot> snapshots, boolean isProgressive, 
        long[] thresholds, DumpWriter dw)
    {
        dw.dumpln("===== THREAD CONTEXT INFORMATION =====");
        dw.dumpln("");
        TableFormatter tf = new TableFormatter(dw, true);

        tf.addColumn("id", 10, false);
        tf.addColumn("ECID", 50, false);
        tf.addColumn("RID", 5, false);
        tf.addColumn("Elapsed/ms", 12, false);
        tf.addColumn("Context Values", 60, false);
        for (ThreadSnapshot ts : snapshots)
        {
            if (ts.m_ecid != null)
            {
                if (!isProgressive || ts.m_elapsed > thresholds[THRESHOLD_CONTEXT])
                    dumpContextInfo(ts.m_tid, ts.m_ecid, ts.m_rid, ts.m_elapsed,
                        ts.m_contextValues, tf);
            }
        }
        dw.dumpln("");
        dw.dumpln("===== END OF THREAD CONTEXT INFORMATION =====\n");
    }

    /**
     * Passes thread ids to the delegated event dump through the context argument
     * PerThreadSensorDump_argThreadIds. Progressive mode sends the comma-joined ids of snapshots
     * over the context threshold, for example "12,40", and runs the delegate only if there is at
     * least one. Full mode forwards the ids argument unchanged, or nothing, and runs the delegate
     * every time.
     */
    static void dumpEvents(ArrayList<ThreadSnapshot> snapshots,
        boolean isProgressive, 
        long[] thresholds,
        DelegatableDiagnosticDump eventDump,
        DumpContext dumpContext,
        String idsStr,
        DumpWriter dw)
    {
        dw.dumpln("===== DMS Event Stacks =====");
        dw.dumpln("");
        StringBuffer threadList = new StringBuffer();
        int t = 0;
        if (isProgressive)
        {
            for (ThreadSnapshot ts:snapshots)
            {
                if (ts.m_elapsed > thresholds[THRESHOLD_CONTEXT])
                {
                    if (t != 0)
                        threadList.append(',');
                    threadList.append(ts.m_tid);
                    t++;
                }
            }
            if (t > 0)
                dumpContext.addArgument("PerThreadSensorDump_argThreadIds",
                    threadList.toString());
        }
        else if (idsStr != null && idsStr.length() > 0)
        {
            dumpContext.addArgument("PerThreadSensorDump_argThreadIds", idsStr);
        }
        // Any exception from the delegate is discarded, so the closing lines are still written.
        try
        {
            if (!isProgressive || t > 0)
                eventDump.executeDump(dumpContext, dw);
        }
        catch (Exception ex)
        {
            Exception ignored = null;
        }
        dw.dumpln("");
        dw.dumpln("===== END OF DMS Event Stacks =====\n");
    }

    /**
     * Example: the values {a=1, b=2} produce a row "id=42, ecid, rid, elapsed, a=1" and a
     * follow-on row with only "b=2" in the last column, in the map's iteration order. With no
     * values, one row with an empty last column is written.
     */
    private static void dumpContextInfo(long ti, String ecid, String rid, long elapsed, 
        Map<String, String> contextValues, TableFormatter tf)
    {
        String elapsedStr = elapsed < 0 ? "NA" : Long.toString(elapsed);
        if (contextValues != null && contextValues.size() != 0)
        {
            boolean first = true;
            for (Map.Entry<String, String> entry : contextValues.entrySet())
            {
                if (first)
                {
                    tf.addRow("id=" + ti, ecid, rid, elapsedStr,
                        (entry.getKey() + "=" + entry.getValue()));
                    first = false;
                } 
                else
                    tf.addRow("", "", "", "", (entry.getKey() + "=" + entry.getValue()));
            }
        } 
        else
            tf.addRow("id=" + ti, ecid, rid, elapsedStr, "");
    }

    /**
     * Splits on commas and trims each token; tokens that fail to parse or are not positive are
     * dropped. Example: " 12, x, -3,7 " gives [12, 7], and a string with no valid ids gives null.
     */
    private static long[] parseIDs(String str)
    {
        long[] ids = null;
        ArrayList<Long> list = new ArrayList<Long>();
        StringTokenizer tknz = new StringTokenizer(str.trim(), ",");
        while (tknz.hasMoreTokens())
        {
            String idStr = tknz.nextToken();
            try
            {
                long id = Long.parseLong(idStr.trim());
                if (id > 0)
                    list.add(Long.valueOf(id));
            }
            catch (Exception ex)
            {
                idStr = null;
            }
        }
        if (list.size() > 0)
        {
            ids = new long[list.size()];
            for (int i = 0; i < ids.length; i++)
                ids[i] = list.get(i).longValue();
        }
        return ids;
    }

    // Dumps to which event information is delegated
    private List<DelegatableDiagnosticDump> mDelegatableDumps=
        new LinkedList<DelegatableDiagnosticDump>();
    private static final String EMPTY_STRING = "";
    /**
     * Argument names as callers pass them; each is declared in the constructor and read in
     * executeDump.
     */
    private static final String TIMING_ARG = "timing";
    private static final String CONTEXT_ARG = "context";
    private static final String EVENT_ARG = "event";
    private static final String PROGRESSIVE_ARG = "progressive";
    private static final String DEPTH_ARG = "depth";
    private static final String SAMETHRGRP_ARG = "samegroup";
    private static final String THRESHOLD_ARG = "threshold";
    private static final String EXTERNAL_ARG = "external";
    private static final String IDS_ARG = "ids";
    /**
     * Prefix of the state line printed under each thread name.
     */
    private static final String THREAD_STATE_FIELD = "   java.lang.Thread.State: ";
    
    /**
     * Number of threshold levels. The five indices below select entries of the thresholds array
     * built in executeDump, in increasing order of elapsed time.
     */
    private static final int  MAX_PROGRESSIVE_LEVEL = 5;
    private static final int THRESHOLD_PARTIAL_STACK = 0;
    private static final int THRESHOLD_CONTEXT = 1;
    private static final int THRESHOLD_TIMING = 2;
    private static final int THRESHOLD_FULLSTACKTRACE = 3;
    private static final int THRESHOLD_LOCKOWNERTHREADS = 4;
    
    /**
     * Base threshold in milliseconds, used when the threshold argument is absent.
     */
    private static final int DEFAULT_THRESHOLD = 30000;

    /**
     * Volatile, so a change made by handleEvent is seen by later executeDump calls on other
     * threads.
     */
    private volatile boolean m_useExternal = true;
    /**
     * Decided once by identifyPlatform and shared by all instances.
     */
    private static boolean s_platformCanUseExternal = true;
    private static boolean s_alreadyIdentifiedPlatform = false;
    private DiagnosticsConfiguration m_config;

    private static final String DFW_MESSAGES =
        DiagnosticTranslation.class.getName();

    /**
     * Shared MXBean used for every thread query and statistic.
     */
    private static ThreadMXBean s_bean = ManagementFactory.getThreadMXBean();
    private static String INDENT = "        ";
    /**
     * Evaluated once when the class loads. If CPU time measurement is unsupported or disabled at
     * that point, timing sections are not written even when requested.
     */
    private static boolean s_timingSupported = s_bean.isThreadCpuTimeSupported()
        && s_bean.isThreadCpuTimeEnabled();
    /**
     * Filled once by constructHeaderInfo, which also uses it as its lock object.
     */
    private static String s_header = "";
    private static DateFormat s_headerDateFormat = new SimpleDateFormat(
        "yyyy-MM-dd HH:mm:ss");

    /**
     * {@inheritDoc}
     * 
     * <p>
     * <p>
     * This dump's name is <em>threads</em>.
     */
    @Override
    public String getName()
    {
        return "threads";
    }

    /**
     * {@inheritDoc}
     * 
     * <p>
     * <p>
     * This dump's owner is <em>jvm</em>.
     */
    @Override
    public String getOwner()
    {
        return "jvm";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EnumSet<DiagnosticsCategory> getDumpCategories()
    {
        return EnumSet.of(DiagnosticsCategory.THREADS);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDumpDescription()
    {
        // A null locale makes getMsg use the default locale's bundle.
        return getMsg("DFW_THREADS_DESCRIPTION", null);
    }

    @Override
    public String getDumpDescription(Locale locale)
    {
        return getMsg("DFW_THREADS_DESCRIPTION", locale);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DiagnosticDump.DumpRunMode getRunMode()
    {
        return DiagnosticDump.DumpRunMode.SYNCHRONOUS_ASYNCHRONOUS;
    }

    // Get localized message based on the key passed in and the provided locale.
    private String getMsg(String key, Locale locale)
    {
        // Any failure, such as a missing bundle or key, returns the key itself as the message.
        try
        {
            if (locale != null)
                return ResourceBundle.getBundle(DFW_MESSAGES, locale).getString(key);
            return ResourceBundle.getBundle(DFW_MESSAGES).getString(key);
        }
        catch (Exception ex)
        {
            return key;
        }
    }

    /**
     * Runs once per class. The external command path is disabled when the os.name or
     * bi.oracle.home property matches its check, unless java.vm.name matches its own check. It is
     * also disabled when reading any property throws.
     */
    static void identifyPlatform()
    {
        if (s_alreadyIdentifiedPlatform)
            return;
        boolean isSunOS = false;
        boolean isBIServer = false;
        boolean isJRockit = false;

        try
        {
            String val = AccessCheck.getProperty("os.name");
            if (val != null && val.indexOf("Sun") != -1)
                isSunOS = true;
            val = AccessCheck.getProperty("bi.oracle.home");
            if (val != null && val.length() > 0)
                isBIServer = true;
            val = AccessCheck.getProperty("java.vm.name");
            if (val != null && val.indexOf("JRockit") != -1)
                isJRockit = true;
            if ((isSunOS || isBIServer) && !isJRockit)
                s_platformCanUseExternal = false;
            else
                s_platformCanUseExternal = true;
        }
        catch (Throwable th)
        {
            s_platformCanUseExternal = false;
        }
        s_alreadyIdentifiedPlatform = true;
    }

    @Override
    public Class<? extends DiagnosticsEvent>[] getHandledEventClasses()
    {
        // Configuration changes are the only events this listener subscribes to.
        return new Class[] {DiagnosticsConfigurationChangedEvent.class};
    }

    @Override
    public void handleEvent(DiagnosticsEvent event)
    {
        // A null configuration leaves the current setting unchanged.
        if (event instanceof DiagnosticsConfigurationChangedEvent)
        {
            DiagnosticsConfiguration config =
                ((DiagnosticsConfigurationChangedEvent) event).getDiagnosticsConfiguration();
            if (config != null)
                m_useExternal = config.useThreadDumpExternalCommands();
        }
    }

    // Captures a thread's description along with its context
    static class ThreadSnapshot
    {
        /**
         * takeSnapshot and dumpThreadInfo write these fields directly. m_threadInfo can start null
         * and be filled later, and m_elapsed is -1 when no usable context was found.
         */
        long m_tid;
        ThreadInfo m_threadInfo;
        String m_ecid;
        String m_rid;
        Map<String, String> m_contextValues;
        long m_elapsed;

        ThreadSnapshot(long tid, ThreadInfo threadInfo, String ecid, String rid, Map<String, String>ctxVals,
            long elapsed)
        {
            m_tid = tid;
            m_threadInfo = threadInfo;
            m_ecid = ecid;
            m_rid = rid;
            m_contextValues = ctxVals;
            m_elapsed = elapsed;
        }
    }
}
