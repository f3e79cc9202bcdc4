// Stand-in for the vSphere Web Client SDK (com.vmware.vise), which cannot be had here: the property names asked of one type.
package com.vmware.vise.data;

public class PropertySpec {
	public String type;
	public String[] propertyNames;
}
