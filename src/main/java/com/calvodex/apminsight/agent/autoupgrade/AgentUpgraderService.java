/*
 * Runs as an on-demand task that fetches a new agent build, stages it beside the running install
 * and hands it to an upgrader. runTask checks a static in-progress flag and that the install
 * directory is writable, then calls downloadUpdate. That method asks each configured host in turn
 * for update metadata, streams the zip named by the returned download URL into the install
 * directory, checks its size and, when a checksum URL came back, its SHA-256. runTask then reports
 * the download to the collector, replaces the temp directory with the unzipped contents, copies
 * old apminsight.conf values into the new conf and registers an AgentUpgrader built from the three
 * directories. Every failure step reports a message to the collector and stops; the static flag is
 * cleared only when one of those collector reports goes through or resetDownloadInProgressFlag is
 * called.
 */
package com.calvodex.apminsight.agent.autoupgrade;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.JavaAgentConstants;
import com.calvodex.apminsight.agent.agentupgrade.AgentUpgradeStatusCode;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.exception.FatalException;
import com.calvodex.apminsight.agent.logging.AgentLogger;
import com.calvodex.apminsight.agent.ondemand.OnDemandTask;
import com.calvodex.apminsight.agent.service.AgentServiceConstants;
import com.calvodex.apminsight.agent.service.JavaAgentService;
import com.calvodex.apminsight.agent.util.FileUtil;
import com.calvodex.apminsight.agent.util.JavaAgentUtil;
import com.calvodex.apminsight.agent.util.SecurityUtil;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.apminsight.agent.util.Utils;
import com.calvodex.org.apache.hc.client5.http.classic.methods.HttpGet;
import com.calvodex.org.apache.hc.client5.http.classic.methods.HttpPost;
import com.calvodex.org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import com.calvodex.org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import com.calvodex.org.apache.hc.core5.http.ContentType;
import com.calvodex.org.apache.hc.core5.http.io.entity.EntityUtils;
import com.calvodex.org.apache.hc.core5.http.io.entity.StringEntity;
import com.calvodex.org.apache.logging.log4j.Level;
import com.calvodex.org.json.simple.JSONValue;
import com.calvodex.org.json.simple.parser.JSONParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/*
This class performs three main things
1.Intimate collector endpoint about the update download status
2.Download the update zip file to the agent install directory
3.Unzip all files to a temp directory
 */
public class AgentUpgraderService extends OnDemandTask implements AgentServiceConstants, JavaAgentConstants {

    public static final String UPDATE_FILE_NAME = "apminsight-javaagent.zip";
    /**
     * Lower bound compared against JavaAgentUtil.convertBytesToMB of the saved file; a smaller
     * value aborts the update with a FatalException.
     */
    private static final  long UPDATE_FILE_MIN_SIZE_IN_MB = 4;//at least 4 mb file expected.
    public static final String UPDATE_PROCESS_TEMP_DIR_NAME = "temp";

    /**
     * Read from the JavaAgent singleton at construction, so the agent must already hold its config
     * and service; agentConfig is declared before logger because logger is taken from it.
     */
    private JavaAgentConfig agentConfig = JavaAgent.getInstance().getAgentConfig();
    private JavaAgentService agentService = JavaAgent.getInstance().getAgentService();
    private AgentLogger logger = agentConfig.getLogger();
    private static final int READ_BUFFER_SIZE = 1024;
    /**
     * Static, so shared by every instance; while true, any new runTask call returns at once until
     * resetDownloadInProgressFlag clears it.
     */
    private static boolean updateFileDownloadInProgress=false;
    /**
     * Attempt count for each collector report; with a starting value of 1 and the check retry<=3,
     * a report is tried at most three times.
     */
    private static final short MAX_RETRY_COLLECTOR=3;

    public AgentUpgraderService() {
        super("agent-update-service", OnDemandTask.TaskWeightage.LITE);
    }

    private String getStaticDownloadUrl()
    {
        // Joins the data center's static download domain, a fixed agents path and the zip file
        // name.
        return agentConfig.getDataCenter().getStaticDownloadDomain()+"/apminsight/agents/"+UPDATE_FILE_NAME;
    }

    private String getAgentUpdateDownloadUrl(String apmhost)
    {
       StringBuilder sb = new StringBuilder(apmhost);
            sb.append("/arh/");
            sb.append("downloadupdate");
            // Appends the connection query string built for the default context's instance ID, so
            // the host can tell which agent instance is asking.
            sb.append(agentService.getConnectionVitalQueryString(ContextInfoManager.getInstance().getDefaultContextInfo().getInstanceID()));
        return sb.toString();
    }

