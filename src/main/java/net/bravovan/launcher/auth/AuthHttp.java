/*
 * Builds and sends the sign-in and skin HTTP requests through one shared client that connects
 * within 10 s and follows redirects. Requests are made with get, form or post and read with bytes
 * or json, and all of these pass through send, so Connectivity hears of every exchange. parse and
 * str read answers leniently, turning malformed or missing parts into empty values.
 */
package net.bravovan.launcher.auth;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.bravovan.launcher.Connectivity;

/** The HTTP calls of sign-in and skins; failures and successes also tell {@link Connectivity}. */
final class AuthHttp {
	private static final HttpClient CLIENT = HttpClient.newBuilder()
		.connectTimeout(Duration.ofSeconds(10))
		.followRedirects(HttpClient.Redirect.NORMAL)
		.build();
	private static final Gson GSON = new Gson();

	private AuthHttp() {}

	static HttpRequest.Builder get(String url) {
		// Every request gets a 20 s timeout and asks for JSON, including the POSTs built on it.
		return HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20)).header("Accept", "application/json");
	}

	/** A POST of url-encoded fields. */
	static HttpRequest form(String url, Map<String, String> fields) {
		// Spaces become '+' and reserved characters are percent-encoded, so {"a b": "x&y"} gives
		// "a+b=x%26y".
		String body = fields.entrySet().stream()
			.map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
			.collect(Collectors.joining("&"));
		return get(url).header("Content-Type", "application/x-www-form-urlencoded")
			.POST(HttpRequest.BodyPublishers.ofString(body)).build();
	}

	/** A POST of a JSON body. */
	static HttpRequest post(String url, Object body) {
		return get(url).header("Content-Type", "application/json")
			.POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body))).build();
	}

	static HttpResponse<byte[]> send(HttpRequest request) throws IOException {
		try {
			// Any answer counts as success, a 404 too; only bytes checks the status.
			HttpResponse<byte[]> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofByteArray());
			Connectivity.reportSuccess();
			return response;
		} catch (IOException e) {
			Connectivity.reportFailure(e);
			throw e;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			// The interrupt flag is restored and the interruption becomes an IOException subtype,
			// so callers need catch only IOException.
			throw new InterruptedIOException("Interrupted talking to " + request.uri());
		}
	}

	/** The body of a 2xx answer; any other status throws "HTTP <status> from <url>". */
	static byte[] bytes(HttpRequest request) throws IOException {
		HttpResponse<byte[]> response = send(request);
		// Integer division keeps the hundreds digit: 204 / 100 is 2 and passes, while 404 / 100 is
		// 4 and throws.
		if (response.statusCode() / 100 != 2) throw new IOException("HTTP " + response.statusCode() + " from " + request.uri());
		return response.body();
	}

	static JsonObject json(HttpRequest request) throws IOException {
		return parse(bytes(request));
	}

	/** A JSON object, or an empty one for an empty or non-JSON body. */
	static JsonObject parse(byte[] body) {
		try {
			var element = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
			return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
		} catch (RuntimeException e) {
			return new JsonObject();
		}
	}

	static String str(JsonObject o, String key) {
		// A missing key, JSON null, object or array all give "", so callers can call equals on the
		// result without checks.
		return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
	}
}
