// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: kinds of vCenter entity a query is about.
package com.selsario.intelliflashapi.entity;

public enum VMwareEntityType {
	ANY, DATASTORE
}