    @Override
    public void runTask() {
        // Guard against overlapping runs; the flag is set right after, before any slow disk or
        // network work starts.
        if(updateFileDownloadInProgress) {
            JavaAgent.logger.warn("Duplicate AgentUpgraderService call. Another update file download is in progress..");
            return;
        }
        updateFileDownloadInProgress=true;
        logger.info("AgentUpdateReceiver started.");
        File apminsightHomeDir = JavaAgentUtil.getAgentInstallDirectory();
        // A missing or read-only install directory is reported to the collector instead of
        // attempting the download.
        if(apminsightHomeDir==null || !apminsightHomeDir.exists() ||
                !apminsightHomeDir.canWrite()) {
            String msg = "Javaagent update couldn't proceed!! Directory not exists (or) write permission disabled. "
                    + (apminsightHomeDir == null ? null : apminsightHomeDir.getAbsolutePath());
            logger.fatal(msg);
            intimateErrToCollector(msg);
            return;
        }
        try {
            downloadUpdate(apminsightHomeDir);
            logger.info("javaagent update - downloaded successfully to "+apminsightHomeDir.getAbsolutePath());
        } catch(SecurityException e){
            intimateErrToCollector("Agent checksum verification failed");
            return;

        }catch(Exception e) {
            logger.log(Level.FATAL,"javaagent update - download failed!", e);
            intimateErrToCollector("Javaagent download failed. Error saving the new agent. Refer logs for details");
            return;
        }

        //inform collector that file downloaded successfully
        intimateUpdateFileDownloadSuccessToCollector();
        /*
         * Process the downloaded file.
         * =============================
         * 1. If temp/ dir exists, clear all the contents and delete it.
         * 2. Extract the zip file contents to temp/ folder.
         * 3. Refill new configuration files with missing content from existing configs
         *
         */

        // clear temp dir, if exists
        File tempDir = new File(apminsightHomeDir, UPDATE_PROCESS_TEMP_DIR_NAME);
        // Clearing the contents first lets File.delete remove the directory, since it only removes
        // empty ones, so the unzip below starts from an empty temp directory.
        if(tempDir.exists()) {
            try {
                FileUtil.cleanDirectory(tempDir);//removes files listed in the directory
                tempDir.delete();//removes the folder itself after the files inside are deleted
                logger.info("javaagent update - existing temporary directory deleted.");
            } catch (Exception e) {
                logger.log(Level.ERROR, "unable to delete the existing temporary directory", e);
                intimateErrToCollector("unable to delete the existing temporary directory");
                return;
            }
        }
        //process unzipping the downloaded update file.
        try{
            File updateFile = new File(apminsightHomeDir, UPDATE_FILE_NAME);
            // The zip is deleted only after extraction succeeds; on failure it stays in the
            // install directory and is replaced by the next download.
            FileUtil.unzip(updateFile, tempDir);
            logger.info("javaagent update - unzipped to "+tempDir.getAbsolutePath());
            //delete the zip file now
            updateFile.delete();
        } catch (Exception e) {
            logger.log(Level.ERROR, "javaagent update - unzipping to temp dir "
                    +tempDir.getAbsolutePath()+" failed!", e);
            intimateErrToCollector("unzipping the update to temporary directory failed");
            return;
        }

        // refill new properties with old values
        try{
            String confFileName = "apminsight.conf";
            // Old values flow from the install directory's conf into the freshly unzipped copy in
            // temp.
            updateNewConfFile(apminsightHomeDir, tempDir, confFileName);
            logger.info("javaagent update - new conf files are filled in with right values");
        } catch (Exception e){
            logger.log(Level.ERROR, "javaagent update - updating new conf files failed.",e);
            intimateErrToCollector("failed to update new configuration files");
            return;
        }

        // The jar's own directory is checked separately from the install directory because the
        // upgrader needs to write there too.
        File agentLocation = JavaAgentUtil.getAgentJarDirPath();
        if(agentLocation==null || !agentLocation.exists() || !agentLocation.canWrite()) {
            logger.fatal("Javaagent update couldn't proceed!! Directory not exists (or) write permission disabled. "
                    + (agentLocation == null ? null : agentLocation.getAbsolutePath()));
            intimateErrToCollector("agent located directory not exists or write permission disabled");
            return;
        }
        AgentUpgrader upgrader =  new AgentUpgrader(apminsightHomeDir,tempDir,agentLocation,logger);
        // Hands the staged update to the agent; this task does not replace any running files
        // itself.
        JavaAgent.getInstance().setAgentUpgrader(upgrader);
    }


