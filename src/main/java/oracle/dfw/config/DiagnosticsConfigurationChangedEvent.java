package oracle.dfw.config;

import java.util.Map;

import oracle.dfw.common.DiagnosticsEvent;

/**
 * Sent when the diagnostics configuration changed: after a configuration file was read (all
 * values may have changed), or after setAttributes applied values.
 */
public class DiagnosticsConfigurationChangedEvent extends DiagnosticsEvent {

    private Map<String, Object> changedAttributes;

    /**
     * The whole configuration was (re)loaded.
     */
    public DiagnosticsConfigurationChangedEvent(DiagnosticsConfiguration config) {
        super(config);
    }

    /**
     * The given attributes, with their new values, were applied to the configuration.
     */
    public DiagnosticsConfigurationChangedEvent(DiagnosticsConfiguration config,
                                                Map<String, Object> changedAttributes) {
        super(config);
        this.changedAttributes = changedAttributes;
    }

    /**
     * The attributes applied with their new values, or null if the whole configuration was (re)loaded.
     */
    public Map<String, Object> getChangedAttributes() {
        return changedAttributes;
    }

    public DiagnosticsConfiguration getDiagnosticsConfiguration() {
        return (DiagnosticsConfiguration) getSource();
    }
}
