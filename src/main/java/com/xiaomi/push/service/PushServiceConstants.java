/*
 * Holds the shared keys and settings for a push service: dotted action names, XML element,
 * attribute and namespace names, extra keys, geofence field names and values, preference keys,
 * database result codes and connection settings. Nothing is computed here; other classes read
 * these fields by name, so the stored text is what must match, not the field name. Several fields
 * carry the same value, such as "id", "name", "type" and "mime_type", so a lookup through either
 * field reaches the same entry. Every field is static, and all but one are final.
 */
package com.xiaomi.push.service;

/**
 * Abstract only to block direct instantiation; a subclass could still be made. The final String
 * and int fields set from literals are compile-time constants, so Java copies their values into
 * the classes that use them, and a changed value reaches those classes only after they are
 * recompiled too.
 */
public abstract class PushServiceConstants {
    /**
     * Each action is matched as one exact string, and the prefixes differ between neighbours (some
     * carry a ".push." segment, some do not), so copying a nearby prefix gives a different action.
     */
    public static final String ACTION_CHANNEL_CONNECT = "com.xiaomi.channel.push.channel_connect";
    public static final String ACTION_CHANNEL_CONNECTIVITY_CHANGE = "com.xiaomi.channel.connectivity_change";
    public static final String ACTION_CHANNEL_DISCONNECT = "com.xiaomi.channel.push.channel_disconnect";
    public static final String ACTION_CHECK_ALIVE = "com.xiaomi.push.check_alive";
    public static final String ACTION_COMPOSING_RECEIVED = "com.xiaomi.channel.push.composing_received";
    public static final String ACTION_NETWORK_STATUS_CHANGED = "com.xiaomi.push.network_status_changed";
    public static final String ACTION_RESPOND_MSG = "com.xiaomi.channel.respondmsg";
    public static final String ACTION_SEND_IQ_MSG = "com.xiaomi.channel.push.send_iq_msg";
    public static final String ACTION_SEND_MSG = "com.xiaomi.channel.push.send_msg";
    public static final String ACTION_SET_ACCOUNT = "com.xiaomi.channel.push.set_account";
    public static final String ACTION_START_SERVICE = "com.xiaomi.channel.push.start";
    public static final String ACTION_SYS_MSG_RECEIVED = "com.xiaomi.channel.push.sys_msg_received";
    public static final String ACTION_TIMER = "com.xiaomi.push.timer";
    /**
     * Not final, so unlike its neighbours it is no compile-time constant: readers fetch the
     * current value at run time, and any assignment made elsewhere changes it for every reader.
     */
    public static String ACTION_UNINSTALL = "com.xiaomi.xmsf.push.UNINSTALL";
    public static final String ACTION_WAKEUP = "com.xiaomi.channel.wakeup";
    /**
     * The failure values differ: insert uses -1 while delete and update use 0, so each result must
     * be compared with its own constant; under these values a 0 from insert does not count as
     * failure.
     */
    public static final int DB_DELETE_RESULT_FAILED = 0;
    public static final int DB_INSERT_RESULT_FAILED = -1;
    public static final int DB_UPDATE_RESULT_FAILED = 0;
    public static final int DEFAULT_NIGHT_MODE_BEGIN = 1;
    public static final String EXTENSION_ATTRIBUTE_APP_ACTION = "onclick";
    public static final String EXTENSION_ATTRIBUTE_APP_BKCOLOR = "bkcolor";
    public static final String EXTENSION_ATTRIBUTE_APP_BODY_MIME_TYPE = "mime_type";
    public static final String EXTENSION_ATTRIBUTE_APP_FROM = "from";
    public static final String EXTENSION_ATTRIBUTE_APP_ID = "id";
    public static final String EXTENSION_ATTRIBUTE_APP_NAME = "name";
    public static final String EXTENSION_ATTRIBUTE_APP_OPTIONAL = "optional";
    /**
     * Shares the value "name" with EXTENSION_ATTRIBUTE_APP_NAME, so both fields address the same
     * attribute text.
     */
    public static final String EXTENSION_ATTRIBUTE_APP_PARAM_NAME = "name";
    public static final String EXTENSION_ATTRIBUTE_APP_PARAM_VALUE = "value";
    public static final String EXTENSION_ATTRIBUTE_APP_PAYLOAD_ID = "payload_id";
    public static final String EXTENSION_ATTRIBUTE_APP_PULL_TYPE = "pull_type";
    public static final String EXTENSION_ATTRIBUTE_APP_TO = "to";
    public static final String EXTENSION_ATTRIBUTE_APP_TRANSPARENT = "transparent";
    public static final String EXTENSION_ATTRIBUTE_APP_TXT = "txt";
    public static final String EXTENSION_ATTRIBUTE_APP_TYPE = "type";
    /**
     * The attribute text is "object", not what the field name suggests; code reading this
     * attribute matches on "object".
     */
    public static final String EXTENSION_ATTRIBUTE_APP_URL = "object";
    public static final String EXTENSION_ATTRIBUTE_EXTENSION = "extension";
    public static final String EXTENSION_ATTRIBUTE_FILE_NAME = "filename";
    public static final String EXTENSION_ATTRIBUTE_FILE_SIZE = "filesize";
    /**
     * Same "id" text as EXTENSION_ATTRIBUTE_APP_ID, just as EXTENSION_ATTRIBUTE_MIME_TYPE below
     * repeats the "mime_type" of EXTENSION_ATTRIBUTE_APP_BODY_MIME_TYPE.
     */
    public static final String EXTENSION_ATTRIBUTE_ID = "id";
    public static final String EXTENSION_ATTRIBUTE_LAT = "lat";
    public static final String EXTENSION_ATTRIBUTE_LON = "lon";
    public static final String EXTENSION_ATTRIBUTE_MIME_TYPE = "mime_type";
    public static final String EXTENSION_ATTRIBUTE_OPENPLATFORM_APPID = "appid";
    public static final String EXTENSION_ATTRIBUTE_PLAY_TIME = "play_time";
    public static final String EXTENSION_ATTRIBUTE_RES_ID = "resid";
    public static final String EXTENSION_ATTRIBUTE_STAMP = "stamp";
    /**
     * Reuses "type" from EXTENSION_ATTRIBUTE_APP_TYPE; the sub-type value on the next line is the
     * String "1", so it is compared with equals, and an int 1 never matches it.
     */
    public static final String EXTENSION_ATTRIBUTE_SUB_TYPE = "type";
    public static final String EXTENSION_ATTRIBUTE_SUB_TYPE_GRAFFITI = "1";
    public static final String EXTENSION_DL_CHUNK_SIZE = "chunksize";
    public static final String EXTENSION_DL_TMP_ID = "tmpid";
    public static final String EXTENSION_DL_URL = "downurl";
    /**
     * XML element names are case sensitive, so these lowercase values match only elements spelled
     * exactly the same way.
     */
    public static final String EXTENSION_ELEMENT_ALERT = "alert";
    public static final String EXTENSION_ELEMENT_ATTACHMENT = "attachment";
    public static final String EXTENSION_ELEMENT_BODY = "body";
    public static final String EXTENSION_ELEMENT_COMPOSING = "composing";
    public static final String EXTENSION_ELEMENT_DELAY = "delay";
    public static final String EXTENSION_ELEMENT_DISPLAY = "display";
    public static final String EXTENSION_ELEMENT_EVENT = "event";
    public static final String EXTENSION_ELEMENT_EXT = "ext";
    public static final String EXTENSION_ELEMENT_EXT_SUB_ELE_ALARM = "alarm";
    public static final String EXTENSION_ELEMENT_GROUP_MSG = "group";
    public static final String EXTENSION_ELEMENT_ITEM = "item";
    public static final String EXTENSION_ELEMENT_ITEMS = "items";
    public static final String EXTENSION_ELEMENT_LOCATION = "location";
    public static final String EXTENSION_ELEMENT_NEW_TOPIC = "newtopic";
    public static final String EXTENSION_ELEMENT_NOTIFY = "notify";
    public static final String EXTENSION_ELEMENT_OPENPLATFORM = "application";
    public static final String EXTENSION_ELEMENT_PARAM = "param";
    public static final String EXTENSION_ELEMENT_PAYLOAD = "payload";
    public static final String EXTENSION_ELEMENT_PROFILE = "profile";
    public static final String EXTENSION_ELEMENT_READ = "read";
    public static final String EXTENSION_ELEMENT_RECEIVED = "received";
    public static final String EXTENSION_ELEMENT_RELATIONSHIP = "relationship";
    public static final String EXTENSION_ELEMENT_SENT = "sent";
    public static final String EXTENSION_ELEMENT_TALKING = "talking";
    public static final String EXTENSION_ELEMENT_TRANSFER = "transfer";
    public static final String EXTENSION_ELE_NAME_ALL = "all";
    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_BODY = "body";
    public static final String EXTRA_CHANNEL_CONNECTED = "channel_connected";
    public static final String EXTRA_CONTENT_TYPE = "content_type";
    public static final String EXTRA_DEVICE_ID = "device_id";
    public static final String EXTRA_DISCONNECTION_REASON = "disc_reason";
    public static final String EXTRA_EXTENSION_ATTRIBUTES = "extension_attributes";
    public static final String EXTRA_EXTENSION_ELEMENT_NAME = "extension_element_name";
    public static final String EXTRA_EXTENSION_ID_ATTRIBUTE = "extension_id";
    public static final String EXTRA_EXTENSION_NAMESPACE = "extension_namespace";
    public static final String EXTRA_EXTENSION_PARCELABLE_ARRAY = "extension_attribute_bundle";
    public static final String EXTRA_EXTENSION_TEXT = "extension_text";
    /**
     * The identifier is spelled as it stands and must be used that way; its value "stamp" equals
     * EXTENSION_ATTRIBUTE_STAMP, so both reach the same key.
     */
    public static final String EXTRA_EXTENSION_TIMESTAMEP_ATTRIBUTE = "stamp";
    /**
     * "from" and "to" here equal EXTENSION_ATTRIBUTE_APP_FROM and EXTENSION_ATTRIBUTE_APP_TO, so
     * the extra keys and attribute names share text.
     */
    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_FULL_NAME = "full_name";
    /**
     * Unlike the other extra keys this value is mixed case, "IQType"; key lookups are case
     * sensitive, so "iqtype" would find nothing.
     */
    public static final String EXTRA_Info_Query_TYPE = "IQType";
    public static final String EXTRA_METHOD = "method";
    public static final String EXTRA_NICK_NAME = "nick";
    public static final String EXTRA_OUTBOX_MESSAGE_ID = "outbox_message_id";
    public static final String EXTRA_PACKET_ID = "packet_id";
    public static final String EXTRA_PACKET_RECEIVE_HANDLERS = "pac_rec_handlers";
    public static final String EXTRA_PACKET_REQUIRE_ANSWER = "require_answer";
    public static final String EXTRA_RECIPIENTS_RESULT_KEY = "recipients_result";
    public static final String EXTRA_RECIPIENT_SUBTITLE = "subtitle";
    public static final String EXTRA_RECIPIENT_TITLE = "title";
    public static final String EXTRA_RECIPIENT_TYPE_KEY = "recipient_type";
    public static final String EXTRA_RECONN_IF_FAILED = "reconn_if_failed";
    public static final String EXTRA_RECONN_RIGHT_NOW = "reconn_right_now";
    public static final String EXTRA_RESPOND_FAILURE_CAUSE = "failure_cause";
    public static final String EXTRA_RESPOND_FAILURE_ERROR_INFO = "error_info";
    public static final String EXTRA_SID = "sid";
    public static final String EXTRA_TIME_STAMP = "time_stamp";
    public static final String EXTRA_TO = "to";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_UNINSTALL_PKG_NAME = "uninstall_pkg_name";
    public static final String EXTRA_UUID = "uuid";
    public static final int GEO_DB_CLEANER_JOB_ID = 15;
    /**
     * This value is the String "12" while the enter and leave actions below are ints 1 and 2, so
     * an int action never equals it without a type conversion first.
     */
    public static final String GEO_EXTRA_ACTION_COLLECTION = "12";
    public static final int GEO_EXTRA_ACTION_ENTER = 1;
    public static final int GEO_EXTRA_ACTION_LEAVE = 2;
    public static final String GEO_EXTRA_KEY_ACTION = "__geo_action";
    public static final String GEO_EXTRA_KEY_DEADLINE = "__geo_deadline";
    public static final String GEO_EXTRA_KEY_IDS = "__geo_ids";
    public static final String GEO_KEY_APPID = "appId";
    /**
     * The key text is spelled "lantitude" and "longtitude" here and in the point keys; data
     * written under these keys is found only by the exact same text, so the values cannot be
     * respelled on their own.
     */
    public static final String GEO_KEY_CENTER_LANTITUDE = "center_lantitude";
    public static final String GEO_KEY_CENTER_LONGTITUDE = "center_longtitude";
    public static final String GEO_KEY_COORDINATE_PROVIDER = "coordinate_provider";
    public static final String GEO_KEY_CREATE_TIME = "create_time";
    public static final String GEO_KEY_CURRENT_STATUS = "current_status";
    public static final String GEO_KEY_ID = "id";
    public static final String GEO_KEY_LOCATION_CIRCLE_RADIUS = "circle_radius";
    public static final String GEO_KEY_MESSAGE_ACTION = "action";
    public static final String GEO_KEY_MESSAGE_CONTENT = "content";
    public static final String GEO_KEY_MESSAGE_DEADLINE = "deadline";
    public static final String GEO_KEY_MESSAGE_GEO_ID = "geo_id";
    public static final String GEO_KEY_NAME = "name";
    public static final String GEO_KEY_PACKAGE_NAME = "package_name";
    public static final String GEO_KEY_POINT_LANTITUDE = "point_lantitude";
    public static final String GEO_KEY_POINT_LONGTITUDE = "point_longtitude";
    /**
     * Two distinct keys that differ only by a final "s": "polygon_point" here and "polygon_points"
     * on the next line; picking the wrong field reads a different entry.
     */
    public static final String GEO_KEY_POLYGONPOINTS = "polygon_point";
    public static final String GEO_KEY_POLYGON_POINTS = "polygon_points";
    public static final String GEO_KEY_TYPE = "type";
    public static final String GEO_MESSAGE_ID = "message_id";
    /**
     * Status values start with a capital letter, and String.equals is case sensitive, so "enter"
     * does not match GEO_STATUS_ENTER.
     */
    public static final String GEO_STATUS_ENTER = "Enter";
    public static final String GEO_STATUS_LEAVE = "Leave";
    public static final String GEO_STATUS_UNKNOWN = "Unknown";
    /**
     * Shape type values follow the same capitalized form as the status values and need an exact
     * match.
     */
    public static final String GEO_TYPE_CIRCLE = "Circle";
    public static final String GEO_TYPE_POLYGON = "Polygon";
    public static final String LOG_TAG = "PushService";
    public static final String MIPUSHDEMO_PACKAGE_NAME = "com.xiaomi.mipushdemo";
    /**
     * Preference keys name stored entries; changing a value makes readers miss anything already
     * saved under the old text.
     */
    public static final String PREF_KEY_IN_SLEEP = "pref_in_sleep";
    public static final String PREF_KEY_LAST_GET_IPS = "pref_last_get_ips";
    public static final String PREF_KEY_LOG_OFF = "pref_user_logoff";
    public static final String PREF_KEY_REGISTERED_PKGS = "pref_registered_pkg_names";
    /**
     * The base event type and the failed type are full dotted strings, while the answered and sent
     * types are single words, so they cannot be built from one shared prefix.
     */
    public static final String SEND_MSG_EVENT_TYPE = "com.xiaomi.send_message.event";
    public static final String SEND_MSG_EVENT_TYPE_ANSWERED = "answered";
    public static final String SEND_MSG_EVENT_TYPE_FAILED = "com.xiaomi.send_message.failed";
    public static final String SEND_MSG_EVENT_TYPE_SENT = "sent";
    public static final String USER_NAME = "userName";
    public static final String USER_NAME_FILE = "username.txt";
    public static final String XMPP_BOSH_HOST = "mibind.chat.gslb.mi-idc.com";
    /**
     * 5222 is the port registered for XMPP client-to-server connections; it is used together with
     * the service name on the next line.
     */
    public static final int XMPP_SERVER_PORT = 5222;
    public static final String XMPP_SERVICE_NAME = "xiaomi.com";
    /**
     * Each namespace is its own exact string; "xm" is a prefix of the others, but an equality
     * check still treats "xm" and "xm:chat" as different namespaces.
     */
    public static final String XM_CHAT_ATTACHMENT_NAMESPACE = "xm:chat_att";
    public static final String XM_CHAT_GROUP_NAMESPACE = "xm";
    public static final String XM_CHAT_NAMESPACE = "xm:chat";
    public static final String XM_CHAT_OPEN_API_NAMESPACE = "xm:openapi";
    public static final String XM_EVENT_NAMESPACE = "xm:event";
    public static final String XM_NOTIFY_MIUI_NAMESPACE = "xm:miui";
}
