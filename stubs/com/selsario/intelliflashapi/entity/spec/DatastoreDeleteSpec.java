// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: a datastore to remove, optionally with its share or LUN.
package com.selsario.intelliflashapi.entity.spec;

public class DatastoreDeleteSpec {
	public String targetName;
	public String storageType;
	public String selsarioDatasetPath;
	public boolean deleteSelsarioDataset;
	public String[] hosts;
	public String vcenterName;
	public String vcenterInstanceUuid;
}
