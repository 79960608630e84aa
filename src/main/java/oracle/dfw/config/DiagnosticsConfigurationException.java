package oracle.dfw.config;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dfw.resource.DiagnosticsResourceBundle;

/**
 * An error reading, checking or writing the diagnostics configuration. The message is the DFW
 * message id followed by its text from DiagnosticsResourceBundle, with the tokens filled in.
 */
public class DiagnosticsConfigurationException extends Exception {

    public DiagnosticsConfigurationException(String messageId, Object... tokens) {
        super(format(messageId, tokens));
    }

    public DiagnosticsConfigurationException(String messageId, Throwable cause) {
        super(format(messageId), cause);
    }

    private static String format(String messageId, Object... tokens) {
        try {
            ResourceBundle rb = ResourceBundle.getBundle(DiagnosticsResourceBundle.class.getName());
            return messageId + ": " + MessageFormat.format(rb.getString(messageId), tokens);
        } catch (MissingResourceException e) {
            return messageId;
        }
    }
}
