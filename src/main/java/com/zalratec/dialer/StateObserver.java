/*
 * Callback for each engine state and its user-facing text; StateManager implements it and forwards
 * every state to one screen's observer.
 */
package com.zalratec.dialer;

import com.component.CkslibraryEnum;

/**
 * Gets each state that the engine reports, with the information for the user, if any.
 */
public interface StateObserver {
	void onState(CkslibraryEnum state, String info);
}
