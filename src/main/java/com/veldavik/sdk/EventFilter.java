/*
 * Holds an event-name set and a mode flag, kept by Java serialization, which the single comparison
 * in doLetEventSend turns into a send-or-drop decision.
 */
package com.veldavik.sdk;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Decides which events are sent. A white list lets only its names through, a black list all but
 * its names, and no list lets every event through. Saved to ".eventFilter" by Analytics.
 */
public class EventFilter implements Serializable {
	private static final long serialVersionUID = 1L;

	private HashSet<String> mList = null;
	private boolean mWhiteList = false;

	public void setFilter(Set<String> list, boolean whiteList) {
		mList = new HashSet<String>(list);
		mWhiteList = whiteList;
	}

	/**
	 * Takes over the lists of another filter; null clears this one.
	 */
	public void setFilter(EventFilter filter) {
		// The other filter's set object is taken over rather than copied, so afterwards both
		// filters hold the same set.
		mList = filter != null ? filter.mList : null;
		mWhiteList = filter != null && filter.mWhiteList;
	}

	public boolean doLetEventSend(String eventName) {
		if (mList == null)
			return true;
		// An event is sent when its membership equals the mode. White list {"a"}: "a" gives
		// true==true and is sent, "b" gives false==true and is dropped. Black list {"a"}: "a"
		// gives true==false and is dropped, "b" gives false==false and is sent.
		return mList.contains(eventName) == mWhiteList;
	}
}
