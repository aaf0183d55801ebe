/*
 * Tracks one event's name, parameters and counted milliseconds as a serializable object. Time is
 * split into mElapsed, already counted, and the running piece since mStartTime. updateInterval
 * folds the running piece into mElapsed, onPause folds it and freezes counting, and onResume
 * starts a new piece. getParametersWithInterval reports mElapsed alone, so callers run
 * updateInterval first to include the running piece.
 */
package com.veldavik.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An event that counts the seconds between its begin and its end, saved to a ".timedEvent_" file
 * so it lasts across pauses and restarts. With stopOnPause the time while the app is paused is
 * not counted. The seconds counted are sent as "intervalSec".
 */
public class TimedEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mEventName;
	private HashMap<String, String> mParameters = new HashMap<String, String>();
	private boolean mStopOnPause;
	private boolean mPaused = false;
	/** Start of the part that is counting now, in ms */
	private long mStartTime;
	/** Time counted before mStartTime, in ms */
	private long mElapsed = 0;

	public TimedEvent(String eventName, Map<String, String> parameters, boolean stopOnPause) {
		mEventName = eventName;
		appendParameters(parameters);
		mStopOnPause = stopOnPause;
		mStartTime = System.currentTimeMillis();
	}

	/**
	 * Converts the older saved form, which always stopped on pause.
	 */
	public TimedEvent(TimedEventInfo info) {
		this(info.eventName, info.parameters, true);
		// this(...) set mStartTime to now; overwriting it with the saved start counts from the
		// original begin, so a start 40 s ago ends with intervalSec 40.
		mStartTime = info.startTime;
	}

	public String getEventName() {
		return mEventName;
	}

	public void appendParameters(Map<String, String> parameters) {
		if (parameters != null)
			mParameters.putAll(parameters);
	}

	/**
	 * Returns true when the event changed, that is when it stops counting.
	 */
	public boolean onPause() {
		// Returns false for events that count through pauses and for a second pause, so the span
		// before a pause is folded in only once.
		if (!mStopOnPause || mPaused)
			return false;
		updateInterval();
		mPaused = true;
		return true;
	}

	/**
	 * Returns true when the event changed, that is when it counts again.
	 */
	public boolean onResume() {
		if (!mPaused)
			return false;
		mPaused = false;
		// Restarting the piece here skips the paused span: 10 s counted, a 100 s pause, then 20 s
		// gives 30 s.
		mStartTime = System.currentTimeMillis();
		return true;
	}

	public void updateInterval() {
		if (mPaused)
			return;
		long now = System.currentTimeMillis();
		// Moving mStartTime to now lets repeated calls add each span exactly once.
		mElapsed += now - mStartTime;
		mStartTime = now;
	}

	public Map<String, String> getParametersWithInterval() {
		Map<String, String> rtn = new HashMap<String, String>(mParameters);
		// Counts whole seconds, truncated, so 1999 ms gives "1"; this key overwrites any caller
		// parameter with the same name.
		rtn.put(Constants.TRACK_KEY_TIMEDEVENT_INTERVAL, Long.toString(mElapsed / 1000));
		return rtn;
	}
}
