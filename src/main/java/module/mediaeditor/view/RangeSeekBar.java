/*
 * Draws a horizontal range selector with a minimum thumb, a maximum thumb and an optional seek
 * thumb, and lets the user drag them. Each Thumb keeps both a scale value and an x pixel position;
 * setting either one recomputes the other through pixelToScale or scaleToPixel, notifies the
 * listener and invalidates the view. The pixel bounds exist only after onSizeChanged, which maps
 * the stored values onto the current width. onTouchEvent picks a thumb on down, clamps it between
 * its neighbours while moving and releases it on up or cancel. onDraw then paints the gutter, the
 * selected range and the thumbs from the current positions.
 */
package module.mediaeditor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zenrinex.madv.R;

/**
 * Values live on a scale range (0 to 100 unless attributes give other bounds) and are mapped
 * linearly onto the pixel span that lies inside the padding and the two outer thumb widths.
 */
public class RangeSeekBar extends View {
	
	private static final String TAG = RangeSeekBar.class.getSimpleName();
	
	/**
	 * fromUser is true when a change comes through Thumb.setPosition during a drag, and false when
	 * it comes through Thumb.setValue from code or from layout. onStartTouch and onStopTouch
	 * bracket a drag and fire only when a thumb was hit on down.
	 */
	public interface RangeSeekBarListener {
		void onMinChanged(RangeSeekBar rangeSeekBar, float minValue, boolean fromUser);
		void onMaxChanged(RangeSeekBar rangeSeekBar, float maxValue, boolean fromUser);
		void onSeekChanged(RangeSeekBar rangeSeekBar, float seekValue, boolean fromUser);
		void onStartTouch(RangeSeekBar rangeSeekBar);
		void onStopTouch(RangeSeekBar rangeSeekBar);
	}
	
	/**
	 * Holds one thumb's drawable, type constant, scale value and pixel position. The setters keep
	 * value and position in step, while the outer class's direct writes to value or position skip
	 * that sync and the listener.
	 */
	public class Thumb {
		private Drawable drawable;
		private int type = 0;
		private float value = 0;
		private float position = 0;
		
		public Thumb(Drawable drawable, int type) {
			// newDrawable builds a separate Drawable instance from the shared constant state, so
			// pressed state set on one thumb does not appear on another thumb built from the same
			// resource.
			this.drawable = drawable.getConstantState().newDrawable();
			this.type = type;
		}
		
		public Drawable getDrawable() {
			return drawable;
		}

		public void setDrawable(Drawable drawable) {
			this.drawable = drawable;
		}

		public float getPosition() {
			return position;
		}

		/**
		 * Drag path: the value is derived from the pixel. With a pixel span of 60..460 and a scale
		 * of 0..100, position 260 gives (260-60)*100/400+0 = 50. A type outside the three known
		 * ones notifies nothing, but the view still redraws.
		 */
		public void setPosition(float position) {
			this.position = position;
			value = pixelToScale(position);
			if (listener != null) {
				switch (type) {
					case MIN_THUMB_TYPE: {
						listener.onMinChanged(RangeSeekBar.this, value, true);
						break;
					}
					case MAX_THUMB_TYPE: {
						listener.onMaxChanged(RangeSeekBar.this, value, true);
						break;
					}
					case SEEK_THUMB_TYPE: {
						listener.onSeekChanged(RangeSeekBar.this, value, true);
						break;
					}
					default: {
						break;
					}
				}
			}
			invalidate();
		}

		public float getValue() {
			return value;
		}

		/**
		 * Code and layout path: the position is derived from the value, so value 25 over the same
		 * spans gives 25*400/100+60 = 160. The listener is told fromUser false.
		 */
		public void setValue(float value) {
			this.value = value;
			position = scaleToPixel(value);
			if (listener != null) {
				switch (type) {
					case MIN_THUMB_TYPE: {
						listener.onMinChanged(RangeSeekBar.this, this.value, false);
						break;
					}
					case MAX_THUMB_TYPE: {
						listener.onMaxChanged(RangeSeekBar.this, this.value, false);
						break;
					}
					case SEEK_THUMB_TYPE: {
						listener.onSeekChanged(RangeSeekBar.this, this.value, false);
						break;
					}
					default: {
						break;
					}
				}
			}
			invalidate();
		}
	}
		
