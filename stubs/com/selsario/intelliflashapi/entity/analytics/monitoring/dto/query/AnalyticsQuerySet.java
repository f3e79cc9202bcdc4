// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: an analytics query: optional entities (VM names), startTime/endTime (ms), interval (s) (passed through as the JSON map it is).
package com.selsario.intelliflashapi.entity.analytics.monitoring.dto.query;

import java.util.LinkedHashMap;

public class AnalyticsQuerySet extends LinkedHashMap<String, Object> {
}
