// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: the plug-in error codes with their texts.
package com.selsario.intelliflashapi.exception;

public enum PluginExceptionCode {
	GENERAL_ERROR(-2000001, "The operation failed."),
	EMPTY_RESPONSE(-2000002, "The array returned an empty response."),
	INVALID_ARGUMENT(-2000003, "Invalid argument."),
	RESOURCE_NOT_FOUND(-2000004, "The resource was not found."),
	NO_PERMISSION(-2000005, "The user has no permission for this operation."),
	UNABLE_TO_CONNECT(-2000006, "Unable to connect."),
	REQUEST_NOT_SUPPORTED(-2000007, "The request is not supported."),
	NOT_BACKED_BY_SELSARIO(-2000008, "The datastore is not backed by an IntelliFlash array."),
	IFA_ALREADY_EXIST(-2000009, "The IntelliFlash array is already registered."),
	IFA_CREDENTIALS_INVALID(-2000010, "Invalid credentials for the IntelliFlash array."),
	IFA_NOT_REACHABLE(-2000011, "The IntelliFlash array is not reachable."),
	INVALID_CERTIFICATE(-2000012, "The certificate of the IntelliFlash array is not the registered one."),
	OPERATION_REQUIRES_NEW_VERSION_ARRAY(-2000013, "This operation requires IntelliFlash version 3.10 or above.");

	private final int id;
	private final String text;

	PluginExceptionCode(int id, String text) {
		this.id = id;
		this.text = text;
	}

	public int getId() {
		return id;
	}

	public String getText() {
		return text;
	}
}
