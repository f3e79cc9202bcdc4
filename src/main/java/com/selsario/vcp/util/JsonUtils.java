package com.selsario.vcp.util;

import java.io.IOException;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Bean/JSON to map conversions. Jackson, since it reads beans through their getters
 * (a Throwable gives "stackTrace"), which Gson cannot do for JDK classes.
 */
public final class JsonUtils {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	@SuppressWarnings("unchecked")
	public static Map<String, Object> object2Map(Object o) {
		// The result holds only maps, lists and plain values, never the beans passed in.
		return MAPPER.convertValue(o, Map.class);
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> readAsMap(String json) throws IOException {
		// A JSON array or scalar at the top level cannot become a Map, and Jackson throws.
		return MAPPER.readValue(json, Map.class);
	}
}
