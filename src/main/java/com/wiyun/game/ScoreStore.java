/*
 * Keeps a Properties map in memory and rewrites the whole file on every save. All methods lock the
 * class, so only one thread at a time touches the map or the file.
 */
package com.wiyun.game;

import com.wiyun.game.iap.cmcc.SimNetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The best local score per leaderboard, kept as leaderboard id = score lines in a file under the
 * folder given to init. Open between init and close.
 */
public class ScoreStore {
	private static File file;
	private static Properties scores;

	public static synchronized void init(File dir) {
		file = new File(dir, "wy_scores");
		scores = new Properties();
		// A missing file, or one that fails to load, leaves an empty or partly filled map, and the
		// error is ignored.
		if (file.exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				scores.load(in);
			} catch (IOException e) {
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	/**
	 * 0 when no score is stored for the board.
	 */
	public static synchronized int getHighest(String lid) {
		// Before init or after close this returns 0 without reading anything.
		return scores == null ? 0 : SimNetworkUtils.parseInt(scores.getProperty(lid));
	}

	/**
	 * Stores the score and writes the file at once.
	 */
	public static synchronized void saveHighest(String lid, int score) {
		if (scores == null) {
			return;
		}
		// Replaces whatever was stored for the board, whether it was higher or lower.
		scores.setProperty(lid, String.valueOf(score));
		FileOutputStream out = null;
		try {
			// On a write error the new value stays in memory and getHighest returns it, but the
			// file keeps its old contents.
			out = new FileOutputStream(file);
			scores.store(out, null);
		} catch (IOException e) {
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static synchronized void close() {
		// Nothing is written here, because every save already wrote the file.
		scores = null;
		file = null;
	}
}
