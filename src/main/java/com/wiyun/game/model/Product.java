/*
 * Plain data whose protected fields are set only by subclass or same-package code; just name,
 * coins and DLC id get public getters here.
 */
package com.wiyun.game.model;

/**
 * Base of StoreItem: the fields its parser and Parcel code fill, and the getters the purchase
 * screens read.
 */
public class Product {
	protected String id;
	protected String name;
	protected String description;
	protected String alias;
	protected String iconUrl;
	protected String dlcId;
	protected int coins;
	protected int honor;
	protected int type;
	protected int count;

	public String getName() {
		return name;
	}

	public int getCoins() {
		return coins;
	}

	public String getDlcId() {
		return dlcId;
	}
}
