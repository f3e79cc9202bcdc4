// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: what a rollback would destroy.
package com.selsario.intelliflashapi.entity.spec;

public class RollbackAffectQuerySpec {
	public String datapath;
	public String snapshotName;
}
