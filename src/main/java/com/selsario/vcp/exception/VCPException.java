/*
 * Unchecked plug-in exception that carries a string error code, taken from the caller, a
 * PluginExceptionCode id or a PluginExceptionBean, or GENERAL_FAILED otherwise. Its static helpers
 * build messages from cause chains and wrap foreign exceptions.
 */
package com.selsario.vcp.exception;

import com.selsario.intelliflashapi.exception.PluginExceptionBean;
import com.selsario.intelliflashapi.exception.PluginExceptionCode;

/**
 * The plug-in's unchecked exception; getCode() is the error code shown to the UI.
 */
public class VCPException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	/**
	 * The code for every constructor that is given no code.
	 */
	private static final String GENERAL_FAILED = "-1000";

	private final String code;

	public VCPException() {
		code = GENERAL_FAILED;
	}

	public VCPException(String message) {
		super(message);
		code = GENERAL_FAILED;
	}

	public VCPException(String code, String message) {
		super(message);
		this.code = code;
	}

	public VCPException(String message, Throwable cause) {
		super(message, cause);
		code = GENERAL_FAILED;
	}

	public VCPException(String message, PluginExceptionCode code) {
		super(message);
		this.code = String.valueOf(code.getId());
	}

	public VCPException(PluginExceptionBean bean) {
		// The bean becomes the cause, and its numeric code is kept as a string.
		super(bean.getMessage(), bean);
		code = String.valueOf(bean.getCode());
	}

	public String getCode() {
		return code;
	}

	// the message followed by the class and message of each exception of the cause chain
	public static String getMessageWDetails(String msg, Throwable t) {
		StringBuilder sb = new StringBuilder(msg);
		// Example: "Copy failed" with an IOException("disk") that has no cause gives "Copy failed
		// [IOException: disk]". A null t leaves msg unchanged.
		for (Throwable c = t; c != null; c = c.getCause()) {
			sb.append(" [").append(c.getClass().getSimpleName()).append(": ").append(c.getMessage()).append(']');
		}
		return sb.toString();
	}

	public static String getMessageSafe(Throwable t) {
		// Falls back from the exception's own message, to its direct cause's message, to its class
		// name.
		if (t.getMessage() != null) {
			return t.getMessage();
		}
		if (t.getCause() != null && t.getCause().getMessage() != null) {
			return t.getCause().getMessage();
		}
		return t.getClass().getName();
	}

	public static VCPException makeError(String msg, Throwable cause) {
		// An existing VCPException is returned as is, keeping its code and message and ignoring
		// msg. Anything else is wrapped with the detailed message and the GENERAL_FAILED code.
		if (cause instanceof VCPException) {
			return (VCPException) cause;
		}
		return new VCPException(getMessageWDetails(msg, cause), cause);
	}
}
