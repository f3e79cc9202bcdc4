// Stand-in for the vSphere Web Client's object reference service, which cannot be had here: uids to references and back.
package com.vmware.vise.host;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.uri.ResourceTypeResolver;
import com.vmware.vise.data.uri.ResourceTypeResolverRegistry;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// vCenter objects: uid urn:vmomi:<Type>:<moref>:<serverGuid> <-> ManagedObjectReference;
// plug-in objects: uid <scheme>:... <-> java.net.URI, typed by the resolver registered for the scheme.
public class LabObjectReferenceService implements ObjectReferenceService, ResourceTypeResolverRegistry {

	private static final String VMOMI = "urn:vmomi:";

	private final Map<String, ResourceTypeResolver> _resolvers = new ConcurrentHashMap<>();

	@Override
	public void registerSchemeResolver(String scheme, ResourceTypeResolver resolver) {
		_resolvers.put(scheme, resolver);
	}

	@Override
	public Object getReference(String uid) {
		if (uid == null) {
			return null;
		}
		if (uid.startsWith(VMOMI)) {
			String[] fields = uid.split(":");
			if (fields.length != 5) {
				return null;
			}
			ManagedObjectReference mor = new ManagedObjectReference();
			mor.setType(fields[2]);
			mor.setValue(fields[3]);
			mor.setServerGuid(fields[4]);
			return mor;
		}
		return resolver(uid) == null ? null : URI.create(uid);
	}

	@Override
	public String getUid(Object ref) {
		if (ref instanceof ManagedObjectReference) {
			ManagedObjectReference mor = (ManagedObjectReference) ref;
			return VMOMI + mor.getType() + ":" + mor.getValue() + ":" + mor.getServerGuid();
		}
		return ref.toString();
	}

	@Override
	public String getServerGuid(Object ref) {
		if (ref instanceof ManagedObjectReference) {
			return ((ManagedObjectReference) ref).getServerGuid();
		}
		ResourceTypeResolver resolver = resolver(ref.toString());
		return resolver == null ? null : resolver.getServerGuid((URI) ref);
	}

	@Override
	public String getResourceObjectType(Object ref) {
		if (ref instanceof ManagedObjectReference) {
			return ((ManagedObjectReference) ref).getType();
		}
		ResourceTypeResolver resolver = resolver(ref.toString());
		return resolver == null ? null : resolver.getResourceType((URI) ref);
	}

	private ResourceTypeResolver resolver(String uid) {
		for (Map.Entry<String, ResourceTypeResolver> entry : _resolvers.entrySet()) {
			if (uid.startsWith(entry.getKey() + ":")) {
				return entry.getValue();
			}
		}
		return null;
	}
}
