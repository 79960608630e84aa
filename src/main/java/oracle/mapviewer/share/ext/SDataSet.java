package oracle.mapviewer.share.ext;

import java.io.Serializable;

import java.util.ArrayList;

/**
 * The features a spatial data provider returns for one request, in the order added.
 */
public class SDataSet implements Serializable
{
    private ArrayList<SObject> objects = new ArrayList<SObject>();

    public void addObject(SObject object) {
        objects.add(object);
    }

    public SObject getObject(int index) {
        return objects.get(index);
    }

    public int getSize() {
        return objects.size();
    }
}
