/*
 * Tracks a single cache call as a leaf. The constructor turns the first argument into a key
 * string, and the server address is set afterwards through setServerAddr. The tracker reports its
 * self time as component data and builds display signatures from the component, method, key and
 * server.
 */
package com.calvodex.apminsight.agent.trackers.cache;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.util.InetAddressUtil;
import com.calvodex.apminsight.agent.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CachedFrameworkTracker extends DefaultTracker {
	private String key = "";
	private String serverAddr;
	/**
	 * Keys longer than 60 characters are cut to their first 60 followed by "..", in both
	 * signatures.
	 */
	private final int max_key_length = 60;
	
	public CachedFrameworkTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
		super(pointcutProperties, thiz, args);
		isLeafTracker = true;
		// Failures while reading the key, such as an empty argument array or an empty String
		// array, are swallowed and leave the key empty.
		try{
			if(args != null) {
				if(args[0] instanceof String) {
					key = (String) args[0];					
				}
				else if(args[0] instanceof String[]) {
					int length = ((String[]) args[0]).length;
					// For a String array {a, b, c} the key becomes "a & 2 others". A one-element
					// array uses that element alone.
					if(length>1) {
						key = ((String[]) args[0])[0]+" & "+(length-1)+" others";
					}
					else {
						key = ((String[]) args[0])[0];
					}
				}
			}
		}
		catch(Exception e) {

		}
	}
	@Override
	public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
		// Overwrites the field with the standardized address, which getTrackerSignature then reads
		// if it is called afterwards.
		serverAddr = InetAddressUtil.standardizeServerAddress(serverAddr);
		((ComponentMetric)metricData).recordComponentData(pointcutProperties.getComponent(),serverAddr,duration - childDuration,isErroneous());
		return true;
	}
	public void setServerAddr(String serverAddr) {
		this.serverAddr = serverAddr;
	}

	@Override
	public String getTrackerSignature() {
		StringBuilder signature = new StringBuilder();
		signature.append(pointcutProperties.getComponent().toString()).append(" - ");
		// Intercepted classes whose name contains Pipeline are labelled PIPELINE before the method
		// name.
		if(pointcutProperties.getInterceptedClassName().contains("Pipeline"))
		{
			signature.append("PIPELINE ");
		}
		signature.append(pointcutProperties.getInterceptedMethodName().toUpperCase()).append(" - ").append(key.length() > max_key_length ? key.substring(0,max_key_length)+".." : key);
		if(!StringUtils.isEmptyString(serverAddr)) {
			signature.append(" - ");
			try{
				// Shows the second slash-separated segment, so node/addr shows as addr. With no
				// slash, split returns one element, indexing [1] throws, and the whole address is
				// appended instead.
				signature.append(serverAddr.split("/")[1]);
			}
			catch(Exception e){
				signature.append(serverAddr);
			}
		}
		if (isErroneous()) {
			signature.append(" Error: ").append(error.getClass().getSimpleName());
		}
		return signature.toString();
	}
	
	/**
	 * When the redis key is of the format "prefix_delim_timestamp" , we normalize that to "prefix_delim_*" .
	 */
	
	private static Pattern keyNormalizerPattern =  Pattern.compile("[0-9]{6,}$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

	/**
	 * Replaces a trailing run of six or more digits with *, so session_12345678 becomes session_*.
	 * Because of MULTILINE, $ also matches before line breaks, so such runs ending any line are
	 * replaced.
	 */
	public static String normalizeRedisKey (String key){
		try {
			Matcher normalizer = keyNormalizerPattern.matcher(key);
			key = normalizer.replaceAll("*");
		}
		catch (Exception e){
			JavaAgent.logger.warn("Exception in normalizing redis key ",e);
		}
		return key;

	}
	
	@Override
	public String getNormalizedSignature() {
		StringBuilder signature = new StringBuilder();
		signature.append(pointcutProperties.getComponent().toString()).append(" - ");
		if(pointcutProperties.getInterceptedClassName().contains("Pipeline"))
		{
			signature.append("PIPELINE ");
		}
		// Unlike getTrackerSignature, this leaves out the server and the error. Keys over the
		// limit are truncated rather than normalized.
		signature.append(pointcutProperties.getInterceptedMethodName().toUpperCase()).append(" - ").append(key.length() > max_key_length ? key.substring(0,max_key_length)+".." : normalizeRedisKey(key));
		return signature.toString();
	}
}
