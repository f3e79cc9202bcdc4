// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: a datastore usage alarm (passed through as the JSON map it is).
package com.selsario.intelliflashapi.entity;

import java.util.LinkedHashMap;

public class DatastoreAlarm extends LinkedHashMap<String, Object> {
}
