// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: hosts (comma-separated) to get the IntelliFlash SATP/PSP rules.
package com.selsario.intelliflashapi.entity.spec;

public class SATPPatchSpec {
	public String target;
	public String vcenterName;
	public String vcenterInstanceUuid;
}
