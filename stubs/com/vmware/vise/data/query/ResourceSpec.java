// Stand-in for the vSphere Web Client SDK (com.vmware.vise), which cannot be had here: which objects and which properties a query asks.
package com.vmware.vise.data.query;

import com.vmware.vise.data.PropertySpec;

public class ResourceSpec {
	public Constraint constraint;
	public PropertySpec[] propertySpecs;
}
