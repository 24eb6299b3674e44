/*
 * Runs a login state machine as an Observable and passes the new State to observers on each
 * change. login, cancelLogin and logout move to a DOING state only from the expected state, then
 * finish on a new thread using isLoggedIn, isLoginCancelled or isLoggedOut, which here always
 * return true and can be overridden. initialize must come first, because the state starts at
 * ST_UNKNOWN and login needs ST_LOGOUT.
 */
package com.galsario.remote.progress;

import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class STLoginState extends Observable {
	
	public enum State {
		ST_UNKNOWN,
		ST_LOGIN,
		ST_LOGOUT,
		ST_DOING_LOGIN,
		ST_DOING_CANCEL,
		ST_DOING_LOGOUT
	}
	
	private final Logger logger = LoggerFactory.getLogger("ST-Main");
	private State state = State.ST_UNKNOWN;

	// FSM
	
	public void initialize() {
		logger.trace("STLoginState::doInit");
		transition(State.ST_UNKNOWN, State.ST_LOGOUT);
	}

	public void login() {
		logger.trace("STLoginState::doLogin");
		// login only if logged out
		if (transition(State.ST_LOGOUT, State.ST_DOING_LOGIN)) {

			// let thread to simulate the login for now
			(new Thread(new Runnable() {
				public void run() {
					// For example, ST_DOING_LOGIN becomes ST_LOGIN when isLoggedIn returns true;
					// if cancelLogin has already moved the state on, this transition does nothing.
					transition(State.ST_DOING_LOGIN, isLoggedIn() ? State.ST_LOGIN : State.ST_LOGOUT);
				}
			})).start();
		}
	}

	public void cancelLogin() {
		logger.trace("STLoginState::doCancel");
		if (transition(State.ST_DOING_LOGIN, State.ST_DOING_CANCEL)) {
			
			// let thread to simulate the cancel login
			(new Thread(new Runnable() {
				public void run() {
					if (isLoginCancelled()) {
						setState(State.ST_LOGOUT);
					}
				}
			})).start();
		}
	}

	public void logout() {
		logger.trace("STLoginState::doLogout");
		if (transition(State.ST_LOGIN, State.ST_DOING_LOGOUT)) {

			// let thread to simulate the logout
			(new Thread(new Runnable() {
				public void run() {
					setState(isLoggedOut() ? State.ST_LOGOUT : State.ST_LOGIN);
				}
			})).start();
		}
	}
	
	// protected
	
	protected boolean isLoggedIn() {
		return true;
	}
	
	protected boolean isLoggedOut() {
		return true;
	}
	
	protected boolean isLoginCancelled() {
		return true;
	}
	
	// State
	
	public synchronized State getState() {
		return state;
	}
	
	public synchronized boolean isState(State cmpState) {
		return state.equals(cmpState);
	}
	
	/**
	 * Setting the current value again notifies no one, and setChanged is required because
	 * notifyObservers sends nothing without it.
	 */
	private synchronized void setState(State newState) {
		if (!state.equals(newState)) {
			state = newState;
			setChanged();
			notifyObservers(state);
		}
	}

	/**
	 * The check and the set happen under one lock, so when several callers race from the same
	 * fromState only the first one succeeds.
	 */
	private synchronized boolean transition(State fromState, State toState) {
		if (!state.equals(fromState)) {
			return false;
		}
		setState(toState);
		return true;
	}

}
