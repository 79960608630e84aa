package oracle.maps.geoobject;

/**
 * A versioned workspace that data is read from and written to. "LIVE" is the default workspace.
 * Besides the name, a workspace may point at a saved point or a date inside it; both are unset
 * for a workspace made from a name alone.
 */
public class WorkSpace
{
    private String name = null;
    private String savedPoint = null;
    private String date = null;
    private String dateFormat = null;
    private String dateGlobalizationSupport = null;
    private boolean dateTimestampWithZone = false;

    public WorkSpace(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public String getSavedPoint()
    {
        return savedPoint;
    }

    public String getDate()
    {
        return date;
    }

    public String getDateFormat()
    {
        return dateFormat;
    }

    public String getDateGlobalizationSupport()
    {
        return dateGlobalizationSupport;
    }

    public boolean isDateTimestampWithZone()
    {
        return dateTimestampWithZone;
    }
}
