/*
 * Abstract data holder for a player's profile: protected fields for identity, counters,
 * pending-item counts and position, with public getters for the few the screens show. It can't be
 * created directly; hasLocation must come from a subclass.
 */
package com.wiyun.game.model;

/**
 * Base of UserProfile: the fields its parser and Parcel code fill, and the getters the screens
 * read.
 */
public abstract class User {
	protected String id;
	protected String name;
	protected int honor;
	protected int coins;
	protected String avatarUrl;
	protected int friendCount;
	protected int appCount;
	protected boolean friend;
	protected String lastAppName;
	protected String lastAppId;
	protected int status;
	protected int pendingFriendCount;
	protected int pendingSharingCount;
	protected int pendingChallengeCount;
	protected int pendingCurrentChallengeCount;
	protected int unreadMessageCount;
	protected int noticeCount;
	/**
	 * Plain doubles with no marker for unknown, so whether they hold a real position is left to
	 * hasLocation.
	 */
	protected double latitude;
	protected double longitude;
	protected boolean female;
	protected long lastUpdateTime;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getHonor() {
		return honor;
	}

	public int getCoins() {
		return coins;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public boolean isFemale() {
		return female;
	}

	public String getLastAppName() {
		return lastAppName;
	}

	/**
	 * Whether the user's location is known.
	 */
	public abstract boolean hasLocation();
}
