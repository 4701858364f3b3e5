/*
 * Registers each application context with a collector over HTTP and then starts the agent's
 * background work: metric dispatch, sequence processing, on-demand tasks, periodic tasks and
 * thread profiling. init runs a retry loop with growing waits and calls connect for each context.
 * connect posts a description of the agent and stores the instance id the server returns, which
 * every later request URL needs. Every send method passes its body to sendData, which tries the
 * collector hosts in order and hands the first parsed 200 reply to parseResponse. parseResponse
 * applies server-pushed config and queues on-demand tasks, while shutdown stops the background
 * work only after startServices has run.
 */
package com.calvodex.apminsight.agent.service;

import com.calvodex.apminsight.agent.ExceptionMessages;
import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.ResponseCodeHandler;
import com.calvodex.apminsight.agent.autoupgrade.AgentUpgraderService;
import com.calvodex.apminsight.agent.communication.http.HttpClientBuilder;
import com.calvodex.apminsight.agent.communication.http.HttpConfig;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.config.KeyTransactionUtil;
import com.calvodex.apminsight.agent.config.MemoryLeakUserActionHandler;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.exception.FatalException;
import com.calvodex.apminsight.agent.exception.MalformedException;
import com.calvodex.apminsight.agent.exception.ParsingException;
import com.calvodex.apminsight.agent.instrumentation.InterceptorDefinitionFactory;
import com.calvodex.apminsight.agent.jvm.EnvironmentIdentifier;
import com.calvodex.apminsight.agent.memoryleaks.config.AutomaticLeakDetection;
import com.calvodex.apminsight.agent.metrics.data.transport.MetricDataDispatcher;
import com.calvodex.apminsight.agent.metrics.store.DataCacher;
import com.calvodex.apminsight.agent.ondemand.OnDemandTasksHandler;
import com.calvodex.apminsight.agent.response.ResponseCode;
import com.calvodex.apminsight.agent.sequence.SequenceService;
import com.calvodex.apminsight.agent.sequence.process.AsyncSequenceProcessor;
import com.calvodex.apminsight.agent.sequence.process.SequenceProcessor;
import com.calvodex.apminsight.agent.service.profiler.ThreadProfiler;
import com.calvodex.apminsight.agent.thread.WorkerThreadFactory;
import com.calvodex.apminsight.agent.threads.ThreadDumpService;
import com.calvodex.apminsight.agent.tracing.TrackerService;
import com.calvodex.apminsight.agent.util.HostNameUtil;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.apache.hc.client5.http.classic.methods.HttpPost;
import com.calvodex.org.apache.hc.client5.http.entity.EntityBuilder;
import com.calvodex.org.apache.hc.client5.http.entity.GzipCompressingEntity;
import com.calvodex.org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import com.calvodex.org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import com.calvodex.org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import com.calvodex.org.apache.hc.core5.http.ContentType;
import com.calvodex.org.apache.hc.core5.http.HttpEntity;
import com.calvodex.org.apache.hc.core5.http.io.entity.EntityUtils;
import com.calvodex.org.apache.hc.core5.http.io.entity.StringEntity;
import com.calvodex.org.apache.logging.log4j.Level;
import com.calvodex.org.json.simple.JSONValue;
import com.calvodex.org.json.simple.parser.JSONParser;
import com.calvodex.org.json.simple.parser.ParseException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Holds the connection state for one agent: the config object, one HTTP client reused by every
 * request, and two executors that stay idle until startServices schedules work on them.
 */
public class JavaAgentService implements AgentServiceConstants {
	private JavaAgentConfig javaAgentConfig;
	/**
	 * Single-threaded scheduler reserved for MetricDataDispatcher, so metric uploads never run in
	 * parallel with each other.
	 */
	private ScheduledExecutorService scheduledMetricDispatcher;
	private TrackerService tracerService;
	private SequenceService transactionService;
	/**
	 * Assigned only inside scheduleOtherServices; shutdown dereferences it only when
	 * isAgentServiceStarted is true, which startServices sets after that call.
	 */
	private SequenceProcessor seqProcessor;
	/**
	 * Pool of five threads shared by the async sequence processor, the scheduled task handler and
	 * the thread profiler.
	 */
	private ScheduledExecutorService scheduledExecutorService;
	/**
	 * Guards against starting services twice: init may call startServices before registration when
	 * caching is on and again after the first connect.
	 */
	private boolean isAgentServiceStarted = false;
	private CloseableHttpClient httpClient;
	/**
	 * Public flag read by parseResponse after a successful reply; when set, a DataCacher dispatch
	 * thread is started to upload data cached while disconnected.
	 */
	public boolean cachedDataExists = false;