	/**
	 * Type constants select which listener callback a Thumb fires in its setters.
	 */
	private static final int UNKNOWN_THUMB_TYPE = 0;
	private static final int MIN_THUMB_TYPE = 1;
	private static final int MAX_THUMB_TYPE = 2;
	private static final int SEEK_THUMB_TYPE = 3;
	
	/**
	 * Fallback thumb sizes in pixels, used when no dimension attribute is given.
	 */
	private static final int DEFAULT_SEEK_THUMB_WIDTH = 50;
	private static final int DEFAULT_SEEK_THUMB_HEIGHT = 50;
	private static final int DEFAULT_THUMB_WIDTH = 50;
	private static final int DEFAULT_THUMB_HEIGHT = 50;
	
	private RangeSeekBarListener listener;
	
	private Drawable unselectedDrawable;
	private Drawable selectedDrawable;
	private Drawable minThumbDrawable;
	private Drawable maxThumbDrawable;
	private Drawable seekThumbDrawable;
	
	private Thumb minThumb;
	private Thumb maxThumb;
	private Thumb seekThumb;
	/**
	 * Non-null only between an ACTION_DOWN that hit a thumb and the following ACTION_UP or
	 * ACTION_CANCEL. Moves are ignored while it is null.
	 */
	private Thumb currentThumb = null;
	
	/**
	 * Pixel span for the thumb positions, set in onSizeChanged. Both mapping methods divide by its
	 * width and by the scale span.
	 */
	private float pixelRangeMin;
	private float pixelRangeMax;
	private float scaleRangeMin;
	private float scaleRangeMax;
	private float minDefaultValue;
	private float maxDefaultValue;
	private float seekDefaultValue;
	/**
	 * Overwritten on each ACTION_DOWN that hits a thumb; they bound the dragged thumb during
	 * ACTION_MOVE.
	 */
	private float lowLimit = pixelRangeMin;
	private float highLimit = pixelRangeMax;
	private float minThumbWidth;
	private float minThumbHeight;
	private float maxThumbWidth;
	private float maxThumbHeight;
	private float seekThumbWidth;
	private float seekThumbHeight;
	/**
	 * True until the first onSizeChanged, which then reports the initial values through the
	 * setters.
	 */
	private boolean firstRun;
	private boolean isSeekShow;
	
