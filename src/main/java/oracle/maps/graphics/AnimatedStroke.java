package oracle.maps.graphics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;
import java.awt.Stroke;

/**
 * The AnimatedStroke class implements the Stroke interface which
 * can be used to create animated strokes for Shape objects. In
 * simple terms consider this Stroke to be similar to the
 * BasicStroke stroke class with a few extra properties such as:
 *
 * o Speed : number of phase shift units per second.
 *
 * o Mode : indicates whether to decrement the phase-shift indefinitely,
 * or whether to reverse the phase shift (ping-pong effect) when the
 * phase reaches the 0/phaseMax value.
 */
 
public class AnimatedStroke implements Stroke
{
	public static final int MODE_ONEWAY = 0;
	public static final int MODE_TWOWAY = 1;

	private static final int DEFAULT_MODE= MODE_ONEWAY;
	private static final float[] DEFAULT_DASH = new float[] { 5,3 } ;
	/**
	 * This value is already per millisecond and matches a setSpeed(9) call.
	 */
	private static final float DEFAULT_SPEED = 0.009f;
	private static final float DEFAULT_WIDTH = 1f;
	private static final Color DEFAULT_COLOR = Color.black;

	private float width; // 1f
	private int cap; // BasicStroke.CAP_BUTT
	private int join; // BasicStroke.JOIN_BEVEL;
	private float miterLimit; // 1f
	private float[] dash; // new float[] { 5,3 } ;
	private float speed; // 0.009f

	// phase : ranges between [0..phaseMax] where phaseMax is the value of the
	// first value in the dash array. phase effectively acts as a phase shift.
	// TAke note phases cannot be negative.
	private float phase = 0.0f;
	private float dashSum;

	private int mode = DEFAULT_MODE;
	private Color color;
	private boolean backwardFlag = false;

	public AnimatedStroke(){
		initDefaults();
	}

	/**
	 * Constructs an animated stroke with the given color.
	 *
	 * @param c Stroke color
	 */

	public AnimatedStroke(Color c){
		initDefaults();
		this.color = c;
	}

	/**
	 * Constructs an animated stroke with the given color/speed.
	 *
	 * @param c Stroke color
	 */

	public AnimatedStroke(Color c , float speed){
		initDefaults();
		this.color = c;
		// Callers give units per second while update takes milliseconds, so the value is stored
		// per millisecond. For example, 9 becomes 0.009, which moves the phase 9 units over 1000
		// ms.
		this.speed = speed/1000.f;
	}

	private void initDefaults(){
		color = DEFAULT_COLOR;
		// The default array is assigned, not copied, so every instance on defaults refers to the
		// same array that getDash returns.
		dash = DEFAULT_DASH;
		speed = DEFAULT_SPEED;
		width = DEFAULT_WIDTH;
		cap = BasicStroke.CAP_BUTT;
		join = BasicStroke.JOIN_BEVEL;
		miterLimit = 1f;

		// Only the first two entries are summed here. With {5,3} the period is 8. setDash sums
		// every entry instead.
		dashSum = dash[0] + dash[1];
	}

	/**
	 * Sets the endcap type.
	 *
	 * @param cap type
	 */

	public void setCap(int cap){
		this.cap = cap;
	}

	/**
	 * Gets the endcap type
	 *
	 * @return endcap
	 */

	public int getCap(){
		return cap;
	}

	/**
	 * Gets the line stroke color
	 *
	 * @return stroke color
	 */

	public Color getColor(){
		return color;
	}
	/**
	 * Sets the line stroke color
	 *
	 * @param stroke color
	 */

	public void setColor(Color c){
		color = c;
	}

	/**
	 * Gets the current dash array
	 *
	 * @return dash array
	 */

	public float[] getDash() {
		return dash;
	}

	/**
	 * Sets the current dash array. The number of pixels that represent the
	 * dash arrays are of two-significance, in that they represent the number
	 * of pixels on *before* and *after* the dash. From that point on, the
	 * second dash will represent the number of pixels *off*, and the number
	 * of pixels after that will represent how many pixels on, and so forth.
	 *
	 * Note: the setDash method sums up the dash values and sets the *max phase*
	 * value (which is essentially the period)- the number of phases to dash
	 * before reseting phase changes (ala phase=0).
	 *
	 * @param dash dash array
	 */

