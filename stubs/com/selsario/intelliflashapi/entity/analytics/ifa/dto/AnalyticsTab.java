// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: a saved analytics tab (passed through as the JSON map it is).
package com.selsario.intelliflashapi.entity.analytics.ifa.dto;

import java.util.LinkedHashMap;

public class AnalyticsTab extends LinkedHashMap<String, Object> {
}
