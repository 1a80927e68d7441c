/*
 * Converts a BookOpeningError to and from a JSON object. The object has the keys code and extra,
 * plus an optional nested networkError with networkCode, httpCode, message and url. Both
 * directions use the same key names, so output from toJson can be read back by fromJson.
 */
package org.zenvovel.format;

import org.json.simple.JSONValue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zenvovel.nativelib.network.ErrorResponse;

public final class BookOpeningErrorJson {
	private BookOpeningErrorJson() {
	}

	public static BookOpeningError fromJson(String jsonString) {
		Object parsed = JSONValue.parse(jsonString);
		// Input that does not parse to a JSON object is rejected here. A missing or wrongly typed
		// code or network field fails later, with a NullPointerException or a ClassCastException.
		if (!(parsed instanceof Map)) {
			throw new IllegalArgumentException("Invalid book-opening error JSON");
		}
		Map json = (Map) parsed;
		ErrorResponse networkError = null;
		Object networkErrorObject = json.get("networkError");
		if (networkErrorObject instanceof Map) {
			Map networkErrorJson = (Map) networkErrorObject;
			networkError = new ErrorResponse(
				((Number)networkErrorJson.get("networkCode")).intValue(),
				((Number)networkErrorJson.get("httpCode")).intValue(),
				(String)networkErrorJson.get("message"),
				(String)networkErrorJson.get("url")
			);
		}
		return new BookOpeningError(
			((Number)json.get("code")).intValue(),
			(String)json.get("extra"),
			networkError
		);
	}

	public static String toJson(BookOpeningError error) {
		// LinkedHashMap keeps the keys in insertion order in the output. A null extra is written
		// as JSON null and read back as null.
		Map json = new LinkedHashMap();
		json.put("code", error.code);
		json.put("extra", error.extra);
		if (error.networkError != null) {
			Map networkErrorJson = new LinkedHashMap();
			networkErrorJson.put("networkCode", error.networkError.networkCode);
			networkErrorJson.put("httpCode", error.networkError.httpCode);
			networkErrorJson.put("message", error.networkError.message);
			networkErrorJson.put("url", error.networkError.url);
			json.put("networkError", networkErrorJson);
		}
		return JSONValue.toJSONString(json);
	}
}
