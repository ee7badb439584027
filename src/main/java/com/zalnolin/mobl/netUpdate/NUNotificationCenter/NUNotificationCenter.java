/*
 * Keeps one insertion-ordered set of observers per notification in a static EnumMap that is
 * guarded by the class lock; AddObserver and deleteObserver change it. post copies the set under
 * the lock and calls each observer's receive outside it, so a handler may add or remove observers
 * without deadlock or ConcurrentModificationException, and such changes take effect from the next
 * post.
 */
package com.zalnolin.mobl.netUpdate.NUNotificationCenter;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide registry of update observers. An observer is registered once per notification,
 * however often it is added; post delivers on the posting thread.
 */
public class NUNotificationCenter {
	/**
	 * A set is created on the first add for its name and stays in the map even after it becomes
	 * empty.
	 */
	private static final Map<Notifications, Set<NUNotificationsBase>> observers = new EnumMap<Notifications, Set<NUNotificationsBase>>(Notifications.class);

	public static synchronized void AddObserver(NUNotificationsBase observer, Notifications name) {
		Set<NUNotificationsBase> set = observers.get(name);
		if (set == null) {
			set = new LinkedHashSet<NUNotificationsBase>();
			observers.put(name, set);
		}
		set.add(observer);
	}

	public static synchronized void deleteObserver(NUNotificationsBase observer, Notifications name) {
		Set<NUNotificationsBase> set = observers.get(name);
		if (set != null) set.remove(observer);
	}

	public static void post(Notifications name, Object obj, Map<String, Object> userInfo) {
		ArrayList<NUNotificationsBase> targets;
		synchronized (NUNotificationCenter.class) {
			Set<NUNotificationsBase> set = observers.get(name);
			// If no observer was ever added for this name, nothing is built or delivered.
			if (set == null) return;
			targets = new ArrayList<NUNotificationsBase>(set);
		}
		// One NotificationParam is shared by every observer of this post, so a change that one
		// makes to userInfo is seen by the ones after it.
		NotificationParam param = new NotificationParam(obj, userInfo);
		for (NUNotificationsBase observer : targets) {
			observer.receive(name, param);
		}
	}
}