	/**
	 * Builds the executors and the HTTP client but schedules nothing; a FatalException from client
	 * creation prevents the service from existing at all.
	 */
	public JavaAgentService(JavaAgentConfig javaAgentConfig) throws FatalException {
		this.javaAgentConfig = javaAgentConfig;
		this.scheduledMetricDispatcher = Executors.newSingleThreadScheduledExecutor(WorkerThreadFactory.getInstance());
		this.tracerService = new TrackerService();
		this.transactionService = SequenceService.getInstance();
		this.scheduledExecutorService = Executors.newScheduledThreadPool(5, WorkerThreadFactory.getInstance());
		this.httpClient = initializeHttpClientForAgentCommunication();
	}

	/**
	 * Reads an optional override of the default connect and socket timeouts (10 and 30) and builds
	 * the shared client, adding proxy settings when the config has them.
	 */
	private CloseableHttpClient initializeHttpClientForAgentCommunication() throws FatalException {
		try {
			int connectTimeout = 10;
			int socketTimeout = 30;
			// One property sets both timeouts. For example "45" gives 45 and 45, "250" is capped
			// to 100, and "abc" or "0" leaves timeout at -1 or 0, so the warning is logged and
			// 10/30 are kept.
			String sysPropTimeoutValue = System.getProperty("apminsight.communications.timeout");
			if(sysPropTimeoutValue != null) {
				// Starting at -1 means a value that fails to parse falls into the same warning
				// branch as a non-positive one.
				int timeout = -1;
				try {
					timeout = Integer.parseInt(sysPropTimeoutValue);
				}
				catch (NumberFormatException e) {
					//Invalid value, use default values
				}
				if(timeout > 0) {
					//Cap the timeout at 100 seconds
					timeout = Math.min(timeout, 100);    
					connectTimeout = socketTimeout = timeout;
				}
				else {
					JavaAgent.logger.warn("Invalid value '{}' set for property '{}'. Using defaults.", sysPropTimeoutValue, "apminsight.communications.timeout");
				}
			}
			HttpClientBuilder builder = new HttpClientBuilder().setHttpConfig(new HttpConfig(connectTimeout, socketTimeout));
			if(javaAgentConfig.getProxyConfig() != null) {
				builder.setProxyConfig(javaAgentConfig.getProxyConfig());
			}
			return builder.build(); 

		}
		catch (Exception e){
			throw new FatalException("HttpClient initialization failed for agent communication", e);
		}
	}

	/**
	 * Blocks the calling thread until every known context is registered, sleeping between rounds;
	 * it returns only when the registered count equals the number of contexts found at the start.
	 */
	public void init() {

		Collection<ContextInfo> contextInfos = ContextInfoManager.getInstance().getAllContexts();

		JavaAgent.logger.info("Identified " + contextInfos.size() + " contexts. Initiating context registration.");
		long sleepTime = 0;
		// Starts at -1 so the first round raises it to 0 and picks the one-minute wait.
		byte counter = -1;
		int numberOfContextsRegistered = 0;
		boolean isAllContextRegistered = false;

		if(javaAgentConfig.isDataCachingEnabled()) {
			// When caching is on, services run before any context is registered so that data
			// gathered while disconnected can be cached. This sets isAgentServiceStarted, so the
			// connect loop below does not start them a second time.
			startServices(); // Start all services for caching to work.
		}

		javaAgentConfig.setConfigsBeforeConnect();
		//Retry until all contexts are registered
		while (!isAllContextRegistered) {
			if (counter < 60) {  // After 60 retries the wait stays at one hour
				counter++;
				// Wait table by counter: 0-9 one minute, 10-19 two minutes, 20-25 five minutes,
				// 26-45 fifteen minutes, 46 and above one hour. The twelfth round, with counter
				// 11, waits two minutes.
				sleepTime = (counter < 10 ? 60 * 1000 : (counter < 20 ? 2 * 60 * 1000 : (counter < 26 ? 5 * 60 * 1000 : (counter < 46 ? 15 * 60 * 1000 : 60 * 60 * 1000))));
			}
			for(ContextInfo contextInfo : contextInfos) {
				try {
					// Contexts registered in an earlier round are skipped, so
					// numberOfContextsRegistered counts each context only once across rounds.
					if(contextInfo.isRegistered()) {
						continue;
					}
					// Connects once an application name is known, or when auto detection is off.
					// If auto detection is off and the name is empty, connect throws, and the
					// Throwable catch below logs the error and schedules a retry.
					if(!StringUtils.isEmptyString(javaAgentConfig.getApplicationName()) || !javaAgentConfig.isAutoAppNameDetectionEnabled()){
						connect(contextInfo);
						// Services start after the first successful connect, unless caching
						// already started them before the loop.
						if(!isAgentServiceStarted){
							startServices();
						}
						javaAgentConfig.agentVerified = true;
						numberOfContextsRegistered++;
						isAllContextRegistered = numberOfContextsRegistered == contextInfos.size();
					}
					else{
						JavaAgent.logger.info("Agent Connect waiting for appname from transaction/config.");
						// Leaves the context loop for this round; the sleep below refreshes
						// config, which may supply the application name for the next round.
						break;
					}
				}
				catch (IOException e) {
					javaAgentConfig.getLogger().log(Level.WARN, "Could not able to connect with server which receives metrics. Will try to reconnect after " + (sleepTime / (1000 * 60)) + " minute(s). IO Error occurred.", e);
				}
				catch (MalformedException e){
					javaAgentConfig.getLogger().log(Level.WARN, "MalformedException", e);
				}
				catch (FatalException e){
					javaAgentConfig.getLogger().log(Level.WARN, "FatalException", e);
				}
				catch (Throwable e) {
					javaAgentConfig.getLogger().error("Exception in Connect. Will try to reconnect after " + (sleepTime / (1000 * 60)) + " minute(s).", e);
				}
			}
			if (!isAllContextRegistered) {
				// Skipped once everything is registered, so init returns without a final wait.
				sleep(sleepTime);
			}
		}
	}

