package oracle.dfw.config;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dfw.resource.DiagnosticsResourceBundle;

/**
 * An error reading, checking or writing the diagnostics configuration. It carries a DFW message
 * id; the message is the id followed by its text from DiagnosticsResourceBundle, with the tokens
 * filled in.
 */
public class DiagnosticsConfigurationException extends Exception {

    private final String m_messageId;
    private final Object[] m_tokens;

    public DiagnosticsConfigurationException(String messageId, Object... tokens) {
        super(format(messageId, tokens));
        m_messageId = messageId;
        m_tokens = tokens;
    }

    public DiagnosticsConfigurationException(String messageId, Throwable cause) {
        super(format(messageId), cause);
        m_messageId = messageId;
        m_tokens = new Object[0];
    }

    public String getMessageId() {
        return m_messageId;
    }

    public Object[] getTokens() {
        return m_tokens.clone();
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
