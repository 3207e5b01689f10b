package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Firebase Cloud Messaging, which needs Google Play services, Google's servers and a
 * project key. It only keeps the set of topics this device is subscribed to.
 */
public class FirebaseMessaging {

	private static final FirebaseMessaging instance = new FirebaseMessaging();

	/** The topics currently subscribed, in "_" form as the app sends them. */
	public final Set<String> topics = new LinkedHashSet<String>();

	public static FirebaseMessaging getInstance() {
		return instance;
	}

	public synchronized void subscribeToTopic(String topic) {
		topics.add(topic);
	}

	public synchronized void unsubscribeFromTopic(String topic) {
		topics.remove(topic);
	}
}
