// Stand-in for the vSphere Web Client SDK (com.vmware.vise), which cannot be had here: selects all objects of targetType.
package com.vmware.vise.data.query;

/**
 * The SDK's narrower constraints are not here; this stub only selects every object of targetType.
 */
public class Constraint {
	public String targetType;
}
