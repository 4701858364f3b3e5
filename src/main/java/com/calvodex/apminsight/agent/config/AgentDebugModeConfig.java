/*
 * Holds debug-mode settings read from debug_mode.conf and a key-transaction URL filter built from
 * key_transactions.conf. A lazily created instance reads both files from the agent instance
 * directory, or from the install directory when no JavaAgent instance exists yet; reinitialize
 * reads them again. The filter is a single static Pattern shared by all callers. isSkip uses it to
 * decide whether a URL falls outside the key transactions.
 */
package com.calvodex.apminsight.agent.config;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.JavaAgentConstants;
import com.calvodex.apminsight.agent.util.JavaAgentUtil;
import com.calvodex.apminsight.agent.util.Utils;
import com.calvodex.org.apache.logging.log4j.Level;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Properties;
import java.util.regex.Pattern;

public class AgentDebugModeConfig implements JavaAgentConstants{
	private static AgentDebugModeConfig debugModeConfig = null;		
	private Properties debugConfigProps;
	private int debugModeDuration;
	private static Pattern regex;
	private AgentDebugModeConfig() {	
		initialize();
	}
	
	public static AgentDebugModeConfig getInstance() {
		if(debugModeConfig == null) {
			debugModeConfig = new AgentDebugModeConfig();
		}
		return debugModeConfig;
	}
	
	private void initialize(){		
		File confLocation = null;
		if(JavaAgent.getInstance() == null) {
			confLocation = JavaAgentUtil.getAgentInstallDirectory();
		} else {
			confLocation = JavaAgent.getInstance().getAgentConfig().getInstanceDir();
		}
		try {
			debugConfigProps = Utils.getContentAsProps(new File(confLocation, "debug_mode.conf"));
		} catch(Throwable th) {
			JavaAgent.logger.log(Level.WARN, "Unable to read contents from debug_mode.conf file.",th);
			debugConfigProps = new Properties();
		}
		try {
			// The duration is given in minutes and stored in seconds, so 30 becomes 1800. A value
			// of -1 means unlimited (Integer.MAX_VALUE). A missing or non-numeric value falls to
			// the catch, which sets 7200 s (two hours).
			int duration=Integer.parseInt(debugConfigProps.getProperty("agent.debug.duration"));
			if(duration == -1) {
				debugModeDuration = Integer.MAX_VALUE;
			} else {
				debugModeDuration = duration * 60;
			}
		} catch(Throwable th) {
			debugModeDuration = 2 * 60 * 60;
		}
		try {
			File props = new File(confLocation, "key_transactions.conf");
			initializeSequenceFilter(props);
		} catch(Throwable th) {
			JavaAgent.logger.log(Level.WARN, "Unable to read contents from key_transactions.conf file.",th);
		}
		JavaAgent.logger.info("Debug mode configurations initialized.");
	}


	/**
	 * Builds an alternation from up to 10 lines that are neither blank nor comments, with all
	 * whitespace removed. Each line is used as regex syntax. For example, the lines "/api/a" and
	 * "/api/ b" become "/api/a|/api/b". An eleventh line logs a warning and stops reading. A
	 * missing file returns before regex is touched, so the previous pattern stays in place.
	 */
	public static void initializeSequenceFilter(File props) {
		if(!props.exists())
			return;
		try {
			BufferedReader br = new BufferedReader(new FileReader(props));
			String line;
			StringBuilder sb = new StringBuilder("");
			int count = 0;
			while((line = br.readLine())!=null) {
				if(line.startsWith("#") || line.length() == 0)
					continue;
				if(++count > 10){
					JavaAgent.logger.warn("[KEY_TRANSACTION] Too many transactions provided. Only 10 transactions are allowed at maximum");
					break;
				}
				sb.append('|');
				sb.append(line.replaceAll("\\s+",""));
			}
			if(sb.length() > 0)
				sb.deleteCharAt(0);//remove leading separator
			br.close();
			// A file with only comments yields the empty pattern, which matches only the empty
			// string. isSkip then returns true for every non-empty URL. The error path leaves the
			// same empty pattern.
			regex = Pattern.compile(sb.toString());
			JavaAgent.logger.info("[KEY_TRANSACTION] Initialized with following value \""+regex.pattern()+"\"");
		} catch(Throwable th) {
			JavaAgent.logger.warn("Error Occurred during SequenceFilterByName initialization. "+th);
			regex = Pattern.compile("");
		}

	}

	public static boolean isSkip(String url) {
		// regex stays null until a key_transactions.conf has been read, so until then nothing is
		// skipped.
		if(regex == null) //uninitialised
			return false;
		// Pattern.matches requires the whole URL to match, so "/api/a/x" is skipped under
		// "/api/a|/api/b".
		return !Pattern.matches(regex.pattern(), url);
	}

	public void reinitialize() {
		JavaAgent.logger.log(Level.INFO, "Reinitializing Configuration changes for agent DEBUG mode");
		initialize();
	}
	
	public Properties getConfig() {
		return debugConfigProps;
	}
	
	public int getDebugModeDuration () {
		return debugModeDuration;
	}
}
