package oracle.sdovis.util;

/**
 * Runs an HTTP POST of an XML request (a GET when there is none) in its own thread so the caller
 * can give up after a timeout.
 */
public class HttpPostThread extends Thread
{
    private final String url;
    private final String xml;
    private final String jsessionID;
    private volatile String response = null;
    private volatile Exception exception = null;
    private volatile boolean completed = false;

    public HttpPostThread(String url, String xml, String jsessionID)
    {
        this.url = url;
        this.xml = xml;
        this.jsessionID = jsessionID;
        setDaemon(true);
    }

    public void run()
    {
        try
        {
            HttpConnection conn = new HttpConnection();
            if (!conn.connect(url))
                throw new java.io.IOException("Invalid URL: " + url);
            if (jsessionID != null)
                conn.setRequestProperty("Cookie", "JSESSIONID=" + jsessionID);
            try
            {
                if (xml != null)
                    conn.sendXMLRequest("", xml);
                response = conn.getXMLResponse();
            }
            finally
            {
                conn.disConnect();
            }
            completed = true;
        }
        catch (Exception e)
        {
            exception = e;
        }
    }

    /** Waits for the request to end, at most timeout milliseconds. */
    public void checkTimeout(long timeout)
    {
        try
        {
            join(timeout);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    public boolean isCompleted()
    {
        return completed;
    }

    public String getResponse()
    {
        return response;
    }

    public Exception getException()
    {
        return exception;
    }
}
