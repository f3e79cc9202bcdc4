// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostNetworkInfo {
	private List<HostVirtualNic> vnic;

	public List<HostVirtualNic> getVnic() { if (vnic == null) vnic = new ArrayList<>(); return vnic; }
}
