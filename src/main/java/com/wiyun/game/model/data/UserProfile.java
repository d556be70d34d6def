/*
 * Extends User with profile data parsed from a JSON object and carried between Android components
 * as a Parcelable. parse fills both the inherited User fields and this class's own fields through
 * setters. writeToParcel and the Parcel constructor write and read the same fields in one fixed
 * order, storing booleans as 1 or 0 ints. email and boundMobile are set only through setters and
 * are not part of the parcel.
 */
package com.wiyun.game.model.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.wiyun.game.model.User;

import org.json.JSONObject;

/**
 * User's profile information.
 */
public class UserProfile extends User implements Parcelable {
	private int thisGamePoint;
	private String email;
	/**
	 * The sharing flags default to true both here and in parse, so a profile with no such keys
	 * shares location and status.
	 */
	private boolean shareLocation = true;
	private boolean shareStatus = true;
	private boolean hasUsablePassword;
	private int score;
	private String boundMobile;
	private String extraText;
	private String platform;
	private String brand;
	private String model;


	public UserProfile() {
	}

	/**
	 * Returns null when "user_id" is empty or missing. Every other key is optional, falling back
	 * to 0, false or an empty string unless a default is given.
	 */
	public static UserProfile parse(JSONObject j) {
		UserProfile result = new UserProfile();
	
		String userId = j.optString("user_id");
		if (TextUtils.isEmpty(userId)) {
			return null;
		}
		result.setId(userId);
		result.setName(j.optString("username"));
		// The JSON "point" value goes into honor, and "app_point" goes into this game's points.
		result.setHonor(j.optInt("point"));
		result.setCoins(j.optInt("coins"));
		result.setThisGamePoint(j.optInt("app_point"));
		result.setAvatarUrl(j.optString("avatar"));
		result.setShareLocation(j.optBoolean("share_location", true));
		result.setShareStatus(j.optBoolean("share_status", true));
		result.setAppCount(j.optInt("app_count"));
		result.setFriendCount(j.optInt("friends_count"));
		result.setFriend(j.optBoolean("is_my_friend"));
		result.setLastAppName(j.optString("last_app_name"));
		result.setLastAppId(j.optString("last_app_id"));
		result.setStatus(j.optInt("status"));
		
		result.setPendingFriendCount(j.optInt("pending_friend_count"));
		result.setPendingSharingCount(j.optInt("pending_sharing_count"));
		result.setPendingChallengeCount(j.optInt("pending_challenge_count"));
		result.setPendingCurrentChallengeCount(j.optInt("pending_current_challenge_count"));
		result.setUnreadMessageCount(j.optInt("unread_message_count"));
		result.setNoticeCount(j.optInt("notice_count"));
		result.setHasUsablePassword(j.optBoolean("has_usable_password"));
		
		// Missing coordinates become 0.0, which hasLocation treats as no location.
		result.setLatitude(j.optDouble("lat", 0.0));
		result.setLongitude(j.optDouble("lon", 0.0));
		result.setScore(j.optInt("score"));
		result.setPlatform(j.optString("platform"));
		// Brand and model fall back to "unknown" when absent, while platform falls back to an
		// empty string.
		result.setBrand(j.optString("brand", "unknown"));
		result.setModel(j.optString("model", "unknown"));
		
		// Only "F" in any case marks the user as female; a missing gender leaves female false.
		result.setFemale("F".equalsIgnoreCase(j.optString("gender")));
		return result;
	}

	public void setShareLocation(boolean shareLocation) {
		this.shareLocation = shareLocation;
	}

	public boolean isShareLocation() {
		return shareLocation;
	}

	public void setShareStatus(boolean shareStatus) {
		this.shareStatus = shareStatus;
	}

	public boolean isShareStatus() {
		return shareStatus;
	}

	public void setHasUsablePassword(boolean hasUsablePassword) {
		this.hasUsablePassword = hasUsablePassword;
	}

	public boolean isHasUsablePassword() {
		return hasUsablePassword;
	}