	public void setDash(float[] dash) {
		this.dash = dash;

		// compute the dash sums again.
		dashSum = 0;
		// A null array throws here. An empty array leaves dashSum at 0.
		for (int i=0;i<dash.length;i++){
			dashSum += dash[i];
		}
	}

	/**
	 * Gets the join type.
	 *
	 * @return join type
	 */

	public int getJoin() {
		return join;
	}

	/**
	 * Sets the join type.
	 *
	 * @param join type
	 */

	public void setJoin(int join) {
		this.join = join;
	}

	/**
	 * Gets the miter limit
	 *
	 * @return miter limit
	 */

	public float getMiterLimit() {
		return miterLimit;
	}

	/**
	 * Sts the miter limit
	 *
	 * @param miter limit
	 */

	public void setMiterLimit(float miterLimit) {
		this.miterLimit = miterLimit;
	}

	/**
	 * Gets the animation speed. This is the amount of phase-shift 'changes'
	 * per second.
	 *
	 * @return animation speed
	 */

	public float getSpeed() {
		return speed;
	}

	/**
	 * Sets the animation speed.
	 * This is the amount of phase-shift 'changes' per _second_.
	 *
	 * @param animation speed
	 */

	public void setSpeed(float speed) {
		this.speed = speed/1000.f;
	}

	/**
	 * Gets the stroke width
	 *
	 * @return stroke width
	 */

	public float getWidth() {
		return width;
	}

	/**
	 * Sets the stroke width
	 *
	 * @param stroke width
	 */

	public void setWidth(float width) {
		this.width = width;
	}

	/**
	 * Gets the animation mode
	 *
	 * @return mode
	 */

	public int getMode() {
		return mode;
	}

	/**
	 * Sets the animation mode. Two animation modes are currently offered:
	 * MODE_ONEWAY or MODE_TWOWAY. The former forces to phase-shift to
	 * be altered in one direction indefinitely. The later causes the phase
	 * shift to reverse when phases reach 0 and the first dash value.
	 * Note- for a better understanding of phase please read the description
	 * for setDash.
	 *
	 * @param mode
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Updates the animated stroke.
	 *
	 * @param elapsedTime elapsed time in milliseconds
	 */

	public void update(long elapsedTime){
		// Neither branch changes backwardFlag in one-way mode. When the flag is false the phase
		// falls and jumps back to dashSum once it goes below 0. For example, with dashSum 8, phase
		// 0.5 and a step of 1 it becomes -0.5 and then 8. When the flag is true the phase rises
		// and wraps modulo dashSum.
		if (mode == MODE_ONEWAY){

			if (backwardFlag){
				phase += elapsedTime*speed;
				phase %= dashSum;
			}
			else{
				phase -= elapsedTime*speed;
				if (phase < 0){
					phase = dashSum;
				}
			}
		}
		else if (mode == MODE_TWOWAY){
			// The two-way mode bounces between 0 and the first dash length, not the full period.
			float dash1 = dash[0];

			if (backwardFlag){
				phase += elapsedTime*speed;
			}
			else{
				phase -= elapsedTime*speed;
			}

			// The phase is clamped, not reflected, and the direction flips. For example, with
			// dash[0] = 5, phase 4.8 plus 0.5 gives 5. The next update then decreases the phase.
			if (phase > dash1){
				phase = dash1;
				backwardFlag = false;
			}
			else if (phase < 0){
				phase = 0f;
				backwardFlag = true;
			}
		}
	}

	public float getPhase() {
		return phase;
	}

	/**
	 * Constructs the current animated stroke instance as a BasicStroke.
	 * In essence this creates a BasicStroke from this AnimatedStroke.
	 * Calling the getPhase method returns the current animation phase
	 * for the animated stroke.
	 *
	 * @return stroke to use
	 */

	public Stroke getStroke() {
		// A new BasicStroke is built on every call, so it carries the phase as of this call.
		// BasicStroke rejects a negative phase, and update keeps the phase at or above 0.
		return new BasicStroke(width,cap,join,miterLimit,dash,phase);
	}

	/**
	 * Creates a stroked shape for the given shape.
	 */

	public Shape createStrokedShape(Shape p) {
		// The outline uses the phase current at this call. Later updates do not change a shape
		// already returned.
		return getStroke().createStrokedShape(p);
	}

	public void setBackwardFlag(boolean backwardFlag) {
		this.backwardFlag = backwardFlag;
	}

	public boolean isBackwardFlag() {
		return backwardFlag;
	}
}
