// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: an error of the plug-in/client side, by code.
package com.selsario.intelliflashapi.exception;

public class PluginExceptionBean extends RuntimeException {
	public int code;

	public PluginExceptionBean(PluginExceptionCode code) {
		super(code.getText());
		this.code = code.getId();
	}

	public int getCode() {
		return code;
	}
}
