// Stand-in for the vSphere Web Client SDK (com.vmware.vise), which cannot be had here: where plug-ins register the resolver of their URI scheme.
package com.vmware.vise.data.uri;

public interface ResourceTypeResolverRegistry {
	void registerSchemeResolver(String scheme, ResourceTypeResolver resolver);
}
