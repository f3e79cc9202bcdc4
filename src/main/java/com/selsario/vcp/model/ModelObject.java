package com.selsario.vcp.model;

/**
 * A plug-in object served to the client under its id.
 */
public abstract class ModelObject {

	// returned by getProperty for a property the object does not have
	public static final Object UNSUPPORTED_PROPERTY = new Object();

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Callers compare against UNSUPPORTED_PROPERTY by identity, so return that object, not null,
	 * for an unknown property.
	 */
	public abstract Object getProperty(String property);
}
