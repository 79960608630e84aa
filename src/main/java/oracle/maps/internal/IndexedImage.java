package oracle.maps.internal;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.HashMap;

/**
 * Image meant to pair drawn shapes with lookup objects by the ARGB value each is drawn in. Value 0
 * (NODATA) marks pixels where nothing was drawn.
 */
public class IndexedImage {

	BufferedImage image;
	Graphics2D g;

	HashMap<Integer, Object> lookup;
	/**
	 * Starts at 1, so the first value nextRGB hands out is never NODATA (0). Each call returns the
	 * current value and then adds one.
	 */
	int currentARGB = 0x00000001;
	private static final int NODATA = 0x00000000;

	private IndexedImage() {
	}

	/**
	 * Constructor for an <code>IndexedImage</code> with known dimensions.
	 * 
	 * @param width
	 * @param height
	 * @throws IllegalArgumentException
	 *             - if the width or height is not greater than zero
	 */
	public IndexedImage(int width, int height) {
		if (width <= 0 || height <= 0) {
			throw new IllegalArgumentException("Invalid dimension info.");
		}

		// TYPE_INT_ARGB keeps the full 32-bit int for each pixel, alpha included.
		this.image = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_ARGB);
		this.g = (Graphics2D) this.image.getGraphics();

	}

	public int drawPoint(int x, int y, int size, Object obj) {
		return -1;
	}

	public int drawShape(Shape s, Object obj) {

		return -1;
	}

	private int nextRGB() {
		return this.currentARGB++;
	}
}
