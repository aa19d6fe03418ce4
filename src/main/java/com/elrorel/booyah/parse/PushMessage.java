/*
 * Models push payloads that either open a web page or lead into a conference chat, and converts
 * them between Gson JSON, Intent extras and Parse pushes. create() inspects a parsed payload and
 * picks a GoToUrl, JoinYourConference or JoinRecentConference, or returns null when the shape is
 * not recognised. Instances serialize themselves with Gson over their non-static, non-transient
 * fields, so toJson output fed back into create rebuilds the same subclass; addToIntent and
 * create(Intent) use this round trip under one extra key. Callers check isValid before
 * updateNotification attaches a tap action, and generateAlertObject supplies the alert sent with
 * an outgoing push.
 */
package com.elrorel.booyah.parse;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.URLUtil;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.parse.ParsePush;
import com.elrorel.booyah.R;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.conference.ConferenceId;
import com.elrorel.booyah.utils.Utils;
import com.elrorel.booyah.view.activities.ChatActivity;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

abstract class PushMessage {
    private final static String PUSH_ALERT_KEY_NAME = "alert";
    private final static String PUSH_SOUND_KEY_NAME = "sound";
    private final static String PUSH_ALERT_LOCALIZED_KEY_NAME = "loc-key";
    private final static String PUSH_RECENT_KEY_NAME = "recent";
    private static final String PUSH_ALERT_BODY_KEY_NAME = "body";
    private final static JsonParser GSON_PARSER = new JsonParser();
    private static final Gson GSON = new Gson();
    /**
     * Intent extra name under which addToIntent stores the Gson JSON and create(Intent) reads it
     * back.
     */
    private static final String KEY_IN_INTENT = "booyahpushmessage";

	protected final String alert;
	protected final String sound;
    /**
     * A random UUID for locally built messages; taken from the payload's "id" when parsed, and
     * null if the payload lacks one.
     */
    private String id;

	/**
	 * Returns null for null input, for JSON that is not an object, for payloads missing "alert" or
	 * "sound", and for conference payloads whose loc-key matches neither join type. A "url" key
	 * wins over "conference".
	 */
	static PushMessage create(String message) {
        PushMessage pushMessage = null;
        if (message != null) {
            JsonObject jsonMessageObject;
            try {
                // getAsJsonObject throws IllegalStateException for arrays or primitives, e.g. the
                // text "5", which is caught below.
                jsonMessageObject = GSON_PARSER.parse(message).getAsJsonObject();
            } catch (IllegalStateException e) {
                return pushMessage;
            }
            if (jsonMessageObject.has(PUSH_ALERT_KEY_NAME)
                    && jsonMessageObject.has(PUSH_SOUND_KEY_NAME)) {
                if (jsonMessageObject.has(GoToUrl.URL_KEY)) {
                    pushMessage = new GoToUrl(jsonMessageObject);
                } else if (jsonMessageObject.has(JoinYourConference.CONFERENCE_KEY)) {
                    JsonElement alertObject = jsonMessageObject.get(PUSH_ALERT_KEY_NAME);
                    // A plain-string alert comes from toJson output or a simple push; an object
                    // alert carries a loc-key that names the join type.
                    if (alertObject instanceof JsonPrimitive) {
                        // recent key means this push is a recent conference push and not your conference
                        if (jsonMessageObject.has(PUSH_RECENT_KEY_NAME)) {
                            // toJson of a JoinRecentConference writes "recent":"true", so this
                            // branch restores that subclass after an Intent round trip.
                            pushMessage = new JoinRecentConference(jsonMessageObject);
                        } else {
                            pushMessage = new JoinYourConference(jsonMessageObject);
                        }
                    } else {
                        String locKey = alertObject.getAsJsonObject().get(PUSH_ALERT_LOCALIZED_KEY_NAME).getAsString();
                        if (JoinYourConference.PUSH_LOCALIZED_KEY_VALUE.equals(locKey)) {
                            pushMessage = new JoinYourConference(jsonMessageObject);
                        } else if (JoinRecentConference.PUSH_LOCALIZED_KEY_VALUE.equals(locKey)) {
                            pushMessage = new JoinRecentConference(jsonMessageObject);
                        }
                    }

                }
            }
        }
        return pushMessage;
	}

