/*
 * Collects the counts and preview lists of a user's pending items (challenges, messages, friend
 * invites, announcements and sharings) parsed from one JSON object, and lets callers clear or trim
 * them as the items are handled. Counts and lists are stored separately: each count comes from its
 * own key and need not match its list's size. Each clear method resets a count and its list
 * together. Getters return the live lists, so changes made through them show up in this summary.
 */
package com.wiyun.game.model.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PendingSummary {
	private int pendingChallengeCount;
	private int unreadMessageCount;
	private int pendingFriendCount;
	private int unreadAnnoCount;
	private int pendingSharingCount;

	/**
	 * Lists are created empty at construction, so a missing array in the JSON leaves an empty
	 * list, never null.
	 */
	private ArrayList<PendingMessage> messages = new ArrayList<PendingMessage>();
	private ArrayList<ChallengeItem> challenges = new ArrayList<ChallengeItem>();
	private ArrayList<FriendInvite> friendInvites = new ArrayList<FriendInvite>();
	private ArrayList<Announcement> annos = new ArrayList<Announcement>();
	private ArrayList<SharingItem> sharings = new ArrayList<SharingItem>();

	/**
	 * The nested classes are plain public-field holders filled only by parse. Their strings come
	 * from optString, so a missing key gives an empty string.
	 */
	public static final class FriendInvite {
		public String userId;
		public String avatarUrl;
		public String username;

		public FriendInvite() {
		}
	}

	public static final class PendingMessage {
		public String userId;
		public String body;
		public String avatarUrl;	
		public String username;
	
		public PendingMessage() {
		}
	}

	public static final class SharingItem {
		public String message;
		public String senderId;
		public String avatarUrl;
		public String senderUsername;
		public String appName;
	
		public SharingItem() {
		}
	}
	
	public static final class ChallengeItem {
		public String userId;
		public int score;
		public String avatarUrl;
		public String fromUsername;

		public ChallengeItem() {
		}
	}

	public static final class Announcement {
		public String id;
		public String content;
		public String iconUrl;
		public String bannerUrl;
	
		public Announcement() {
		}
	}
	
	/**
	 * Never returns null; every key is optional and a missing count is 0. Each array is walked in
	 * order, and each entry becomes one item appended to its list.
	 */
	public static PendingSummary parse(JSONObject jo) {
		PendingSummary summary = new PendingSummary();

		summary.pendingChallengeCount = jo.optInt("pending_challenge_count");
		summary.pendingFriendCount = jo.optInt("pending_friend_count");
		summary.unreadMessageCount = jo.optInt("unread_message_count");
		// The announcement count sums two keys: for example, 2 unread system plus 3 unread app
		// announcements gives 5.
		summary.unreadAnnoCount = jo.optInt("sys_annos_unread_count") + jo.optInt("app_annos_unread_count");
		summary.pendingSharingCount = jo.optInt("pending_sharing_count");
		
		JSONArray messages = jo.optJSONArray("messages");
		if (messages != null) {
			for (int i = 0; i < messages.length(); i++) {
				JSONObject m = messages.optJSONObject(i);
				PendingMessage message = new PendingMessage();
				message.userId = m.optString("user_id");
				message.body = m.optString("body");
				message.avatarUrl = m.optString("avatar");
				message.username = m.optString("username");
				summary.messages.add(message);
			}
		}
		
		JSONArray challenges = jo.optJSONArray("challenges");
		if (challenges != null) {
			for (int i = 0; i < challenges.length(); i++) {
				JSONObject m = challenges.optJSONObject(i);
				ChallengeItem item = new ChallengeItem();
				item.avatarUrl = m.optString("avatar");
				item.score = m.optInt("score");
				item.userId = m.optString("user_id");
				item.fromUsername = m.optString("from_username");
				summary.challenges.add(item);
			}
		}
		
		JSONArray friendInvites = jo.optJSONArray("friend_invites");
		if (friendInvites != null) {
			for (int i = 0; i < friendInvites.length(); i++) {
				JSONObject m = friendInvites.optJSONObject(i);
				FriendInvite fi = new FriendInvite();
				fi.avatarUrl = m.optString("avatar");
				fi.userId = m.optString("user_id");
				fi.username = m.optString("username");
				summary.friendInvites.add(fi);
			}
		}

		// System and app announcements go into the same list, system ones first. Their text comes
		// from "advertise" for system entries and from "content" for app entries.
		JSONArray annos = jo.optJSONArray("sys_annos");
		if (annos != null) {
			for (int i = 0; i < annos.length(); i++) {
				JSONObject m = annos.optJSONObject(i);
				Announcement anno = new Announcement();
				anno.id = m.optString("id");
				anno.content = m.optString("advertise");
				anno.iconUrl = m.optString("icon");
				anno.bannerUrl = m.optString("banner");
				summary.annos.add(anno);
			}
		}
		
		annos = jo.optJSONArray("app_annos");
		if (annos != null) {
			for (int i = 0; i < annos.length(); i++) {
				JSONObject m = annos.optJSONObject(i);
				Announcement anno = new Announcement();
				anno.id = m.optString("id");
				anno.content = m.optString("content");
				anno.iconUrl = m.optString("icon");
				anno.bannerUrl = m.optString("banner");
				summary.annos.add(anno);
			}
		}
		
		// The array key is "sharing", singular, unlike the count key.
		JSONArray sharings = jo.optJSONArray("sharing");
		if (sharings != null) {
			for (int i = 0; i < sharings.length(); i++) {
				JSONObject m = sharings.optJSONObject(i);
				SharingItem item = new SharingItem();
				item.message = m.optString("message");
				item.senderId = m.optString("sender_id");
				item.senderUsername = m.optString("sender_username");
				item.appName = m.optString("app_name");
				item.avatarUrl = m.optString("avatar");
				summary.sharings.add(item);
			}
		}
		
		return summary;
	}

	public int getPendingChallengeCount() {
		return pendingChallengeCount;
	}

	/**
	 * Removes only the first announcement whose id equals annoid and lowers the unread count by
	 * one, clamped at 0. For example, a count of 0 stays 0 after a removal. An id that is not
	 * found leaves both unchanged.
	 */
	public void removeAnnoById(String annoid) {
		if (annos != null) {
			// len is read once, which holds because the loop returns right after the single
			// removal.
			for (int i = 0, len = annos.size(); i < len; i++) {
				if (annos.get(i).id.equals(annoid)) {
					annos.remove(i);
					unreadAnnoCount--;
					unreadAnnoCount = Math.max(0, unreadAnnoCount);
					return;
				}
			}
		}
	}

	public int getUnreadMessageCount() {
		return unreadMessageCount;
	}

	public int getPendingFriendCount() {
		return pendingFriendCount;
	}

	public ArrayList<ChallengeItem> getChallenges() {
		return challenges;
	}

	public ArrayList<PendingMessage> getMessages() {
		return messages;
	}

	public ArrayList<FriendInvite> getFriendInvites() {
		return friendInvites;
	}

	public int getUnreadAnnoCount() {
		return unreadAnnoCount;
	}

	public ArrayList<Announcement> getAnnos() {
		return annos;
	}

	/**
	 * Each clear method zeroes a count and empties its list. Announcements have no clear method;
	 * they shrink only through removeAnnoById.
	 */
	public void clearMessages() {
		messages.clear();
		unreadMessageCount = 0;
	}

	public void clearChallenges() {
		pendingChallengeCount = 0;
		challenges.clear();
	}

	public void clearFriendInvites() {
		pendingFriendCount = 0;
		friendInvites.clear();
	}

	public void clearSharings() {
		pendingSharingCount = 0;
		sharings.clear();
	}

	public ArrayList<SharingItem> getSharings() {
		return sharings;
	}

}
