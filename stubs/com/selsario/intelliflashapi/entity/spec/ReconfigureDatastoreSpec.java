// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: a datastore resize.
package com.selsario.intelliflashapi.entity.spec;

public class ReconfigureDatastoreSpec {
	public String datastoreName;
	public String subprojectPath;
	public String storageType;
	public Double newSize;
	public String newSizeMetric;
	public String[] hosts;
	public String vcenterName;
	public String vcenterInstanceUuid;
}
