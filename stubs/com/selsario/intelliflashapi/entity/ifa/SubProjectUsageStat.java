// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: space usage of a share or LUN (passed through as the JSON map it is).
package com.selsario.intelliflashapi.entity.ifa;

import java.util.LinkedHashMap;

public class SubProjectUsageStat extends LinkedHashMap<String, Object> {
}
