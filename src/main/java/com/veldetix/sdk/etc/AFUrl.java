package com.veldetix.sdk.etc;

/**
 * The ad server's endpoints. The server's base address is the setting "veldetix.url"
 * (a Java system property), read each time a URL is made.
 */
public enum AFUrl {
	SESSION("/sessions"),
	REQUEST("/impressions/request"),
	IMPRESSION("/impressions"),
	QUEUED("/impressions/queued"),
	MESSAGE_BOX("/message_box"),
	PROFILE("/profiles"),
	PURCHASE_INDEX("/purchases/index"),
	PURCHASE("/purchases"),
	PUSH_REGISTRATION("/push_registrations"),
	PUSH_RUN("/push_runs"),
	USER_SIGN_IN("/users/sign_in"),
	;

	public static final String BASE_URL_KEY = "veldetix.url";
	private static final String DEFAULT_BASE_URL = "http://localhost:8080";

	private final String path;

	AFUrl(String path) {
		this.path = path;
	}

	@Override
	public String toString() {
		// The property is read on every call, so a base address set at any time applies to the
		// next URL made; if it is unset, the local default is used.
		return System.getProperty(BASE_URL_KEY, DEFAULT_BASE_URL) + this.path;
	}
}