	/*
	 * This method is useful to start all the services that are needed for agent to communicate with collector
	 */
	private void startServices() {
		// Order matters: JMX is initialised before the metric dispatcher that may read from it,
		// and the started flag is set last.
		JavaAgent.logger.info("Starting agent services..");
		JmxService.getInstance().initialize();
		scheduleMetricDataSender();
		scheduleOtherServices();
		if(javaAgentConfig.isDebugModeEnabled())
			javaAgentConfig.scheduleDebugModeDisableTask();
		isAgentServiceStarted = true;
	}

	/**
	 * The two try blocks are independent, so a failure scheduling the sequence and task handlers
	 * still lets the thread profiler be scheduled, and the reverse.
	 */
	private void scheduleOtherServices() {
		try {
			seqProcessor = new SequenceProcessor();
			// The sequence processor and the on-demand handler run on their own threads, not in
			// the pool; seqProcessor is kept so shutdown can stop it.
			WorkerThreadFactory.getInstance().newThread(seqProcessor, "sequence-processor").start();
			WorkerThreadFactory.getInstance().newThread(new OnDemandTasksHandler(), "ondemand-task-handler" ).start();
			// AsyncSequenceProcessor runs at once and then every 30 seconds; ScheduledTasksHandler
			// first runs after 5 minutes, then every minute.
			scheduledExecutorService.scheduleAtFixedRate(new AsyncSequenceProcessor(), 0, 30, TimeUnit.SECONDS);
			scheduledExecutorService.scheduleAtFixedRate( new ScheduledTasksHandler(),5,1,TimeUnit.MINUTES);
		}
		catch (Throwable th){
			javaAgentConfig.getLogger().log(Level.WARN, "Unable to schedule agent task handler", th);
		}
		
		try {
			/* 
			* Thread Profiler - scheduler 
			* schedule with initial delay of 1 hour
			*/
			int interval = javaAgentConfig.getThreadProfilingInterval();
			// Fixed delay means each run waits interval seconds after the previous one ends, so
			// long profiling runs never overlap.
			scheduledExecutorService.scheduleWithFixedDelay(new ThreadProfiler(), 60 * 60, interval, TimeUnit.SECONDS); //initial Delay: an hour 
			// Interval is in seconds and logged in whole minutes: 1800 is logged as 30, and 90 is
			// logged as 1.
			javaAgentConfig.getLogger().info("Thread profiler task scheduled to run every " + (interval/60) + " minutes");
			javaAgentConfig.getLogger().info("Thread Profiler enabled: "+ javaAgentConfig.isThreadProfilingEnabled());
		}
		catch(Throwable th) {
			javaAgentConfig.getLogger().warn("Error in scheduling thread profiler. Exception: "+th.getMessage());
		}
	}
	
	/**
	 * Used by the init retry loop. Config is refreshed after each wait so settings changed
	 * meanwhile, such as the application name, are seen in the next round. Interrupts and refresh
	 * errors are only logged.
	 */
	void sleep(long sleepTime) {
		try {
			Thread.sleep(sleepTime);
			javaAgentConfig.refreshNow();
		} catch (Throwable ex) {
			javaAgentConfig.getLogger().warn(ex.getMessage());
		}
	}

	public TrackerService getTrackerService(){
		return this.tracerService;
	}

	public SequenceService getSequenceService(){
		return this.transactionService;
	}


