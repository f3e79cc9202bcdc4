// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: hosts (comma-separated) to get the NFS VAAI plug-in.
package com.selsario.intelliflashapi.entity.spec;

public class VAAIPatchSpec {
	public String target;
	public String vcenterName;
	public String vcenterInstanceUuid;
}
