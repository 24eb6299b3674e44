package com.galsario.remote.whiteboard;

/**
 * Tells the user about the annotation state of the session.
 */
public interface WBNotifyViewInterface {
	/** Drops a shown notification, as the local whiteboard takes over or goes away. */
	void refresh();

	/** Shows that someone else is annotating. */
	void showNotification(String who);
}
