// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: the array's certificate is not the pinned one.
package com.selsario.intelliflashapi.exception;

public class InvalidCertificateException extends RuntimeException {
	public InvalidCertificateException(String message) {
		super(message);
	}
}