    public RangeSeekBar(Context context) {
    	super(context);		
    	initDefaults();
    }
    
    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        initDefaults();
        // Attributes are read by index into the styleable array, and each getter's second argument
        // is the default used when the attribute is absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeSeekBar);
        scaleRangeMin = a.getFloat(0, 0);
        scaleRangeMax = a.getFloat(1, 100);
        minDefaultValue = a.getFloat(2, 0);
        maxDefaultValue = a.getFloat(3, 100);
        seekDefaultValue = a.getFloat(4, 0);
        // The seek default is forced inside the min and max defaults, e.g. min 10, max 90 and seek
        // 0 give seek 10.
        if (seekDefaultValue < minDefaultValue) {
        	seekDefaultValue = minDefaultValue;
        }
        if (seekDefaultValue > maxDefaultValue) {
        	seekDefaultValue = maxDefaultValue;
        }
        // Written straight to the fields, so no listener fires and no position is computed until
        // onSizeChanged.
        minThumb.value = minDefaultValue;
        maxThumb.value = maxDefaultValue;
        seekThumb.value = seekDefaultValue;
        Drawable thumbDrawable = a.getDrawable(5);
        if (thumbDrawable != null) {
        	minThumbDrawable = thumbDrawable;
        	minThumb.setDrawable(minThumbDrawable);
        }
        thumbDrawable = a.getDrawable(6);
        if (thumbDrawable != null) {
        	maxThumbDrawable = thumbDrawable;
        	maxThumb.setDrawable(maxThumbDrawable);
        }
        thumbDrawable = a.getDrawable(7);
        if (thumbDrawable != null) {
        	seekThumbDrawable = thumbDrawable;
        	seekThumb.setDrawable(seekThumbDrawable);
        }
        Drawable selectedDrawable = a.getDrawable(9);
        if (selectedDrawable != null) {
        	this.selectedDrawable = selectedDrawable;
        }
        Drawable unselectedDrawable = a.getDrawable(8);
        if (unselectedDrawable != null) {
        	this.unselectedDrawable = unselectedDrawable;
        }
        // Thumb sizes drive the pixel span, the hit zones and the draw bounds, so changing them
        // shifts all three.
        minThumbWidth = a.getDimension(10, DEFAULT_THUMB_WIDTH);
        minThumbHeight = a.getDimension(11, DEFAULT_THUMB_HEIGHT);
        maxThumbWidth = a.getDimension(12, DEFAULT_THUMB_WIDTH);
        maxThumbHeight = a.getDimension(13, DEFAULT_THUMB_HEIGHT);
        seekThumbWidth = a.getDimension(14,DEFAULT_SEEK_THUMB_WIDTH);
        seekThumbHeight = a.getDimension(15,DEFAULT_SEEK_THUMB_HEIGHT);
        isSeekShow = a.getBoolean(16, false);
        a.recycle();
        }
    
    /**
     * Runs first in both constructors so every field has a value even without XML attributes. The
     * two-argument constructor then overrides these values from attributes.
     */
    private void initDefaults() {
    	scaleRangeMin = 0;
        scaleRangeMax = 100;
        minThumbWidth = DEFAULT_THUMB_WIDTH;
        minThumbHeight = DEFAULT_THUMB_HEIGHT;
        maxThumbWidth = DEFAULT_THUMB_WIDTH;
        maxThumbHeight = DEFAULT_THUMB_HEIGHT;
        seekThumbWidth = DEFAULT_THUMB_WIDTH;
        seekThumbHeight = DEFAULT_THUMB_HEIGHT;
        // Focusable in touch mode lets the view take focus on touch, which feeds the focused state
        // into drawableStateChanged.
        setFocusable(true);
        setFocusableInTouchMode(true);
        minThumbDrawable = getResources().getDrawable(R.drawable.range_seekbar_min_thumb);
        maxThumbDrawable = getResources().getDrawable(R.drawable.range_seekbar_max_thumb);
        seekThumbDrawable = getResources().getDrawable(R.drawable.range_seekbar_seek_thumb);
        minThumb = new Thumb(minThumbDrawable, MIN_THUMB_TYPE);
        maxThumb = new Thumb(maxThumbDrawable, MAX_THUMB_TYPE);
        seekThumb = new Thumb(seekThumbDrawable, SEEK_THUMB_TYPE);
        firstRun = true;
        isSeekShow = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Replaces the size set by super with the padding-aware measurements below.
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The min thumb is drawn left of its position and the max thumb right of it, so the span
        // is inset by their widths. For example, width 520 with 10 px padding on each side and 50
        // px thumbs gives 60..460.
        pixelRangeMin = getPaddingLeft() + minThumbWidth;
        pixelRangeMax = w - getPaddingRight() - maxThumbWidth;
        // The thumbs hold their default values from construction, so any setMinValue,
        // setMaxValue or setSeekValue made before first layout is kept and reported here. Later
        // resizes recompute the thumb positions from their stored values.
        if (firstRun) {
        	minThumb.setValue(minThumb.getValue());
        	maxThumb.setValue(maxThumb.getValue());
        	seekThumb.setValue(seekThumb.getValue());
        	firstRun = false;
        } else {
        	minThumb.position = scaleToPixel(minThumb.getValue());
        	maxThumb.position = scaleToPixel(maxThumb.getValue());
        	seekThumb.position = scaleToPixel(seekThumb.getValue());
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) { 	

    	super.onDraw(canvas);
    	// Order matters: later draws cover earlier ones, so the thumbs sit on top of the range and
    	// gutter.
    	drawGutter(canvas);
    	drawRange(canvas);
    	drawThumbs(canvas);
    }
    
    /**
     * Uses one unselected drawable twice with different bounds: from the inner left edge to the
     * min thumb, and from the max thumb to the inner right edge.
     */
    private void drawGutter(Canvas canvas) {
    	if (unselectedDrawable == null) {
    		return;
    	}
    	int minLeft = getPaddingLeft() + (int) minThumbWidth;
    	int minTop = getPaddingTop();
    	int minRight = (int) minThumb.position;
    	int minBottom = getMeasuredHeight() - getPaddingBottom();
    	unselectedDrawable.setBounds(minLeft, minTop, minRight, minBottom);
    	unselectedDrawable.draw(canvas);
    	
    	int maxLeft = (int) maxThumb.position;
    	int maxTop = getPaddingTop();
    	int maxRight = getMeasuredWidth() - getPaddingRight() - (int) maxThumbWidth;
    	int maxBottom = getMeasuredHeight() - getPaddingBottom();
    	unselectedDrawable.setBounds(maxLeft, maxTop, maxRight, maxBottom);
    	unselectedDrawable.draw(canvas);
    }
    
    /**
     * Fills between the two thumb positions, which are also the inner edges of both thumbs.
     */
    private void drawRange(Canvas canvas) {
    	if (selectedDrawable == null) {
    		return;
    	}
    	int selectedLeft = (int) minThumb.position;
    	int selectedTop = getPaddingTop();
    	int selectedRight = (int) maxThumb.position;
    	int selectedBottom = getMeasuredHeight() - getPaddingBottom();
    	selectedDrawable.setBounds(selectedLeft, selectedTop, selectedRight, selectedBottom);
    	selectedDrawable.draw(canvas);
    }
    
    private void drawThumbs(Canvas canvas) {
    	int left;
    	int top;
    	int right;
    	int bottom;
    	
    	// The min thumb ends at its position, so it lies outside the selected range on the left.
    	left = (int) (minThumb.position - minThumbWidth);
    	top = getPaddingTop();
    	right = (int) minThumb.position;
    	bottom = getMeasuredHeight() - getPaddingBottom();
    	if (minThumb.getDrawable() != null) {
    		minThumb.getDrawable().setBounds(left, top, right, bottom);
    		minThumb.getDrawable().draw(canvas);
    	}
    	
    	// The max thumb starts at its position, lying outside the range on the right.
    	left = (int) maxThumb.position;
    	top = getPaddingTop();
    	right = (int) (maxThumb.position + maxThumbWidth);
    	bottom = getMeasuredHeight() - getPaddingBottom();
    	if (maxThumb.getDrawable() != null) {
    		maxThumb.getDrawable().setBounds(left, top, right, bottom);
    		maxThumb.getDrawable().draw(canvas);
    	}
    	
    	if (isSeekShow) {
    		// The seek thumb is centred on its position and spans the full view height, ignoring
    		// vertical padding.
    		left = (int) (seekThumb.position - seekThumbWidth / 2);
    		top = 0;
    		right = (int) (seekThumb.position + seekThumbWidth / 2);
    		bottom = getMeasuredHeight();
    		if (seekThumb.getDrawable() != null) {
    			seekThumb.getDrawable().setBounds(left, top, right, bottom);
    			seekThumb.getDrawable().draw(canvas);
    		}
    	}
    }
    
    @Override
    protected void drawableStateChanged() {
    	super.drawableStateChanged();

    	// Pushes the view's current state (enabled, focused, pressed) to every held drawable so
    	// that state-list drawables pick the matching image.
    	int[] state = getDrawableState();
    	if(unselectedDrawable != null) {
    		unselectedDrawable.setState(state);
    	}
    	if(selectedDrawable != null) {
    		selectedDrawable.setState(state);
    	}
    	if (minThumbDrawable != null) {
    		minThumbDrawable.setState(state);
    	}
    	if (maxThumbDrawable != null) {
    		maxThumbDrawable.setState(state);
    	}
    	if (seekThumbDrawable != null) {
    		seekThumbDrawable.setState(state);
    	}
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Returning false while disabled lets the touch go to other views instead.
    	if(!isEnabled()) {
    		return false;
    	}
    	float touchX = event.getX();
    	switch (event.getAction()) {
    		case MotionEvent.ACTION_DOWN: {
    			// Pressed look applied only to the grabbed thumb's own drawable instance.
    			int[] pressedState = new int[] {android.R.attr.state_window_focused, android.R.attr.state_pressed};
    				// The hit tests run in order min, max, seek, so overlapping zones favour the
    				// min thumb. Each branch fixes drag limits: min moves between the span start
    				// and the max thumb, max between the min thumb and the span end, and seek
    				// between the two thumbs.
    				if (isTouchingMinThumb(touchX)) {
    					currentThumb = minThumb;
    					currentThumb.getDrawable().setState(pressedState);
    					lowLimit = pixelRangeMin;
    					highLimit = maxThumb.getPosition();
    				}
    				else if (isTouchingMaxThumb(touchX)) {
    					currentThumb = maxThumb;
    					currentThumb.getDrawable().setState(pressedState);
    					lowLimit = minThumb.getPosition();
    					highLimit = pixelRangeMax;
    				}
    				else if (isSeekShow() && isTouchingSeekThumb(touchX)) {
    					currentThumb = seekThumb;
    					seekThumb.getDrawable().setState(pressedState);
    					lowLimit = minThumb.getPosition();
    					highLimit = maxThumb.getPosition();
    				}
    				// onStartTouch fires only when some thumb was grabbed, pairing with
    				// onStopTouch below.
    				if (currentThumb != null && listener != null) {
    					listener.onStartTouch(this);
    				}
    				break;
    		}
    		case MotionEvent.ACTION_MOVE: {
    			if(currentThumb != null) {
    				// Clamps the finger to the limits captured on down. For example, dragging min
    				// past max stops it at max's position as it was at touch start.
    				if(touchX < lowLimit) {
    					currentThumb.setPosition(lowLimit);
    				}
    				else if(touchX > highLimit) {
    					currentThumb.setPosition(highLimit);
    				}
    				else {
    					currentThumb.setPosition(touchX);
    				}
    				// A moving outer thumb pushes the seek thumb along so the seek thumb stays
    				// between min and max. That push also reports a user seek change.
    				if (currentThumb == minThumb) {
    					if (currentThumb.getPosition() > seekThumb.getPosition()) {
    						seekThumb.setPosition(currentThumb.getPosition());
    					}
    				}
    				else if (currentThumb == maxThumb) {
    					if (currentThumb.getPosition() < seekThumb.getPosition()) {
    						seekThumb.setPosition(currentThumb.getPosition());
    					}
    				}
    			}
    			break;
    		}
    		case MotionEvent.ACTION_UP :
    		case MotionEvent.ACTION_CANCEL : {
    			if (currentThumb != null) {
    				// An empty state array returns the released drawable to its normal look.
    				int[] emptyState = new int[0];
    	    		currentThumb.getDrawable().setState(emptyState);
    	    		currentThumb = null;
    	    		if (listener != null) {
    	    			listener.onStopTouch(this);
    	    		}
    			}
    			break;
    		}
    		default:
    			break;
    	}
    	// Returning true for every event, even when no thumb was hit, keeps the rest of the
    	// gesture coming to this view.
    	return true;
    }
    
    /**
     * The hit zone covers the drawn min thumb plus 30 px of slack to its left. For example,
     * position 160 with a 50 px width accepts x in (80, 160), with both ends open.
     */
    private boolean isTouchingMinThumb(float touchX) {
    	float low = minThumb.getPosition() - minThumbWidth - 30;
    	float high = minThumb.getPosition();
    	return touchX > low && touchX < high;
    }
    
    /**
     * The hit zone mirrors the min case on the right: from the position to the width plus 30 px
     * beyond it.
     */
    private boolean isTouchingMaxThumb(float touchX) {
    	float low = maxThumb.getPosition();
    	float high = maxThumb.getPosition() + maxThumbWidth + 30;
    	return touchX > low && touchX < high;
    }
    
    /**
     * The seek thumb is hit within 20 px either side of its centre, with both ends open.
     */
    private boolean isTouchingSeekThumb(float touchX) {
    	float low = seekThumb.getPosition() - 20;
    	float high = seekThumb.getPosition() + 20;
    	return touchX > low && touchX < high;
    }
    
    /**
     * Linear map from the pixel span onto the scale span. If the span has zero width, the float
     * division yields an infinite or NaN value instead of throwing.
     */
    private float pixelToScale(float pixel) {
    	float pixelRange = pixelRangeMax - pixelRangeMin;
    	float scaleRange = scaleRangeMax - scaleRangeMin;
    	float value = (pixel - pixelRangeMin) * scaleRange / pixelRange + scaleRangeMin;
    	return value;
    }
    
    /**
     * Inverse of pixelToScale over the same spans, so a round trip gives back the input, apart
     * from float rounding.
     */
    private float scaleToPixel(float scale) {
    	float pixelRange = pixelRangeMax - pixelRangeMin;
    	float scaleRange = scaleRangeMax - scaleRangeMin;
    	float value = (scale - scaleRangeMin) * pixelRange / scaleRange + pixelRangeMin;
    	return value;
    }
    
    /**
     * EXACTLY takes the spec size. Otherwise padding is added to the spec size, and AT_MOST then
     * caps it back at the spec size, so only UNSPECIFIED can end larger than the spec.
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
        	result = specSize;
        }
        else {
        	result = specSize + getPaddingLeft() + getPaddingRight();
        	if (specMode == MeasureSpec.AT_MOST) {
        		result = Math.min(result, specSize);
        	}
        }
        return result;
    }

    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // With no constraint, the height defaults to 50 px.
        if (specMode == MeasureSpec.UNSPECIFIED) {
        	result = 50;
        }
        else if (specMode == MeasureSpec.EXACTLY) {
        	result = specSize;
        }
        else {
        	result = specSize + getPaddingTop() + getPaddingBottom();
        	if (specMode == MeasureSpec.AT_MOST) {
        		result = Math.min(result, specSize);
        	}
        }
    	return result;
    }
    
    /**
     * Only stores the flag. Drawing picks it up on the next redraw, and touch picks it up on the
     * next ACTION_DOWN.
     */
    public void setSeekShow(boolean isShow) {
    	isSeekShow = isShow;
    }
    
    public boolean isSeekShow() {
    	return isSeekShow;
    }
    
    /**
     * Reported with fromUser false. Unlike setSeekValue, there is no clamping here, so the value
     * may pass the max or leave the seek thumb outside the range.
     */
    public void setMinValue(float value) {
    	if (minThumb != null) {
    		minThumb.setValue(value);
    	}
    }
    
    public float getMinValue() {
    	// Falls back to the attribute default when the thumb is null.
    	return (minThumb != null) ? minThumb.getValue() : minDefaultValue;
    }
    
    public void setMaxValue(float value) {
    	if (maxThumb != null) {
    		maxThumb.setValue(value);
    	}
    }
    
    public float getMaxValue() {
    	return (maxThumb != null) ? maxThumb.getValue() : maxDefaultValue;
    }
    
    /**
     * Clamps to the current min and max values before storing, e.g. min 20, max 80 and a request
     * of 95 store 80.
     */
    public void setSeekValue(float value) {
    	if (seekThumb == null ||
    		minThumb == null ||
    		maxThumb == null) {
    		return;
    	}
    	
    	float minValue = minThumb.getValue();
    	float maxValue = maxThumb.getValue();
    	if (value < minValue) {
    		value = minValue;
    	}
    	if (value > maxValue) {
    		value = maxValue;
    	}
    	seekThumb.setValue(value);
    }
    
    public float getSeekValue() {
    	return (seekThumb != null) ? seekThumb.getValue() : seekDefaultValue;
	}
    
    /**
     * A null listener is allowed; every callback site checks for it.
     */
    public void setRangeChangeListener(RangeSeekBarListener listener) {
    	this.listener = listener;
    }
}
