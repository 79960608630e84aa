/*
 * Supplies credentials for HTTP authentication challenges by matching the requesting URL against
 * registered prefixes. getInstance creates the one instance and installs it as the JVM-wide
 * default authenticator, so from then on the JDK's URL connections consult it. addProtectedURL
 * fills the prefix map and getPasswordAuthentication reads it, both synchronized on the instance.
 */
package oracle.sdovis.util;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The JVM's default authenticator: answers HTTP authentication challenges of web services
 * (WMS, WMTS, WFS) whose URL starts with a registered prefix with that prefix's credentials.
 */
public class WSAuthenticator extends Authenticator
{
    private static WSAuthenticator instance = null;

    private final Map<String, PasswordAuthentication> protectedURLs =
        new LinkedHashMap<String, PasswordAuthentication>();

    private WSAuthenticator()
    {
    }

    public static synchronized WSAuthenticator getInstance()
    {
        if (instance == null)
        {
            instance = new WSAuthenticator();
            Authenticator.setDefault(instance);
        }
        return instance;
    }

    public synchronized void addProtectedURL(String urlPrefix, String user, String password)
    {
        if (urlPrefix == null || user == null)
            return;
        // Registering the same prefix again replaces its credentials; a null password is stored as
        // an empty one.
        protectedURLs.put(urlPrefix, new PasswordAuthentication(user,
            password == null ? new char[0] : password.toCharArray()));
    }

    protected synchronized PasswordAuthentication getPasswordAuthentication()
    {
        // Only challenges from the server are answered; proxy challenges get no credentials from
        // here.
        if (getRequestorType() != RequestorType.SERVER)
            return null;
        URL url = getRequestingURL();
        if (url == null)
            return null;
        String s = url.toString();
        // the longest matching prefix wins
        String best = null;
        for (String prefix : protectedURLs.keySet())
        {
            // Example: with prefixes "srv/" and "srv/wms/" registered, a URL starting "srv/wms/"
            // matches both and gets the credentials of the second, longer one.
            if (s.startsWith(prefix) && (best == null || prefix.length() > best.length()))
                best = prefix;
        }
        return (best == null) ? null : protectedURLs.get(best);
    }
}
