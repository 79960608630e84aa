/*
 * Builds one TLS socket factory per host name on first request and keeps it in a static map for
 * reuse. Each factory pairs key managers from the keystore named by the javax.net.ssl system
 * properties with trust managers from the JVM's default trust store. Any failure while building is
 * logged and yields null.
 */
package oracle.sdovis.util;

import java.util.Hashtable;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import oracle.mapviewer.share.util.LogFactory;

/**
 * SSL socket factories for HTTPS connections, one per host, built from the key and trust
 * stores the JVM is configured with (javax.net.ssl.* properties).
 */
public class SSLUtil
{
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    private static Hashtable<String, SSLSocketFactory> factories =
        new Hashtable<String, SSLSocketFactory>();

    /**
     * The socket factory for a host, or null when none can be made (the connection then keeps
     * its default factory).
     */
    public static SSLSocketFactory getSSLSocketFactory(String hostName)
    {
        // Host names are lower-cased so names differing only in case share one factory, and all
        // null hosts share a single slot.
        String key = (hostName == null) ? "" : hostName.toLowerCase();
        SSLSocketFactory sf = factories.get(key);
        if (sf != null)
            return sf;
        try
        {
            KeyManagerFactory kmf =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            String ksPass = System.getProperty("javax.net.ssl.keyStorePassword");
            // An unset or empty password becomes null, which KeyStore.load treats as skipping the
            // integrity check.
            char[] ksPw = (ksPass == null || ksPass.length() == 0) ? null : ksPass.toCharArray();
            kmf.init(loadKeyStore(ksPw), ksPw);
            TrustManagerFactory tmf =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null keystore makes the trust managers fall back to the JVM's default trust store.
            tmf.init((java.security.KeyStore) null);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            sf = ctx.getSocketFactory();
            factories.put(key, sf);
            return sf;
        }
        catch (Exception e)
        {
            log.warning("Unable to create an SSL socket factory for " + hostName + ": " +
                        e.getMessage());
            // Null lets the caller keep its default factory, and since nothing was cached the next
            // call tries again.
            return null;
        }
    }

    private static java.security.KeyStore loadKeyStore(char[] password) throws Exception
    {
        String path = System.getProperty("javax.net.ssl.keyStore");
        if (path == null || path.length() == 0)
            return null;
        java.security.KeyStore ks = java.security.KeyStore.getInstance(
            System.getProperty("javax.net.ssl.keyStoreType", java.security.KeyStore.getDefaultType()));
        // The path NONE stands for a store without a file, so load is given a null stream.
        java.io.InputStream in = "NONE".equals(path) ? null : new java.io.FileInputStream(path);
        try
        {
            ks.load(in, password);
        }
        finally
        {
            if (in != null)
                in.close();
        }
        return ks;
    }
}
