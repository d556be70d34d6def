/*
 * Checks the JSON parsers and Parcelable models of the data package: which keys each parser needs
 * before it returns an object, the defaults it fills in otherwise, and whether parcelling keeps
 * the fields a class writes. json builds the input with org.json's lenient syntax of unquoted keys
 * and single quotes. field reads private values that the classes expose no getter for. roundTrip
 * proves that a model survives writeToParcel followed by its CREATOR.
 */
package com.wiyun.game.model.data;

import static org.junit.Assert.*;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
	static JSONObject json(String s) throws Exception {
		return new JSONObject(s);
	}

	/** A parsed value that its class has no getter for. */
	static Object field(Object o, String name) throws Exception {
		// getDeclaredField only sees fields declared on the object's own class, not inherited
		// ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Writes p, reads it back through creator, and checks that the copy writes the same bytes. */
	static <T extends Parcelable> T roundTrip(T p, Parcelable.Creator<T> creator) {
		Parcel out = Parcel.obtain();
		p.writeToParcel(out, 0);
		byte[] bytes = out.marshall();
		// Rewinds so the creator reads from the first byte written.
		out.setDataPosition(0);
		T copy = creator.createFromParcel(out);
		Parcel again = Parcel.obtain();
		copy.writeToParcel(again, 0);
		// Writing the copy must give the same bytes, so a field that is dropped or read back in
		// another order shows up here.
		assertArrayEquals(bytes, again.marshall());
		return copy;
	}

	@Test
	public void parsersReturnNullWithoutRequiredKeysAndDefaultsOtherwise() throws Exception {
		JSONObject empty = new JSONObject();
		// Each input lacks a key its parser needs, so each parse returns null. The
		// ChallengeRecord2 pair shows that challenge_id is the key that decides it.
		assertNull(Announcement.parseAnnouncement(json("{id:'1'}")));
		assertNull(AchievementInfo.parseAchievement(empty));
		assertNull(ChallengeBundle.parse(json("{definition_id:'d',app_id:'a'}")));
		assertNull(ChallengeRecord.fromJson(json("{app_id:'a'}")));
		assertNull(ChallengeRecord2.fromJson(json("{definition_id:'d',app_id:'a',id:'1'}")));
		assertNull(ChallengeStats.fromJson(empty));
		assertNull(ChallengeSummary.parseDetailed(json("{id:'1'}")));
		assertNull(DownloadLink.parse(empty));
		assertNull(ExchangeRate.parseExchange(empty));
		assertNull(ImageSet.parse(json("{small:'s'}")));
		assertNull(Message2.fromJson(json("{id:'1',app_id:'a'}")));
		assertNull(PrivateMessage.parse(json("{id:'1'}")));
		assertNull(Purchase2.fromJson(empty));
		assertNull(StoreItem.fromJson(json("{id:'1'}")));
		assertNull(UserProfile.parse(json("{username:'bob'}")));
		assertNotNull(ChallengeRecord2.fromJson(json("{definition_id:'d',app_id:'a',id:'1',challenge_id:'c'}")));

		// Parsers without required keys still return objects with defaults: empty strings, result
		// 0, platform android, no promo title and a delay of 5000 ms.
		assertEquals("", AuthMethod.parse(empty).getType());
		assertEquals("", UserBalance.parse(empty).wicoins);
		assertEquals(0, field(ChallengeSummary.parseResult(empty), "result"));
		assertEquals("android", field(DownloadLink.parse(json("{url:'u'}")), "platform"));
		RankPromo promo = RankPromo.parse(empty);
		assertNull(promo.getTitle());
		assertEquals(5000L, promo.getDelayMillis());
		// An order with only item_alias gets quantity 1, an empty receipt array rather than null,
		// and no dlc id.
		Purchase2 p = Purchase2.fromJson(json("{item_alias:'gem'}"));
		assertEquals(1, p.getQuantity());
		assertEquals(0, p.getReceipt().length);
		assertNull(p.getDlcId());
	}

	@Test
	public void pendingSummaryKeepsCountsApartFromItsLists() throws Exception {
		// The counts come from their own keys, not from the list sizes: 2 system plus 3 app
		// announcements give 5 unread, although only two are listed.
		PendingSummary s = PendingSummary.parse(json("{unread_message_count:4,sys_annos_unread_count:2,"
				+ "app_annos_unread_count:3,messages:[{user_id:'u1',body:'hi'}],"
				+ "sys_annos:[{id:'s1',advertise:'sys text'}],app_annos:[{id:'a1',content:'app text'}]}"));
		assertEquals(4, s.getUnreadMessageCount());
		assertEquals("", s.getMessages().get(0).avatarUrl);
		assertEquals(5, s.getUnreadAnnoCount());
		// System announcements take their text from advertise and come before app announcements,
		// which use content.
		assertEquals("sys text", s.getAnnos().get(0).content);
		assertEquals("app text", s.getAnnos().get(1).content);
		assertTrue(s.getChallenges().isEmpty());

		// Removing an announcement lowers the unread count by one, from 5 to 4.
		s.removeAnnoById("a1");
		assertEquals(1, s.getAnnos().size());
		assertEquals(4, s.getUnreadAnnoCount());
		s.clearMessages();
		assertEquals(0, s.getUnreadMessageCount());
		assertTrue(s.getMessages().isEmpty());

		// With no count given, the unread count starts at 0 and stays there after a removal
		// instead of becoming -1.
		PendingSummary none = PendingSummary.parse(json("{sys_annos:[{id:'s1'}]}"));
		none.removeAnnoById("s1");
		assertEquals(0, none.getUnreadAnnoCount());
	}

	@Test
	public void gameConfigFlagsAndLists() throws Exception {
		// An empty config turns on only hint_register; the other flags are false and both lists
		// are empty.
		GameConfig d = GameConfig.fromJson(new JSONObject());
		assertTrue(d.getHintRegister());
		assertFalse(d.getRegisterCancelable() || d.getDisableFloatIcon() || d.getDisableFloatHint() || d.getHideWiBox());
		assertTrue(d.getAchievements().isEmpty() && d.getLeaderboards().isEmpty());

		// The list entry 5 is not an object, so only one achievement is kept.
		GameConfig c = GameConfig.fromJson(json("{hint_register:false,hide_wibox:true,"
				+ "achievements:[{id:'a1'},5],leaderboards:[{id:'lb1',is_time:true}]}"));
		assertFalse(c.getHintRegister());
		assertTrue(c.getHideWiBox());
		assertEquals(1, c.getAchievements().size());
		assertEquals("lb1", c.getLeaderboards().get(0).getId());
		assertTrue(c.getLeaderboards().get(0).isTime());
	}

	@Test
	public void notificationTypesReadTheirOwnParams() throws Exception {
		// A notification needs an id, params and a known type; if any one is missing, the parser
		// returns null.
		assertNull(Notification.parse(json("{type:'friends_invite',params:{}}")));
		assertNull(Notification.parse(json("{id:'n1',type:'friends_invite'}")));
		assertNull(Notification.parse(json("{id:'n1',type:'unknown',params:{}}")));

		// For friends_invite the user fields come from params while gender comes from the top
		// level, where f means female.
		Notification n = Notification.parse(json("{id:'n1',type:'friends_invite',gender:'f',time:7,"
				+ "params:{user_id:'u2',username:'bob',message:'hello'}}"));
		assertEquals("bob", field(n, "username"));
		assertEquals("hello", field(n, "message"));
		assertEquals(true, field(n, "female"));

		// Here gender F sits inside params and female stays false; a missing achievement point
		// reads as 0.
		n = Notification.parse(json("{id:'n2',type:'unlock_sys_achievement',params:{achievement_name:'A',gender:'F'}}"));
		assertEquals("A", field(n, "achievementName"));
		assertEquals(0, field(n, "achievementPoint"));
		assertEquals(false, field(n, "female"));
	}

	@Test
	public void storeItemParsesPropertiesAndScreenshotsAndSurvivesAParcel() throws Exception {
		// The property with an empty value is dropped from the map but kept in the raw
		// propertiesJson.
		StoreItem item = StoreItem.fromJson(json("{id:'i1',name:'Sword',coins:30,dlc_id:'d1',"
				+ "properties:{power:'9',empty:''},screenshots:['s1.png','s2.png']}"));
		Map<?, ?> props = (Map<?, ?>) field(item, "properties");
		assertEquals(1, props.size());
		assertEquals("9", props.get("power"));
		assertTrue(((String) field(item, "propertiesJson")).contains("empty"));
		assertArrayEquals(new String[] { "s1.png", "s2.png" }, (String[]) field(item, "screenshots"));

		// A parcel keeps the dlc id and the properties map. An item without screenshots comes back
		// with an empty array, whether it was parsed or built empty.
		StoreItem copy = roundTrip(item, StoreItem.CREATOR);
		assertEquals("d1", copy.getDlcId());
		assertEquals(props, field(copy, "properties"));
		assertEquals(0, ((String[]) field(roundTrip(StoreItem.fromJson(json("{id:'i2',name:'N'}")),
				StoreItem.CREATOR), "screenshots")).length);
		assertEquals(0, ((String[]) field(roundTrip(new StoreItem(), StoreItem.CREATOR), "screenshots")).length);
	}

	@Test
	public void userProfileParsesGenderAndDefaultsAndSurvivesAParcel() throws Exception {
		// Sharing flags default to true and a missing brand defaults to unknown, while an empty
		// model stays empty.
		UserProfile u = UserProfile.parse(json("{user_id:'u1',gender:'f',lat:1.5,lon:2.5,model:'',has_usable_password:true}"));
		assertTrue(u.isFemale());
		assertTrue(u.isShareLocation() && u.isShareStatus());
		assertEquals("unknown", field(u, "brand"));
		assertEquals("", field(u, "model"));
		assertTrue(u.hasLocation());
		// hasLocation needs both lat and lon.
		assertFalse(UserProfile.parse(json("{user_id:'u2',gender:'m',lat:1.5}")).hasLocation());

		// The email set here does not come back from the parcel, so it is not part of the
		// parcelled state.
		u.setEmail("amy@example.com");
		UserProfile copy = roundTrip(u, UserProfile.CREATOR);
		assertTrue(copy.isFemale() && copy.isHasUsablePassword() && copy.hasLocation());
		assertNull(copy.getEmail());
	}
}
