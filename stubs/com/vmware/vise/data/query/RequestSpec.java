// Stand-in for the vSphere Web Client SDK (com.vmware.vise), which cannot be had here: a Data Service request.
package com.vmware.vise.data.query;

public class RequestSpec {
	public QuerySpec[] querySpec;
}
