package com.calvodex.apminsight.agent.config;

import com.calvodex.apminsight.agent.JavaAgent;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Key transactions: transactions the collector gives their own settings through
 * transaction_specific_config. Each list element is a map holding the transaction name under
 * "name" and its settings under "config", e.g. {"name":"/checkout","config":{"apdex.threshold":"0.2"}}.
 */
public class KeyTransactionUtil {

    private static volatile Map<String, ApplicationConfig> keyTxnConfigs = Collections.emptyMap();

    /**
     * Replaces every key transaction with those in the list. Each one gets an ApplicationConfig
     * built from the agent's user config with the transaction's own settings on top, so keys it
     * does not set keep the agent's values. Elements without a name are skipped.
     */
    public static void initialize(List keyTransactions) {
        Map<String, ApplicationConfig> newConfigs = new HashMap<String, ApplicationConfig>();
        for (Object element : keyTransactions) {
            if (!(element instanceof Map)) {
                continue;
            }
            Map keyTxn = (Map) element;
            Object name = keyTxn.get("name");
            if (name == null) {
                continue;
            }
            Map<String, Object> config = new HashMap<String, Object>();
            if (JavaAgent.getInstance() != null) {
                config.putAll(JavaAgent.getInstance().getAgentConfig().getAgentUserConfig());
            }
            Object txnConfig = keyTxn.get("config");
            if (txnConfig instanceof Map) {
                config.putAll((Map) txnConfig);
            }
            newConfigs.put(name.toString(), new ApplicationConfig(config));
        }
        keyTxnConfigs = newConfigs;
        JavaAgent.logger.info("Key transactions configured: " + newConfigs.keySet());
    }

    /**
     * The key transaction's config, or null when seqName is not a key transaction.
     */
    public static ApplicationConfig ifKeyTxnGetConfig(String seqName) {
        if (seqName == null) {
            return null;
        }
        return keyTxnConfigs.get(seqName);
    }
}