	// registers the context with the server and stores the received instance id
	public void connect(ContextInfo info) throws IOException, MalformedException, FatalException {
		// A RuntimeException here is not among the declared exceptions; callers see it through a
		// Throwable catch, as init does.
		if (StringUtils.isEmptyString(javaAgentConfig.getApplicationName())) {
			throw new RuntimeException("Application name not provided. Valid value for key \"application.name\" must be set");
		}
		Map payload = new LinkedHashMap<>();
		payload.put("agent_info", getConnectInfo(info.getContextName()));
		payload.put("environment", javaAgentConfig.getVMEnvironment());

		// Optional: the agent_specific_info key is added only when the config returns a map.
		Map agentSpecificInfo = javaAgentConfig.getAgentCollectorSyncConfValues();
		if(agentSpecificInfo != null) {
			payload.put("agent_specific_info", agentSpecificInfo);
		}
		javaAgentConfig.getLogger().info("Registering context '" + info.getContextName() + "'");
		// The connect operation is the only one getURL allows without an instance id, since this
		// call is what obtains it.
		Map responseData = (Map) sendDataToServer(info, "connect", payload);
		javaAgentConfig.getLogger().info("Response received after connecting server: " + responseData);
		Map instanceInfo = (Map) responseData.get("instance-info");

		// A reply without instance-info or without an instanceid inside it aborts registration,
		// leaving the context unregistered for the next retry.
		if (!(instanceInfo != null && instanceInfo.get("instanceid") != null)) {
			throw new RuntimeException("Agent didnot receive instance-id from server.");
		}

		info.setInstanceID((String) instanceInfo.get("instanceid"));
		// If no instance directory is set, or it is the install directory itself, a per-instance
		// directory is derived from the log directory, application name and port, for example
		// "<logdir>/MyApp_8080".
		if (javaAgentConfig.getInstanceDir() == null || javaAgentConfig.getInstanceDir().getAbsolutePath().equals(javaAgentConfig.getAgentInstallDir().getAbsolutePath())) {
			javaAgentConfig.setInstanceDir(javaAgentConfig.getStartupLogDir() + File.separator + javaAgentConfig.getApplicationName() + "_" + javaAgentConfig.getAgentServerPort());
		}
		// The instance directory is settled before these writes.
		javaAgentConfig.construct_write_instances_json();
		javaAgentConfig.writeAgentInfo(info);
		JavaAgent.logger.log(Level.INFO, "Agent successfully connected to the server.");
		javaAgentConfig.removeNonNativeConfigs();
	}

	/**
	 * Builds the agent_info map sent at connect; the appName argument is the context name, used to
	 * extend the configured application name.
	 */
	private Map<String, Object> getConnectInfo(String appName) {
		Map<String, Object> connectInfo = new LinkedHashMap<String, Object>();
		connectInfo.put("application.type",  javaAgentConfig.isDesktopApp() ? "JAVA_DESKTOP" : "JAVA");
		connectInfo.put("agent.version", "7.0");
		connectInfo.put("agent.version.info", JavaAgentConfig.getAgentFullVersion());
		// Context name "" gives "MyApp", "/shop" gives "MyApp/shop", and "shop" also gives
		// "MyApp/shop" because a separator is inserted only when missing.
		connectInfo.put("application.name", StringUtils.isEmptyString(appName) ? javaAgentConfig.getApplicationName() : (appName.startsWith("/") ? javaAgentConfig.getApplicationName() + appName : javaAgentConfig.getApplicationName() + "/" + appName));
		connectInfo.put("rum.autoinjection",!JavaAgent.getInstance().getAgentConfig().isForceStopRumInjection());
		
		String hostType = EnvironmentIdentifier.getHostType();
		if (!StringUtils.isEmptyString(hostType)) {
			connectInfo.put("host.type", hostType);
		}

		String id = System.getProperty("cloud.instance.id");
		if(!StringUtils.isEmptyString(id)) connectInfo.put("cloud.instance.id", id);

		// The property value is sent as a string when present; otherwise the Boolean false is
		// sent, so the JSON type differs between the two cases.
		if(System.getProperty("is.autoscale.environment") != null){
			connectInfo.put("is.autoscale.environment",System.getProperty("is.autoscale.environment"));
		}
		else{
			connectInfo.put("is.autoscale.environment",false);
		}

		connectInfo.put("fqdn", HostNameUtil.getFQDN());
		connectInfo.put("hostname", javaAgentConfig.isUseActualHostname() ? HostNameUtil.getActualHostname() : HostNameUtil.getLocalhostName());
		// An unknown port, -1, is replaced by 8080 in the config itself, so later calls and the
		// instance directory name both see 8080.
		if(javaAgentConfig.getAgentServerPort() == -1) {
			javaAgentConfig.setAgentServerPort(8080);
		}
		connectInfo.put("port", javaAgentConfig.getAgentServerPort());
		// Only a named context under context monitoring reports the parent application it belongs
		// to.
		if(javaAgentConfig.isContextMonitoringEnabled() && !StringUtils.isEmptyString(appName)) {
			connectInfo.put("context.parent.application", javaAgentConfig.getApplicationName());
		}
		if(javaAgentConfig.isEnableHostLicense()) {
			connectInfo.put("hostlicense.apply", true);
		}
		
		return connectInfo;
	}

	/**
	 * The dispatcher always runs every 60000 ms after a one-minute delay; the polling interval
	 * read above is used only in the log message, converted from seconds to minutes.
	 */
	private void scheduleMetricDataSender() {
		long interval = JavaAgent.getInstance().getAgentConfig().getAgentPollingInterval();
		scheduledMetricDispatcher.scheduleAtFixedRate( new MetricDataDispatcher( JavaAgent.getInstance()), 1 * 60000, 1 * 60000, TimeUnit.MILLISECONDS);
		JavaAgent.logger.info( "Scheduled Metric data dispatcher started successfully. Polling interval: " + TimeUnit.SECONDS.toMinutes(interval) + " minute(s)" );
	}


