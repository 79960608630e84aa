package oracle.spatial.edit.model;

/**
 * Error reported by the map data server for an edit request. Besides the message it carries the
 * server's error code and details, both taken from the error element of the response.
 */
public class MDSException extends Exception
{
    private String code = null;
    private String details = null;

    public MDSException()
    {
        super();
    }

    public MDSException(String message)
    {
        super(message);
    }

    public String getCode()
    {
        return code;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    /**
     * The server's detailed error text, or null when the response had none.
     */
    public String getDetails()
    {
        return details;
    }

    public void setDetails(String details)
    {
        this.details = details;
    }
}
