package oracle.mapviewer.share.ext;

import java.io.Serializable;

/**
 * The rows of non-spatial data joined to a theme.
 */
public class NSDataSet implements Serializable
{
    private NSRow[] rows = new NSRow[0];

    public NSRow[] getRows() {
        return rows;
    }

    public int size() {
        return rows.length;
    }
}