	/**
	 * Does nothing if services never started. shutdownNow stops further scheduled runs and
	 * interrupts running tasks instead of waiting for them.
	 */
	public void shutdown() {
		if(isAgentServiceStarted) {
			seqProcessor.stop();
			JavaAgent.logger.info("ON DEMAND task handler shutdown: "+OnDemandTasksHandler.shutdown());
			scheduledMetricDispatcher.shutdownNow();
			JavaAgent.logger.info( "Scheduled Metric data dispatcher shut down successfully." );
			scheduledExecutorService.shutdownNow();
			JavaAgent.logger.info("Scheduled executor services shut down successfully.");
		}
	}

	/**
	 * Sends JSON that was serialised earlier and cached, so no conversion is done here;
	 * compression and logging follow the same rules as sendDataToServer.
	 */
	public Object sendCachedDataToServer(ContextInfo contextInfo, String operation, String jsonOut) throws IOException, MalformedException, FatalException {
		String urlPath = getURL(operation, contextInfo.getInstanceID(), null);
		EntityBuilder entityBuilder = EntityBuilder.create().setText(jsonOut).setContentType(ContentType.APPLICATION_JSON);

		// Only data and trace bodies are gzipped; connect and every other operation go
		// uncompressed even when compression is enabled.
		if (javaAgentConfig.isDataCompressionEnabled() && (operation.equals("data") || operation.equals("trace"))) {
			entityBuilder = entityBuilder.gzipCompressed();
		}

		// Trace payloads can be large, so they are logged only at TRACE level.
		Level payloadDumpLogLevel = operation.equals("trace") ? Level.TRACE : Level.DEBUG;
		JavaAgent.logger.log(payloadDumpLogLevel, "[CachedData] " + (entityBuilder.isGzipCompressed() ? "Compressed " : "") + "Payload being sent for context '" + contextInfo.getContextName()+ "' is " + jsonOut);
		return sendData(contextInfo, urlPath, entityBuilder.build());
	}

	/**
	 * Serialises the object to JSON and posts it. The return value is the data map from
	 * parseResponse, or null when the reply had no usable data.
	 */
	public Object sendDataToServer(ContextInfo contextInfo, String operation, Object obj) throws IOException, MalformedException,
			FatalException {
		String urlPath = getURL(operation, contextInfo.getInstanceID(), null);
		Writer out = new StringWriter();
		JSONValue.writeJSONString(obj, out);
		EntityBuilder entityBuilder = EntityBuilder.create().setText(out.toString()).setContentType(ContentType.APPLICATION_JSON);

		if (javaAgentConfig.isDataCompressionEnabled() && (operation.equals("data") || operation.equals("trace"))) {
			entityBuilder = entityBuilder.gzipCompressed();
		}

		// Connect payloads are logged at INFO so registration details show up in normal logs;
		// trace at TRACE, everything else at DEBUG.
		Level payloadDumpLogLevel = operation.equals("connect") ? Level.INFO : ( operation.equals("trace") ? Level.TRACE : Level.DEBUG);
		JavaAgent.logger.log(payloadDumpLogLevel, (entityBuilder.isGzipCompressed() ? "Compressed " : "") + "Payload being sent for context '" + contextInfo.getContextName()+ "' is " + out.toString());
		return sendData(contextInfo, urlPath, entityBuilder.build());
	}

	/**
	 * Each map key becomes the name of a multipart part holding that file; with an empty map the
	 * request is still sent as a multipart body without parts.
	 */
	public Object sendMultipleFilesToServer(ContextInfo contextInfo, String operation, Map<String, File> files) throws IOException, MalformedException,
			FatalException {
		String urlPath = getURL(operation, contextInfo.getInstanceID(), null);
		HttpEntity entity;

		StringBuilder filePaths = new StringBuilder();
		MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
		for (Map.Entry<String, File> entry : files.entrySet()) {
			entityBuilder = entityBuilder.addBinaryBody(entry.getKey(), entry.getValue());
			filePaths.append(entry.getValue().getAbsolutePath()).append(';');
		}
		entity = entityBuilder.build();
		JavaAgent.logger.debug("Files being sent for context '" + contextInfo.getContextName() + "' is " + filePaths.toString());
		return sendData(contextInfo, urlPath, entity);
	}

