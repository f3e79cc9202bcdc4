// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostVmfsVolume extends HostFileSystemVolume {
	private List<HostScsiDiskPartition> extent;

	public List<HostScsiDiskPartition> getExtent() { if (extent == null) extent = new ArrayList<>(); return extent; }
}
