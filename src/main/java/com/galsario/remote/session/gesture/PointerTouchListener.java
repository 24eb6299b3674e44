/*
 * Forwards every touch pointer to the native layer as its own numbered contact, and keeps each
 * Android pointer id bound to a slot from 0 to 31 for as long as the finger stays down. A down
 * event claims a slot and sends code 16, a move resends code 16 for each slotted pointer, and an
 * up or a cancel sends code 17 and frees the slot. The listener consumes every event.
 */
package com.galsario.remote.session.gesture;

import android.view.MotionEvent;
import android.view.View;

import com.galsario.remote.JNILib;

import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PointerTouchListener implements View.OnTouchListener {
	private final static Logger LOG = LoggerFactory.getLogger("ST-View");
	/**
	 * Maps each pointer id to its slot, so the slots are the values. Freeing a slot on up lets the
	 * next finger reuse that number: if ids 0 and 2 hold slots 0 and 1 and id 0 lifts, a new id 3
	 * gets slot 0.
	 */
	private Hashtable<Integer,Integer> pointerSlots = new Hashtable<Integer,Integer>();
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int pointerIndex = event.getActionIndex();
		int pointerCount = event.getPointerCount();
		int pointerId;
		int slot;
		
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			pointerId = event.getPointerId(pointerIndex);
			if (!pointerSlots.containsKey(pointerId)) {
				// assign the first free slot (0-31) to the new pointer
				int i;
				for (i=0; i <32; i++) {
					// Hashtable.contains tests values, so this loop finds the lowest slot that no
					// pointer holds. When all 32 slots are taken, the pointer gets no slot and its
					// later events are ignored.
					if (!pointerSlots.contains(i)) {
						pointerSlots.put(pointerId, i);
						sendMouseEvent(event.getX(pointerIndex), event.getY(pointerIndex), 16, i);
						break;
					}
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			pointerIndex = event.getActionIndex();
			for (int i=0; i < pointerCount; i++) {
				pointerId = event.getPointerId(i);
				if (pointerSlots.containsKey(pointerId)) {
					slot = pointerSlots.get(pointerId);
					sendMouseEvent(event.getX(i), event.getY(i), 16, slot);
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			pointerIndex = event.getActionIndex();
			pointerId = event.getPointerId(pointerIndex);
			if (pointerSlots.containsKey(pointerId)) {
				slot = pointerSlots.get(pointerId);
				sendMouseEvent(event.getX(pointerIndex), event.getY(pointerIndex), 17, slot);
				pointerSlots.remove(pointerId);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			LOG.error("MetroOnGestureListener::onTouch CANCEL actionIndex:"+ event.getActionIndex()+
					" pointerId:"+ event.getPointerId(event.getActionIndex())+
					" pointerIndex:"+ event.findPointerIndex(event.getPointerId(event.getActionIndex()))
					);
			// Cancel releases every slotted pointer still in the event and then clears the map, so
			// no slot outlives the gesture.
			for (int i=0; i < pointerCount; i++) {
				pointerId = event.getPointerId(i);
				if (pointerSlots.containsKey(pointerId)) {
					slot = pointerSlots.get(pointerId);
					sendMouseEvent(event.getX(i), event.getY(i), 17, slot);
				}
			}
			pointerSlots.clear();
			break;
		}
		return true;
	}

	public void sendMouseEvent(float x, float y, int action, int pointerIndex) {
		JNILib.nativeSendMouseEvent(action, (int)x, (int)y, pointerIndex);
	}	
}
