// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: base of the data objects.
package com.selsario.intelliflashapi.entity;

public class DynamicData implements java.io.Serializable {
}
