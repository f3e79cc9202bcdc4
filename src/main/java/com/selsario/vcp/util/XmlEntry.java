package com.selsario.vcp.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A simple holder for a uniquely named XML entry and its key-value pairs.
 */
public class XmlEntry {
    /**
     * The unique entry name.
     */
    public String name = "";

    /**
     * The collection of key-value pairs for the XML entry.
     */
    public Map<String, String> resultMap = new HashMap<>();

    /**
     * Instantiates a new XML entry named nameIn followed by an underscore
     * and a random UUID.
     *
     * @param nameIn prefix of the entry name
     */
    public XmlEntry(String nameIn) {
        // The random UUID makes every name unique, even when two entries share the same prefix.
        name = nameIn + "_" + UUID.randomUUID().toString();
    }
}
