// Stand-in for the vSphere Web Client SDK (com.vmware.vise), which cannot be had here: answers property queries on inventory objects.
package com.vmware.vise.data.query;

public interface DataService {
	Response getData(RequestSpec request) throws Exception;

	PropertyValue[] getProperties(Object obj, String[] properties) throws Exception;
}