	/**
	 * Posts the result of an IT automation action with its action id in the URL; a File is sent as
	 * a multipart part named "file", anything else as JSON.
	 */
	public Object sendITAutomationActionResponse(ContextInfo contextInfo,String operation,String actionId,Object obj) throws IOException, MalformedException,FatalException{
		String urlPath = getURL(operation, contextInfo.getInstanceID(), actionId);
		HttpEntity entity = null;
		JavaAgent.logger.info("Sending IT automation action response of type " +  obj.getClass().getName() + ". Action ID: " + actionId);
		if(obj instanceof File) {
			entity = MultipartEntityBuilder.create().addBinaryBody("file",(File) obj).build();
			JavaAgent.logger.debug("File being sent for context '" + contextInfo.getContextName() + "' is " + ((File) obj).getAbsolutePath());
		} else {
			Writer out = new StringWriter();
			JSONValue.writeJSONString(obj, out);
			// This body is a StringEntity encoded with the configured charset, so sendData sets
			// the octet-stream content type on it.
			entity = new StringEntity(out.toString(), Charset.forName(javaAgentConfig.getCharsetEncoding()));
			JavaAgent.logger.info("Payload being sent for context '" + contextInfo.getContextName() + "' is " + out.toString());
		}
		return sendData(contextInfo, urlPath, entity);
	}

	/**
	 * Builds the path part of the URL, for example operation "data" with id "abc" and a license
	 * key K gives "/arh/data?instance_id=abc&license.key=K", and an action id adds
	 * "&action.id=...".
	 */
	private String getURL(String operation, String instanceId, String actionId) throws MalformedException, FatalException {
		if (StringUtils.isEmptyString(operation)) {
			throw new IllegalArgumentException("Operation cannot be null or empty: " + operation);
		}
		// Every operation other than connect requires a registered instance id, so unregistered
		// contexts fail here before any network call.
		if (!"connect".equals(operation) && StringUtils.isEmptyString(instanceId)) {
			throw new FatalException("Invalid Instance ID (empty). Aborting metric dispatch.");
		}
		StringBuilder uriBuilder = new StringBuilder("/arh").append('/').append(operation);
		uriBuilder.append(getConnectionVitalQueryString(instanceId));
		if(actionId != null){
			uriBuilder.append('&').append("action.id").append('=').append(actionId);
		}
		return uriBuilder.toString();
	}

	/**
	 * Tries each host in turn with the same entity and stops at the first HTTP 200; non-200
	 * replies and exceptions are logged and the next host is tried.
	 */
	private Object sendData(ContextInfo contextInfo, String urlPath, HttpEntity entity) throws IOException, MalformedException, FatalException {
		CloseableHttpResponse resp = null;
		Object response = null;
		if (entity == null) {
			throw new FatalException("Request entity object is null, aborting communication");
		}
		
		boolean isCompleteFailure = true;
		// Configured hosts come first; with none, the data center's collector domain is the only
		// endpoint.
		String[] hosts = javaAgentConfig.getAPMHost();
		if(hosts==null) {
			hosts = new String[] {javaAgentConfig.getDataCenter().getCollectorDomain()};
		}
		for(String host : hosts) {
			try {
				String url = host + urlPath;

				JavaAgent.logger.log(Level.INFO,"[JavaAgentService] URL to be executed: {}",
				        url.replaceAll("license.key=[^&]+","license.key=**"));
				HttpPost request = new HttpPost(url);
				// Only StringEntity bodies get these header overrides: the IT automation JSON
				// response, and EntityBuilder's uncompressed text (connect and other uncompressed
				// JSON). Gzip-compressed and multipart bodies keep their own content type.
				if (entity instanceof StringEntity) {
					request.setHeader( "content-type", "application/octet-stream");
					request.setHeader( "accept-encoding", "application/json");
				}
				request.setEntity(entity);
				resp = this.httpClient.execute(request);
				int responseCode = resp.getCode();
				JavaAgent.logger.log(Level.TRACE,"The response code is {}", responseCode);
				
				if (responseCode == 200) {
					isCompleteFailure = false;
					break;
				} else {
					// The error body is read only for logging; response is overwritten later when
					// a host succeeds.
					response = convertResponseAsString(resp.getEntity());
					JavaAgent.logger.warn(MessageFormat.format(
							"HttpException:Message \" {0} \"received with response code {1}", response,
							responseCode));
				}
			} catch (Throwable th) {
				JavaAgent.logger.warn("Connection to {} has failed, trying other failover endpoints.,Exception: {}",
						host, th.getMessage());
			}
		}
		// Set false only by a 200 reply, so after the loop resp is that successful response.
		if(isCompleteFailure) {
			throw new RuntimeException("All endpoints failed, agent dropping request");
		}

		// The body must be a JSON document; a ParseException is turned into MalformedException
		// after logging the entity's length, type and any remaining content.
		BufferedReader in = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
		try {
			response = new JSONParser().parse(in);
			JavaAgent.logger.debug("response got is: " + response);
		}
		catch ( ParseException pe ) {
			HttpEntity respEntity = resp.getEntity();
			response = convertResponseAsString(respEntity);
			JavaAgent.logger.warn("Unable to read response, respLength:{} respType:{} content:{} ", respEntity.getContentLength(), respEntity.getContentType(), response);
			throw new MalformedException("Unable to read the response. ParseException",pe);
		}
		finally{
			in.close();
		}

		return parseResponse(contextInfo, response);
	}

