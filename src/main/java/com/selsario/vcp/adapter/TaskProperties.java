/*
 * Holds a public, mutable map from property names to arbitrary values.
 */
package com.selsario.vcp.adapter;

import java.util.HashMap;
import java.util.Map;

public class TaskProperties {
	/**
	 * Starts empty; callers read and change it directly.
	 */
	public Map<String, Object> propertyMap = new HashMap<String, Object>();
}
