package com.calvodex.apminsight.agent.service;

import com.calvodex.apminsight.agent.JavaAgent;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.CodeSource;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the versions of libraries with known vulnerabilities that the application uses; they are
 * reported in the connect payload as "<library> Version". A library is recognised by one of its
 * classes: first among the classes already loaded, then on the system class path. Its version is
 * the package's Implementation-Version, else the jar manifest's Implementation-Version or
 * Bundle-Version, else the version in the jar's file name. Libraries not found yet are looked for
 * again on the next connect, since application classes load over time.
 */
public class VulnerableJarVersionCollector {

	private static final VulnerableJarVersionCollector INSTANCE = new VulnerableJarVersionCollector();

	/**
	 * Marker class name to library name.
	 */
	private static final Map<String, String> LIBRARY_MARKER_CLASSES = new LinkedHashMap<String, String>();

	static {
		LIBRARY_MARKER_CLASSES.put("org.apache.logging.log4j.core.LoggerContext", "Log4j");
		LIBRARY_MARKER_CLASSES.put("org.apache.log4j.Logger", "Log4j 1.x");
		LIBRARY_MARKER_CLASSES.put("ch.qos.logback.classic.LoggerContext", "Logback");
		LIBRARY_MARKER_CLASSES.put("org.springframework.core.SpringVersion", "Spring Framework");
		LIBRARY_MARKER_CLASSES.put("org.springframework.boot.SpringApplication", "Spring Boot");
		LIBRARY_MARKER_CLASSES.put("com.fasterxml.jackson.databind.ObjectMapper", "Jackson Databind");
		LIBRARY_MARKER_CLASSES.put("org.apache.struts2.StrutsConstants", "Apache Struts");
		LIBRARY_MARKER_CLASSES.put("org.apache.commons.text.StringSubstitutor", "Apache Commons Text");
		LIBRARY_MARKER_CLASSES.put("org.apache.commons.collections.functors.InvokerTransformer", "Apache Commons Collections");
		LIBRARY_MARKER_CLASSES.put("org.yaml.snakeyaml.Yaml", "SnakeYAML");
		LIBRARY_MARKER_CLASSES.put("com.thoughtworks.xstream.XStream", "XStream");
		LIBRARY_MARKER_CLASSES.put("org.apache.catalina.util.ServerInfo", "Apache Tomcat");
	}

	private static final Pattern JAR_NAME_VERSION = Pattern.compile("-(\\d[\\w.\\-]*)\\.jar$");

	private final Map<String, String> detectedJarVersions = new LinkedHashMap<String, String>();

	private VulnerableJarVersionCollector() {
	}

	public static VulnerableJarVersionCollector getInstance() {
		return INSTANCE;
	}

	/**
	 * Looks for the libraries not detected yet. It throws nothing: a failure only leaves the
	 * library undetected for now.
	 */
	public synchronized void collectUndetectedJarVersions() {
		try {
			Map<String, String> undetected = new HashMap<String, String>();
			for (Map.Entry<String, String> marker : LIBRARY_MARKER_CLASSES.entrySet()) {
				if (!detectedJarVersions.containsKey(marker.getValue())) {
					undetected.put(marker.getKey(), marker.getValue());
				}
			}
			if (undetected.isEmpty()) {
				return;
			}
			JavaAgent agent = JavaAgent.getInstance();
			Instrumentation inst = agent == null ? null : agent.getInstrumentation();
			if (inst != null) {
				for (Class<?> loadedClass : inst.getAllLoadedClasses()) {
					String library = undetected.get(loadedClass.getName());
					if (library != null) {
						String version = getVersion(loadedClass.getPackage(), loadedClass.getProtectionDomain().getCodeSource());
						if (version != null) {
							detectedJarVersions.put(library, version);
							undetected.remove(loadedClass.getName());
						}
					}
				}
			}
			ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
			for (Map.Entry<String, String> marker : undetected.entrySet()) {
				URL classUrl = systemClassLoader.getResource(marker.getKey().replace('.', '/') + ".class");
				if (classUrl != null) {
					String version = getVersionFromJar(classUrl);
					if (version != null) {
						detectedJarVersions.put(marker.getValue(), version);
					}
				}
			}
		}
		catch (Throwable th) {
			JavaAgent.logger.warn("Error while collecting library versions. Exception: " + th.getMessage());
		}
	}

	/**
	 * Library name to version, as found so far. A copy, so it can be iterated while a collection
	 * runs.
	 */
	public synchronized Set<Map.Entry<String, String>> getAllDetectedJarVersions() {
		return new LinkedHashMap<String, String>(detectedJarVersions).entrySet();
	}

	private static String getVersion(Package pkg, CodeSource codeSource) {
		if (pkg != null && pkg.getImplementationVersion() != null) {
			return pkg.getImplementationVersion();
		}
		if (codeSource == null || codeSource.getLocation() == null) {
			return null;
		}
		return getVersionFromJar(codeSource.getLocation());
	}

	/**
	 * Takes a jar location, or a class inside a jar ("jar:file:/lib/x-1.2.jar!/a/B.class"). The
	 * manifest is read only for a plain jar file; a nested jar (a jar inside a jar) gives only the
	 * version in its name.
	 */
	private static String getVersionFromJar(URL url) {
		String path = url.toString();
		if (path.startsWith("jar:") && path.endsWith(".class")) {
			path = path.substring(0, path.lastIndexOf("!/"));
		}
		if (path.endsWith("!/")) {
			path = path.substring(0, path.length() - 2);
		}
		if (path.startsWith("jar:")) {
			path = path.substring(4);
		}
		if (!path.endsWith(".jar")) {
			return null;
		}
		if (path.startsWith("file:") && path.indexOf("!/") < 0) {
			try {
				JarFile jarFile = new JarFile(new File(new URL(path).toURI()));
				try {
					Manifest manifest = jarFile.getManifest();
					if (manifest != null) {
						Attributes attributes = manifest.getMainAttributes();
						String version = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
						if (version == null) {
							version = attributes.getValue("Bundle-Version");
						}
						if (version != null) {
							return version.trim();
						}
					}
				}
				finally {
					jarFile.close();
				}
			}
			catch (Exception e) {
				// Falls back to the file name.
			}
		}
		Matcher matcher = JAR_NAME_VERSION.matcher(path);
		return matcher.find() ? matcher.group(1) : null;
	}
}
