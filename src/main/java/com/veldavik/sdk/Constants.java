package com.veldavik.sdk;

/**
 * Classes that implement this interface can use these constants without qualifying them.
 */
public interface Constants {

	/** SDK Version */
	public static final String SDK_VERSION = "2.6.3";

	/**
	 * 설정 파일
	 *
	 * CONFIG_FILENAME embeds SDK_VERSION, giving "saanalytics_2.6.3". Bumping the version points
	 * to a different file name, so values stored under the old name are no longer under the
	 * current one.
	 */
	public static final String CONFIG_FILENAME = "saanalytics" + "_" + SDK_VERSION;
	public static final String CONFIG_ACTIVATE_KEY = "activate";

	/**
	 * Activation bit flags
	 *
	 * Each activation value is a distinct power of two so several can share one int. For example,
	 * 1 | 8 = 9 sets the adjust and facebook bits. A new flag needs the next free power, 64, or it
	 * would overlap an existing bit.
	 */
	public static final int ACTIVATE_BIT_FOR_ADJUST = 1;
	public static final int ACTIVATE_BIT_FOR_LOCALYTICS = 2;
	public static final int ACTIVATE_BIT_FOR_IAM = 4;
	public static final int ACTIVATE_BIT_FOR_FACEBOOK = 8;
	public static final int ACTIVATE_BIT_FOR_APPLIST = 16;
	public static final int ACTIVATE_BIT_FOR_PUSHREGIST = 32;
	
	public static final String FILE_EVENTFILTER = ".eventFilter";
	public static final String FILE_IDENTIFIERS = ".identifiers";
	public static final String FILE_APPS = ".apps";
	public static final String FILE_APPS_LIST = ".apps_list";

	public static final String FILE_TIMED_EVENT_PREFIX = ".timedEvent_";
	public static final String FILE_TIMED_EVENT_NAMES = ".timedEventNames";

	public static final String FILE_PUSH_SETTING = ".pushSettings";
	
	/** 푸시 전송 Schedule 저장용 파일 */
	public static final String FILE_PUSH_SCHEDULE = ".pushSchedule";

	/** Received Message 로 부터 extra 에 담기는 object 의 key */
	public static final String INTENT_PUSH_NOTIFICATION_OBJ = "push_noti_obj";

	/** Received Message 로 부터 extra 에 담기는 category 의 key : SWAY or OTHER */
	public static final String INTENT_PUSH_CATEGORY = "push_category";
	public static final String INTENT_PUSH_SERIAL = "sway_push_serial";


	/**
	 * identifier reserved key
	 *
	 * RESERVED_KEY_USER_ID and SDK_USER_ID have the same value "user_id", so as map keys they
	 * address the same entry.
	 */
	public static final String RESERVED_KEY_USER_ID = "user_id";
	public static final String RESERVED_KEY_IDENTIFIER = "customer_id";

	/** SDK 값 (User Id) */
	public static final String SDK_USER_ID = "user_id";
	public static final String SDK_SUBUSER_ID = "sub_user_id";

	public static final String SDK_REQUEST_KEY_LANG = "lang";
	public static final String SDK_REQUEST_KEY_TZ = "tz";
	public static final String SDK_REQUEST_KEY_COUNTRY = "country";
	/** AdId */
	public static final String SDK_REQUEST_KEY_ADID = "adid";
	/** Game language */
	public static final String SDK_REQUEST_KEY_GAMELANG = "gamelang";
	public static final String SDK_REQUEST_KEY_GAMELANG_NONE = "none";
	/** application package */
	public static final String SDK_REQUEST_KEY_PKG = "pkg";

	public static final String SDK_REQUEST_VAL_ANDROID = "android";
	public static final String SDK_REQUEST_KEY_PLATFORM = "platform";

	public static final String SDK_REQUEST_KEY_APP_V = "app_v";

	/**
	 * This has the same value "sdk_v" as TRACK_WITH_SDK_VERSION_KEY_SDK, so changing one without
	 * the other splits the two keys.
	 */
	public static final String SDK_REQUEST_KEY_SDK_V = "sdk_v";

	public static final String SDK_RESPONSE_KEY_RESULT = "result";
	public static final String SDK_RESPONSE_KEY_RESCODE = "response";
	public static final String SDK_RESPONSE_KEY_MESSAGE = "message";
	public static final String SDK_RESPONSE_KEY_IAM_MSGS = "msgs";

