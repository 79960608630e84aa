/*
 * Adds a base marker's name, a start size, an increment and one unit shared by both sizes to the
 * bucket handling of its base class. The sizes are kept as doubles, and the int getters truncate
 * them: a start size of 7.5 reads as 7 through getStartSize but as 7.5 through getDoubleStartSize.
 * The XML writer and the style dependency list both include the base marker only when its name is
 * set.
 */
package oracle.mapviewer.share.stylex;

import oracle.mapviewer.share.SizeDefinition2D;

/**
 * Model of a variable marker style: one base marker drawn at a size growing by an increment
 * from bucket to bucket.
 */
public class VariableMarkerStyleModel extends AbstractBucketStyleModel
{
    private String baseMarkerName = null;
    private double startSize = 8;
    private double increment = 4;
    private String sizesUnit = null;

    public VariableMarkerStyleModel()
    {
        super();
    }

    public VariableMarkerStyleModel(BucketSeries buckets)
    {
        super(buckets);
    }

    public String getBaseMarkerName()
    {
        return baseMarkerName;
    }

    public void setBaseMarkerName(String name)
    {
        baseMarkerName = name;
    }

    public int getStartSize()
    {
        return (int) startSize;
    }

    public void setStartSize(int s)
    {
        startSize = s;
    }

    public double getDoubleStartSize()
    {
        return startSize;
    }

    public int getIncrement()
    {
        return (int) increment;
    }

    public void setIncrement(int i)
    {
        increment = i;
    }

    public double getDoubleIncrement()
    {
        return increment;
    }

    public String getSizesUnit()
    {
        return sizesUnit;
    }

    /**
     * Start size (width), increment (height) and their unit.
     */
    public void setSizes(SizeDefinition2D sizes)
    {
        startSize = sizes.getWidth();
        increment = sizes.getHeight();
        sizesUnit = sizes.getUnit();
    }

    public String[] getStyleDependency()
    {
        // The base marker goes after the dependencies from the parent, and a null parent list
        // counts as empty: no parent dependencies and marker M give {M}.
        String[] deps = super.getStyleDependency();
        if (baseMarkerName == null)
            return deps;
        int n = deps == null ? 0 : deps.length;
        String[] all = new String[n + 1];
        if (deps != null)
            System.arraycopy(deps, 0, all, 0, n);
        all[n] = baseMarkerName;
        return all;
    }

    public String toXMLString()
    {
        StringBuilder a = new StringBuilder();
        if (baseMarkerName != null)
            a.append(" basemarker=\"").append(escape(baseMarkerName)).append("\"");
        // Both sizes are written with the one shared unit.
        a.append(" startsize=\"").append(size(startSize, sizesUnit)).append("\"");
        a.append(" increment=\"").append(size(increment, sizesUnit)).append("\"");
        return toXMLString("VariableMarkerStyle", a.toString(), null);
    }
}
