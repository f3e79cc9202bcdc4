/*
 * Serializes objects to JSON through a shared Gson that StringUtils.unstringify also uses.
 */
package com.selsario.vcp.util;

import com.google.gson.Gson;

public final class GsonUtils {

	static final Gson GSON = new Gson();

	public static String getJsonFrom(Object o) {
		return GSON.toJson(o);
	}
}
