// Stand-in for the vSphere Web Client SDK (com.vmware.vise), which cannot be had here: the answer of a query or an adapter.
package com.vmware.vise.data.query;

public class ResultSet {
	public ResultItem[] items;
	public Exception error;
}