	public void setThisGamePoint(int thisGamePoint) {
		this.thisGamePoint = thisGamePoint;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getScore() {
		return score;
	}

	/**
	 * Get the bound email address
	 */
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setBoundMobile(String boundMobile) {
		this.boundMobile = boundMobile;
	}

	/**
	 * Get the bound mobile/phone number
	 * @return The bound mobile number or null
	 */
	public String getBoundMobile() {
		return boundMobile;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public void setModel(String model) {
		this.model = model;
	}

	/**
	 * The write order here must match the read order in the Parcel constructor exactly, field by
	 * field and type by type. A new field must be added at the same position in both.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeInt(honor);
		dest.writeInt(coins);
		dest.writeInt(thisGamePoint);
		
		dest.writeString(avatarUrl);
		dest.writeInt(shareLocation ? 1 : 0);
		dest.writeInt(shareStatus ? 1 : 0);

		dest.writeInt(hasUsablePassword ? 1 : 0);
		dest.writeInt(friendCount);
		dest.writeInt(appCount);
		dest.writeInt(friend ? 1 : 0);
		dest.writeString(lastAppName);
		dest.writeString(lastAppId);
		dest.writeInt(status);
		dest.writeString(extraText);
		dest.writeInt(pendingFriendCount);
		dest.writeInt(pendingSharingCount);
		dest.writeInt(pendingChallengeCount);
		dest.writeInt(pendingCurrentChallengeCount);
		dest.writeInt(unreadMessageCount);
		dest.writeInt(noticeCount);

		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeInt(score);
		dest.writeString(platform);
		dest.writeString(brand);
		dest.writeString(model);
		dest.writeInt(female ? 1 : 0);
	}

	/**
	 * Android looks up this static CREATOR field to rebuild UserProfile objects from a Parcel.
	 */
	public static final Parcelable.Creator<UserProfile> CREATOR = new UserProfileCreator();

	/**
	 * Reads fields in exactly the order writeToParcel writes them. A mismatch would shift every
	 * later value, for example reading an int where a string was written.
	 */
	public UserProfile(Parcel source) {
		id = source.readString();
		name = source.readString();
		honor = source.readInt();
		coins = source.readInt();
		thisGamePoint = source.readInt();
		
		avatarUrl = source.readString();
		// A boolean decodes as true only for 1, matching the 1 or 0 that writeToParcel writes.
		shareLocation = source.readInt() == 1;
		shareStatus = source.readInt() == 1;

		hasUsablePassword = source.readInt() == 1;
		friendCount = source.readInt();
		appCount = source.readInt();
		friend = source.readInt() == 1;
		lastAppName = source.readString();
		lastAppId = source.readString();
		status = source.readInt();
		extraText = source.readString();
		pendingFriendCount = source.readInt();
		pendingSharingCount = source.readInt();
		pendingChallengeCount = source.readInt();
		pendingCurrentChallengeCount = source.readInt();
		unreadMessageCount = source.readInt();
		noticeCount = source.readInt();
		
		latitude = source.readDouble();
		longitude = source.readDouble();
		score = source.readInt();
		platform = source.readString();
		brand = source.readString();
		model = source.readString();
		female = source.readInt() == 1;
	}

	public void setUnreadMessageCount(int unreadMessageCount) {
		this.unreadMessageCount = unreadMessageCount;
	}

	/**
	 * lastUpdateTime can be set here but is not written to the parcel, so it is not carried across
	 * parceling.
	 */
	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public void setFriendCount(int friendCount) {
		this.friendCount = friendCount;
	}

	public void setLastAppName(String lastAppName) {
		this.lastAppName = lastAppName;
	}


	public void setAppCount(int appCount) {
		this.appCount = appCount;
	}

	public void setLastAppId(String lastAppId) {
		this.lastAppId = lastAppId;
	}

	public void setFriend(boolean isFriend) {
		this.friend = isFriend;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Returns 0 because the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	public void setPendingChallengeCount(int pendingChallengeCount) {
		this.pendingChallengeCount = pendingChallengeCount;
	}

	public void setPendingFriendCount(int pendingFriendCount) {
		this.pendingFriendCount = pendingFriendCount;
	}

	public void setPendingSharingCount(int sharingCount) {
		this.pendingSharingCount = sharingCount;
	}

	/**
	 * Writes the id field inherited from User, which writeToParcel sends first.
	 */
	public void setId(String memberId) {
		this.id = memberId;
	}

	public void setName(String memberName) {
		this.name = memberName;
	}

	public void setHonor(int honor) {
		this.honor = honor;
	}

	public void setCoins(int coinBalance) {
		this.coins = coinBalance;
	}

	public void setNoticeCount(int noticeCount) {
		this.noticeCount = noticeCount;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setPendingCurrentChallengeCount(int pendingCurrentChallengeCount) {
		this.pendingCurrentChallengeCount = pendingCurrentChallengeCount;
	}

	public void setFemale(boolean female) {
		this.female = female;
	}

	/**
	 * Reports a location only when both coordinates are non-zero. For example, a latitude of 31.2
	 * with a longitude of 0.0 gives false, so points on the equator or the prime meridian count as
	 * having no location.
	 */
	@Override
	public boolean hasLocation() {
		return latitude != 0 && longitude != 0;
	}
}
