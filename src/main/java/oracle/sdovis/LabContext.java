/*
 * Holds the limit rectangles used for labelling, which reset drops to null.
 */
package oracle.sdovis;

import oracle.sdovis.util.RectArray;

public class LabContext
{
	RectArray limitRects;
	
	public void reset()
	{
		limitRects = null;
	}
}
