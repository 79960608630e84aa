/*
 * Gives static access to the editor's localized UI strings, loaded once when the class loads from
 * the Messages bundle for the default locale.
 */
package oracle.mdeditor.ui.resources;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class MessagesBundle 
{
  private static ResourceBundle messages;
  
  static 
  {
    messages = ResourceBundle.getBundle("oracle.mdeditor.ui.resources.Messages", Locale.getDefault());
  }
    
  public static String getMessage(String key) 
  {
    // ResourceBundle.getString throws MissingResourceException for an unknown key.
    return messages.getString(key);
  }
  
  private static MessageFormat formatter = null;
  
  public static String getFormattedMessage(String formatKey, Object[] args) 
  {
    if(formatter == null) 
    {
      formatter = new MessageFormat("");
      formatter.setLocale(Locale.getDefault());
    }

    // The pattern is looked up by key and filled in by MessageFormat's static format; the
    // overloads below wrap one to three arguments into the array.
    return MessageFormat.format(messages.getString(formatKey), args);
  }
  
  public static String getFormattedMessage(String formatKey, Object arg) 
  {
    return getFormattedMessage(formatKey, new Object[] { arg });
  }
  
  public static String getFormattedMessage(String formatKey, Object arg1, Object arg2) 
  {
    return getFormattedMessage(formatKey,new Object[] { arg1, arg2 });
  }
  
  public static String getFormattedMessage(String formatKey, Object arg1, Object arg2, Object arg3) 
  {
    return getFormattedMessage(formatKey, new Object[] { arg1, arg2, arg3 });
  }
}
