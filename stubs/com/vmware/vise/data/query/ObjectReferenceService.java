// Stand-in for the vSphere Web Client SDK (com.vmware.vise), which cannot be had here: maps object uids to references and back.
package com.vmware.vise.data.query;

public interface ObjectReferenceService {
	Object getReference(String uid);

	String getUid(Object ref);

	String getServerGuid(Object ref);

	String getResourceObjectType(Object ref);
}
