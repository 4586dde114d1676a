/*
 * Turns raw touch events on a view into click callbacks on the wrapped OnClickListener. A click
 * fires on release, on a move more than 300 ms after the down, on a second down on the same view
 * within a second, or after a delay on a cancel if the view has not moved. Per-gesture state lives
 * in view tags, while lastTouchView is shared by every view using this listener. Every event is
 * reported as consumed.
 */
package com.elvovia.ui;

import android.view.MotionEvent;
import android.view.View;

import com.androidquery.util.AQUtility;

public class SensitiveTouchListener implements View.OnTouchListener {

	// view tag keys
	private static final int TAG_EVENT_HANDLED = 1090453509;
	private static final int TAG_EVENT_CLICK_TIME = 1090453510;
	private static final int TAG_EVENT_LOC = 1090453511;

	/**
	 * Hash of the view that got the latest down, compared at the next down to spot a repeat touch;
	 * -1 before any down.
	 */
	private long lastTouchView = -1;

	private View.OnClickListener listener;

	public SensitiveTouchListener(View.OnClickListener listener) {

		this.listener = listener;

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		try{

			return handleTouch(v, event);

		}catch(Exception e){

			AQUtility.debug(e);
			// A failure is logged and the event still counts as consumed, so the touch is not
			// passed on.
			return true;

		}

	}

	private boolean handleTouch(final View v, MotionEvent event) {

		int action = event.getAction();

		long t1 = event.getDownTime();
		long t2 = event.getEventTime();

		Long handled = (Long) v.getTag(TAG_EVENT_HANDLED);

		// once a click has fired for this gesture, ignore the rest of it
		if(action != MotionEvent.ACTION_DOWN){

			if(handled != null){
				return true;
			}
		}

		// Read for every event so it can be compared with the location saved at down, telling
		// whether the view itself shifted, as in a scrolling list.
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		
		if(action == MotionEvent.ACTION_DOWN){

			// Clears the previous gesture's stamp so this gesture can click again.
			v.setTag(TAG_EVENT_HANDLED, null);
			
			Long lastTouch = (Long) v.getTag(TAG_EVENT_CLICK_TIME);
			
			// Saved only after the previous time was read into lastTouch, so the comparison uses
			// the earlier down.
			v.setTag(TAG_EVENT_CLICK_TIME, t2);
			
			if(lastTouch != null){
				
				int[] lastLoc = (int[]) v.getTag(TAG_EVENT_LOC);
				boolean lostTouch = false;
				if(lastLoc != null){
					int xd1 = Math.abs(loc[0] - lastLoc[0]);
					int xd2 = Math.abs(loc[1] - lastLoc[1]);
					// Example: a 150 px horizontal shift between the two downs stops the second
					// down from counting as a repeat.
					if(xd1 > 100 || xd2 > 100){
						lostTouch = true;
					}
				}
				
				long diff = t2 - lastTouch;
				long key = v.hashCode();
				
				// second touch on the same, unmoved view within a second
				if(!lostTouch && key == lastTouchView && diff < 1000){
					AQUtility.debug("double click");
					click(v, event);
				}
			}
			
			v.setTag(TAG_EVENT_LOC, loc);
			lastTouchView = v.hashCode();
			
		}else if(action == MotionEvent.ACTION_UP){
			
			click(v, event);
			
		}else if(action == MotionEvent.ACTION_MOVE){
			
			// Example: down at 1000 ms and move at 1350 ms gives 350 > 300, so it clicks, and the
			// handled stamp then swallows the later moves.
			if(t2 - t1 > 300){
				AQUtility.debug("long click");
				click(v, event);
			}
			
		}else if(action == MotionEvent.ACTION_CANCEL){
			
			int[] lastLoc = (int[]) v.getTag(TAG_EVENT_LOC);
			
			if(lastLoc != null){
				int dx = loc[0] - lastLoc[0];
				int dy = loc[1] - lastLoc[1];
				
				// view did not move since the down event, treat the cancel as a click
				if(dx == 0 && dy == 0){
					
					AQUtility.debug("cancel but click");
					
					// This path skips click(), so no handled stamp is set; the listener runs 100
					// ms later.
					AQUtility.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							
							if(listener != null){
								listener.onClick(v);
							}
						}
					}, 100);
					
				}
			}
			
		}
		
		return true;

	}

	private void click(View v, MotionEvent event) {

		v.setTag(TAG_EVENT_HANDLED, event.getEventTime());

		if(listener != null){
			listener.onClick(v);
		}
		
	}

}
