// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostFileSystemVolumeInfo {
	private List<String> volumeTypeList;
	private List<HostFileSystemMountInfo> mountInfo;

	public List<String> getVolumeTypeList() { if (volumeTypeList == null) volumeTypeList = new ArrayList<>(); return volumeTypeList; }
	public List<HostFileSystemMountInfo> getMountInfo() { if (mountInfo == null) mountInfo = new ArrayList<>(); return mountInfo; }
}
