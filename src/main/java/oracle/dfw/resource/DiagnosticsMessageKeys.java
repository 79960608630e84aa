package oracle.dfw.resource;

/**
 * Marks the bundles of the diagnostics framework messages. Their keys are the message ids
 * ("DFW-40000" ... "DFW-40210"); an id followed by CAUSE or ACTION is the key of its help text.
 * Rows that take arguments are java.text.MessageFormat patterns.
 */
public interface DiagnosticsMessageKeys {

    /** appended to a message id to form the key of its cause text */
    String CAUSE = "-CAUSE";

    /** appended to a message id to form the key of its suggested action */
    String ACTION = "-ACTION";
}
