package com.syvolin.model;

import android.content.Context;

import com.syvolin.https.MyHttpHelper;
import com.syvolin.utils.MyConstance;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Fetches the document list page by page, and single documents, from the server. Blocking: call it
 * on a worker thread. Remembers the last page fetched, so getNextDocument goes on from there.
 */
public class DocumentFactory {
	private static final String LIST_URL = MyConstance.API + "document_factory/get_documents?";
	private static final String CONTENT_URL = MyConstance.API + "document_factory/get_document_content/?id=";

	private static int page;
	private static int rows;
	private static int left; // documents not fetched yet

	/** The first page anew; refresh and loadMore only tell the callers apart, the fetch is the same. */
	public static ArrayList<Document> getFirstDocuments(Context context, String page, String rows, boolean refresh, boolean loadMore) {
		DocumentFactory.rows = Integer.parseInt(rows);
		left = 0;
		return fetchPage(Integer.parseInt(page));
	}

	public static ArrayList<Document> getNextDocument(Context context) {
		return fetchPage(page + 1);
	}

	/** Positive while the server holds more pages. */
	public static int leftDocumentsTag() {
		return left;
	}

	/** null when the server gave nothing for this id. */
	public static DocumentDetail getDocumentDetailById(String id) {
		String content;
		try {
			content = MyHttpHelper.sendGet(CONTENT_URL, URLEncoder.encode(String.valueOf(id), "utf-8"));
		} catch (Exception e) {
			return null;
		}
		return content.isEmpty() ? null : new DocumentDetail(content);
	}

	private static ArrayList<Document> fetchPage(int pageNo) {
		ArrayList<Document> list = new ArrayList<Document>();
		String result = MyHttpHelper.sendGet(LIST_URL, "page=" + pageNo + "&rows=" + rows);
		try {
			JSONObject json = new JSONObject(result);
			JSONArray data = json.getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				JSONObject item = data.getJSONObject(i);
				list.add(new Document(item.getString("id"), item.getString("title")));
			}
			page = pageNo;
			left = json.getInt("total") - pageNo * rows;
		} catch (JSONException e) {
			// nothing usable came back: an empty page, and the counts stay
		}
		return list;
	}
}
