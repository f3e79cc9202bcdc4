// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: NFS mount point -> dataset path.
package com.selsario.intelliflashapi.entity;

import java.util.Map;

public class SharePathInfoObject {
	public Map<String, String> sharePathMap;
}