	public static final String SDK_RESPONSE_KEY_MSG_SERIAL = "msg_serial";
	public static final String SDK_RESPONSE_KEY_MSG_SERIALGRP = "msg_serial_grp";
	public static final String SDK_RESPONSE_KEY_MSG_CONDITION = "condition";
	
	public static final String TRACK_KEY_EVENT = "event";
	public static final String TRACK_KEY_REVENUE = "revenue";

	public static final String TRACK_ATTRIBUTION_SWAY_CAMPAIGN = "softlaunch";
	/** For track event using screen */
	public static final String TRACK_KEY_SCREENNAME = "screenName";
	/** event with screen & screen name : TRACK_VALUE_SCREEN + ":" name */
	public static final String TRACK_VALUE_SCREEN = "Screen";

	/** Encoding 대상 문자열을 찾기 위해 property separator 추가 */
	public static final String TRACK_KEY_ENCODE_CUSTOMEVENT = "_encode";
	public static final String TRACK_KEY_ENCODE_IDENTIFIER = "_encode_ids";

	/** 처음 로그를 보내는 이벤트 */
	public static final String TRACK_WITH_SDK_VERSION_EVENTNAME = "AppStart";
	/**
	 * The start event has two spellings, "AppStart" and "app_start". Keep both in step with any
	 * name check.
	 */
	public static final String TRACK_WITH_SDK_VERSION_EVENTNAME2 = "app_start";

	public static final String TRACK_WITH_SDK_VERSION_KEY_SDK = "sdk_v";
	public static final String TRACK_WITH_SDK_VERSION_KEY_PLUGIN = "plugin_v";

	/** SDK API */
	public static final String SDK_SERVER_API = "/api/v1/sdk/";
	public static final String SDK_SERVER_URL = "http://sdkiam-dev.vendor.example:9999";

	/**
	 * Path pieces carry their own slashes. SDK_SERVER_API starts and ends with '/', and every
	 * SDK_API_* value ends with '/', so plain concatenation needs no added separator.
	 */
	public static final String SDK_API_GETCONFIG = "getConfig/";
	public static final String SDK_API_GETIAM = "getIAM/";
	public static final String SDK_API_PUSHSETTING = "pushSetting/";
	public static final String SDK_API_SETAPPLIST = "setAppList/";

	/** sdk built-in event */
	public static final String TRACK_EVENT_PUSH_ACT = "push_click";
	public static final String TRACK_EVENT_PUSH_REGIST = "push_regist";
	public static final String TRACK_EVENT_APPLIST = "app_list";
	/** sdk built-in event param */
	public static final String TRACK_KEY_PUSH_SERIAL = "serial";
	public static final String TRACK_KEY_PUSH_REGIST = "reg_id";
	public static final String TRACK_KEY_APPLIST = "apps_android";

	/** sdk disable event */
	public static final String TRACK_DISABLE = "sdk_disabled";
	public static final String TRACK_ENABLE = "sdk_enabled";

	public static final String SDK_API_DISABLEACTION = "disableAction/";
	public static final String SDK_API_ENABLEACTION = "enableAction/";

	public static final String TRACK_EVENT_POSTBACK_DUPLICATED = "postback_dup";
	public static final String TRACK_KEY_POSTBACK = "postBack";

	/** Push Preference Key */
	public static final String PROPERTY_REG_ID = "sway_reg_id";
	public static final String PROPERTY_REG_APP_VERSION = "sway_reg_appversion";

	public static final String PUSH_PREF_KEY_SENDPUSHREGIST = "sendpushregist";
	
	/**
	 * IAM Thread 설정
	 */
	public static final String IAM_THREAD_NAME = "IAMHandler";
	/**
	 * The value 1 equals java.lang.Thread.MIN_PRIORITY.
	 */
	public static final int IAM_THREAD_PRIORITY = 1; // Lower priority (background)
	
	/**
	 * 기본 push 에 대한 id 값.
	 *
	 * Notification 에 대한 id 값으로 notify 할 때 이 id 값을 사용한다.
	 * */

	public static final int PUSH_DEFAULT_ID = 1;

	/** Push 기본 옵션 */
	public static final int PUSH_SOUNDVIRATE_OPTION = 0; // 0 : sound + vibrate, 1 : sound, 2 : vibrate, 3 : none

	public static final String PUSH_SETTING_SLEEP_SUFFIX = "_sleep";

	/** 타이머 이벤트 Key  */
	public static final String TRACK_KEY_TIMEDEVENT_INTERVAL = "intervalSec";


}
