// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: a storage pool (passed through as the JSON map it is).
package com.selsario.intelliflashapi.entity.ifa;

import java.util.LinkedHashMap;

public class Pool extends LinkedHashMap<String, Object> {
}
