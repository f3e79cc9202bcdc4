// Stand-in for the vSphere Web Client SDK (com.vmware.vise), which cannot be had here: where plug-ins register their data adapters.
package com.vmware.vise.data.query;

public interface DataServiceExtensionRegistry {
	void registerDataAdapter(PropertyProviderAdapter adapter, TypeInfo[] types);
}