    private void  downloadUpdate(File destDir) throws Exception {
        CloseableHttpClient client = JavaAgent.getInstance().getAgentService().getHttpClient();
        CloseableHttpResponse response = null;
        String checksumUrl = null;
        // Stays true unless some host answers with HTTP 200; response then holds that host's open
        // response for the body read below.
        boolean isCompleteFailure=true;
        String connectedApmhost ="";
        // try each host until one answers the update request
        for(String apmhost : agentConfig.getAPMHost()) {
            try {
                HttpPost request = new HttpPost(getAgentUpdateDownloadUrl(apmhost));
                // Double-brace initialisation builds the request body; LinkedHashMap keeps the
                // keys in insertion order, giving {"type":"Java","status-code":"AGENT_REQUEST"}.
                StringEntity json = new StringEntity(JSONValue.toJSONString(new LinkedHashMap<Object, Object>() {{
                    put("type", "Java");
                    put("status-code", AgentUpgradeStatusCode.AGENT_REQUEST.name());
                }}), ContentType.APPLICATION_JSON);
                request.setEntity(json);
                logger.info("Executing url: " + request.getUri());
                response = client.execute(request);

                // Any code other than 200 moves on to the next host; only the first host to answer
                // 200 is used.
                if (response.getCode() != 200) {
                    logger.warn(MessageFormat.format("HttpException:Message \" {0} \"received with response code {1}",response,response.getCode()));
                    // Gives the shared client's connection back before the next host is tried.
                    response.close();
                    continue;
                }
                connectedApmhost=apmhost;
                isCompleteFailure=false;
                break;
            }
            catch(Throwable th){
                logger.warn("Unable to connect to our servers. Exception: "+th.getMessage());
                continue;
            }
        }
        // Also true when the configured host list is empty, since the loop body then never runs.
        if (isCompleteFailure) {
            Exception e = new Exception("All endpoints failed, aborting agent update.");
            logger.warn(e.getMessage());
            throw e;
        }

        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            // The body is expected to be a JSON object whose "data" object carries "checksum_url"
            // and "download_url"; the reader and response are closed before the same client issues
            // the download request.
            Map data = (Map) new JSONParser().parse(in);
            in.close();
            response.close();
            checksumUrl = (String) ((Map) data.get("data")).get("checksum_url");
            String url = (String) ((Map) data.get("data")).get("download_url");

            // For AppManager agents only the path of each returned URL is kept and put after the
            // host that answered, so a download_url with path /p/agent.zip becomes
            // connectedApmhost + "/p/agent.zip".
            if (JavaAgent.getInstance().getAgentConfig().isAppManagerAgent()) {
                try {
                    url = connectedApmhost + new URL(url).getPath();
                    checksumUrl = connectedApmhost + new URL(checksumUrl).getPath();
                } catch (Throwable th) {
                    logger.warn("[Agent Upgrade - AppManager] Construction of url download/checksum not proper. Exception : " + th.getMessage());
                    throw th;
                }
            }

            HttpGet downloadRequest = new HttpGet(url);
            response = client.execute(downloadRequest);
            logger.info("[AgentUpdateReceiver] Downloading new version from " + url);
        } catch (Exception e) {
            logger.log(Level.WARN, "Unable to download new agent version", e);
            throw e;
        }
        //proceed saving the update file to the apminsight home dir
        File file = new File(destDir, UPDATE_FILE_NAME);
        // Any earlier zip is removed first so the stream below writes into a fresh, empty file.
        if (file.exists()) {
            file.delete();
        }
        file.createNewFile();
        try (InputStream is = response.getEntity().getContent(); FileOutputStream fos = new FileOutputStream(file)) {
            byte[] buffer = new byte[READ_BUFFER_SIZE];
            int bytesRead;
            // InputStream.read returns -1 at end of stream and never 0 for this non-empty buffer,
            // so the loop ends exactly when the body is consumed.
            while ((bytesRead = is.read(buffer)) > 0) {
                fos.write(buffer, 0, bytesRead);
            }
        } finally {
            response.close();
        }
        //validate the downloaded file size
        final long updateFileLengthInMB = JavaAgentUtil.convertBytesToMB(file.length());
        logger.info("javaagent update - update file: " + file.getName() + " of size " + updateFileLengthInMB + "mb saved.");
        if (updateFileLengthInMB < UPDATE_FILE_MIN_SIZE_IN_MB) {
            throw new FatalException("downloaded agent file size less than expected size. Received file of size: " + updateFileLengthInMB + "MB");
        }
        // The hash check runs only when a checksum URL came back; the size check above always
        // runs.
        if(!StringUtils.isEmptyString(checksumUrl)) {
            HttpGet httpGet = new HttpGet(checksumUrl);
            JavaAgent.logger.debug("Verifying checksum of downloaded agent jar from {}", checksumUrl);
            response = client.execute(httpGet);
            // The checksum response body, trimmed of surrounding whitespace, is compared as the
            // expected SHA-256 of the saved zip.
            String hash = EntityUtils.toString(response.getEntity()).trim();
            response.close();
            if (!SecurityUtil.verifySHA256Checksum(file, hash)) {
                logger.warn("Javaagent Update - file SHA256 verification failed. Aborting agent update");
                throw new SecurityException("SHA256 checksum validation failed. Agent update aborted");
            }
            logger.debug("Checksum verification successful for the newly downloaded update");
        }
    }

    /**
     * Fills the new conf in confDestDir with the properties read from the old conf in
     * confSourceDir; when there is no old conf the new file is left as shipped.
     */
    public  static void updateNewConfFile(File confSourceDir, File confDestDir,String confFileName) throws IOException {
        try {
            File source = new File(confSourceDir, confFileName);
            if (!source.exists()) {
                return;
            }
            File dest = new File(confDestDir, confFileName);
            FileUtil.refillPropertiesFile(dest, Utils.getContentAsProps(source), true);
        } catch(Exception e){
            // Logged here and rethrown so runTask can stop before creating the upgrader.
            JavaAgent.logger.warn("Error while copying keys to new conf file", e);
            // The caller reports the failure and stages no update with an unfilled conf.
            throw e;
        }
    }

    @Override
    public boolean abortTask() {
        return false;
    }
    public static void resetDownloadInProgressFlag(){
        updateFileDownloadInProgress=false;
        JavaAgent.logger.info("AgentUpgraderService - downloadInProgressFlag resetted.");
    }
    /**
     * Sends an ERROR_OCCURRED status with the message to the "downloadupdate" endpoint, waiting 3
     * seconds after each failed try; if all three fail, about 9 seconds pass in sleeps and the
     * in-progress flag stays set.
     */
    public static void intimateErrToCollector(String  errMessage){
        short retry=1;
        while (retry<=MAX_RETRY_COLLECTOR) {
            try {
                JavaAgent.getInstance().getAgentService().sendDataToServer(ContextInfoManager.getInstance().getDefaultContextInfo(), "downloadupdate", new LinkedHashMap<Object, Object>() {{
                    put("type", "Java");
                    put("status-code", AgentUpgradeStatusCode.ERROR_OCCURRED.name());
                    put("status-message", errMessage);
                }});
                // Only a delivered report clears the flag, so a later run can start.
                resetDownloadInProgressFlag();
                break;
            }
            catch (Exception e){
                JavaAgent.logger.log(Level.FATAL,"couldn't able to intimate upgrade fail error to collector. Retrying("+retry+'/'+MAX_RETRY_COLLECTOR+") AgentUpgraderService downloadInProgressFlag not reset.",e);
                try {
                    TimeUnit.SECONDS.sleep(3);
                } catch (InterruptedException ie) {
                    // Asked to stop: no more retries, and the caller still sees the interrupt.
                    Thread.currentThread().interrupt();
                    // Interruption ends the retries at once; the flag is then left set.
                    break;
                }
                retry++;

            }
        }
    }
    /**
     * Same retry scheme as the error report but without a pause, so three failures happen back to
     * back; a success clears the in-progress flag.
     */
    public static void intimateUpdateFileDownloadSuccessToCollector(){
        short retry=1;

        while (retry<=MAX_RETRY_COLLECTOR) {
            try {
                JavaAgent.getInstance().getAgentService().sendDataToServer(ContextInfoManager.getInstance().getDefaultContextInfo(), "downloadupdate", new LinkedHashMap<Object, Object>() {{
                    put("type", "Java");
                    put("status-code", AgentUpgradeStatusCode.DOWNLOAD_SUCCESS.name());
                }});
                resetDownloadInProgressFlag();
                break;
            }
            catch (Exception e){
                JavaAgent.logger.log(Level.WARN,"couldn't able to intimate collector about update file successful download. Retrying("+retry+'/'+MAX_RETRY_COLLECTOR+") AgentUpgraderService downloadInProgressFlag not reset.",e);
                retry++;
            }
        }

    }
}
