package com.calvodex.apminsight.agent.sequence;

/**
 * Kind of a sequence. The namespace of a sequence is its type's prefix followed by its name, so
 * web and background sequences of the same name stay apart.
 */
public enum SequenceType {

    WEB_HTTP("web/"),
    BACKGROUND("background/");

    private final String sequenceNamespacePrefix;

    SequenceType(String sequenceNamespacePrefix) {
        this.sequenceNamespacePrefix = sequenceNamespacePrefix;
    }

    public String getSequenceNamespacePrefix() {
        return sequenceNamespacePrefix;
    }
}
