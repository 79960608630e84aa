package oracle.maps.internal;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import oracle.maps.core.MapCanvas;

public class LayerTransitionHelper {

	MapCanvas canvas;
	boolean waitingOnServer = false;
	protected Rectangle2D lastQueryWindow = null;

	public LayerTransitionHelper(MapCanvas canvas) {
		this.canvas = canvas;
	}

	public MapCanvas getCanvas() {
		return canvas;
	}

	public void setCanvas(MapCanvas canvas) {
		this.canvas = canvas;
	}

	public Rectangle2D getLastQueryWindow() {
		return lastQueryWindow;
	}

	public void setLastQueryWindow(Rectangle2D lastQueryWindow) {
		this.lastQueryWindow = lastQueryWindow;
	}

	public boolean isWaitingOnServer() {
		return waitingOnServer;
	}

	public void setWaitingOnServer(boolean waitingOnServer) {
		this.waitingOnServer = waitingOnServer;
	}

	/**
	 * Indicates whether the most recently requested query window is different
	 * from the current query window
	 * 
	 * @return true iff both windows are known and the region changed.
	 */
	public boolean regionChanged() {
		boolean regionChanged = false;

		// Values are compared for exact double equality. Any shift or resize counts as a change,
		// however small. If either window is null, the result is false.
		Rectangle2D currentQueryWin = canvas.getMapRegion().getDataWindow();
		if (lastQueryWindow != null && currentQueryWin != null) {
			if ((lastQueryWindow.getMinX() != currentQueryWin.getMinX())
					|| (lastQueryWindow.getMinY() != currentQueryWin.getMinY())
					|| (lastQueryWindow.getWidth() != currentQueryWin.getWidth())
					|| (lastQueryWindow.getHeight() != currentQueryWin
							.getHeight())) {
				regionChanged = true;
			}
		}
		return regionChanged;
	}

	/**
	 * Draws a transition image
	 * 
	 * @param g
	 *            - the graphics that the image should be drawn into
	 * @param img
	 *            - the image to draw
	 */
	public void drawTransitionImage(Graphics2D g, Image img) {
		Rectangle2D currentQW;

		// If we don't have a last query window, draw the
		// whole img (when non-null) and return
		if (lastQueryWindow == null) {
			if (img != null) {
				g.drawImage(img, 0, 0, null);
			}
			return;
		}
		currentQW = canvas.getMapRegion().getDataWindow();

		// Figure out if the transition is a pan or a zoom
		boolean isPan = false;
		// Same width and height means the scale did not change, so only the origin moved. Any
		// change in size is handled as a zoom.
		if (lastQueryWindow.getWidth() == currentQW.getWidth()
				&& lastQueryWindow.getHeight() == currentQW.getHeight()) {
			isPan = true;
		}

		// Compute transition area
		AffineTransform xfm = canvas.getViewportTransform();

		// Map the old query window's corners to pixels with the current viewport transform. This
		// shows where the previously rendered region now appears on screen.
		Point2D p1 = new Point2D.Double(lastQueryWindow.getMinX(),
				lastQueryWindow.getMinY());
		xfm.transform(p1, p1);

		Point2D p2 = new Point2D.Double(lastQueryWindow.getMaxX(),
				lastQueryWindow.getMaxY());
		xfm.transform(p2, p2);

		// min and abs normalise the rectangle, because the transform may flip an axis (for example
		// y). In that case p1 is not the top-left corner.
		double x = Math.min(p1.getX(), p2.getX());
		double y = Math.min(p1.getY(), p2.getY());
		double w = Math.abs(p2.getX() - p1.getX());
		double h = Math.abs(p2.getY() - p1.getY());

		if (isPan) {
			// For pan, just draw the image 1-1 in the transition window
			g.drawImage(img, (int) x, (int) y, null);
		} else {
			// Otherwise, we need to stretch the image
			int dw = canvas.getWidth();
			int dh = canvas.getHeight();
			// Stretch the whole canvas-sized image (0,0 to dw,dh) into the old window's pixel
			// rectangle. For example, after zooming out by 2, an 800x600 image goes into a 400x300
			// rectangle.
			g.drawImage(img, (int) x, (int) y, (int) (x + w), (int) (y + h), 0,
					0, dw, dh, canvas);
		}
	}
}
