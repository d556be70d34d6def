/*
 * Describes a store product and moves it between JSON and an Android Parcel. fromJson fills both
 * the inherited product fields and this class's own fields, and returns null when id or name is
 * empty. writeToParcel and the Parcel constructor write and read the fields in one fixed order, so
 * a field added to one must be added to the other at the same position. Properties are kept twice:
 * once as the raw JSON text and once as a map of their non-empty string values.
 */
package com.wiyun.game.model.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.wiyun.game.model.Product;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreItem extends Product implements Parcelable {
	public static final Parcelable.Creator<StoreItem> CREATOR = new StoreItemCreator();

	private String[] screenshots;
	private String propertiesJson;
	private HashMap<String, String> properties;
	private int myBuyCount;
	private int maxUserPurchaseCount;
	private boolean active;

	/**
	 * Starts with an empty map and a zero-length array, so fromJson can put into the map and
	 * writeToParcel can read screenshots.length on any item.
	 */
	public StoreItem() {
		properties = new HashMap<String, String>();
		screenshots = new String[0];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static StoreItem fromJson(JSONObject dict) {
		StoreItem item = new StoreItem();

		final String id = dict.optString("id");
		final String name = dict.optString("name");
		if (TextUtils.isEmpty(id) || TextUtils.isEmpty(name)) {
			item = null;
		} else {
			item.setId(id);
			item.setName(name);
			item.setDescription(dict.optString("description"));
			item.setAlias(dict.optString("alias"));
			item.setCoins(dict.optInt("coins"));
			item.setHonor(dict.optInt("honor"));
			item.setType(dict.optInt("type"));
			item.setMaxUserPurchaseCount(dict.optInt("max_quantity"));
			item.setIconUrl(dict.optString("icon"));
			// An item counts as active unless the JSON says active is false; the numeric fields
			// fall back to 0.
			item.setActive(dict.optBoolean("active", true));
			item.setCount(dict.optInt("count"));
			item.setMyBuyCount(dict.optInt("my_buy_count"));
			item.setDlcId(dict.optString("dlc_id"));
			
			JSONObject props = dict.optJSONObject("properties");
			if (props != null) {
				// propertiesJson keeps the whole object's text, while the map keeps only keys
				// whose string value is non-empty; for {"a":"x","b":""} the map holds just a.
				item.propertiesJson = props.toString();
				@SuppressWarnings("unchecked")
				Iterator<String> iter = props.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					String val = props.optString(key);
					if (!TextUtils.isEmpty(val)) {
						item.properties.put(key, val);
					}
				}
			}

			JSONArray urls = dict.optJSONArray("screenshots");
			// Zero-length when the key is missing, because writeToParcel reads screenshots.length.
			int size = urls == null ? 0 : urls.length();
			item.screenshots = new String[size];
			for (int i = 0; i < size; ++i) {
				item.screenshots[i] = urls.optString(i);
			}
		}

		return item;
	}

	public void setCoins(int coins) {
		this.coins = coins;
	}

	public void setDlcId(String dlcId) {
		this.dlcId = dlcId;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setHonor(int honor) {
		this.honor = honor;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setMaxUserPurchaseCount(int maxUserPurchaseCount) {
		this.maxUserPurchaseCount = maxUserPurchaseCount;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setMyBuyCount(int myBuyCount) {
		this.myBuyCount = myBuyCount;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setId(String id) {
		this.id = id;
	}

	public StoreItem(Parcel in) {
		// Reads must follow writeToParcel's order exactly: seven ints, then seven strings, then
		// the screenshot count and array, then the map.
		count = in.readInt();
		myBuyCount = in.readInt();
		coins = in.readInt();
		honor = in.readInt();
		type = in.readInt();
		maxUserPurchaseCount = in.readInt();
		active = in.readInt() == 1;
		id = in.readString();
		name = in.readString();
		alias = in.readString();
		iconUrl = in.readString();
		description = in.readString();
		propertiesJson = in.readString();
		dlcId = in.readString();
		int length = in.readInt();
		// The array is sized from the count written just before it, because readStringArray fills
		// an array the caller has already allocated.
		screenshots = new String[length];
		in.readStringArray(screenshots);
		properties = (HashMap<String, String>) in.readSerializable();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(count);
		out.writeInt(myBuyCount);
		out.writeInt(coins);
		out.writeInt(honor);
		out.writeInt(type);
		out.writeInt(maxUserPurchaseCount);
		// active is written as 1 or 0, and the reader treats only 1 as true.
		out.writeInt(active ? 1 : 0);

		out.writeString(id);
		out.writeString(name);
		out.writeString(alias);
		out.writeString(iconUrl);
		out.writeString(description);
		out.writeString(propertiesJson);
		out.writeString(dlcId);
		out.writeInt(screenshots.length);
		out.writeStringArray(screenshots);
		out.writeSerializable(properties);
	}
}
