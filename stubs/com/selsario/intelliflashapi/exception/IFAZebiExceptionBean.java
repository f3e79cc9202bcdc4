// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: an error reply of the array.
package com.selsario.intelliflashapi.exception;

public class IFAZebiExceptionBean extends RuntimeException {
	public ZebiErrorCode code;
	public String message;

	public IFAZebiExceptionBean(ZebiErrorCode code, String message) {
		super(message);
		this.code = code;
		this.message = message;
	}

	public ZebiErrorCode getCode() {
		return code;
	}
}