    static PushMessage create(Intent intent) {
        return create(intent.getStringExtra(KEY_IN_INTENT));
    }

	protected PushMessage(JsonObject jsonObject) {
		// The delegated constructor assigns a random id first; the next line then replaces it with
		// the payload's id or null.
		this(getAlertText(jsonObject), jsonObject.get(PUSH_SOUND_KEY_NAME).getAsString());
        id = jsonObject.has("id") ? jsonObject.get("id").getAsString() : null;
	}

	protected PushMessage(String alert, String sound) {
		this.alert = alert;
		this.sound = sound;
        this.id = UUID.randomUUID().toString();
	}

    public String getId() {
        return id;
    }

    /**
     * Builds the alert dictionary for an outgoing push: a "body" with the alert text, plus a
     * "loc-key" for join messages so getAlertText on the receiving side can map it back to a local
     * string.
     */
    abstract JSONObject generateAlertObject() throws JSONException;

	abstract boolean isValid();

	/**
	 * Sets notification.contentIntent, the action run when the user taps the notification.
	 */
	abstract void updateNotification(Notification notification, final Context context);

	static final class GoToUrl extends PushMessage {
		public static final String URL_KEY = "url";
		private final String url;

        private GoToUrl(JsonObject jsonObject) {
			super(jsonObject);
			url = jsonObject.get(URL_KEY).getAsString();
		}

        @Override
        final JSONObject generateAlertObject() throws JSONException {
            JSONObject alertObject = new JSONObject();
            alertObject.put(PUSH_ALERT_BODY_KEY_NAME, alert);
            return alertObject;
        }

        @Override
        final boolean isValid() {
            // Only http and https URLs pass, so other schemes never reach the ACTION_VIEW intent
            // below.
            return URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url);
        }

