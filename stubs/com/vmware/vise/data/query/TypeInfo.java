// Stand-in for the vSphere Web Client SDK (com.vmware.vise), which cannot be had here: a type and the properties an adapter provides for it.
package com.vmware.vise.data.query;

public class TypeInfo {
	public String type;
	public String[] properties;
}
