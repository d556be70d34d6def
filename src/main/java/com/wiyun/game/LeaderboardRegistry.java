/*
 * Scans the leaderboards of the config in WiGame.gameConfig and returns the first one whose id
 * matches. WiGame's interceptor stores that config when the server's config reply arrives.
 */
package com.wiyun.game;

import com.wiyun.game.model.data.GameConfig;
import com.wiyun.game.model.data.Leaderboard;

/**
 * Looks leaderboards up in the game config that WiGame fetched at init.
 */
public class LeaderboardRegistry {
	/**
	 * Null when the config has not arrived yet or lists no board with this id.
	 */
	public static Leaderboard findLeaderboard(String id) {
		GameConfig config = WiGame.gameConfig;
		if (config == null) {
			return null;
		}
		// Null entries are skipped. A null id never matches, because equals(null) is false.
		for (Leaderboard l : config.getLeaderboards()) {
			if (l != null && l.getId().equals(id)) {
				return l;
			}
		}
		return null;
	}
}
