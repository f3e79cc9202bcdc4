// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: an ESXi host's IntelliFlash state.
package com.selsario.intelliflashapi.entity;

public class ESXiServerInfoObject {
	public String installedVAAIVerison;
	public boolean selsarioSATPSupportability;
}
