package com.zennoria.soccer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zennoria.Application;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Topics are tracked in their "/" form and sent to FCM with "_" in their place.
 */
public class CloudMessagingService extends FirebaseMessagingService {

	public static final String PREF_FCM_TOPICS = "mqttServiceTopics";
	public static final String FCM_TOPIC_ID = "ws/";

	private static final String TAG = "FCM";

	private static SoccerNotifications mNotifications;
	/**
	 * Static and in memory only, so it starts empty in each new process and subscribeToTopics then
	 * resubscribes every stored topic.
	 */
	private static List<String> mSubscriptionList = new ArrayList<String>();

	private static void log(String text) {
		if (Application.debug) Log.d(TAG, text);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		SharedPreferences prefs = SoccerUtils.getPreferences(this);

		// A chat message goes to the open chat of its channel, on the main thread, and never to
		// the notifications.
		final String data = remoteMessage.getData().get("data");
		final ChatMessagesListener chat = Application.mChatListener;
		try {
			JSONObject message = new JSONObject(data);
			if (message.optString("tipo").equals("mensaje")) {
				if (chat != null && message.optString("canal").equals(chat.getChannel()))
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override public void run() { chat.onChatMessageReceived(data); }
					});
				return;
			}
		} catch (Exception e) {}

		// Notifications are on when the preference has never been set.
		if (prefs.getBoolean("notifications_service", true)) {
			if (remoteMessage.getData().size() > 0) {
				log(remoteMessage.getData().toString());
				// Created lazily and shared by every instance in the process.
				if (mNotifications == null)	mNotifications = new SoccerNotifications(this);
				mNotifications.treatNotification(prefs, remoteMessage.getData().toString());
			}
		}
		super.onMessageReceived(remoteMessage);
	}

	@Override
	public void onNewToken(String s) {
		super.onNewToken(s);
	}

	// deletes a goal notification because the goal notification was cleared by the user
	public static void goalNotificationCleared(Bundle extras) {
		if (mNotifications != null) mNotifications.goalDeleted(extras);
	}

	// clear internal list of topics to subscribe to
	public static void clearSubscribedTopicsList() {
		log("subscription list clearing with " + mSubscriptionList.size() + " items");
		mSubscriptionList.clear();
	}

	public static void subscribeToTopic(String topicName) {
		// ignore empty topics and the bare "ws/" prefix
		if("".equals(topicName) || (FCM_TOPIC_ID.equals(topicName))) return;
		if(!mSubscriptionList.contains(topicName)) {
			// For example, "ws/12" is sent to FCM as "ws_12", while the list keeps "ws/12".
			FirebaseMessaging.getInstance().subscribeToTopic(topicName.replace("/", "_"));
			mSubscriptionList.add(topicName);

			log("subscription to >" + topicName + "<");
		}
	}

	public static void unsubscribeFromTopic(String topicName) {
		// ignore empty topics and the bare "ws/" prefix
		if("".equals(topicName) || (FCM_TOPIC_ID.equals(topicName))) return;
		if(mSubscriptionList.contains(topicName)) {
			FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName.replace("/", "_"));
			mSubscriptionList.remove(topicName);

			log("unsubscription from >" + topicName + "<");
		}
	}

	//subscribe to all the topics stored within that preference
	//+ remove obsolete topics
	public static void subscribeToTopics(Context context) {
		SharedPreferences prefs = SoccerUtils.getPreferences(context);
		// The default "," splits into no topics, so nothing is subscribed and every tracked topic
		// but a chat's is then unsubscribed. "ws/1,ws/2" subscribes both.
		String preference = prefs.getString(PREF_FCM_TOPICS, ",");
		List<String> prefTopics = Arrays.asList(preference.split(","));
		for(int i = 0; i < prefTopics.size(); i ++) {
			subscribeToTopic(prefTopics.get(i));
		}
		// iterate backwards since unsubscribing removes entries from the list
		for(int i = mSubscriptionList.size() - 1; i >= 0; i--) {
			// Tracked topics missing from the preference are dropped, but for the open chat's.
			if(!prefTopics.contains(mSubscriptionList.get(i)) && !mSubscriptionList.get(i).startsWith(FCM_TOPIC_ID + "chat_")) {
				unsubscribeFromTopic(mSubscriptionList.get(i));
			}
		}
	}

	//unsubscribe from all the topics stored within that preference
	public static void unsubscribeFromTopics(Context context) {
		SharedPreferences prefs = SoccerUtils.getPreferences(context);
		// Only topics also in mSubscriptionList are unsubscribed; others are skipped.
		String preference = prefs.getString(PREF_FCM_TOPICS, ",");
		String[] prefTopics = preference.split(",");
		for(String topic: prefTopics) {
			unsubscribeFromTopic(topic);
		}
	}
}
