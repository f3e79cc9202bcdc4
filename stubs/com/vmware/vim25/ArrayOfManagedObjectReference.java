// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfManagedObjectReference {
	private List<ManagedObjectReference> managedObjectReference;

	public List<ManagedObjectReference> getManagedObjectReference() { if (managedObjectReference == null) managedObjectReference = new ArrayList<>(); return managedObjectReference; }
}
