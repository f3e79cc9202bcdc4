// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: time series of analytics per entity (passed through as the JSON map it is).
package com.selsario.intelliflashapi.entity.analytics.monitoring.dto.results;

import java.util.LinkedHashMap;

public class MultiTimestampResultSet extends LinkedHashMap<String, Object> {
}
