// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: snapshots to delete.
package com.selsario.intelliflashapi.entity.spec;

public class SnapshotDeleteSpec {
	public String[] targets;
	public String selsarioDatasetPath;
	public String uid;
}
