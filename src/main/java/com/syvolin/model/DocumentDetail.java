/*
 * Immutable holder for the page content of one document, as returned by DocumentFactory.
 */
package com.syvolin.model;

/**
 * A document's page (HTML).
 */
public class DocumentDetail {
	private final String content;

	public DocumentDetail(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
