/*
 * Upgrades the installed agent files from a temporary update directory in a fixed order. First it
 * makes a version-named backup directory under the home. Next it moves the current conf, readme,
 * API jar and agent jar into that backup. Then it copies the update files in and finally clears
 * the temporary directory. If the backup or the install step fails, the backed-up files are moved
 * back, the error is passed to AgentUpgraderService, and the run stops; failing to create the
 * backup directory stops the run before any file is touched.
 */
package com.calvodex.apminsight.agent.autoupgrade;

import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.logging.AgentLogger;
import com.calvodex.apminsight.agent.service.AgentServiceConstants;
import com.calvodex.apminsight.agent.util.FileUtil;
import com.calvodex.org.apache.logging.log4j.Level;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

public class AgentUpgrader implements AgentServiceConstants {

    /**
     * Holds the conf, readme and API jar; the agent jar lives in agentLocation, which may be a
     * different directory.
     */
    private File apminsightHome;

    private File updateTempDir;
    private File agentLocation;
    private AgentLogger logger;

    private static final String BACKUP_DIR_PREFIX = "apminsight_javaagent_";

    public static final String AGENT_FILE_NAME = "apminsight-javaagent.jar";
    public static final String AGENT_README_FILE_NAME = "readme.txt";
    public static final String AGENT_API_JAR_FILE_NAME = "apminsight-javaagent-api.jar";

    public AgentUpgrader(File apminsightHome, File updateTempDir, File agentLocation, AgentLogger logger) {
        this.apminsightHome = apminsightHome;
        this.updateTempDir = updateTempDir;
        this.agentLocation = agentLocation;
        this.logger = logger;
    }

    public void execute() {
        logger.info("AgentUpgrader started.");
        File backupDir = null;
        try {
            backupDir = createBackupDir();
            logger.info("javaagent upgrade - backup directory created successfully. " + backupDir.getAbsolutePath());
        } catch (Exception e) {
            String msg = "unable to create the backup directory.";
            logger.log(Level.FATAL, msg, e);
            AgentUpgraderService.intimateErrToCollector(msg);
            return; /* Cant proceed further */
        }
        try {
            packObsoleteFilesTo(backupDir);
            logger.info("obsolete files backup done successfully. ");
        } catch (Exception e) {
            logger.log(Level.FATAL, "unable to backup obsolete files.", e);
            try {
                // Backup may have stopped partway, so only files already moved are brought back;
                // moveFiles skips the ones that are not there.
                restoreObsoleteFilesFrom(backupDir);
                logger.info("obsolete files restored successfully.");
            } catch (Exception ex) {
                logger.log(Level.FATAL, "unable to restore obsolete files.", ex);
            }
            AgentUpgraderService.intimateErrToCollector("unable to backup obsolete files.");
            return; /* Cant proceed further */
        }
        try {
            installNewFiles();
            logger.info("new agent files installed successfully.");
        } catch (Exception e) {
            logger.log(Level.FATAL, "Unable to install the new agent files.", e);
            try {
                // Only the four known file names are restored; any other file copied in from the
                // update directory stays in place.
                restoreObsoleteFilesFrom(backupDir);
                logger.info("obsolete files restored successfully.");
            } catch (Exception ex) {
                logger.log(Level.FATAL, "unable to restore obsolete files.", ex);
            }
            AgentUpgraderService.intimateErrToCollector("unable to install new agent files.");
            return; /* Cant proceed further */
        }
        try {
            // A cleanup failure is only logged, and the upgrade still counts as done; the result
            // of delete() is not checked.
            FileUtil.cleanDirectory(updateTempDir);
            updateTempDir.delete();
            logger.info("javaagent update temporary directory cleaned. " + updateTempDir.getAbsolutePath());
        } catch (Exception e) {
            logger.warn("unable to clean the javaagent update temporary directory. " + updateTempDir.getAbsolutePath());
        }
        logger.info("Agent successfully upgraded to the latest version from version: " + JavaAgentConfig.getAgentFullVersion());

    }

    private File createBackupDir() throws IOException {
        // For example, version 5.1.0 gives a backup directory named apminsight_javaagent_5_1_0.
        // The result of mkdir() is not checked, so an existing directory of that name is reused.
        String currAgentVersion = JavaAgentConfig.getAgentFullVersion().replace('.', '_');
        File backupDir = new File(apminsightHome, BACKUP_DIR_PREFIX + currAgentVersion);
        backupDir.mkdir();
        return backupDir;
    }

    private void packObsoleteFilesTo(File destDir) throws Exception {
        // The current files come from two places (home and agentLocation) but all land together in
        // the one backup directory.
        moveFiles(apminsightHome, agentLocation, destDir, destDir);
    }

    private void restoreObsoleteFilesFrom(File backupDir) throws Exception {
        // The backup holds the conf files and the jar in one directory, so it is both sources
        // here. The jar goes back to agentLocation, where it was taken from.
        moveFiles(backupDir, backupDir, apminsightHome, agentLocation);
    }

    /**
     * Each file is copied, then its source is deleted. Files that do not exist are skipped. Conf,
     * readme and API jar go from confSourceDir to toDir, the agent jar from agentSourceDir to
     * agentToDir.
     */
    private static void moveFiles(File confSourceDir, File agentSourceDir, File toDir, File agentToDir) throws Exception {
        File confFile = new File(confSourceDir, "apminsight.conf");
        if (confFile.exists()) {
            // Copying comes before deleting, so if the copy throws, the source is still in place
            // for the restore.
            FileUtil.fileCopy(confFile, new File(toDir, "apminsight.conf"), true);
            confFile.delete();
        }
        File readMeFile = new File(confSourceDir, AGENT_README_FILE_NAME);
        if (readMeFile.exists()) {
            FileUtil.fileCopy(readMeFile, new File(toDir, AGENT_README_FILE_NAME), true);
            readMeFile.delete();
        }
        File agentApiJarFile = new File(confSourceDir, AGENT_API_JAR_FILE_NAME);
        if (agentApiJarFile.exists()) {
            FileUtil.fileCopy(agentApiJarFile, new File(toDir, AGENT_API_JAR_FILE_NAME), true);
            agentApiJarFile.delete();
        }
        File agentFile = new File(agentSourceDir, AGENT_FILE_NAME);
        if (agentFile.exists()) {
            FileUtil.fileCopy(agentFile, new File(agentToDir, AGENT_FILE_NAME), true);
            agentFile.delete();
        }
    }

    private void installNewFiles() throws IOException {

        // The filter matches on endsWith, so any file whose name ends with the agent jar name is
        // left out, not only the exact name. If updateTempDir is not a directory, listFiles
        // returns null and the loop below throws, which execute handles by restoring the backup.
        File[] files = updateTempDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File fileDir, String fileName) {
                /* The agent jar is copied separately below */
                return !fileName.endsWith(AGENT_FILE_NAME);
            }
        });
        for (File file : files) {
            // Every other entry, conf included, goes into the home directory under the same name.
            FileUtil.fileCopy(file, new File(apminsightHome, file.getName()), true);
        }

        /* Agent jar goes last, after all other update files are in place */
        FileUtil.fileCopy(new File(updateTempDir, AGENT_FILE_NAME), new File(agentLocation, AGENT_FILE_NAME), true);

    }

}
