package android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A SeekBar drawn and dragged vertically, minimum at the bottom. It lives in the android.widget
 * package so that layouts can name it by its bare tag. A drag reports onStartTrackingTouch,
 * onProgressChanged with fromUser TRUE and onStopTrackingTouch to its listener, as a SeekBar does.
 */
public class VerticalSeekBar extends SeekBar
{
	private OnSeekBarChangeListener listener;

	public VerticalSeekBar(Context context)
	{
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l)
	{
		listener = l;
		super.setOnSeekBarChangeListener(l);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// The horizontal bar is laid out along the height
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas c)
	{
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public synchronized void setProgress(int progress)
	{
		super.setProgress(progress);
		// SeekBar places the thumb along the width: place it again along the height
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!isEnabled())
			return false;

		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				setPressed(true);
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
				if (listener != null)
					listener.onStartTrackingTouch(this);
				trackTouch(event);
				break;
			case MotionEvent.ACTION_MOVE:
				trackTouch(event);
				break;
			case MotionEvent.ACTION_UP:
				trackTouch(event);
				// fall through
			case MotionEvent.ACTION_CANCEL:
				setPressed(false);
				if (listener != null)
					listener.onStopTrackingTouch(this);
				break;
		}
		return true;
	}

	/**
	 * Set the progress from the touch position, the bottom (left padding) being 0 and the top the maximum.
	 */
	private void trackTouch(MotionEvent event)
	{
		int available = getHeight() - getPaddingLeft() - getPaddingRight();
		float scale = available > 0 ? (getHeight() - getPaddingLeft() - event.getY()) / available : 0;
		int progress = Math.round(Math.max(0, Math.min(1, scale)) * getMax());
		if (progress != getProgress())
		{
			// Only the listener call below reports this change, as made by the user
			super.setOnSeekBarChangeListener(null);
			setProgress(progress);
			super.setOnSeekBarChangeListener(listener);
			if (listener != null)
				listener.onProgressChanged(this, progress, true);
		}
	}
}
