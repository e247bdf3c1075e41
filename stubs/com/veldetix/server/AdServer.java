// Stand-in for the VeldeTix ad server: an HTTP server on this machine (the JDK's com.sun.net.httpserver)
// that answers every AFUrl endpoint in the JSON shapes the SDK's packets read. Its answers are computed
// from what the SDK sends and from the campaigns it was given; it keeps every request it received.
package com.veldetix.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdServer {

	/** A request the server received: method, path below the base address and its parameters. */
	public static class Received {
		public final String method;
		public final String path;
		public final Map<String, String> params;

		Received(String method, String path, Map<String, String> params) {
			this.method = method;
			this.path = path;
			this.params = params;
		}

		@Override
		public String toString() {
			return method + " " + path + " " + params;
		}
	}

	public static final int ERROR_INVALID_API_KEY = 1;
	public static final int ERROR_NOT_REGISTERED = 2;

	private final HttpServer httpServer;
	private final String apiKey;
	private final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
	private final Map<Integer, List<JsonObject>> campaigns = new HashMap<>();
	private final List<JsonObject> messageBox = new ArrayList<>();
	private final Map<String, JsonObject> served = new HashMap<>();
	private final Map<String, byte[]> images = new HashMap<>();
	private final Map<String, String> marketAppIds = new HashMap<>();
	private final Map<String, Integer> purchaseCounts = new HashMap<>();
	private JsonObject config = null;
	private long pushRetryMilliseconds = 1000;
	private int nextId = 1;

	/** Starts the server on a free port of this machine, for the given api key. */
	public AdServer(String apiKey) throws IOException {
		this.apiKey = apiKey;
		this.httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.httpServer.createContext("/", this::handle);
		this.httpServer.start();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + httpServer.getAddress().getPort();
	}

	public void stop() {
		httpServer.stop(0);
	}

	/** Gives the server a campaign, in the impression shape, to serve at an event index; returns its impression id. */
	public synchronized int addCampaign(int eventIndex, String impressionJson) {
		JsonObject campaign = withNewId(impressionJson);
		campaigns.computeIfAbsent(eventIndex, k -> new ArrayList<>()).add(campaign);
		return campaign.getAsJsonObject("ad_impression").get("id").getAsInt();
	}

	public synchronized void clearCampaigns(int eventIndex) {
		campaigns.remove(eventIndex);
	}

	/** Gives the server a message box campaign in the impression shape; returns its impression id. */
	public synchronized int addMessageBoxCampaign(String impressionJson) {
		JsonObject campaign = withNewId(impressionJson);
		messageBox.add(campaign);
		return campaign.getAsJsonObject("ad_impression").get("id").getAsInt();
	}

	/** Gives the server an image to serve at a path below its base address. */
	public synchronized void addImage(String path, byte[] png) {
		images.put(path, png);
	}

	/** Sets the config the session answer carries, in the SessionJson.Config shape. */
	public synchronized void setConfig(String configJson) {
		config = JsonParser.parseString(configJson).getAsJsonObject();
	}

	public synchronized void setPushRetryMilliseconds(long milliseconds) {
		pushRetryMilliseconds = milliseconds;
	}

	public synchronized String getMarketAppId(String deviceId) {
		return marketAppIds.get(deviceId);
	}

	public List<Received> getReceived() {
		synchronized (received) {
			return new ArrayList<>(received);
		}
	}

	/** The requests received at a path that starts with the given one. */
	public List<Received> getReceived(String method, String pathPrefix) {
		List<Received> result = new ArrayList<>();
		for (Received r : getReceived()) {
			if (r.method.equals(method) && r.path.startsWith(pathPrefix)) {
				result.add(r);
			}
		}
		return result;
	}

	private JsonObject withNewId(String impressionJson) {
		JsonObject campaign = JsonParser.parseString(impressionJson).getAsJsonObject();
		if (!campaign.has("ad_impression")) {
			campaign.add("ad_impression", new JsonObject());
		}
		int id = nextId++;
		campaign.getAsJsonObject("ad_impression").addProperty("id", id);
		served.put(Integer.toString(id), campaign);
		return campaign;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
		received.add(new Received(method, path, params));

		if (path.startsWith("/images/")) {
			byte[] image;
			synchronized (this) {
				image = images.get(path);
			}
			respond(exchange, image == null ? 404 : 200, "image/png", image == null ? new byte[0] : image);
			return;
		}
		String body;
		synchronized (this) {
			body = answer(method, path, params).toString();
		}
		respond(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}

	private JsonElement answer(String method, String path, Map<String, String> params) {
		String key = params.get("api_key");
		if (key != null && !key.equals(apiKey)) {
			return error(ERROR_INVALID_API_KEY, "invalid api key: " + key, -1);
		}
		String deviceId = params.get("device_id") != null ? params.get("device_id") : params.get("device_unique_id");
		if (path.equals("/sessions")) {
			JsonObject json = new JsonObject();
			json.add("auth", auth());
			JsonObject session = new JsonObject();
			session.addProperty("id", nextId++);
			session.addProperty("device_id", deviceId);
			session.addProperty("device_market_app_id", marketAppIds.computeIfAbsent(deviceId, k -> Integer.toString(nextId++)));
			json.add("session", session);
			if (config != null) {
				json.add("config", config);
			}
			return json;
		}
		if (path.equals("/impressions/request") || path.equals("/impressions/queued")) {
			return impressions(eventIndex(params));
		}
		if (path.endsWith("/active")) {
			JsonObject json = impressions(eventIndex(params));
			JsonObject active = new JsonObject();
			active.addProperty("active", JsonParser.parseString(params.get("ids")).equals(ids(eventIndex(params))));
			json.add("ad_impression", active);
			return json;
		}
		if (path.startsWith("/impressions/") && path.endsWith("/rewarded")) {
			JsonObject campaign = served.get(path.split("/")[2]);
			JsonObject reward = new JsonObject();
			reward.addProperty("valid", campaign != null && campaign.has("reward_data")
					&& campaign.getAsJsonObject("reward_data").get("token").getAsString().equals(params.get("token")));
			JsonObject json = new JsonObject();
			json.add("reward", reward);
			return json;
		}
		if (path.equals("/message_box")) {
			JsonArray list = new JsonArray();
			for (JsonObject campaign : messageBox) {
				JsonObject item = new JsonObject();
				item.addProperty("id", campaign.getAsJsonObject("ad_impression").get("id").getAsInt());
				item.addProperty("sdk_data", campaign.toString());
				list.add(item);
			}
			return list;
		}
		String marketAppId = params.get("session_device_market_app_id");
		if (path.startsWith("/purchases")) {
			String sessionDeviceId = params.get("session_device_id");
			if (marketAppId == null || !marketAppIds.containsValue(marketAppId)) {
				return error(ERROR_NOT_REGISTERED, "no session for this device", 0);
			}
			int count = purchaseCounts.getOrDefault(marketAppId, 0);
			JsonObject index = new JsonObject();
			if (path.equals("/purchases")) {
				int purchaseIndex = Integer.parseInt(params.get("purchase_index"));
				if (purchaseIndex != count + 1) {
					return error(ERROR_NOT_REGISTERED, "purchase index " + purchaseIndex + " is not " + (count + 1), 0);
				}
				purchaseCounts.put(marketAppId, ++count);
			}
			index.addProperty("index", count);
			index.addProperty("device_id", sessionDeviceId);
			index.addProperty("device_market_app_id", marketAppId);
			JsonObject json = new JsonObject();
			json.add(path.equals("/purchases") ? "purchase" : "purchase_index", index);
			return json;
		}
		if (path.equals("/push_registrations")) {
			marketAppId = params.get("device_market_app_id");
			boolean known = marketAppId != null && marketAppIds.containsValue(marketAppId);
			JsonObject registration = new JsonObject();
			registration.addProperty("status", known ? 1 : 2);
			registration.addProperty("retry_timer_milliseconds", known ? 0 : pushRetryMilliseconds);
			JsonObject json = new JsonObject();
			json.add("registration", registration);
			return json;
		}
		// display, click, profile, push run and user sign-in are only recorded
		return new JsonObject();
	}

	private int eventIndex(Map<String, String> params) {
		String value = params.get("event_index");
		return value == null ? 0 : Integer.parseInt(value);
	}

	private JsonArray ids(int eventIndex) {
		JsonArray ids = new JsonArray();
		for (JsonObject campaign : campaigns.getOrDefault(eventIndex, Collections.<JsonObject>emptyList())) {
			ids.add(campaign.getAsJsonObject("ad_impression").get("id").getAsString());
		}
		return ids;
	}

	private JsonObject impressions(int eventIndex) {
		JsonArray list = new JsonArray();
		boolean logic = false;
		boolean disableCache = false;
		for (JsonObject campaign : campaigns.getOrDefault(eventIndex, Collections.<JsonObject>emptyList())) {
			list.add(campaign);
			JsonObject adImpression = campaign.getAsJsonObject("ad_impression");
			logic |= adImpression.has("logic_flag") && adImpression.get("logic_flag").getAsBoolean();
			disableCache |= adImpression.has("disable_cache_flag") && adImpression.get("disable_cache_flag").getAsBoolean();
		}
		JsonObject cache = new JsonObject();
		cache.addProperty("logic_flag", logic);
		cache.addProperty("disable_cache_flag", disableCache);
		JsonObject json = new JsonObject();
		json.add("auth", auth());
		json.add("impressions", list);
		json.add("cache", cache);
		return json;
	}

	private JsonObject auth() {
		JsonObject auth = new JsonObject();
		auth.addProperty("access_token", "token-" + nextId++);
		return auth;
	}

	private JsonObject error(int type, String message, long retryTimerMilliseconds) {
		JsonObject error = new JsonObject();
		error.addProperty("type", type);
		error.addProperty("message", message);
		error.addProperty("retry_timer_milliseconds", retryTimerMilliseconds);
		JsonObject json = new JsonObject();
		json.add("error", error);
		return json;
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> params = new LinkedHashMap<>();
		if (query == null || query.isEmpty()) {
			return params;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				value = URLDecoder.decode(value, "UTF-8");
			} catch (Exception e) {
				// a value the SDK did not encode is kept as it came
			}
			params.put(name, value);
		}
		return params;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	private static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}
}
