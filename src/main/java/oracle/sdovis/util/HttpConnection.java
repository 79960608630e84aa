package oracle.sdovis.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import oracle.mapviewer.share.util.LogFactory;

/**
 * A client connection to one HTTP(S) address that sends XML requests by POST and reads XML
 * answers. Each request opens a new HttpURLConnection with the content type and request
 * properties set on this object, so one HttpConnection serves any number of request/response
 * pairs. Reading without a request first issues a GET. gzip answers are unzipped; a session
 * cookie set by the server is sent back on the following requests.
 */
public class HttpConnection
{
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    private URL url = null;
    private HttpURLConnection conn = null;
    private String contentType = null;
    private Map<String, String> requestProperties = new LinkedHashMap<String, String>();
    private String sessionCookie = null;

    /**
     * Sets the address to talk to. Returns false when it is not a valid http or https URL.
     */
    public boolean connect(String urlString)
    {
        disConnect();
        try
        {
            url = new URL(urlString);
        }
        catch (MalformedURLException e)
        {
            log.warning("Invalid URL: " + urlString);
            url = null;
            return false;
        }
        String proto = url.getProtocol();
        if (!"http".equalsIgnoreCase(proto) && !"https".equalsIgnoreCase(proto))
        {
            log.warning("Not an HTTP URL: " + urlString);
            url = null;
            return false;
        }
        return true;
    }

    public void setContentTypeProperty(String contentType)
    {
        this.contentType = contentType;
    }

    public void setRequestProperty(String key, String value)
    {
        requestProperties.put(key, value);
    }

    /**
     * POSTs a request. With a parameter name the body is "name=xml" (the value is sent as
     * given, callers encode it where needed); with an empty name the XML is the whole body.
     */
    public void sendXMLRequest(String paramName, String xml) throws IOException
    {
        String body = (paramName == null || paramName.length() == 0) ? xml : paramName + "=" + xml;
        String type = contentType;
        if (type == null)
            type = (paramName == null || paramName.length() == 0) ? "text/xml; charset=UTF-8"
                                                                  : "application/x-www-form-urlencoded";
        conn = open("POST");
        conn.setRequestProperty("Content-Type", type);
        conn.setDoOutput(true);
        byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        conn.setFixedLengthStreamingMode(bytes.length);
        OutputStream os = conn.getOutputStream();
        try
        {
            os.write(bytes);
            os.flush();
        }
        finally
        {
            os.close();
        }
    }

    /** The answer to the last request, or to a GET of the address when none was sent. */
    public String getXMLResponse() throws IOException
    {
        if (conn == null)
            conn = open("GET");
        return readResponse();
    }

    /** Same as getXMLResponse; the request asks for a gzip answer, which is unzipped. */
    public String getGZIPXMLResponse() throws IOException
    {
        return getXMLResponse();
    }

    public void disConnect()
    {
        if (conn != null)
            conn.disconnect();
        conn = null;
    }

    private HttpURLConnection open(String method) throws IOException
    {
        if (url == null)
            throw new IOException("Not connected");
        if (conn != null)
            conn.disconnect();
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        if (c instanceof HttpsURLConnection)
        {
            SSLSocketFactory sf = SSLUtil.getSSLSocketFactory(url.getHost());
            if (sf != null)
                ((HttpsURLConnection) c).setSSLSocketFactory(sf);
        }
        c.setRequestMethod(method);
        c.setUseCaches(false);
        c.setRequestProperty("Accept-Encoding", "gzip");
        String userInfo = url.getUserInfo();
        if (userInfo != null)
        {
            String auth = URLDecoder.decode(userInfo, "UTF-8");
            c.setRequestProperty("Authorization", "Basic " +
                Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
        }
        if (sessionCookie != null && !requestProperties.containsKey("Cookie"))
            c.setRequestProperty("Cookie", sessionCookie);
        for (Map.Entry<String, String> e : requestProperties.entrySet())
            c.setRequestProperty(e.getKey(), e.getValue());
        return c;
    }

    private String readResponse() throws IOException
    {
        int code = conn.getResponseCode();
        keepSessionCookie();
        InputStream is = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
        if (is == null)
            throw new IOException("HTTP " + code + " " + conn.getResponseMessage() + ": " + url);
        try
        {
            if ("gzip".equalsIgnoreCase(conn.getContentEncoding()))
                is = new GZIPInputStream(is);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) != -1)
                bos.write(buf, 0, n);
            return new String(bos.toByteArray(), charsetOf(conn.getContentType()));
        }
        finally
        {
            is.close();
        }
    }

    private void keepSessionCookie()
    {
        List<String> cookies = null;
        for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet())
        {
            if ("Set-Cookie".equalsIgnoreCase(e.getKey()))
                cookies = e.getValue();
        }
        if (cookies == null)
            return;
        for (String c : cookies)
        {
            if (c != null && c.startsWith("JSESSIONID="))
            {
                int semi = c.indexOf(';');
                sessionCookie = (semi > 0) ? c.substring(0, semi) : c;
            }
        }
    }

    private static String charsetOf(String contentType)
    {
        if (contentType != null)
        {
            int idx = contentType.toLowerCase().indexOf("charset=");
            if (idx >= 0)
            {
                String cs = contentType.substring(idx + 8).trim();
                int semi = cs.indexOf(';');
                if (semi >= 0)
                    cs = cs.substring(0, semi);
                cs = cs.replace("\"", "").trim();
                try
                {
                    if (java.nio.charset.Charset.isSupported(cs))
                        return cs;
                }
                catch (Exception e)
                {
                }
            }
        }
        return "UTF-8";
    }
}
