// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: a VM on the array's datastores with its analytics id.
package com.selsario.intelliflashapi.entity.ifa;

public class VMWareVM {
	public String analyticId;
	public String moRefId;
	public VmInfo vminfo;

	public static class VmInfo {
		public String moRefId;
		public String vmName;
	}
}
