// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: VMFS space reclamation on a host.
package com.selsario.intelliflashapi.entity.spec;

public class UnmapSpec {
	public String volumeLabel;
	public String username;
	public String password;
	public String unit;
	public String host;
}
