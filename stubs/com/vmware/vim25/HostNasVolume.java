// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/**
 * vim25's HostNasVolume also has userName, which this stub lacks.
 */
public class HostNasVolume extends HostFileSystemVolume {
	private String remoteHost;
	private String remotePath;
	private List<String> remoteHostNames;

	public String getRemoteHost() { return remoteHost; }
	public void setRemoteHost(String remoteHost) { this.remoteHost = remoteHost; }
	public String getRemotePath() { return remotePath; }
	public void setRemotePath(String remotePath) { this.remotePath = remotePath; }
	public List<String> getRemoteHostNames() { if (remoteHostNames == null) remoteHostNames = new ArrayList<>(); return remoteHostNames; }
}
