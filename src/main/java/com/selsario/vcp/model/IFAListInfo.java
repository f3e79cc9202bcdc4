/*
 * Wraps a list of array infos as a single model object that always has the id and name "default".
 */
package com.selsario.vcp.model;

import java.util.List;

public class IFAListInfo extends ModelObject {

	private final List<IntelliFlashArrayInfo> ifas;
	private final String name;

	public IFAListInfo(List<IntelliFlashArrayInfo> ifas) {
		this.ifas = ifas;
		this.name = "default";
		setId("default");
	}

	/**
	 * The "name" property returns the literal "default". The list returned for "ifas" is the one
	 * passed in, not a copy. Any other name yields UNSUPPORTED_PROPERTY.
	 */
	@Override
	public Object getProperty(String property) {
		if (property.equals("ifas")) {
			return getIfas();
		} else if (property.equals("name")) {
			return "default";
		}
		return UNSUPPORTED_PROPERTY;
	}

	public List<IntelliFlashArrayInfo> getIfas() {
		return ifas;
	}

}