        @Override
		final void updateNotification(Notification notification, final Context context) {
			Uri uri = Uri.parse(url);
			Intent gotoWebPage = new Intent(Intent.ACTION_VIEW, uri);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					gotoWebPage, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentIntent = pendingIntent;
		}
	}
	public static class JoinYourConference extends PushMessage {
        /**
         * Read from application resources when the class loads, so BooyahApplication.context()
         * must be available by then.
         */
        private final static String ALERT_MESSAGE_PREFIX = BooyahApplication.context().getString(R.string.b_push_message_join_default_message);
        private static final String CONFERENCE_KEY = "conference";
        private final static String PUSH_LOCALIZED_KEY_VALUE = "push.someone_joined_push";
        private static final String DEFAULT_SOUND = "woohoo.caf";
        /**
         * Transient so Gson skips it; the string form in conference is what gets serialized and
         * parsed back.
         */
        private final transient ConferenceId conferenceId;
		private final String conference;

		JoinYourConference(JsonObject jsonObject) {
			super(jsonObject);
            conference = jsonObject.get(CONFERENCE_KEY).getAsString();
			conferenceId = ConferenceId.fromString(conference);
		}

        protected JoinYourConference(final ConferenceId conferenceId, final String alertMessagePrefix) {
            // Appends the same suffix that getAlertText adds to localized join alerts, so locally
            // built and received messages read alike.
            super(alertMessagePrefix + " \ud83c\udf89\ud83c\udfa5", DEFAULT_SOUND);
            this.conferenceId = conferenceId;
            conference = conferenceId.getAsString();
        }

        public JoinYourConference(final ConferenceId conferenceId) {
            this(conferenceId, ALERT_MESSAGE_PREFIX);
        }

        public ConferenceId getConferenceId() {
            return conferenceId;
        }

        @Override
        JSONObject generateAlertObject() throws JSONException {
            JSONObject alertObject = new JSONObject();
            alertObject.put(PUSH_ALERT_BODY_KEY_NAME, alert);
            alertObject.put(PUSH_ALERT_LOCALIZED_KEY_NAME, PUSH_LOCALIZED_KEY_VALUE);
            return alertObject;
        }

        @Override
		boolean isValid() {

			ConferenceId activeConferenceId;
			if (BooyahApplication.conferenceManager().hasActiveConference()) {
				activeConferenceId = BooyahApplication.conferenceManager()
						.getActiveConference().getId();
			} else {
				activeConferenceId = ConferenceId.noConference();
			}
			// Valid when the id itself is valid and the user is not already looking at it: for the
			// active conference, only when ChatActivity.isConferenceVisible() is false. With no
			// active conference the comparison is against ConferenceId.noConference().
			return conferenceId.isValid()
					&& (!conferenceId.equals(activeConferenceId) || !ChatActivity.isConferenceVisible());
		}
        @Override
		void updateNotification(Notification notification, final Context context) {
			Intent chatIntent = new Intent(context, ChatActivity.class);
			// The chat intent carries the conference id, and this message is passed to
			// Utils.addSourceToIntent as its source.
			conferenceId.addToIntent(chatIntent);
            Utils.addSourceToIntent(this, chatIntent);
            // Setting FLAG_UPDATE_CURRENT discards any old intent and set the new one
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    chatIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentIntent = pendingIntent;
		}
	}

    static final class JoinRecentConference extends JoinYourConference {
        public final static String PUSH_LOCALIZED_KEY_VALUE = "push.someone_joined_last_chat_push";
        private final static String ALERT_MESSAGE_PREFIX = BooyahApplication.context().getString(R.string.b_push_message_join_recent_chat_message);
        /**
         * Set to "true" by each constructor so that toJson emits a "recent" key, which create uses
         * to tell this subclass apart from JoinYourConference.
         */
        private final String recent;

        private JoinRecentConference(final JsonObject jsonObject) {
            super(jsonObject);
            recent = "true";
        }

        public JoinRecentConference(final ConferenceId conferenceId) {
            super(conferenceId, ALERT_MESSAGE_PREFIX);
            recent = "true";
        }

        @Override
        final JSONObject generateAlertObject() throws JSONException {
            JSONObject alertObject = new JSONObject();
            alertObject.put(PUSH_ALERT_BODY_KEY_NAME, alert);
            alertObject.put(PUSH_ALERT_LOCALIZED_KEY_NAME, PUSH_LOCALIZED_KEY_VALUE);
            return alertObject;
        }

    }

	/**
	 * ParsePush.setData takes an org.json object, so the Gson string is reparsed into one.
	 */
	public void addToPush(ParsePush parsePush) throws JSONException {
        String json = toJson();
        JSONObject jsonObject = new JSONObject(json);
        parsePush.setData(jsonObject);
    }

	void addToIntent(Intent intent) {
        intent.putExtra(KEY_IN_INTENT, toJson());
    }

    /**
     * Example: an alert object with "loc-key":"push.someone_joined_push" yields the localized
     * default join message plus the suffix, ignoring any body; an object with neither a known
     * loc-key nor a body yields an empty string.
     */
    private static String getAlertText(JsonObject pushJson) {
        String alert;
        JsonElement jsonElement = pushJson.get(PUSH_ALERT_KEY_NAME);
        if (jsonElement instanceof JsonPrimitive) {
            alert = jsonElement.getAsString();
        } else {
            JsonElement locKeyElement = jsonElement.getAsJsonObject().get(PUSH_ALERT_LOCALIZED_KEY_NAME);
            String locKey = locKeyElement == null ? null : locKeyElement.getAsString();
            if (JoinYourConference.PUSH_LOCALIZED_KEY_VALUE.equals(locKey)) {
                alert = BooyahApplication.context().getString(R.string.b_push_message_join_default_message)
                        + " \ud83c\udf89\ud83c\udfa5";
            } else if (JoinRecentConference.PUSH_LOCALIZED_KEY_VALUE.equals(locKey)) {
                alert = (BooyahApplication.context().getString(R.string.b_push_message_join_recent_chat_message)
                        + " \ud83c\udf89\ud83c\udfa5");
            } else if (jsonElement.getAsJsonObject().has(PUSH_ALERT_BODY_KEY_NAME)){
                alert = jsonElement.getAsJsonObject().get(PUSH_ALERT_BODY_KEY_NAME).getAsString();
            } else {
                alert = "";
            }
        }
        return alert;
    }

    /**
     * Gson writes the non-static, non-transient fields of the runtime class and its superclass,
     * e.g. alert, sound, id and conference for a JoinYourConference.
     */
    String toJson() {
        return GSON.toJson(this);
    }
}
