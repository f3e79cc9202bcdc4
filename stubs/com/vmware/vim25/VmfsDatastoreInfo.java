// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

public class VmfsDatastoreInfo extends DatastoreInfo {
	private HostVmfsVolume vmfs;

	public HostVmfsVolume getVmfs() { return vmfs; }
	public void setVmfs(HostVmfsVolume vmfs) { this.vmfs = vmfs; }
}
