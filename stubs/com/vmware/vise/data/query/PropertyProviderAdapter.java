// Stand-in for the vSphere Web Client SDK (com.vmware.vise), which cannot be had here: a plug-in adapter answering properties of objects.
package com.vmware.vise.data.query;

public interface PropertyProviderAdapter {
	ResultSet getProperties(PropertyRequestSpec propertyRequest);
}
