/*
 * Static state shared by the GUI controllers: server URL, user name and password, one cached
 * session id per server kind, and annotation and scaling values. Login controllers write these
 * fields, and other code reads them directly or through the getters. reInvokeSessionID picks the
 * core or cloud session from the lowercased URL. It reuses the cached id while a ping succeeds and
 * calls Core.connect only when the id is missing or the ping fails. The scale methods derive a
 * ratio from maxRectW and the width encoded in finalSize.
 */
package gui.view;

import network.Core;

import java.util.List;

import javafx.stage.Stage;

import org.json.JSONArray;

public class DataStorage {

	/**
	 * Written by setCredentials and by the login controllers, and read by reInvokeSessionID each
	 * time it has to reconnect.
	 */
	public static String url;
	public static String name;
	public static String password;
	/**
	 * Cached ids, one for each server kind, so switching between a core and a cloud URL does not
	 * discard the other session.
	 */
	public static String sessionIdCloud;
	public static String sessionIdCore;

	public static String annoData;
	public static List<JSONArray> jsonArrayData;
	public static String finalSize;
	public static int maxRectW;
	public static String pathForQ;
	public static Stage stageAnnoMana;

	public static String versionBuildNumber = "Pathomation BelteZa plugin v3.1.0.3b38e98574";
	
	
	public static TreeController treeController;
	
	
	
	/**
	 * An instance accessor over a static field, so every instance reads and writes the same value.
	 */
	public String getSessionIdCore() {
		return sessionIdCore;
	}

	public void setSessionIdCore(String sessionIdCore) {
		DataStorage.sessionIdCore = sessionIdCore;
	}

	/**
	 * Parses the text between the first "'" and the first "x" of finalSize as a number and returns
	 * maxRectW divided by it. For example, finalSize "'200x100" with maxRectW 400 gives 2.0.
	 */
	public static Double scaleDifPercent() {
		double finalWidth = Double
				.parseDouble(finalSize.substring(finalSize.indexOf("'") + 1, finalSize.indexOf("x")));
		return maxRectW / finalWidth;
	}

	/**
	 * Integer division truncates the result. For example, finalSize "'300x100" with maxRectW 400
	 * gives 400 / 300 = 1, and a width larger than maxRectW gives 0. A parsed width of 0 throws
	 * ArithmeticException.
	 */
	public static int scaleDifPercentInt() {
		int finalWidth = Integer
				.parseInt(finalSize.substring(finalSize.indexOf("'") + 1, finalSize.indexOf("x")));
		return maxRectW / finalWidth;
	}

	public static void setCredentials(String url, String name, String password) {
		DataStorage.url = url;
		DataStorage.name = name;
		DataStorage.password = password;
	}

	/**
	 * Synchronized so that two threads finding a dead session do not both connect and overwrite
	 * each other's id. Returns null for a null or blank URL, for a URL that contains neither
	 * "core" nor "my", or when ping or connect throws. "core" is tested first, so a URL containing
	 * both substrings uses the core session.
	 */
	public static synchronized String reInvokeSessionID() {
		if (url != null && !url.isBlank()) {
			String u = url.toLowerCase();

			try {
				if (u.contains("core")) {
					// Short-circuit evaluation means ping is called only when an id is already
					// cached.
					if (sessionIdCore == null || !Core.ping(sessionIdCore)) {
						sessionIdCore = Core.connect(url, name, password);
					}

					return sessionIdCore;
				} else if (u.contains("my")) {
					if (sessionIdCloud == null || !Core.ping(sessionIdCloud)) {
						sessionIdCloud = Core.connect(url, name, password);
					}

					return sessionIdCloud;
				}
			} catch (Exception e) {
				return null;
			}

		}

		return null;
	}

	public static String getAnnoData() {
		return annoData;
	}

	public static List<JSONArray> getJsonArrayData() {
		return jsonArrayData;
	}

}
