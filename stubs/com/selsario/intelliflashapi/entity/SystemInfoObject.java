// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: the array's system summary (passed through as the JSON map it is).
package com.selsario.intelliflashapi.entity;

import java.util.LinkedHashMap;

public class SystemInfoObject extends LinkedHashMap<String, Object> {
}
