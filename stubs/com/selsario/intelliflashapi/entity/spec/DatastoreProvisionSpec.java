// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: a new datastore: NFS share (NAS) or iSCSI/FC LUN (SAN) of size sizeMetric (B..PB) in pool/project.
package com.selsario.intelliflashapi.entity.spec;

public class DatastoreProvisionSpec {
	public String name;
	public String type;
	public String sanProtocol;
	public String pool;
	public String project;
	public Double size;
	public String sizeMetric;
	public String sharedHosts;
	public String vcenterName;
	public String vcenterInstanceUuid;
}
