/*
 * Keeps in-app message JSON objects in two lists, due and waiting, all guarded by the handler's
 * own lock. setIAM replaces both lists from a server answer. logEvent posts the event name to the
 * worker handler given to prepareHandler, and handleRequest later moves matching waiting messages
 * to due. checkIAM and disableAction read and trim the lists from any thread. prepareHandler must
 * run before logEvent, which uses the handler without a null check.
 */
package com.veldavik.sdk;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the in-app messages of the last getIAM answer. A message without a condition is due at
 * once; one whose "condition" names an event becomes due when that event is tracked. Events are
 * handled on SDKServer's worker thread, after any getIAM answer queued before them.
 */
public class IAMHandler {
	protected static final String TAG = "IAMHandler";

	protected static void LogD(String msg) {
		Util.LogD(msg, TAG);
	}

	private static final int BASE_ADDRESS = 96990;
	/**
	 * The only message id handleRequest acts on; any other id is ignored.
	 */
	private static final int LOGEVENT = BASE_ADDRESS + 1;

	private Handler mWorkerHandler;
	/** Messages waiting for their condition */
	private final List<JSONObject> mWaiting = new ArrayList<JSONObject>();
	private final List<JSONObject> mDue = new ArrayList<JSONObject>();

	public void prepareHandler(Handler workerHandler) {
		mWorkerHandler = workerHandler;
	}

	public void handleRequest(int msgid, Object msgobj) {
		if (msgid == LOGEVENT) {
			handleLogEvent((String) msgobj);
		}
	}

	/**
	 * Takes the "msgs" of a getIAM result in place of the messages held so far.
	 */
	public synchronized void setIAM(JSONObject result) throws JSONException {
		mWaiting.clear();
		mDue.clear();
		JSONArray msgs = result.getJSONArray(Constants.SDK_RESPONSE_KEY_IAM_MSGS);
		for (int i = 0; i < msgs.length(); ++i) {
			JSONObject msg = msgs.getJSONObject(i);
			// optString gives "" when the key is missing, so a message without a condition and one
			// with an empty condition are both due at once.
			if (msg.optString(Constants.SDK_RESPONSE_KEY_MSG_CONDITION).isEmpty())
				mDue.add(msg);
			else
				mWaiting.add(msg);
		}
		LogD("IAM set: " + mDue.size() + " due, " + mWaiting.size() + " waiting");
	}

	public void logEvent(String eventName, Map<String, String> parameters) {
		Message msg = mWorkerHandler.obtainMessage(LOGEVENT, eventName);
		msg.sendToTarget();
	}

	private synchronized void handleLogEvent(String eventName) {
		Iterator<JSONObject> itor = mWaiting.iterator();
		while (itor.hasNext()) {
			JSONObject msg = itor.next();
			// Every waiting message whose condition equals the event moves to due, so one event
			// can release several messages; removing through the iterator keeps the walk valid.
			if (eventName.equals(msg.optString(Constants.SDK_RESPONSE_KEY_MSG_CONDITION))) {
				LogD("IAM " + msg.optString(Constants.SDK_RESPONSE_KEY_MSG_SERIAL) + " is due by " + eventName);
				itor.remove();
				mDue.add(msg);
			}
		}
	}

	/**
	 * The due messages as a JSON array string, "[]" for none.
	 */
	public synchronized String checkIAM() {
		// Due messages are serialized in the order they became due: those without a condition in
		// server order, then the ones released by events.
		return new JSONArray(mDue).toString();
	}

	/**
	 * Removes every message with that serial from both lists; this is local only, and a later
	 * setIAM restores whatever the server sends.
	 */
	public synchronized void disableAction(String serial) {
		dropSerial(mDue, serial);
		dropSerial(mWaiting, serial);
	}

	private static void dropSerial(List<JSONObject> msgs, String serial) {
		Iterator<JSONObject> itor = msgs.iterator();
		while (itor.hasNext()) {
			// A message without a serial reads as "", so only an empty serial matches it.
			if (itor.next().optString(Constants.SDK_RESPONSE_KEY_MSG_SERIAL).equals(serial))
				itor.remove();
		}
	}
}
