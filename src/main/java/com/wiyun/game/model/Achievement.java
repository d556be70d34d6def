/*
 * Plain data with protected fields and no accessors, so only same-package or subclass code reads
 * or writes it.
 */
package com.wiyun.game.model;

/**
 * Base of AchievementInfo: the fields its parser fills.
 */
public class Achievement {
	protected String id;
	protected String name;
	protected String description;
	protected String iconUrl;
	protected int point;
	protected boolean completed;
	protected boolean secret;
	protected long unlockTime;
}
