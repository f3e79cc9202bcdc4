// Stand-in for the vSphere Web Client SDK (com.vmware.vise), which cannot be had here: resolves the type and server of a plug-in object URI.
package com.vmware.vise.data.uri;

import java.net.URI;

public interface ResourceTypeResolver {
	String getResourceType(URI uri);

	String getServerGuid(URI uri);
}
