// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: the dataset whose usage is asked.
package com.selsario.intelliflashapi.entity.spec;

public class DSUsageQuerySpec {
	public String selsarioDatasetPath;
}
