// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: error codes of the array's replies.
package com.selsario.intelliflashapi.exception;

public enum ZebiErrorCode {
	EZEBI_HOST_UNREACHABLE, EZEBI_PERMISSION_DENIED, EZEBI_RESOURCE_NOT_FOUND, EZEBI_INVALID_ARGUMENT
}
