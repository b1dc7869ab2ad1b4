package network;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Static HTTP client of the slide server. It remembers which server each session belongs to, so
 * calls that take only a session id know where to go. Failures give null or false, never a throw.
 */
public class Core {

	/**
	 * Shared by every call. The connect timeout limits reaching the server, and send adds a 30 s
	 * limit to each whole request.
	 */
	private static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	/**
	 * Maps a session id to its server address, always ending in "/". Concurrent, so sessions can
	 * be added and read from different threads.
	 */
	private static final Map<String, String> sessionServers = new ConcurrentHashMap<>();

	/**
	 * Logs in and returns the new session id, or null when the server refuses or cannot be reached.
	 */
	public static String connect(String serverUrl, String username, String password) {
		Object reply = get(serverUrl, "api/json/Authenticate", "username", username, "password", password);
		if (!(reply instanceof JSONObject) || !((JSONObject) reply).optBoolean("Success")) {
			return null;
		}
		String sessionId = ((JSONObject) reply).getString("SessionId");
		// Recorded so later calls that take only the session id reach this server.
		addServer(sessionId, serverUrl, 0);
		return sessionId;
	}

	/**
	 * Signs in through the cloud sign-in address; the answer names the server the session belongs to.
	 */
	public static CloudServerData cloudSignIn(String signInUrl, String username, String password) {
		// Sent straight to the sign-in address, which needs no recorded session.
		Object reply = get(signInUrl, "api/json/CloudSignIn", "username", username, "password", password);
		if (!(reply instanceof JSONObject)) {
			return null;
		}
		JSONObject answer = (JSONObject) reply;
		// A null default keeps absent fields null rather than empty.
		CloudServerData data = new CloudServerData(answer.optBoolean("Success"), answer.optString("SessionId", null),
				answer.optString("ServerUrl", null), answer.optString("Reason", null));
		// Only a successful answer is recorded. addServer also skips it when the id or address is
		// missing.
		if (data.isSuccess()) {
			addServer(data.getSessionId(), data.getServerUrl(), 0);
		}
		return data;
	}

	/**
	 * Records the server a session belongs to. The server kind is not needed by this client.
	 */
	public static void addServer(String sessionId, String serverUrl, int serverKind) {
		if (sessionId != null && serverUrl != null) {
			// Stored with the trailing slash so endpoints can be appended directly.
			sessionServers.put(sessionId, withSlash(serverUrl));
		}
	}

	public static boolean ping(String sessionId) {
		// Only a JSON true counts. An unknown session or any failure gives false.
		return Boolean.TRUE.equals(call(sessionId, "api/json/Ping"));
	}

	public static boolean disconnect(String sessionId) {
		boolean done = Boolean.TRUE.equals(call(sessionId, "api/json/DeAuthenticate"));
		// ConcurrentHashMap rejects null keys. The mapping is dropped even when the server did not
		// confirm the logout.
		if (sessionId != null) {
			sessionServers.remove(sessionId);
		}
		return done;
	}

	public static String getVersionInfo(String serverUrl) {
		Object reply = get(serverUrl, "api/json/GetVersionInfo");
		// Only a plain string reply is taken. Any other JSON type gives null.
		return reply instanceof String ? (String) reply : null;
	}

	/**
	 * The slide's info as a map (Filename, Width, Height, UID, PhysicalSize, Channels), or null when
	 * the slide is not found.
	 */
	public static Map<String, Object> getSlideInfo(String path, String sessionId) {
		Object reply = call(sessionId, "api/json/GetSlideInfo", "pathOrUid", path);
		return reply instanceof JSONObject ? ((JSONObject) reply).toMap() : null;
	}

	public static String getBarcodeText(String path, String sessionId) {
		Object reply = call(sessionId, "api/json/GetBarcodeText", "pathOrUid", path);
		return reply instanceof String ? (String) reply : null;
	}

	public static String getFingerPrint(String path, String sessionId) {
		Object reply = call(sessionId, "api/json/GetFingerprint", "pathOrUid", path);
		return reply instanceof String ? (String) reply : null;
	}

	public static JSONArray getAnnotations(String path, String sessionId) {
		Object reply = call(sessionId, "api/json/GetAnnotations", "pathOrUid", path);
		return reply instanceof JSONArray ? (JSONArray) reply : null;
	}

	/**
	 * Searches the slides by file name (field 0) or barcode text (field 1); gives the matching paths.
	 */
	public static JSONArray getMetadata(String sessionId, int field, String value) {
		// Any field other than 1 searches by file name.
		Object reply = call(sessionId, "api/json/Search", "by", field == 1 ? "barcode" : "filename", "value", value);
		return reply instanceof JSONArray ? (JSONArray) reply : null;
	}

	public static boolean clear_annotations(String path, int layerId, String sessionId) {
		// Any parsed reply counts as success, whatever it holds.
		return call(sessionId, "api/json/ClearAnnotations", "pathOrUid", path, "layerID", String.valueOf(layerId)) != null;
	}

	public static boolean SaveAnnotations(String sessionId, String path, String classification, int layerId,
			String notes, String geometry, String color) {
		// Same session lookup as call, but the fields go in a form-encoded POST body instead of
		// the query.
		String server = sessionId == null ? null : sessionServers.get(sessionId);
		if (server == null) {
			return false;
		}
		String form = query("sessionID", sessionId, "pathOrUid", path, "layerID", String.valueOf(layerId),
				"classification", classification, "notes", notes, "geometry", geometry, "color", color);
		return send(HttpRequest.newBuilder(URI.create(server + "api/json/AddAnnotation"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form))) != null;
	}

	/**
	 * Calls an endpoint on the server the session belongs to; null when the session is unknown.
	 */
	private static Object call(String sessionId, String endpoint, String... params) {
		String server = sessionId == null ? null : sessionServers.get(sessionId);
		if (server == null) {
			return null;
		}
		// sessionID comes first, then the caller's pairs. For example, ("pathOrUid", "a.png")
		// becomes sessionID=...&pathOrUid=a.png.
		String[] all = new String[params.length + 2];
		all[0] = "sessionID";
		all[1] = sessionId;
		System.arraycopy(params, 0, all, 2, params.length);
		return get(server, endpoint, all);
	}

	private static Object get(String serverUrl, String endpoint, String... params) {
		// URI.create throws on a malformed address and withSlash throws on null. Both are caught
		// to keep the null-on-failure rule.
		try {
			return send(HttpRequest.newBuilder(URI.create(withSlash(serverUrl) + endpoint + "?" + query(params))).GET());
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Sends the request and parses the JSON reply; any failure or non-200 answer gives null.
	 */
	private static Object send(HttpRequest.Builder request) {
		try {
			// The 30 s limit covers the whole request, on top of the client's connect timeout.
			HttpResponse<String> response = client.send(request.timeout(Duration.ofSeconds(30)).build(),
					HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() != 200) {
				return null;
			}
			// nextValue can give a JSONObject, JSONArray, String, Boolean or number, so callers
			// test for the type they expect.
			return new JSONTokener(response.body()).nextValue();
		} catch (Exception e) {
			return null;
		}
	}

	private static String query(String... params) {
		StringBuilder query = new StringBuilder();
		// Takes name, value pairs, and an odd trailing name is dropped. Names are sent as given,
		// values encoded, and null becomes empty: ("a", null, "b", "x y") gives a=&b=x+y.
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], StandardCharsets.UTF_8));
		}
		return query.toString();
	}

	/** The server address ending in "/", as the endpoints are appended to it. */
	public static String withSlash(String serverUrl) {
		// Throws on a null address. Callers inside get rely on its catch.
		return serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
	}
}
