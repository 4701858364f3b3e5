/*
 * Works out where the agent runs through a fixed chain of checks in which the first hit returns.
 * It tries local signals first: the OpenShift variable, Kubernetes, a Docker marker file and the
 * Azure web app variable. Then it sends HTTP probes to AWS EC2 (plain, then token-based), AWS
 * Fargate/ECS, Azure VM and GCP metadata endpoints, and falls back to a user property last.
 * Results leave their mark as system properties (is.autoscale.environment, cloud.instance.id,
 * apminsight.hostname) and the static actualHostType, which can be finer than the returned value.
 * Once the probe client is built, every return passes through closeAndReturn, and probe failures
 * simply move on to the next check.
 */
package com.calvodex.apminsight.agent.jvm;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.JavaAgentConstants;
import com.calvodex.apminsight.agent.communication.http.HttpClientBuilder;
import com.calvodex.apminsight.agent.communication.http.HttpConfig;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.apache.hc.client5.http.classic.methods.HttpGet;
import com.calvodex.org.apache.hc.client5.http.classic.methods.HttpPut;
import com.calvodex.org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import com.calvodex.org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import com.calvodex.org.apache.hc.core5.http.io.entity.EntityUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostEnvIdentifier implements JavaAgentConstants {

    /**
     * Detailed host type from the last getHostType call; it stays "" until a check assigns it, and
     * the Fargate and fallback paths leave it unchanged.
     */
    private static String actualHostType = "";

    public static String getHostType() {
        //First check if Agent is running in OpenShift Cluster
        if(System.getenv("OPENSHIFT_BUILD_NAMESPACE") != null){
            JavaAgent.logger.info("Agent is hosted in OpenShift");
            actualHostType = "OPENSHIFT";
        }
        //Check if Agent is running in Kubernetes cluster
        if (isKubernetes()) {
            JavaAgent.logger.info("Agent is hosted in Kubernetes");
            System.setProperty("is.autoscale.environment", "true");
            actualHostType = "KUBERNETES";
            return "DOCKER";
        }
        //Check if Agent is running in Docker container
        if (isDocker()) {
            JavaAgent.logger.info("Agent is hosted in DOCKER");
            actualHostType = "DOCKER";
            return "DOCKER";
        }
        // Check for Azure web app
        if (System.getenv("WEBSITE_SITE_NAME") != null) {
            JavaAgent.logger.info("Agent is hosted in AZURE WEBAPP service");
            actualHostType = "AZURE_WEBAPP";
            return "AZURE";
        }
        // The client is built only after all local checks fail; if building fails, every cloud
        // probe is skipped and the fallback type is returned.
        CloseableHttpClient httpClient;
        try {
            httpClient = new HttpClientBuilder().setHttpConfig(new HttpConfig(2, 1)).build();
        } catch (Exception e) {
            JavaAgent.logger.error("[HostEnvIdentifier] Error initializing HttpClient", e);
            return getFallbackHostType();
        }


        try {
            //Check if Agent is running in AWS EC2
            HttpGet request = new HttpGet("http://" + metadataHost("169.254.169.254") + "/latest/meta-data/instance-id");
            CloseableHttpResponse response = httpClient.execute(request);

            // For IMDSv1
            if (response.getCode() == 200) {
                JavaAgent.logger.info("Agent is hosted in AWS EC2");
                String ec2InstanceID = EntityUtils.toString(response.getEntity());
                System.setProperty("cloud.instance.id", ec2InstanceID);
                detectAutoscaleEnv("AWS", httpClient,null);
                actualHostType = "AWS";
                return closeAndReturn(httpClient, "AWS");
            }

            // For IMDSv2
            if (response.getCode() == 401) {

                HttpPut tokenReq = new HttpPut("http://" + metadataHost("169.254.169.254") + "/latest/api/token");

                // Asks for a token valid for 30 seconds, long enough for the retry and the
                // autoscale probe that reuses it.
                tokenReq.addHeader("X-aws-ec2-metadata-token-ttl-seconds", 30);
                String token =  EntityUtils.toString(httpClient.execute(tokenReq).getEntity());

                request.addHeader("X-aws-ec2-metadata-token",token);

                response = httpClient.execute(request);
                if (response.getCode() == 200) {
                    JavaAgent.logger.info("Agent is hosted in AWS EC2");
                    String ec2InstanceID = EntityUtils.toString(response.getEntity());
                    System.setProperty("cloud.instance.id", ec2InstanceID);
                    detectAutoscaleEnv("AWS", httpClient,token);
                    actualHostType = "AWS";
                    return closeAndReturn(httpClient, "AWS");
                }
            }
        } catch (Throwable e) {

        }

        try {
            //Check if Agent is running in AWS Fargate
            String uri = System.getenv("ECS_CONTAINER_METADATA_URI");
            // ECS_CONTAINER_METADATA_URI wins when set; otherwise the default v2 metadata path on
            // the task metadata address is tried.
            uri = uri == null ? "http://" + metadataHost("169.254.170.2") + "/v2/metadata" : uri;
            HttpGet request = new HttpGet(uri);
            CloseableHttpResponse response = httpClient.execute(request);

            if (response.getCode() == 200) {
                JavaAgent.logger.info("Agent is hosted in AWS Fargate");
                // Fargate is treated as autoscaling outright, without calling detectAutoscaleEnv.
                System.setProperty("is.autoscale.environment", "true");
                return closeAndReturn(httpClient, "AWS");
            }
        } catch (Throwable e) {

        }

        try {
            //Check if Agent is running in AZURE cloud
            HttpGet request = new HttpGet("http://" + metadataHost("169.254.169.254") + "/metadata/v1/maintenance");
            // The Azure metadata service answers only requests that carry the Metadata: true
            // header.
            request.addHeader("Metadata", "true");
            CloseableHttpResponse response = httpClient.execute(request);

            if (response.getCode() == 200) {
                JavaAgent.logger.info("Agent is hosted in AZURE VM");
                detectAutoscaleEnv("AZURE", httpClient,null);
                actualHostType = "AZURE";
                return closeAndReturn(httpClient, "AZURE");
            }
        } catch (Throwable e) {

        }

        try {
            //Check if Agent is running in GCP
            HttpGet request = new HttpGet("http://" + metadataHost("metadata.google.internal") + "/computeMetadata/v1/instance/id");
            // GCP metadata requests must carry Metadata-Flavor: Google.
            request.addHeader("Metadata-Flavor", "Google");
            CloseableHttpResponse response = httpClient.execute(request);

            if (response.getCode() == 200) {
                JavaAgent.logger.info("Agent is hosted in GCP");
                actualHostType = "GCP";
                return closeAndReturn(httpClient, "GCP");
            }
        } catch (Throwable e) {

        }

        // No cloud answered: the client is closed and the user-configured type, or "", is
        // returned.
        return closeAndReturn(httpClient, getFallbackHostType());
    }

    /**
     * Closes the probe client, and with it the connections its responses still hold, then returns
     * the host type found.
     */
    private static String closeAndReturn(CloseableHttpClient httpClient, String hostType) {
        try {
            httpClient.close();
        } catch (Throwable e) {
            // ignoring
        }
        return hostType;
    }

    /**
     * Always ends by writing is.autoscale.environment, as "false" when a probe fails or hostType
     * is neither AWS nor AZURE, overwriting any earlier value. The token is non-null only on the
     * token-based AWS path and is then sent with the lifecycle-state request.
     */
    private static void detectAutoscaleEnv(String hostType, CloseableHttpClient httpClient,String token) {

        boolean isCloudEnv = false;
        try {
            switch (hostType) {
                case "AWS":
                    HttpGet request = new HttpGet("http://" + metadataHost("169.254.169.254") + "/latest/meta-data/autoscaling/target-lifecycle-state");
                    if(token != null) {
                        request.addHeader("X-aws-ec2-metadata-token",token);
                    }
                    CloseableHttpResponse response = httpClient.execute(request);
                    //if the endpoint to get lifecycle state is accessible, then it is autoscale environment
                    if (response.getCode() == 200) {
                        isCloudEnv = true;
                    }
                    break;
                case "AZURE":
                    request = new HttpGet("http://" + metadataHost("169.254.169.254") + "/metadata/instance/compute/vmScaleSetName?api-version=2023-11-15&format=text");
                    request.addHeader("Metadata", "true");
                    response = httpClient.execute(request);
                    //a non-empty scale set name means it is autoscale environment
                    if (response.getCode() == 200) {
                        String scaleSetName = EntityUtils.toString(response.getEntity());
                        // A 200 with an empty body still means false: only a VM in a scale set has
                        // a name here.
                        if (!StringUtils.isEmptyString(scaleSetName)) {
                            isCloudEnv = true;
                        }
                    }
                    break;
            }
        } catch (Throwable th) {
            JavaAgent.logger.warn("Unable to detect autoscaling env, Exception: " + th.getMessage());
        }
        JavaAgent.logger.info("Agent hosted in cloud env: " + isCloudEnv);
        System.setProperty("is.autoscale.environment", Boolean.toString(isCloudEnv));
    }

    private static boolean isKubernetes() {
        // The presence of KUBERNETES_SERVICE_HOST decides the result; a non-empty HOSTNAME,
        // usually the pod name, becomes apminsight.hostname.
        if (System.getenv("KUBERNETES_SERVICE_HOST") != null) {
            String hostname = System.getenv("HOSTNAME");
            if (!StringUtils.isEmptyString(hostname)) {
                System.setProperty("apminsight.hostname", hostname);
            }
            return true;
        }

        return false;
    }


    private static String getFallbackHostType() {
        // Upper-cased, so -Dagent.host.environment=onprem returns "ONPREM"; unset gives "".
        String hostType = System.getProperty("agent.host.environment");
        if (hostType != null) {
            JavaAgent.logger.info("Agent is hosted in custom environment: " + hostType);
            return hostType.toUpperCase();
        }
        return "";
    }

    private static boolean isDocker() {
        // The existence of /.dockerenv alone decides the result; everything after it only tries to
        // find a container id for the hostname.
        File dockerenvFile = new File(File.separator + ".dockerenv");

        if (dockerenvFile.exists()) {
            try {
                String dockId = null;
                BufferedReader reader = null;
                File dockerFile = new File("/proc/self/cgroup");
                if (dockerFile.exists() && dockerFile.canRead()) {
                    reader = new BufferedReader(new FileReader(dockerFile));
                    // 3:cpu:/docker-ecs/>>>e8f62b3b1dd1a1810806b8f53207a4c8b0d89c501a69b2f02cbcac2459b8572d<<<
                    // 7:pids:/docker/>>>63cdb2811392c875c7493501bd713d60ee7dd7e2bbf1e97b71487e05ea71c3fe<<<
                    // 9:pids:/ecs/ABCD-ECS-TEST/>>>da1947b01f8ae6208ca87c0c69b605a215c644438e2d1048eb8c3f5b34bd3a27<<<
                    Pattern p = Pattern.compile("^/(docker/|lxc/|.+?/docker-|ecs/.+?/|kubepods/.+?/)([a-f0-9]+)($|\\.scope|/kubepods.*)");
                    String line;
                    while ((line = reader.readLine()) != null) {
                        String[] parts = line.split(":");
                        // A line such as "4:cpu,cpuacct:/docker/0a1b2c" splits into three parts,
                        // "cpu,cpuacct" passes the cpu test, and group 2 yields "0a1b2c"; paths
                        // containing ':' give more than three parts and are skipped.
                        if (parts.length == 3 && parts[1].matches("^cpu(.+|$)")) {
                            Matcher m = p.matcher(parts[2]);
                            if (m.matches()) {
                                dockId = m.group(2);
                                break;
                            }
                        }
                    }
                    reader.close();
                }
                if (dockId == null) {
                    // Fallback when cgroup gave no id; a mountinfo line holding
                    // ".../docker/containers/0a1b2c/hostname" yields "0a1b2c", the segment up to
                    // the next '/'. A missing file raises an IOException, which is logged, and
                    // true is still returned.
                    dockerFile = new File("/proc/self/mountinfo");
                    reader = new BufferedReader(new FileReader(dockerFile));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        String[] parts = line.split("docker/containers/");
                        if (parts.length == 2) {
                            dockId = parts[1].split("/", 2)[0];
                            break;
                        }
                    }
                    reader.close();
                }

                // An apminsight.hostname that is already set, such as one given on the command
                // line, is kept.
                if (dockId != null && System.getProperty("apminsight.hostname") == null) {
                    System.setProperty("apminsight.hostname", dockId);
                }
            } catch (IOException ioe) {
                JavaAgent.logger.warn("Exception while trying to get container ID for Docker : " + ioe.getMessage());
            }

            return true;
        }


        return false;
    }

    /**
     * -Dapminsight.cloud.metadata.host=host[:port] sends every cloud metadata probe to that host
     * instead of the fixed metadata address, e.g. 127.0.0.1 in tests. Unset, nothing changes.
     */
    private static String metadataHost(String defaultHost) {
        return System.getProperty("apminsight.cloud.metadata.host", defaultHost);
    }

    /**
     * Finer than getHostType's result, e.g. KUBERNETES where that returned "DOCKER"; "" before
     * detection runs.
     */
    public static String getActualHostType(){
        return actualHostType;
    }

}
