// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: a rollback of a datastore to a snapshot.
package com.selsario.intelliflashapi.entity.spec;

public class DatastoreRollbackSpec {
	public String datastoreMor;
	public String snapshot;
	public String vcenterName;
	public String vcenterInstanceUuid;
}