	/**
	 * Returns the entity as text, or null if reading fails, so callers can log it without handling
	 * exceptions.
	 */
	private Object convertResponseAsString(HttpEntity resp) {
		try {
			return EntityUtils.toString(resp);
		} catch (Exception e) {
			JavaAgent.logger.debug("Error occurred parsing response stream: {}", e.getMessage());
		}
		return null;
	}

	/**
	 * Turns the parsed reply into its data map. Anything that is not a non-empty map yields null;
	 * result false throws; result true without data yields null.
	 */
	private Object parseResponse(ContextInfo contextInfo, Object response) throws ParsingException {
		if (response != null && response instanceof Map) {
			Map responseMap = (Map) response;
			if (responseMap.isEmpty()) {
				return null;
			}
			// Any value other than a case-insensitive "true", including a missing key, which
			// becomes "null", counts as failure.
			boolean result = Boolean.valueOf(String.valueOf(responseMap.get("result")));
			Map responseData = (Map) responseMap.get("data");
			if (!result) {
				Object exception;
				if (responseData != null && ((exception = responseData.get("exception")) != null)) {
					// The values of the exception map fill the two placeholders in iteration
					// order, which here means the exception name and its message.
					throw new RuntimeException(ExceptionMessages.getMessage("{0} occurred in the server with message \"{1}\"", ((Map)exception).values().toArray()));
				}
				else {
					throw new RuntimeException("Some error occurred");
				}
			} else if (responseData == null) {
				return null;
			}

			/***** Check for response-code ******/
			Object cResponseCodeObj = responseData.get("response-code");
			if(cResponseCodeObj != null) {
				Integer responseCodeAsInt = StringUtils.getAsInteger(cResponseCodeObj.toString());
				ResponseCode responseCode = ResponseCodeHandler.getResponseCode(responseCodeAsInt);
				String responseMessage = responseCode != null ? responseCode.getResponseMessage() : "Unknown response code";
				JavaAgent.logger.info("Collector Response Code: " + responseCodeAsInt + '(' + responseMessage + ')');
				// ResponseCodeHandler may act on the code for this context; its false reply halts
				// processing only when context monitoring is off, and the ParsingException here is
				// outside the catch below, so it reaches the caller.
				boolean processFurther = ResponseCodeHandler.processResponseCode(contextInfo, responseCodeAsInt, responseData);
				if(!javaAgentConfig.isContextMonitoringEnabled() && !processFurther) {
					throw new ParsingException("Collector response code: "+cResponseCodeObj.toString()+'('+responseMessage+"). Cannot proceed further.");
				}
			}
			/***** response-code check completed*****/
			
			try {
				Map customizedConfig = (Map) responseData.get("custom_config_info");
				Map agentSpecificInfo = (Map) responseData.get("agent_specific_info");
				// Server config may arrive under two keys; when both exist, agent_specific_info
				// entries override same-named keys in custom_config_info, and the merge changes
				// the map taken from the reply.
				if(customizedConfig == null) {
					customizedConfig = agentSpecificInfo;
				}
				else if(agentSpecificInfo != null) {
					customizedConfig.putAll(agentSpecificInfo);
				}
				agentSpecificInfo = null;
				if (customizedConfig != null && !customizedConfig.isEmpty()) {
					JavaAgent.logger.info("Reinitialising agent configuration with values received from server: " + customizedConfig);
					// User config is updated before reinit so reinit applies the new values; the
					// context then gets the same map.
					javaAgentConfig.updateAgentUserConfig(customizedConfig);
					javaAgentConfig.reinit();
					contextInfo.updateConfig(customizedConfig);

					Map customInstrumentation = (Map) customizedConfig.get("custom.instrumentation");
					if (customInstrumentation != null) {
						InterceptorDefinitionFactory.getInstance().loadInterceptorsFromServer(customInstrumentation);
					}
				}

				Object keyTransactionsConfig = responseData.get("transaction_specific_config");
				if (keyTransactionsConfig != null) {
					try {
						KeyTransactionUtil.initialize((List) keyTransactionsConfig);
					}
					catch(Throwable th) {
						JavaAgent.logger.warn("Error processing key transaction config. Exception: "+th.getMessage());
					}
				}

				Object onDemandThreadProfileRequest = responseData.get("thread.profile.duration");
				if (onDemandThreadProfileRequest != null) {
					try {
						int topN = Integer.parseInt(responseData.get("n_value").toString());
						// The server gives the duration in minutes and the profiler takes seconds,
						// so 5 becomes 300; n_value is the top-N count and must be present or the
						// request is logged and skipped.
						int threadProfilingDuration = Integer.parseInt(onDemandThreadProfileRequest.toString())* 60;
						OnDemandTasksHandler.addTask(new ThreadProfiler(threadProfilingDuration, javaAgentConfig.getThreadSamplingInterval(), topN));
					}
					catch(Throwable th) {
						JavaAgent.logger.warn("Error processing ON-DEMAND thread profiler request. Exception: "+th.getMessage());
					}
				}

				if(responseData.containsKey("memleak.profiling.start")) {
					try {
						// Both the duration and the sampling interval keys must be present and
						// numeric; otherwise the exception is caught and profiling does not start.
						int captureDuration = Integer.parseInt(responseData.get("memleak.profiling.duration").toString());
						int samplingInterval = Integer.parseInt(responseData.get("memleak.sampling.interval").toString());
						MemoryLeakUserActionHandler.startMemoryLeakProfiling(captureDuration, samplingInterval);
					}
					catch (Throwable th){
						JavaAgent.logger.error("Error starting memory leak on demand request. Exception: "+th.getMessage());
					}
				}

				// Stop requests and user actions for leak profiling are acted on only while
				// automatic leak detection is active.
				if (AutomaticLeakDetection.isActive()){
					if (responseData.containsKey("memleak.profiling.stop")){
						MemoryLeakUserActionHandler.stopMemoryLeakProfiling();
					}
					List userEvents = (List) responseData.get("memleak.user.action");
					if(userEvents != null && userEvents.size() > 0) {
						MemoryLeakUserActionHandler.processUserTriggeredActions(userEvents);
					}
				}

				Object dumpThreads = responseData.get("generate.thread.dump");
				// Only a value that parses as true queues a dump; the action id, possibly null,
				// travels with the task.
				if(dumpThreads != null && Boolean.parseBoolean(dumpThreads.toString())) {
					String actionId = (String) responseData.get("action.id");
					OnDemandTasksHandler.addTask(new ThreadDumpService(false,actionId));
				}
				
				Object updateAvailableValue = responseData.get("agent_update_available");
				// Any non-null value, whatever its content, queues an upgrade task.
				if(updateAvailableValue != null) {
					JavaAgent.logger.info("Agent got notified about new update availability - "+updateAvailableValue.toString());
					OnDemandTasksHandler.addTask(new AgentUpgraderService());
				}

				// Starts at most one cache dispatch thread at a time, and only for an active
				// context.
				if (cachedDataExists && !DataCacher.getInstance().isDispatchThreadRunning() && contextInfo.isActive()) {
					WorkerThreadFactory.getInstance().newThread(DataCacher.getInstance(), "data-cacher-dispatcher").start();	
				}
			}
			catch(Throwable th) {
				JavaAgent.logger.warn("Error occured while parsing responseData received from server. Exception: "+th.getMessage());
			}
			return responseData;
		}
		return null;
	}

