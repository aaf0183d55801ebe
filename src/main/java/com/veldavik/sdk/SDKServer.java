/*
 * Runs the SDK's HTTP calls to the server on a dedicated background looper thread. Public request
 * methods only enqueue a Message with one of the ids below on mWorkerHandler. The worker callback
 * hands every message to handleRequest and then to the IAMHandler. Each handle method builds a URL
 * from s_serverURL, an endpoint path and mkDefaultQueryString(), sends a GET or POST through
 * JSONParser, checks the result code, and posts the outcome to Callback through mResponseHandler.
 * The thread must be started and prepareHandler() called before any request method, because all of
 * them dereference mWorkerHandler.
 */
package com.veldavik.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKServer extends HandlerThread implements Constants {
	protected static final String TAG = "SDKServer";
	
	/**
	 * Static, so one value is shared by every instance; setServerURL overwrites it for all of
	 * them, including requests already queued but not yet built.
	 */
	public static String s_serverURL = "http://api-server.example:9999/api/v1/sdk/";
	
	protected static void LogE(String msg, Exception e) {
		Util.LogE(msg, e, TAG);
	}
	protected static void LogD(String msg) {
		Util.LogD(msg, TAG);
	}
	
	/**
	 * Message ids are BASE_ADDRESS plus 1 to 8, so INIT is 96971 and SETAPPLIST is 96978.
	 * handleRequest matches only these values, and any other id passes through it untouched.
	 */
	private static final int BASE_ADDRESS = 96970;
	private static final int INIT = BASE_ADDRESS + 1;
	private static final int GETCONFIG = BASE_ADDRESS + 2;
	private static final int GETIAM = BASE_ADDRESS + 3;
	private static final int DISABLEACTION = BASE_ADDRESS + 4;
	private static final int ENABLEACTION = BASE_ADDRESS + 5;
	private static final int SETPUSHSETTING = BASE_ADDRESS + 6;
	private static final int GETPUSHSETTING = BASE_ADDRESS + 7;
	private static final int SETAPPLIST = BASE_ADDRESS + 8;
	
	/**
	 * Appended to the query string as is, without the URL encoding the other query values get.
	 */
	protected String mGameLang = SDK_REQUEST_KEY_GAMELANG_NONE;
	
	/**
	 * Atomic references because callers write these from their own threads while the worker thread
	 * reads them. The constructor sets both to "", so the null checks in the request methods only
	 * fail after a setter is given null.
	 */
	private AtomicReference<String> user_identifier = new AtomicReference<String>();
	private AtomicReference<String> sub_user_identifier = new AtomicReference<String>();
	
	protected IAMHandler mIAM;
	public IAMHandler getIAMHandler() { return mIAM; }
	
	/**
	 * Handler whose thread runs every Callback method; results are posted here, never called
	 * directly from the worker.
	 */
	private Handler mResponseHandler;
	/**
	 * Bound to this thread's looper in prepareHandler(); it stays null until then.
	 */
	private Handler mWorkerHandler;
	
	private Callback mCallback;
	/**
	 * Receives results and errors on the thread of mResponseHandler. Push and action failures all
	 * arrive through onSDKServerFailed; only the app-list request reports through
	 * onSDKServerAppListFailed.
	 */
	public interface Callback {
		public void onSDKServerFailed(Exception e);
		public void onSDKServerGetIAMResponsed(JSONObject response);
		public void onSDKServerGetConfigResponsed(int config);
		public void onSDKServerGetPushSetting(JSONObject settings);
		public void onSDKServerAppListFailed(Exception e, Map<String,String> sets);
	}
	
	/**
	 * The "SDKServer" name is given to the HandlerThread. The IAMHandler is created here, but it
	 * only gets a handler in prepareHandler().
	 */
	public SDKServer(Handler responseHandler, Callback callback) {
		super("SDKServer");

		mResponseHandler = responseHandler;
		mCallback = callback;
		mIAM = new IAMHandler();
		
		user_identifier.set("");
		sub_user_identifier.set("");
	}
	
	public void setGameLanguage(String lang) {
		mGameLang = lang;
	}
	
	/**
	 * getLooper() needs the thread to be started, so call this after start(). The worker handler
	 * returns true, so every message counts as consumed once both handlers have seen it.
	 */
	protected void prepareHandler() {
		mWorkerHandler = new Handler(getLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				LogD("handleMessage on the WorkerThread.");
				handleRequest(msg.what, msg.obj);
				// The same message also goes to the IAMHandler, so its ids and those in
				// handleRequest must not overlap, or both would act on one message.
				mIAM.handleRequest(msg.what, msg.obj);
				return true;
			}
		});
		
		// The IAMHandler shares this worker handler, so its work runs serially on the same thread
		// as the server calls.
		mIAM.prepareHandler(mWorkerHandler);
	}
	
	public void setServerURL(String url) {
		s_serverURL = url + SDK_SERVER_API;
	}
	
	public void getConfig() {
		// Needs no user identifier, unlike the IAM, action and push-setting requests.
		Message msg = mWorkerHandler.obtainMessage(
				SDKServer.GETCONFIG, null);
		msg.sendToTarget();
	}

	public void getIAM() {
		// No warning is logged when this check fails, unlike the other guarded requests.
		if (user_identifier.get() != null) {
			Message msg = mWorkerHandler.obtainMessage(
					SDKServer.GETIAM, null);
			msg.sendToTarget();
		}
	}
	
	/**
	 * The identifier is stored before the request is queued, so the worker thread reads the new
	 * value when it builds the URL.
	 */
	public void getIAM(String customer_identifier) {
		setUserID(customer_identifier);
		getIAM();
	}
	
	public void setUserID(String identifier) {
		user_identifier.set(identifier);
	}
	
	public void setSubUserID(String identifier) {
		sub_user_identifier.set(identifier);
	}
	
	public void disableAction(String serial) {
		if (user_identifier.get() != null) {
			// The IAMHandler is updated locally before the server request is queued, so a later
			// server failure does not revert that local change.
			mIAM.disableAction(serial);
			
			Message msg = mWorkerHandler.obtainMessage(
					SDKServer.DISABLEACTION, serial);
			msg.sendToTarget();
		} else {
			LogD("setUserID should be called first.");
		}
	}
	
	public void enableAction(String serial) {
		// enableAction has no local IAMHandler counterpart; only the server is told.
		if (user_identifier.get() != null) {
			Message msg = mWorkerHandler.obtainMessage(
					SDKServer.ENABLEACTION, serial);
			msg.sendToTarget();
		} else {
			LogD("setUserID should be called first.");
		}
	}
	
	public void getServerPushSetting() {
		if (user_identifier.get() != null) {
			Message msg = mWorkerHandler.obtainMessage(
					SDKServer.GETPUSHSETTING, null);
			msg.sendToTarget();
		} else {
			LogD("setUserID should be called first.");
		}
	}
	
	public void setServerPushSetting(Map<String,String> sets) {
		if (user_identifier.get() != null) {
			Message msg = mWorkerHandler.obtainMessage(
					SDKServer.SETPUSHSETTING, sets);
			msg.sendToTarget();
		} else {
			LogD("setUserID should be called first.");
		}
	}
	
	public void setAppList(Map<String,String> params) {
		// Queued without a user check; the map is later POSTed as the request body.
		Message msg = mWorkerHandler.obtainMessage(
				SDKServer.SETAPPLIST, params);
		msg.sendToTarget();
	}
	
	
	//-- private functions ---
	
	private void handleRequest(int msgid, final Object msgobj) {
		// Each case catches and drops every exception, so a failure that escapes a handle method
		// produces neither a log entry nor a callback. INIT only logs.
		switch(msgid) {
		case INIT:
		{
			try {
				LogD("handleMessage INIT on the SDKServer.");
				
			} catch (Exception e) {
				
			}
			break;
		}
		case GETCONFIG:
		{
			try {
				LogD("handleMessage GETCONFIG on the SDKServer.");
				
				handleGetConfig(msgobj);
			} catch (Exception e) {
				
			}
			break;
		}
		case GETIAM:
		{
			try {
				LogD("handleMessage GETIAM on the SDKServer.");
				
				handleGetIAM(msgobj);
			} catch (Exception e) {
				
			}
			break;
		}
		case DISABLEACTION:
		{
			try {
				LogD("handleMessage DISABLEACTION on the SDKServer.");
				
				handleDisableAction(msgobj);
			} catch (Exception e) {
				
			}
			break;
		}
		case ENABLEACTION:
		{
			try {
				LogD("handleMessage ENABLEACTION on the SDKServer.");
				
				handleEnableAction(msgobj);
			} catch (Exception e) {
				
			}
			break;
		}
		case SETPUSHSETTING:
		{
			try {
				LogD("handleMessage SETPUSHSETTING on the SDKServer.");
				
				handleSetPushSetting(msgobj);
			} catch (Exception e) {
				
			}
			break;
		}
		case GETPUSHSETTING:
		{
			try {
				LogD("handleMessage GETPUSHSETTING on the SDKServer.");
				
				handleGetPushSetting();
			} catch (Exception e) {
				
			}
			break;
		}
		case SETAPPLIST:
		{
			try {
				LogD("handleMessage SETAPPLIST on the SDKServer.");
				
				handleSetAppList(msgobj);
			} catch (Exception e) {
				
			}
			break;
		}
		}
	}
	
	/**
	 * GETs the push settings for the current user. On result code 0, the result object is posted
	 * to onSDKServerGetPushSetting.
	 */
	private void handleGetPushSetting() {
		JSONParser jParser = new JSONParser();
		String id;
		try {
			// If setUserID was given null, encode throws NullPointerException rather than
			// UnsupportedEncodingException. That escapes this method and is silently dropped by
			// handleRequest.
			id = URLEncoder.encode(user_identifier.get(), "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			LogD(e.getMessage());
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(e);
				}
			});
			return;
		}
		
		// The encoded id goes straight after the endpoint path. For example, user "a b" gives
		// s_serverURL + SDK_API_PUSHSETTING + "a+b" + "?" + query.
		String url = s_serverURL + SDK_API_PUSHSETTING+id+"?" + mkDefaultQueryString();
		try {
			JSONObject res = jParser.getJSONFromUrlGET(url);
			// A missing result-code field throws JSONException and is reported below. Any non-zero
			// code becomes a JSONException carrying the code and the server message.
			int responseCode = res.getInt(SDK_RESPONSE_KEY_RESCODE);
			if (responseCode != 0) {
				final String errMsg = "Server error code ["+responseCode+"] returned.\n msg:"+res.getString(SDK_RESPONSE_KEY_MESSAGE);
				LogD(errMsg);				
				
				mResponseHandler.post(new Runnable() {
					@Override
					public void run() {
						mCallback.onSDKServerFailed(new JSONException(errMsg));
					}
				});
			} else {
				final JSONObject settings = res.getJSONObject(SDK_RESPONSE_KEY_RESULT);
				mResponseHandler.post(new Runnable() {
					@Override
					public void run() {
						mCallback.onSDKServerGetPushSetting(settings);
					}
				});
			}
		} catch (final IOException e) {
			// All four catch branches post the same failure callback; they differ only in the log
			// text.
			LogE("Fail to connect SDK Server", e);
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(e);
				}
			});
		} catch (final JSONException e) {
			LogE("Invalid JSON responses.", e);
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(e);
				}
			});
		} catch (final IllegalStateException e) {
			LogE("IllegalStateException.", e);
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(e);
				}
			});
		} catch (final Exception e) {
			LogE("Unknown Exception.", e);
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(e);
				}
			});
		}
	}
	
	
	/**
	 * POSTs the given map with the default query and two device ids added. A null map is ignored.
	 * Success posts nothing, and every failure returns the same map to onSDKServerAppListFailed.
	 */
	private void handleSetAppList(Object msgobj) {
		if (msgobj == null) {
			return;
		}
		
		// Unchecked cast; a message object of another type fails here with ClassCastException,
		// which handleRequest swallows.
		final Map<String,String> setsjson = (Map<String,String>)msgobj;
		
		JSONParser jParser = new JSONParser();
		
		// The values from Analytics are appended without URL encoding, unlike the default query
		// values.
		String url = s_serverURL + SDK_API_SETAPPLIST+
				"?"+mkDefaultQueryString()+
				"&gadid="+Analytics.get_PlayAdId()+
				"&andid="+Analytics.get_AndroidId();
		try {
			// If getJSONFromUrlPOST returns null, res.getInt throws NullPointerException, which
			// the final catch reports.
			JSONObject res = jParser.getJSONFromUrlPOST(url, setsjson);
			int responseCode = res.getInt(SDK_RESPONSE_KEY_RESCODE);
			if (responseCode != 0) {
				final String errMsg = "Server error code ["+responseCode+"] returned.\n msg:"+res.getString(SDK_RESPONSE_KEY_MESSAGE);
				LogD(errMsg);				
				
				mResponseHandler.post(new Runnable() {
					@Override
					public void run() {
						mCallback.onSDKServerAppListFailed(new JSONException(errMsg),setsjson);
					}
				});
			}
		} catch (final IOException e) {
			LogE("Fail to connect SDK Server", e);
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerAppListFailed(e,setsjson);
				}
			});
		} catch (final JSONException e) {
			LogE("Invalid JSON responses.", e);
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerAppListFailed(e,setsjson);
				}
			});
		} catch (final IllegalStateException e) {
			LogE("IllegalStateException.", e);
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerAppListFailed(e,setsjson);
				}
			});
		} catch (final Exception e) {
			LogE("Unknown Exception.", e);
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerAppListFailed(e,setsjson);
				}
			});
		}
	}
	
	/**
	 * POSTs the map as the user's push settings to the same path that handleGetPushSetting reads.
	 * A null map is ignored, and a result code of 0 posts no callback.
	 */
	private void handleSetPushSetting(Object msgobj) {
		if (msgobj == null) {
			return;
		}
		
		final Map<String,String> setsjson = (Map<String,String>)msgobj;
		
		JSONParser jParser = new JSONParser();
		String id;
		try {
			id = URLEncoder.encode(user_identifier.get(), "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			LogD(e.getMessage());
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(e);
				}
			});
			return;
		}
		
		String url = s_serverURL + SDK_API_PUSHSETTING+id+"?" + mkDefaultQueryString();
		try {
			JSONObject res = jParser.getJSONFromUrlPOST(url, setsjson);
			int responseCode = res.getInt(SDK_RESPONSE_KEY_RESCODE);
			if (responseCode != 0) {
				final String errMsg = "Server error code ["+responseCode+"] returned.\n msg:"+res.getString(SDK_RESPONSE_KEY_MESSAGE);
				LogD(errMsg);				
				
				mResponseHandler.post(new Runnable() {
					@Override
					public void run() {
						mCallback.onSDKServerFailed(new JSONException(errMsg));
					}
				});
			}
		} catch (final IOException e) {
			LogE("Fail to connect SDK Server", e);
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(e);
				}
			});
		} catch (final JSONException e) {
			LogE("Invalid JSON responses.", e);
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(e);
				}
			});
		} catch (final IllegalStateException e) {
			LogE("IllegalStateException.", e);
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(e);
				}
			});
		} catch (final Exception e) {
			LogE("Unknown Exception.", e);
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(e);
				}
			});
		}
	}
	
	/**
	 * POSTs with no body to the enable path for this user and serial. Success is silent, and
	 * failures go to onSDKServerFailed.
	 */
	private void handleEnableAction(Object msgobj) {
		if (msgobj == null) {
			return;
		}
		
		JSONParser jParser = new JSONParser();
		final String serial = (String)msgobj;
		
		String id;
		try {
			id = URLEncoder.encode(user_identifier.get(), "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			LogD(e.getMessage());
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(e);
				}
			});
			return;
		}
		
		// The serial is inserted into the path without encoding, so a serial containing "/" or "?"
		// changes the URL structure.
		String url = s_serverURL + SDK_API_ENABLEACTION+id+"/"+serial+
				"?" + mkDefaultQueryString();
		try {
			JSONObject res = jParser.getJSONFromUrlPOST(url, null);
			int responseCode = res.getInt(SDK_RESPONSE_KEY_RESCODE);
			if (responseCode != 0) {
				final String errMsg = "Server error code ["+responseCode+"] returned.\n msg:"+res.getString(SDK_RESPONSE_KEY_MESSAGE);
				LogD(errMsg);				
				
				mResponseHandler.post(new Runnable() {
					@Override
					public void run() {
						mCallback.onSDKServerFailed(new JSONException(errMsg));
					}
				});
			}
		} catch (final IOException e) {
			LogE("Fail to connect SDK Server", e);
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(e);
				}
			});
		} catch (final JSONException e) {
			LogE("Invalid JSON responses.", e);
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(e);
				}
			});
		} catch (final IllegalStateException e) {
			LogE("IllegalStateException.", e);
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(e);
				}
			});
		} catch (final Exception e) {
			LogE("Unknown Exception.", e);
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(e);
				}
			});
		}
	}

	/**
	 * Mirrors handleEnableAction but uses the disable path. The IAMHandler was already updated in
	 * disableAction before this ran.
	 */
	private void handleDisableAction(Object msgobj) {
		if (msgobj == null) {
			return;
		}
		
		JSONParser jParser = new JSONParser();
		final String serial = (String)msgobj;
		
		String id;
		try {
			id = URLEncoder.encode(user_identifier.get(), "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			LogD(e.getMessage());
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(e);
				}
			});
			return;
		}
		
		String url = s_serverURL + SDK_API_DISABLEACTION+id+"/"+serial+
				"?" + mkDefaultQueryString();
		try {
			JSONObject res = jParser.getJSONFromUrlPOST(url, null);
			int responseCode = res.getInt(SDK_RESPONSE_KEY_RESCODE);
			if (responseCode != 0) {
				final String errMsg = "Server error code ["+responseCode+"] returned.\n msg:"+res.getString(SDK_RESPONSE_KEY_MESSAGE);
				LogD(errMsg);				
				
				mResponseHandler.post(new Runnable() {
					@Override
					public void run() {
						mCallback.onSDKServerFailed(new JSONException(errMsg));
					}
				});
			}
		} catch (final IOException e) {
			LogE("Fail to connect SDK Server", e);
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(e);
				}
			});
		} catch (final JSONException e) {
			LogE("Invalid JSON responses.", e);
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(e);
				}
			});
		} catch (final IllegalStateException e) {
			LogE("IllegalStateException.", e);
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(e);
				}
			});
		} catch (final Exception e) {
			LogE("Unknown Exception.", e);
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(e);
				}
			});
		}
	}
	
	/**
	 * msgobj is not used; the user comes from user_identifier when this runs, not when the request
	 * was queued.
	 */
	private void handleGetIAM(Object msgobj) {
		JSONParser jParser = new JSONParser();
		String id;
		try {
			id = URLEncoder.encode(user_identifier.get(), "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			LogD(e.getMessage());
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(e);
				}
			});
			return;
		}
		
		String url = s_serverURL + SDK_API_GETIAM+id+"?" + mkDefaultQueryString();
		try {
			JSONObject res = jParser.getJSONFromUrlGET(url);
			int responseCode = res.getInt(SDK_RESPONSE_KEY_RESCODE);
			if (responseCode != 0) {
				final String errMsg = "Server error code ["+responseCode+"] returned.\n msg:"+res.getString(SDK_RESPONSE_KEY_MESSAGE);
				LogD(errMsg);				
				
				mResponseHandler.post(new Runnable() {
					@Override
					public void run() {
						mCallback.onSDKServerFailed(new JSONException(errMsg));
					}
				});
			} else {
				final JSONObject iams = res.getJSONObject(SDK_RESPONSE_KEY_RESULT);
				// The IAMHandler is updated on the worker thread before the callback is posted, so
				// the listener sees state that already holds the new data.
				getIAMHandler().setIAM(iams);
				mResponseHandler.post(new Runnable() {
					@Override
					public void run() {
						mCallback.onSDKServerGetIAMResponsed(iams);
					}
				});
			}
		} catch (final IOException e) {
			LogE("Fail to connect SDK Server", e);
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(e);
				}
			});
		} catch (final JSONException e) {
			LogE("Invalid JSON responses.", e);
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(e);
				}
			});
		} catch (final IllegalStateException e) {
			LogE("IllegalStateException.", e);
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(e);
				}
			});
		} catch (final Exception e) {
			LogE("Unknown Exception.", e);
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(e);
				}
			});
		}
	}
	
	
	/**
	 * Sends no user id; the result field must be an int, and a non-int result ends in the
	 * JSONException branch.
	 */
	private void handleGetConfig(Object msgobj) {
		JSONParser jParser = new JSONParser();
		String url = s_serverURL + SDK_API_GETCONFIG+"?" + mkDefaultQueryString();
		try {
			JSONObject res = jParser.getJSONFromUrlGET(url);
			int responseCode = res.getInt(SDK_RESPONSE_KEY_RESCODE);
			if (responseCode != 0) {
				final String errMsg = "Server error code ["+responseCode+"] returned.\n msg:"+res.getString(SDK_RESPONSE_KEY_MESSAGE);
				LogD(errMsg);				
				
				mResponseHandler.post(new Runnable() {
					@Override
					public void run() {
						mCallback.onSDKServerFailed(new JSONException(errMsg));
					}
				});
			} else {
				final int config = res.getInt(SDK_RESPONSE_KEY_RESULT);
				mResponseHandler.post(new Runnable() {
					@Override
					public void run() {
						mCallback.onSDKServerGetConfigResponsed(config);
					}
				});
			}
		} catch (final IOException e) {
			LogE("Fail to connect SDK Server", e);
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(e);
				}
			});
		} catch (final JSONException e) {
			LogE("Invalid JSON responses.", e);
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(e);
				}
			});
		} catch (final IllegalStateException e) {
			LogE("IllegalStateException.", e);
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(e);
				}
			});
		} catch (final Exception e) {
			LogE("Unknown Exception.", e);
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(e);
				}
			});
		}
	}
	

	/**
	 * Every value starts as "". With no app context, only platform, SDK version, game language and
	 * the sub-user key carry content.
	 */
	private String mkDefaultQueryString() {
		Context app_ctxt = Analytics.getAppContext();		
		String pkg = "";
		String adid = "";
		String app_v = "";
		String lang = "";
		String country = "";
		String tz_short = "";
		String sub_id = "";
		
		if (app_ctxt != null) {
			// The assignments run in order, so an encoding failure keeps the fields already set
			// and leaves the rest as "".
			try {
				Resources resources = app_ctxt.getResources();
				Configuration configuration = resources.getConfiguration();
				Locale locale = configuration.locale;
	
		    	pkg = URLEncoder.encode(app_ctxt.getPackageName(), "UTF-8");
		    	// A null version leaves app_v as "" rather than sending the text "null".
		    	String version = this.getAppVersion(app_ctxt);
		    	if (version != null)
		    		app_v = URLEncoder.encode(version, "UTF-8");
		    	lang = URLEncoder.encode(locale.getLanguage(), "UTF-8");
		    	country = URLEncoder.encode(locale.getCountry(), "UTF-8");  
		    	
		    	// Pattern "Z" formats the device's current offset in RFC 822 form. For example,
		    	// +0900 gives "UTC+0900", encoded as "UTC%2B0900".
		    	SimpleDateFormat sdf = new SimpleDateFormat("Z");
		    	tz_short = URLEncoder.encode("UTC"+sdf.format(new Date()), "UTF-8");
		    	
		    	// A null sub-user id throws NullPointerException here. The catch below does not
		    	// cover it, so the whole request is dropped in handleRequest.
		    	sub_id = URLEncoder.encode(sub_user_identifier.get(), "UTF-8");
		    	
		    	adid = Analytics.getAdid();
		    	if (adid != null) {
		    		adid = URLEncoder.encode(adid, "UTF-8");
		    	} else {
		    		adid = "";
		    	}
			} catch (UnsupportedEncodingException er) {
				// leave as empty-string;
			}
		}
	    	
		// The parameter order is fixed, and each value is already encoded except platform, SDK
		// version and game language. For example:
		// pkg=com.app&platform=...&adid=&app_v=1.2&lang=en&country=US&tz=UTC%2B0900...
		String query = SDK_REQUEST_KEY_PKG + "=" + pkg
				+ "&" + SDK_REQUEST_KEY_PLATFORM + "=" + SDK_REQUEST_VAL_ANDROID
				+ "&" + SDK_REQUEST_KEY_ADID + "=" + adid
				+ "&" + SDK_REQUEST_KEY_APP_V + "=" + app_v
				+ "&" + SDK_REQUEST_KEY_LANG + "=" + lang
				+ "&" + SDK_REQUEST_KEY_COUNTRY + "=" + country
				+ "&" + SDK_REQUEST_KEY_TZ + "=" + tz_short
				+ "&" + SDK_REQUEST_KEY_SDK_V + "=" + SDK_VERSION
				+ "&" + SDK_REQUEST_KEY_GAMELANG + "=" + mGameLang
				+ "&" + SDK_SUBUSER_ID + "=" + sub_id;
		
		return query;
	}
	
	/**
	 * Returns the installed versionName for the context's own package, or null when the lookup
	 * throws anything.
	 */
	private String getAppVersion(Context context) {
        String app_version = null;
        try {
                PackageManager pm = context.getPackageManager();
                String pkgname = context.getPackageName();
                PackageInfo pinfo = pm.getPackageInfo(pkgname, 0);
                app_version = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        	
        } catch (Exception e2) {
        	
        }
        return app_version;
	}
}
