package com.calvodex.apminsight.agent.jmx;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.util.Utils;

import javax.management.Attribute;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The user's own MBean attributes to collect, read from jmx_extensions.conf. Each line names one
 * group:
 *
 *   <name>=<ObjectName or pattern>[;<attribute>,<attribute>...]
 *
 * for example "sessions=Catalina:type=Manager,*;activeSessions,rejectedSessions". Without an
 * attribute list every readable attribute of the matching MBeans is taken. The file is read again
 * each time it changes.
 */
public class CustomJmxExtension {

	private static final CustomJmxExtension INSTANCE = new CustomJmxExtension();

	private volatile List<MBeanQuery> queries = Collections.emptyList();

	private CustomJmxExtension() {
	}

	public static CustomJmxExtension getInstance() {
		return INSTANCE;
	}

	/**
	 * Replaces the groups with those in the file. A line whose ObjectName is not valid is skipped
	 * with a warning.
	 */
	public void initialize(File confFile) throws IOException {
		Properties props = Utils.getContentAsProps(confFile);
		List<MBeanQuery> newQueries = new ArrayList<MBeanQuery>();
		for (String name : props.stringPropertyNames()) {
			String value = props.getProperty(name).trim();
			int separatorIndex = value.indexOf(';');
			String objectName = separatorIndex < 0 ? value : value.substring(0, separatorIndex).trim();
			String[] attributes = null;
			if (separatorIndex >= 0 && value.substring(separatorIndex + 1).trim().length() > 0) {
				attributes = value.substring(separatorIndex + 1).trim().split("\\s*,\\s*");
			}
			try {
				newQueries.add(new MBeanQuery(name, new ObjectName(objectName), attributes));
			}
			catch (Exception e) {
				JavaAgent.logger.warn("Invalid MBean name '" + objectName + "' for '" + name + "' in " + confFile.getName() + ". Exception: " + e.getMessage());
			}
		}
		queries = newQueries;
		JavaAgent.logger.info(newQueries.size() + " custom JMX extension(s) loaded from " + confFile.getName());
	}

	/**
	 * One entry per matching MBean: {"name", "mbean", "attributes": {attribute: value}}. An MBean
	 * that cannot be read is left out.
	 */
	public List<Map<String, Object>> collect() {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		for (MBeanQuery query : queries) {
			for (ObjectName objectName : server.queryNames(query.objectName, null)) {
				try {
					String[] attributes = query.attributes;
					if (attributes == null) {
						List<String> readable = new ArrayList<String>();
						for (MBeanAttributeInfo attributeInfo : server.getMBeanInfo(objectName).getAttributes()) {
							if (attributeInfo.isReadable()) {
								readable.add(attributeInfo.getName());
							}
						}
						attributes = readable.toArray(new String[0]);
					}
					Map<String, Object> values = new LinkedHashMap<String, Object>();
					for (Object attribute : server.getAttributes(objectName, attributes)) {
						values.put(((Attribute) attribute).getName(), toSimpleValue(((Attribute) attribute).getValue()));
					}
					Map<String, Object> entry = new LinkedHashMap<String, Object>();
					entry.put("name", query.name);
					entry.put("mbean", objectName.getCanonicalName());
					entry.put("attributes", values);
					result.add(entry);
				}
				catch (Exception e) {
					JavaAgent.logger.debug("Unable to read MBean {}. Exception: {}", objectName, e.getMessage());
				}
			}
		}
		return result;
	}

	/**
	 * Numbers, booleans and strings are kept, composite values (like HeapMemoryUsage) become a
	 * map of their items, arrays a list and anything else its text, so the result can be sent as
	 * JSON.
	 */
	private static Object toSimpleValue(Object value) {
		if (value == null || value instanceof Number || value instanceof Boolean || value instanceof String) {
			return value;
		}
		if (value.getClass().isArray()) {
			List<Object> items = new ArrayList<Object>();
			for (int i = 0; i < Array.getLength(value); i++) {
				items.add(toSimpleValue(Array.get(value, i)));
			}
			return items;
		}
		if (value instanceof CompositeData) {
			CompositeData compositeData = (CompositeData) value;
			Map<String, Object> items = new LinkedHashMap<String, Object>();
			for (String key : compositeData.getCompositeType().keySet()) {
				items.put(key, toSimpleValue(compositeData.get(key)));
			}
			return items;
		}
		return String.valueOf(value);
	}

	private static class MBeanQuery {
		private final String name;
		private final ObjectName objectName;
		private final String[] attributes;

		MBeanQuery(String name, ObjectName objectName, String[] attributes) {
			this.name = name;
			this.objectName = objectName;
			this.attributes = attributes;
		}
	}
}
