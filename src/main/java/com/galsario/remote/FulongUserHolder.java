/*
 * Keeps one process-wide current user in a static field that every caller shares, with no
 * synchronization. updateNotification creates an empty user when none is set, so a notification is
 * always stored. clear, reset and discard all just null the field.
 */
package com.galsario.remote;

import com.galsario.remote.fulong.xml.FulongNotification;
import com.galsario.remote.fulong.xml.FulongXMLUser;

public final class FulongUserHolder {
	private static FulongXMLUser currentUser;
	public static void clear() {
		currentUser = null;
	}
	
	public static void reset() {
		clear();
	}
	
	public static void setUser(FulongXMLUser fulongUser) {
		currentUser = fulongUser;
	}
	public static FulongXMLUser getUser() {
		return currentUser;
	}
	
	public static void updateNotification(FulongNotification notification) {
		if (notification == null) return;			
		
		final FulongXMLUser user;
		if (currentUser != null) {
			user = currentUser;
		} else {
			user = new FulongXMLUser();
			currentUser = user;
		}
		
		user.setNotification(notification);
	}
	
	public static void discard() {
		clear();
	}
	
	public static boolean hasNotification() {
		return currentUser != null && currentUser.getNotification() != null;
	}

}
