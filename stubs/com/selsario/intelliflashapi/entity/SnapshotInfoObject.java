// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: a snapshot of a share or LUN.
package com.selsario.intelliflashapi.entity;

public class SnapshotInfoObject {
	public String name;
	public String selsarioDatasetPath;
	public long creationTime;
	public long size;
	public long referenced;
}
