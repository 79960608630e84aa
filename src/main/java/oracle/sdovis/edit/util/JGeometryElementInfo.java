package oracle.sdovis.edit.util;

/**
 * Where one element of a geometry lies: its element type, its position among the elements, and
 * the inclusive ranges it takes in the element info and ordinate arrays (-1 when the geometry
 * has no such arrays).
 */
public class JGeometryElementInfo
{
    private int type;
    private int index;
    private int elementInfoStart;
    private int elementInfoEnd;
    private int elementOordStart;
    private int elementOordEnd;

    public void setInfo(int type, int index, int elementInfoStart, int elementInfoEnd,
                        int elementOordStart, int elementOordEnd)
    {
        this.type = type;
        this.index = index;
        this.elementInfoStart = elementInfoStart;
        this.elementInfoEnd = elementInfoEnd;
        this.elementOordStart = elementOordStart;
        this.elementOordEnd = elementOordEnd;
    }

    public int getElementInfoStart()
    {
        return elementInfoStart;
    }

    public int getElementInfoEnd()
    {
        return elementInfoEnd;
    }

    public int getElementOordStart()
    {
        return elementOordStart;
    }

    public int getElementOordEnd()
    {
        return elementOordEnd;
    }
}
