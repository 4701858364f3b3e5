/*
 * Keeps a registry of named components, such as databases, caches, messaging systems and remote
 * calls, in which each name maps to one instance. Every constructor call registers the new
 * instance in the static ALL map under its upper-cased name and increments size, so all predefined
 * constants are registered when the class initializes. get looks names up case-insensitively and
 * returns APP_CODE for "default". For an unknown name it creates and registers a non-external
 * custom component, using a second lookup under LOCK so that concurrent callers get the same
 * instance. Equality and hashing depend only on the upper-cased name.
 */
package com.calvodex.apminsight.agent.components;

import com.calvodex.apminsight.agent.JavaAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Component {
    private final String name;
    private final boolean isExternal;
    // Read without the lock in get, list and listAsString while get may add a custom component.
    private static final Map<String, Component> ALL = new ConcurrentHashMap<>(8, 0.75F);
    /**
     * Serializes creation of custom components, so that two threads asking for the same new name
     * cannot both construct one.
     */
    private static final Object LOCK = new Object();
    /**
     * Counts constructor calls. listAsString uses it only as an initial list capacity.
     */
    private static int size = 0;

    /**
     * ALL and LOCK are declared above these constants so that they are initialized before the
     * constructors register into them; moving the constants above them would fail at class load.
     */
    public static final Component APP_CODE = new Component("APP CODE");
    public static final Component SUMMARY = new Component("SUMMARY");

    public static final Component MYSQL = new Component("MYSQL", true);
    public static final Component MSSQL = new Component("MSSQL", true);
    public static final Component ORACLE = new Component("ORACLE", true);
    public static final Component SYBASE = new Component("SYBASE", true);
    public static final Component IBMDB2 = new Component("IBMDB2", true);
    public static final Component PGSQL = new Component("PGSQL", true);
    public static final Component YUGABYTE = new Component("YUGABYTE", true);
    public static final Component INFORMIX = new Component("INFORMIX", true);
    public static final Component JDBC = new Component("JDBC", true);
    public static final Component CASSANDRA = new Component("CASSANDRA", true);
    public static final Component MONGODB = new Component("MONGODB", true);
    public static final Component ELASTIC_SEARCH = new Component("ELASTIC SEARCH", true);
    public static final Component MEMCACHED = new Component("MEMCACHED", true);
    public static final Component REDIS = new Component("REDIS", true);
    public static final Component KAFKA = new Component("KAFKA", true);
    public static final Component ACTIVEMQ = new Component("ACTIVEMQ", true);
    public static final Component RABBITMQ = new Component("RABBITMQ", true);
    public static final Component HTTP_CALL = new Component("HTTP CALL", true);
    public static final Component GRPC = new Component("GRPC", true);

    private Component(String name) {
        this(name, false);
    }

    private Component(String name, boolean isExternal) {
        // Upper-casing here and in get makes "mysql" and "MySQL" share the key MYSQL.
        this.name = name.toUpperCase();
        this.isExternal = isExternal;
        ALL.put(this.name, this);
        ++size;
    }

    public static Component get(String componentName) {
        componentName = componentName.toUpperCase();
        // For example, "Default" upper-cases to DEFAULT and yields APP_CODE without touching the
        // map.
        if (componentName.equals("DEFAULT")) {
            return APP_CODE;
        }
        Component c = ALL.get(componentName);
        if (c == null) {
            synchronized (LOCK) {
                // The second lookup under the lock catches a component that another thread created
                // after the unlocked lookup missed.
                c = ALL.get(componentName);
                if (c== null) {
                    c = new Component(componentName);
                    JavaAgent.logger.debug("New custom component created. " + componentName);
                }
            }
        }
        return c;
    }

    public boolean isExternal() {
        return isExternal;
    }

    public static Collection<Component> list() {
        // Returns the map's live values view, so components created later appear in it.
        return ALL.values();
    }

    public static List<String> listAsString() {
        List<String> asString = new ArrayList<>(size);
        for (Component c : ALL.values()) {
            asString.add(c.name);
        }
        return asString;
    }

    public static int size() {
        return size;
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public int hashCode() {
        return this.name.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Two Component objects with the same upper-cased name are equal even if they are
        // different instances.
        if (o instanceof Component) {
            return ((Component)o).name.equals(this.name);
        }
        return false;
    }
}
