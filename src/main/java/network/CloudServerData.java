package network;

/**
 * Answer of the cloud sign-in: on success the session id and the server the session belongs to,
 * otherwise the reason the server gave.
 */
public class CloudServerData {

	/**
	 * When success is false, sessionId and serverUrl may be null and reason says why.
	 * Core.cloudSignIn leaves absent fields null.
	 */
	private final boolean success;
	private final String sessionId;
	private final String serverUrl;
	private final String reason;

	public CloudServerData(boolean success, String sessionId, String serverUrl, String reason) {
		this.success = success;
		this.sessionId = sessionId;
		this.serverUrl = serverUrl;
		this.reason = reason;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public String getReason() {
		return reason;
	}
}
