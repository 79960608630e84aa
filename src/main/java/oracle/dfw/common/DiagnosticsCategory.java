package oracle.dfw.common;

/**
 * The areas a diagnostic dump can cover. The constant names double as resource keys: the
 * DiagnosticTranslation bundles hold the display name of each category under its toString().
 */
public enum DiagnosticsCategory {
    MEMORY,
    PERFORMANCE,
    CONFIGURATION,
    LOGGING,
    NETWORK,
    PROCESS,
    PORTS,
    TIMEOUT,
    THREADS,
    TOPOLOGY,
    OTHER
}
