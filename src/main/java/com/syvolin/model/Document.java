package com.syvolin.model;

/**
 * One entry of the server's document list.
 */
public class Document {
	private final String id;
	private final String title;

	public Document(String id, String title) {
		this.id = id;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}
