/*
 * Binds a list of Document objects to RecyclerView rows, one title per row, and forwards taps and
 * long presses to optional listeners. Each ViewHolder registers itself as its row's click and
 * long-click handler when it is created, so binding only sets the text. The listener fields are
 * read when an event happens, so setting a listener after rows exist still takes effect.
 */
package com.syvolin.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.caijiandashi.R;
import com.syvolin.model.Document;

import java.util.ArrayList;

/**
 * Rows of document titles. The listeners get the holder's layout position, which inside an
 * XRecyclerView counts its header rows too.
 */
public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

	public interface MyItemClickListener {
		void onItemClick(View view, int position);
	}

	public interface MyItemLongClickListener {
		void onItemLongClick(View view, int position);
	}

	/**
	 * The caller's list is held by reference, so the caller's later changes to it show once the
	 * adapter is notified.
	 */
	private final ArrayList<Document> documents;
	private MyItemClickListener clickListener;
	private MyItemLongClickListener longClickListener;

	public MyAdapter(ArrayList<Document> documents) {
		this.documents = documents;
	}

	public void setOnItemClickListener(MyItemClickListener listener) {
		clickListener = listener;
	}

	public void setOnItemLongClickListener(MyItemLongClickListener listener) {
		longClickListener = listener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.document_item, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// The bind position indexes documents directly, so the list must hold at least
		// getItemCount() entries when rows are bound.
		holder.title.setText(documents.get(position).getTitle());
	}

	@Override
	public int getItemCount() {
		return documents.size();
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		final TextView title;

		ViewHolder(View view) {
			super(view);
			title = view.findViewById(R.id.document_item_title);
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (clickListener != null) {
				clickListener.onItemClick(v, getLayoutPosition());
			}
		}

		@Override
		public boolean onLongClick(View v) {
			if (longClickListener != null) {
				longClickListener.onItemLongClick(v, getLayoutPosition());
			}
			// Returning true consumes the long press even when no listener is set, so a plain
			// click does not also fire.
			return true;
		}
	}
}
