// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: protocol -> (LUID -> pool/project/lun).
package com.selsario.intelliflashapi.entity;

import java.util.Map;

public class LuIDInfoObject {
	public Map<String, Map<String, String>> luIDs;
}
