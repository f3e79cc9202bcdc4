// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfDatastoreHostMount {
	private List<DatastoreHostMount> datastoreHostMount;

	public List<DatastoreHostMount> getDatastoreHostMount() { if (datastoreHostMount == null) datastoreHostMount = new ArrayList<>(); return datastoreHostMount; }
}
