/*
 * Carries a REST reply's code, payload and description in public fields set by its constructor.
 */
package com.selsario.vcp.model;

public class RestAPIResponseBodyBean {

	public String code;
	public Object data;
	public String description;

	public RestAPIResponseBodyBean(String code, Object data, String description) {
		this.code = code;
		this.data = data;
		this.description = description;
	}
}
