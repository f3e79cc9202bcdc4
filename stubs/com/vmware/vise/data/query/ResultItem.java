// Stand-in for the vSphere Web Client SDK (com.vmware.vise), which cannot be had here: the properties of one object.
package com.vmware.vise.data.query;

public class ResultItem {
	public Object resourceObject;
	public PropertyValue[] properties;
}
