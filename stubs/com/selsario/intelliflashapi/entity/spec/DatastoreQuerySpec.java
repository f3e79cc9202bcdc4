// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: datastores of a vCenter (queryValue "all" or a datastore MoRef value).
package com.selsario.intelliflashapi.entity.spec;

import com.selsario.intelliflashapi.entity.VMwareEntityType;

public class DatastoreQuerySpec {
	public VMwareEntityType type;
	public String queryKey;
	public String queryValue;
	public String vcenterName;
	public String vcenterInstanceUuid;
}
