// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: the snapshots of a dataset (all, or the one named queryKey).
package com.selsario.intelliflashapi.entity.spec;

public class SnapshotQuerySpec {
	public String selsarioDatasetPath;
	public String queryKey;
}
