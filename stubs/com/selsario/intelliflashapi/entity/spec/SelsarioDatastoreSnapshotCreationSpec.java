// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: a snapshot of the datastore uid (name generated when snapshotName is empty).
package com.selsario.intelliflashapi.entity.spec;

public class SelsarioDatastoreSnapshotCreationSpec {
	public String uid;
	public String snapshotName;
}
