/*
 * Holds what is needed to reach an array: its IP, an authentication string and a certificate
 * thumbprint.
 */
package com.selsario.vcp.model;

public class IFAAccessData {

	public String ip;
	public String auth;
	public String thumbPrint;

	public IFAAccessData() {
		super();
	}

	public IFAAccessData(String ip, String auth, String thumbPrint) {
		this.ip = ip;
		this.auth = auth;
		this.thumbPrint = thumbPrint;
	}

}
