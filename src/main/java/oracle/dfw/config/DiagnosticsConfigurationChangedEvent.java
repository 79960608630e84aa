package oracle.dfw.config;

import java.util.Collections;
import java.util.Map;

import oracle.dfw.common.DiagnosticsEvent;

/**
 * Sent when the diagnostics configuration changed: after a configuration file was read (all
 * values may have changed), or after setAttributes applied values (only those are named).
 */
public class DiagnosticsConfigurationChangedEvent extends DiagnosticsEvent {

    private final Map<String, Object> m_changedAttributes;

    /**
     * The whole configuration was (re)loaded.
     */
    public DiagnosticsConfigurationChangedEvent(DiagnosticsConfiguration config) {
        this(config, null);
    }

    /**
     * The given attributes, with their new values, were applied to the configuration.
     */
    public DiagnosticsConfigurationChangedEvent(DiagnosticsConfiguration config,
                                                Map<String, Object> changedAttributes) {
        super(config);
        m_changedAttributes = changedAttributes;
    }

    public DiagnosticsConfiguration getDiagnosticsConfiguration() {
        return (DiagnosticsConfiguration) getSource();
    }

    /**
     * @return the applied attributes, or null when the whole configuration was loaded
     */
    public Map<String, Object> getChangedAttributes() {
        return m_changedAttributes == null ? null : Collections.unmodifiableMap(m_changedAttributes);
    }
}
