/*
 * Wraps a map so every touch passing through it is reported to the hosting MapsActivity. A press
 * marks the screen as being touched. A release clears that mark and asks the activity to update
 * the map. Events are then forwarded to the children as usual.
 */
package com.zalderia.lib.taxiclick.custom;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.zalderia.lib.taxiclick.MapsActivity;

public class TouchableWrapper extends FrameLayout {
	
	private long firstTouched = 0;
	private static final long SCROLL_TIME = 100L;
	private UpdateMapAfterUserInterection updateMapAfterUserInterection;
	
	public TouchableWrapper(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}
	
	public TouchableWrapper(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
	}
	
	public TouchableWrapper(Context context) {
		super(context);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Log.i("TOUCH","ENTRA "+ev.getAction());
		// getContext() must be a MapsActivity or the casts throw ClassCastException. getAction()
		// is compared unmasked, so down and up events of additional fingers match neither case.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			firstTouched = SystemClock.uptimeMillis();
			((MapsActivity)getContext()).setTouchingScreen(true);
			break;
		case MotionEvent.ACTION_UP:
			((MapsActivity)getContext()).setTouchingScreen(false);
			((MapsActivity)getContext()).onUpdateMapAfterUserInterection();
			break;
		}
		// Passing the event on unchanged lets the wrapped map still handle the gesture.
		return super.dispatchTouchEvent(ev);
	}
	
	public interface UpdateMapAfterUserInterection {
		public void onUpdateMapAfterUserInterection();
	}
	
	public void setUpdateMapAfterUserInterection(UpdateMapAfterUserInterection mUpdateMapAfterUserInterection) {
		this.updateMapAfterUserInterection = mUpdateMapAfterUserInterection;
	}
}
