package com.selsario.vcp.vmware.dataservice;

import java.net.URI;

import com.vmware.vise.data.uri.ResourceTypeResolver;

/**
 * URIs of the plug-in's objects: urn:cr:<type>:<id>, where the type may hold ':' and the id may not.
 */
public class ModelObjectUriResolver implements ResourceTypeResolver {

	private static final String PREFIX = "urn:cr:";

	public URI createUri(String type, String id) {
		return URI.create(PREFIX + type + ":" + id);
	}

	public String getId(URI uri) {
		String s = uri.toString();
		// The id is everything after the last ':'. For example,
		// urn:cr:selsario:IntelliFlashArray:ifa1 gives id ifa1 and type
		// selsario:IntelliFlashArray.
		return s.substring(s.lastIndexOf(':') + 1);
	}

	@Override
	public String getResourceType(URI uri) {
		String s = uri.toString();
		// Precondition: the URI starts with PREFIX.
		return s.substring(PREFIX.length(), s.lastIndexOf(':'));
	}

	@Override
	public String getServerGuid(URI uri) {
		return null;
	}
}
