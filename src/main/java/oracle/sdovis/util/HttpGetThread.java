package oracle.sdovis.util;

/**
 * Runs an HTTP GET in its own thread so the caller can give up after a timeout.
 */
public class HttpGetThread extends HttpPostThread
{
    public HttpGetThread(String url, String jsessionID)
    {
        super(url, null, jsessionID);
    }
}