	/**
	 * constant query string applicable for all URL's
	 */
	public String getConnectionVitalQueryString(String instanceID) {
		StringBuilder qs = new StringBuilder();
		char queryStringAdder = '?';
		if (!StringUtils.isEmptyString(instanceID)) {
			qs.append(queryStringAdder).append("instance_id").append('=').append(instanceID);
			queryStringAdder = '&';
		}
		if (!StringUtils.isEmptyString(javaAgentConfig.getLicenseKey())) {
			qs.append(queryStringAdder).append("license.key").append('=').append(javaAgentConfig.getLicenseKey());
		}
		return qs.toString().intern();
	}

	/**
	 * Writes the JSON form of obj to a new file in the instance directory named by the current
	 * millisecond time followed by the operation, such as "<millis>data.txt"; any error is logged
	 * as a warning.
	 */
	private void printJSONToFile(String operation, Object obj) {
		try {
			FileWriter writer = new FileWriter(new File(javaAgentConfig.getInstanceDir(), System.currentTimeMillis() + operation + ".txt"));
			JSONValue.writeJSONString(obj, writer);
			writer.flush();
			writer.close();
		}
		catch (Throwable th){
			JavaAgent.logger.warn("Error occurred while writing JSON to file. Exception: "+th.getMessage());
		}
	}
	
	/**
	 * Appends one tab-separated row per call to apm_gzip_results.txt, writing the header row only
	 * when the file did not exist yet.
	 */
	private void printPayloadSizes(String operation, HttpEntity entity, String out) {
		try {
			String data = "";
			File file = new File(javaAgentConfig.getInstanceDir(), "apm_gzip_results.txt");
			if (!file.exists()) {
				data += "Timestamp\tOperation\tisCompressed\tOriginal length\tCompressed Length\n";
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			entity.writeTo(baos);
			// The last column is the length of the written entity bytes decoded as a string, shown
			// next to the uncompressed JSON length and whether the entity is gzip-compressing.
			data += System.currentTimeMillis() + "\t" + operation + "\t" + (entity instanceof GzipCompressingEntity) + "\t" + out.length() + "\t" + baos.toString().length() + "\n";
			FileWriter writer = new FileWriter(file, true);
			writer.write(data);
			writer.flush();
			writer.close();
			baos.close();
		}
		catch (Throwable th) {

		}
	}

	/**
	 * Exposes the shared client built in the constructor, with its timeouts and proxy settings, so
	 * other callers reuse it.
	 */
	public CloseableHttpClient getHttpClient() {
		return httpClient;
	}
}
