// Stand-in for the vSphere Web Client SDK (com.vmware.vise), which cannot be had here: a Data Service response, one result set per query.
package com.vmware.vise.data.query;

public class Response {
	public ResultSet[] resultSet;
}
