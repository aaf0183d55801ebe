/*
 * Serializable holder of an event name, its parameters and a start time, read only by
 * TimedEvent(TimedEventInfo); the fields are package-private for that constructor.
 */
package com.veldavik.sdk;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The older saved form of a timed event. Files that still hold it are converted to TimedEvent
 * when they are read.
 */
public class TimedEventInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	String eventName;
	HashMap<String, String> parameters;
	/** When the event began, in ms */
	long startTime;
}
