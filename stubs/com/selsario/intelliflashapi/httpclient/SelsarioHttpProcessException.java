// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: the array could not be reached (the cause says why).
package com.selsario.intelliflashapi.httpclient;

public class SelsarioHttpProcessException extends RuntimeException {
	public SelsarioHttpProcessException(String message, Throwable cause) {
		super(message, cause);
	}
}
