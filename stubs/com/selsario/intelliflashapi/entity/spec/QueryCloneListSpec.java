// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: the clones of some snapshots of a dataset.
package com.selsario.intelliflashapi.entity.spec;

import java.util.List;

public class QueryCloneListSpec {
	public String datapath;
	public List<String> snapshotNames;
}
