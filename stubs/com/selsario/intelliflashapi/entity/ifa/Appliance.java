// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: the appliance's disks (passed through as the JSON map it is).
package com.selsario.intelliflashapi.entity.ifa;

import java.util.LinkedHashMap;

public class Appliance extends LinkedHashMap<String, Object> {
}
