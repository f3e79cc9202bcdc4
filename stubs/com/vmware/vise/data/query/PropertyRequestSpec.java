// Stand-in for the vSphere Web Client SDK (com.vmware.vise), which cannot be had here: the objects and properties asked of an adapter.
package com.vmware.vise.data.query;

import com.vmware.vise.data.PropertySpec;

public class PropertyRequestSpec {
	public Object[] objects;
	public PropertySpec[] properties;
}
