package com.calvodex.apminsight.agent.rum;

/**
 * Holds a context's RUM (real user monitoring) snippet, the value of webtransaction.rum.snippet.
 * It is null until that key is set.
 */
public class RumApi {

	private volatile String rumSnippet;

	public void setRUMSnippet(String rumSnippet) {
		this.rumSnippet = rumSnippet;
	}
}
