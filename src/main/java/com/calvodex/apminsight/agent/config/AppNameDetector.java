/*
 * Works out an application name from the runtime environment. identifyAppName first tries
 * hosting-environment variables: the Kubernetes pod name, the Azure web app name, the OpenShift
 * deployment or the Elastic Beanstalk name. It then tries the Spring application name or the jar
 * in the JVM start command, and returns "" when none of these gives a name. setAppNamefromReqURL
 * fills the configured name only while it is empty. It uses a request domain that is not an IP
 * address or a local host name, else a name derived from the detected app server, else a generated
 * placeholder. Tags such as the profile collect in a shared static map.
 */
package com.calvodex.apminsight.agent.config;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.JavaAgentConstants;
import com.calvodex.apminsight.agent.jvm.EnvironmentIdentifier;
import com.calvodex.apminsight.agent.jvm.HostEnvIdentifier;
import com.calvodex.apminsight.agent.util.HostNameUtil;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.apminsight.agent.util.UUIDGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class AppNameDetector implements JavaAgentConstants {

    /**
     * Shared by all callers and returned as is by getIdentifiedTags. Jar parsing adds the profile
     * only if it is absent, while addMonitorTagsfromSysProps overwrites it.
     */
    private static Map<String,String> identifiedTags = new HashMap<String,String>();


    public static String identifyAppName() {

        String identifiedAppName = getAppNameFromEnvs();
        if (!StringUtils.isEmptyString(identifiedAppName)) {
            return identifiedAppName;
        }

        if (StringUtils.isEmptyString(identifiedAppName)) {
            identifiedAppName = getAppNamefromFrameworks();
            if (!StringUtils.isEmptyString(identifiedAppName)) {
                return identifiedAppName;
            }
        }  

        return "";      

    }

    private static String getAppNameFromEnvs() {

        String envAppName = "";

        // The actual host type is only set as a side effect of host type detection, which this
        // runs (once; the result is cached) before the type is read.
        EnvironmentIdentifier.getHostType();
        if(HostEnvIdentifier.getActualHostType().equals("KUBERNETES")) {
            String podName = System.getenv("HOSTNAME");
            List<Integer> hyphenIndices = new ArrayList<>();
            for (int i = 0; i < podName.length(); i++) {
                if (podName.charAt(i) == '-') {
                    hyphenIndices.add(i);
                }
            }

            // Drops the last two hyphen-separated parts of the pod name. For
            // "orders-api-7d9f8b6c5-x2kqp" the hyphens are at 6, 10 and 20, and the cut at index
            // 10 gives "orders-api". A name with at most two hyphens, such as "web-1-abc", is kept
            // whole.
            envAppName = (hyphenIndices.size() <= 2) ? podName : podName.substring(0, hyphenIndices.get(hyphenIndices.size() - 2));
        } else if(HostEnvIdentifier.getActualHostType().equals("AZURE_WEBAPP")) {
            envAppName = System.getenv("APPSETTING_WEBSITE_SITE_NAME"); 
            // APPSETTING_WEBSITE_SITE_NAME is preferred. WEBSITE_SITE_NAME is read only when it is
            // unset.
            envAppName = envAppName != null ? envAppName : System.getenv("WEBSITE_SITE_NAME");
        } else if(HostEnvIdentifier.getActualHostType().equals("OPENSHIFT")) {
            envAppName = System.getenv("KUBERNETES_DEPLOYMENT_NAME");

        } else if(System.getenv("EB_APPLICATION_NAME") != null) { 
            // The Elastic Beanstalk variable is checked only when the host type is none of the
            // three above.
            envAppName = System.getenv("EB_APPLICATION_NAME");
        }

        return envAppName;
    }

    public static String getAppNameFromAppServer(){
        String appServer = EnvironmentIdentifier.getAppServer().toString();
        if (!appServer.equals("UNKNOWN")) {
            // An app server of TOMCAT becomes "TomcatApplication".
            appServer = Character.toUpperCase(appServer.charAt(0)) + appServer.substring(1).toLowerCase() ;
            return appServer + "Application";
        }
        else return "";
    }

    private static String getAppNamefromFrameworks() {

        StringBuilder frameAppName = new StringBuilder();

        frameAppName.append(System.getProperty("spring.application.name", ""));

        if (StringUtils.isEmptyString(frameAppName.toString())) {
            String jvmStartCommand = System.getProperty("sun.java.command");
            if (!StringUtils.isEmptyString(jvmStartCommand)) {
                // Uses the first space-separated token ending in ".jar". For
                // "/opt/app/billing-service-RELEASE.jar", the text after the last hyphen is a
                // release type. That type becomes the profile tag and the result is
                // "_opt_app_billing-service" once slashes are replaced. For
                // "billing-service-1.4.2.jar" the suffix is not a release type, so it is kept and
                // the name is "billing-service-1.4.2".
                for (String s : jvmStartCommand.split(" ")) {
                    if (s.endsWith(".jar")) {
                        Set<String> releaseTypes = new HashSet<>(Arrays.asList("snapshot", "release", "final", "alpha", "beta", "rc", "patch"));
                        s = s.substring(0,s.length() - 4);
                        int lastHiphen = s.lastIndexOf('-');
                        if (lastHiphen < 0) {
                            // jar name without a version suffix
                            frameAppName.append(s);
                            return frameAppName.toString().replaceAll("[/\\\\]", "_");
                        }
                        frameAppName.append(s.substring(0, lastHiphen));
                        String possiblyType = s.substring(lastHiphen + 1);
                        if(releaseTypes.contains(possiblyType.toLowerCase())) {
                            identifiedTags.putIfAbsent("profile", possiblyType);
                        } else {
                            frameAppName.append("-"+possiblyType);
                        }
                        return frameAppName.toString().replaceAll("[/\\\\]", "_");
                    }
                }
            }
        }
        
        // A Spring application name is returned without the slash replacement.
        return frameAppName.toString();
    }

    public static void setAppNamefromReqURL(String domainfromreqURL) {

        // Runs only while no application name is configured, so an explicit or earlier name is
        // never replaced.
        if (StringUtils.isEmptyString( JavaAgent.getInstance().agentConfig.getApplicationName() )) {

           if(isValidDomain(domainfromreqURL)) {

                JavaAgent.getInstance().agentConfig.setApplicationName(domainfromreqURL);

            } else {

                String namefromAppServer = getAppNameFromAppServer();

                if (!StringUtils.isEmptyString(namefromAppServer)) {
                	JavaAgent.getInstance().agentConfig.setApplicationName(namefromAppServer);

                } else {
                    // The placeholder is "My Application_" followed by the first four characters
                    // of a generated span ID.
                    JavaAgent.getInstance().agentConfig.setApplicationName("My Application_" + UUIDGenerator.generateSpanID().substring(0, 4));
                }
            }
        }
    }

    public static boolean isValidDomain(String domain) {

        String ipPattern ="^((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";

        if (Pattern.compile(ipPattern).matcher(domain).matches()||
                domain.equalsIgnoreCase("localhost")||
                domain.equalsIgnoreCase(HostNameUtil.getActualHostname())||
                domain.equalsIgnoreCase(HostNameUtil.getFQDN())){
            return false;
        }
        return true;
    }	

    public static void addMonitorTagsfromSysProps() {

        String identifiedProfile = System.getProperty("spring.profiles.active","");
        if(!StringUtils.isEmptyString(identifiedProfile)) {

            // Overwrites any profile taken from the jar name.
            identifiedTags.put("profile", identifiedProfile);

        }
    }

    public static Map<String,String> getIdentifiedTags() {

        return identifiedTags;
    }
}
