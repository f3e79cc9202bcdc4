package com.selsario.vcp.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class StringUtils {

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	// inverse of GsonUtils.getJsonFrom
	public static <T> T unstringify(String json, Class<T> cls) {
		return GsonUtils.GSON.fromJson(json, cls);
	}

	// "a, b,,c" -> {"a", "b", "c"}
	public static String[] splitNames(String names) {
		List<String> res = new ArrayList<>();
		if (names != null) {
			// split drops trailing empty pieces and the loop skips blank inner ones, so null, ""
			// or "," all give an empty array.
			for (String name : names.split(",")) {
				if (!name.trim().isEmpty()) {
					res.add(name.trim());
				}
			}
		}
		return res.toArray(new String[0]);
	}

	// the keys that start with prefix, other than prefix itself
	public static List<String> findByPrefix(String prefix, Map<String, ?> map) {
		List<String> res = new ArrayList<>();
		for (String key : map.keySet()) {
			// The prefix key itself is left out. Keys come in the map's iteration order.
			if (key.startsWith(prefix) && !key.equals(prefix)) {
				res.add(key);
			}
		}
		return res;
	}

	// pool/Local/project/share -> pool/project/share
	public static String computeSelsarioSubprojectWithPath(String datasetPath) {
		// Only the first "/Local/" is replaced, and a path without it comes back unchanged.
		return datasetPath.replaceFirst("/Local/", "/");
	}

	// text of the first element, or the root's attribute, called name; "" when there is none
	public static String getAttributeFromXMLString(Log logger, String xml, String name) {
		try {
			// A root attribute wins over a descendant element of the same name. The root element
			// never matches by its own tag.
			String value = valueOf(parse(xml).getDocumentElement(), name);
			return value == null ? "" : value;
		} catch (Exception ex) {
			logger.error("Unable to read " + name + " from XML: " + xml, ex);
			return "";
		}
	}

	/**
	 * One entry per elementName element whose idName contains idContains, named elementName_idContains_uuid.
	 * elementMap: a key with null maps the text of that child; a key with names maps each named attribute
	 * (or sub-element) of that child as key.name.
	 */
	public static List<XmlEntry> getEntryFromXMLString(Log logger, String xml, String elementName, String idName,
			String idContains, Map<String, String[]> elementMap) {
		List<XmlEntry> res = new ArrayList<>();
		try {
			NodeList elements = parse(xml).getElementsByTagName(elementName);
			for (int i = 0; i < elements.getLength(); i++) {
				Element element = (Element) elements.item(i);
				String id = valueOf(element, idName);
				// Elements without the id, or whose id lacks idContains, give no entry.
				if (id == null || !id.contains(idContains)) {
					continue;
				}
				// Every matching element gets the same argument here, so entries differ only by
				// their resultMap.
				XmlEntry entry = new XmlEntry(elementName + "_" + idContains);
				for (Map.Entry<String, String[]> wanted : elementMap.entrySet()) {
					if (wanted.getValue() == null) {
						// A null in elementMap means the value comes from the element itself, its
						// attribute first, then a descendant's text.
						put(entry, wanted.getKey(), valueOf(element, wanted.getKey()));
						continue;
					}
					// Only the first descendant with this tag is read. With none, this key adds
					// nothing to the entry.
					NodeList children = element.getElementsByTagName(wanted.getKey());
					if (children.getLength() > 0) {
						for (String attr : wanted.getValue()) {
							// For example, key "disk" with names {"size"} gives the key
							// "disk.size".
							put(entry, wanted.getKey() + "." + attr, valueOf((Element) children.item(0), attr));
						}
					}
				}
				res.add(entry);
			}
		} catch (Exception ex) {
			logger.error("Unable to read " + elementName + " entries from XML: " + xml, ex);
		}
		return res;
	}

	private static Document parse(String xml) throws Exception {
		// the XML comes from other hosts: no external entity or DTD is read
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// setFeature throws for a feature the parser does not support. The callers then log the
		// error and give no value.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// A new factory and builder are made per call, so no parser is shared between threads.
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	// the attribute called name, else the text of the first descendant element called name, else null
	private static String valueOf(Element element, String name) {
		if (element.hasAttribute(name)) {
			return element.getAttribute(name);
		}
		NodeList nodes = element.getElementsByTagName(name);
		// The search covers all descendants in document order, so the first match may be deeply
		// nested. Element text is trimmed; attribute values are not.
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	private static void put(XmlEntry entry, String key, String value) {
		// A missing value adds no key, rather than a null in resultMap.
		if (value != null) {
			entry.resultMap.put(key, value);
		}
	}
}
