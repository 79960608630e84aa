package oracle.maps.graphics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Point2D;

/**
 * Class SpinningClock is a glyph which provides a visual that updates with the
 * time values for the elapsed duration. In essence this class will rotate
 * an hour, and minute hand according to speed settings.
 *
 */
public class SpinningClock
{
	private int clockWidth=32;
	private int clockHeight=32;
	private Point2D topLeftCorner;
	/**
	 * Both speeds are seconds per full revolution, so a smaller value spins faster.
	 */
	private double hourHandSpeed = 4d;
	private double minuteHandSpeed = .8d;

	// record hour, minute angles. Clocks go clockwise. We start out at the
	// 3 o'clock based position (i.e., 0).
	private double hourAngle = 0;
	private double minuteAngle = 0;
	private Stroke hourStroke = new BasicStroke(2f);
	private Stroke minuteStroke = new BasicStroke(1f);

	/**
	 * Updates the clock hands.
	 *
	 * @param elapsedTime
	 */

	public void update(long elapsedTime){

		// These are degrees per millisecond. The defaults give 360/4000 = 0.09 and 360/800 = 0.45.
		double hourIncrement = 360d/(hourHandSpeed*1000d);
		double minuteIncrement = 360d/(minuteHandSpeed*1000d);

		hourAngle+=hourIncrement*elapsedTime;
		// Only one turn is removed. A step longer than a full revolution leaves the angle above
		// 360, and the sine and cosine in computeHandSegment still handle that.
		if (hourAngle>=360){
			hourAngle-=360;
		}

		minuteAngle+=minuteIncrement*elapsedTime;
		if (minuteAngle>=360){
			minuteAngle-=360;
		}

	}

	/**
	 * Renders the spinning clock.
	 *
	 * Note: this method does not ensure that the parameter g is non-null.
	 * It is up to the client to make sure of this!!!
	 *
	 * @param g graphics context
	 */

	public long render(Graphics2D g){
		paintClockFace(g);
		paintClockHands(g);
		// Always returns 0; no timing is measured here.
		return 0;
	}

	/*
	 * Paints the clock face.
	 *
	 * Note: this method does not ensure that the parameter g is non-null.
	 * It is up to the client to make sure of this!!!
	 *
	 * @param g2 graphics context
	 */

	protected void paintClockFace(Graphics2D g2){
		// The antialiasing hint is left set on the caller's context.
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);

		Paint oldPaint = g2.getPaint();

		// clock background is this color

		int sx = (int)topLeftCorner.getX();
		int sy = (int)topLeftCorner.getY();

		// This is a packed RGB value with full opacity.
		g2.setColor(new Color(7575240));
		g2.fillOval(sx, sy, clockWidth, clockHeight);

		// now draw a gradient: transparent dark shadow on top of the clock,
		// fading to fully transparent at the bottom.

		Paint p =  new GradientPaint(sx , sy , new Color(0f,0f,0f,0.4f) , sx , sy+clockHeight , new Color(0f,0f,0f,0f));
		g2.setPaint(p);
		g2.fillOval(sx, sy, clockWidth, clockHeight);

		// transparent on top of the clock, fading to white at the bottom.

		p =  new GradientPaint(sx , sy , new Color(1f,1f,1f,0f) , sx  , sy + clockHeight , new Color(1f,1f,1f,1f));
		g2.setPaint(p);
		g2.fillOval(sx, sy, clockWidth, clockHeight);
		g2.setPaint(oldPaint);
	}

	/**
	 * Paints the dual hour, and minute hands for the clock.
	 *
	 * Note: this method does not ensure that the parameter g is non-null.
	 * It is up to the client to make sure of this!!!
	 *
	 * @param g2 graphics context
	 */

	protected void paintClockHands(Graphics2D g2){
		Stroke oldStroke = g2.getStroke();
		g2.setStroke(hourStroke);

		// hour hand color is this: 68,36,153
		g2.setColor(new Color(4 + 64 , 24 + 12 , 153));

		Point2D []pts = computeHandSegment(hourAngle);
		g2.drawLine((int)pts[0].getX(), (int)pts[0].getY(), (int)pts[1].getX(), (int)pts[1].getY());

		// minute hand color is same as hour hand.
		g2.setStroke(minuteStroke);

		pts = computeHandSegment(minuteAngle);
		g2.drawLine((int)pts[0].getX(), (int)pts[0].getY(), (int)pts[1].getX(), (int)pts[1].getY());

		// Only the stroke is restored. The caller's color stays at the hand color.
		g2.setStroke(oldStroke);
	}

	/*
	 * Computes a line segment for the clock hands.
	 *
	 * @param angle clock hand angle
	 *
	 * @return line segment
	 */

	protected Point2D[] computeHandSegment(double angle){
		double cx = topLeftCorner.getX() + (clockWidth/2d);
		double cy = topLeftCorner.getY() + (clockHeight/2d);
		double radian = Math.toRadians(angle);

		// the hand starts at 40% of the radius.

		double len = (clockWidth/2d)*.40d;

		double sx = cx + len*Math.cos(radian);
		double sy = cy + len*Math.sin(radian);

		len = (clockWidth/2d) - 1.5d;
		double ex = cx + len*Math.cos(radian);
		double ey = cy + len*Math.sin(radian);

		return new Point2D[] {  new Point2D.Double(sx,sy),
								new Point2D.Double(ex,ey) };
	}

	/**
	 * Sets the clock dimensions.
	 *
	 * @param width clock width
	 * @param height clock height
	 */
	public void setClockSize(int width , int height){
		clockWidth = width;
		clockHeight = height;
	}

	/**
	 * Sets the minute hand speed
	 *
	 * @param seconds seconds per full revolution
	 */

	public void setMinuteHandSpeed(double seconds){
	    minuteHandSpeed = seconds;
	}

	/**
	 * Gets the minute hand speed
	 *
	 * @return minute speed
	 */

	public double getMinuteHandSpeed(){
	    return minuteHandSpeed;
	}

	/**
	 * Sets the hour hand speed
	 *
	 * @param seconds seconds per full revolution
	 */

	public void setHourHandSpeed(double seconds){
	    hourHandSpeed = seconds;
	}

	/**
	 * Gets the hour hand speed
	 *
	 * @return hour speed
	 */

	public double getHourHandSpeed(){
	    return hourHandSpeed;
	}

	/**
	 * Sets the top left corner
	 */

	public void setTopLeftCorner(Point2D topLeftCorner) {
		this.topLeftCorner = topLeftCorner;
	}

	/**
	 * Gets the top left corner
	 *
	 * @return top left corner
	 */

	public Point2D getTopLeftCorner() {
		return topLeftCorner;
	}

	/**
	 * Gets the clock's rendered height in pixels.
	 *
	 * @return height
	 */

	public int getClockHeight() {
		return clockHeight;
	}

	/**
	 * Gets the clock's rendered width in pixels.
	 *
	 * @return width
	 */

	public int getClockWidth() {
		return clockWidth;
	}
}
