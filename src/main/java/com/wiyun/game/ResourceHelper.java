/*
 * Each getter resolves a resource name against the host app's package through WiGame.getContext,
 * so WiGame.init must run first. The value getters resolve the id first and then load the value.
 */
package com.wiyun.game;

import android.content.Context;

/**
 * Looks the SDK's resources up by name in the application's package, so the SDK needs no R class
 * of its own.
 */
public class ResourceHelper {
	private static int getIdentifier(String name, String type) {
		Context ctx = WiGame.getContext();
		// getIdentifier returns 0 when the app has no resource of that name and type, for example
		// a layout missing from the game's resources.
		return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
	}

	public static int getId(String name) {
		return getIdentifier(name, "id");
	}

	public static int getLayout(String name) {
		return getIdentifier(name, "layout");
	}

	public static int getDrawableId(String name) {
		return getIdentifier(name, "drawable");
	}

	public static int getStringId(String name) {
		return getIdentifier(name, "string");
	}

	public static int getArrayId(String name) {
		return getIdentifier(name, "array");
	}

	public static String getString(String name) {
		// A name that resolves to 0 makes getString, getColor and getDimension throw
		// Resources.NotFoundException.
		return WiGame.getContext().getResources().getString(getStringId(name));
	}

	public static int getColor(String name) {
		return WiGame.getContext().getResources().getColor(getIdentifier(name, "color"));
	}

	public static float getDimension(String name) {
		return WiGame.getContext().getResources().getDimension(getIdentifier(name, "dimen"));
	}
}
