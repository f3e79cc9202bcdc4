// Stand-in for the vSphere Web Client SDK (com.vmware.vise), which cannot be had here: one query of a request.
package com.vmware.vise.data.query;

public class QuerySpec {
	public ResourceSpec resourceSpec;
}
