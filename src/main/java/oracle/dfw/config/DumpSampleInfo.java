package oracle.dfw.config;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One configured dump sample: a diagnostic dump (optionally of one application) that is run
 * every samplingInterval seconds with the given arguments, keeping rotationCount samples.
 */
public class DumpSampleInfo {

    private String m_sampleName;
    private String m_diagnosticDumpName;
    private String m_appName;
    private long m_samplingInterval;
    private long m_rotationCount;
    private boolean m_dumpedImplicitly;
    private boolean m_toAppend;
    private boolean m_syncClock;
    private Map<String, String> m_dumpArguments;

    public DumpSampleInfo() {
    }

    public String getSampleName() {
        return m_sampleName;
    }

    public void setSampleName(String sampleName) {
        m_sampleName = sampleName;
    }

    public String getDiagnosticDumpName() {
        return m_diagnosticDumpName;
    }

    public void setDiagnosticDumpName(String diagnosticDumpName) {
        m_diagnosticDumpName = diagnosticDumpName;
    }

    public String getAppName() {
        return m_appName;
    }

    public void setAppName(String appName) {
        m_appName = appName;
    }

    /** @return the interval between two samples in seconds */
    public Long getSamplingInterval() {
        return m_samplingInterval;
    }

    public void setSamplingInterval(long samplingInterval) {
        m_samplingInterval = samplingInterval;
    }

    /** @return how many samples are kept before the oldest is overwritten */
    public Long getRotationCount() {
        return m_rotationCount;
    }

    public void setRotationCount(long rotationCount) {
        m_rotationCount = rotationCount;
    }

    /** @return whether the samples are also dumped into incidents */
    public Boolean canBeDumpedImplicitly() {
        return m_dumpedImplicitly;
    }

    public void setToBeDumpedImplicitly(boolean dumpedImplicitly) {
        m_dumpedImplicitly = dumpedImplicitly;
    }

    /** @return whether each sample is appended to one file rather than written to its own */
    public Boolean isAppending() {
        return m_toAppend;
    }

    public void setToAppend(boolean toAppend) {
        m_toAppend = toAppend;
    }

    /** @return whether sampling is aligned with the clock */
    public Boolean isSyncClock() {
        return m_syncClock;
    }

    public void setSyncClock(boolean syncClock) {
        m_syncClock = syncClock;
    }

    public Map<String, String> getDumpArguments() {
        return m_dumpArguments;
    }

    public void setDumpArguments(Map<String, String> dumpArguments) {
        m_dumpArguments = dumpArguments == null ? null : new HashMap<String, String>(dumpArguments);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof DumpSampleInfo))
            return false;
        DumpSampleInfo di = (DumpSampleInfo) o;
        return m_samplingInterval == di.m_samplingInterval
            && m_rotationCount == di.m_rotationCount
            && m_dumpedImplicitly == di.m_dumpedImplicitly
            && m_toAppend == di.m_toAppend
            && m_syncClock == di.m_syncClock
            && Objects.equals(m_sampleName, di.m_sampleName)
            && Objects.equals(m_diagnosticDumpName, di.m_diagnosticDumpName)
            && Objects.equals(m_appName, di.m_appName)
            && Objects.equals(m_dumpArguments, di.m_dumpArguments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_sampleName, m_diagnosticDumpName, m_appName);
    }
}
