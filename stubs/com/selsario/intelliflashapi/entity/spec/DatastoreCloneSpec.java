// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: a clone of a datastore's snapshot, mounted on hosts.
package com.selsario.intelliflashapi.entity.spec;

import com.selsario.intelliflashapi.entity.SnapshotInfoObject;

public class DatastoreCloneSpec {
	public String datastoreMor;
	public SnapshotInfoObject snapshot;
	public String cloneName;
	public boolean isReadOnly;
	public boolean isCloneFromShareSetting;
	public String[] hosts;
	public String vcenterName;
	public String vcenterInstanceUuid;
}
