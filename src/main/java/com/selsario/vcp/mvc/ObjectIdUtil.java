package com.selsario.vcp.mvc;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class ObjectIdUtil {

	// undoes the client's extra encoding of an object id passed as a request parameter (e.g. "/" sent as %252F)
	public static String decodeParameter(String objectId) {
		// Decodes one level only, so %252F becomes %2F, and '+' turns into a space.
		return URLDecoder.decode(objectId, StandardCharsets.UTF_8);
	}
}
