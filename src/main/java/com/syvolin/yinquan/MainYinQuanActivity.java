/*
 * Lists documents in a pull-to-refresh, load-more XRecyclerView and opens the tapped one in
 * DocumentDetailActivity. Each fetch runs on a new thread and posts its result to mHandler, which
 * updates listData and the adapter on the main thread. The first load replaces listData and
 * installs a new MyAdapter, a refresh swaps in the first page, and a load-more appends the next
 * page. DocumentFactory.leftDocumentsTag() decides whether a further page is fetched. The counter
 * times, reset by each refresh, limits how many load-more calls run before the list is forced into
 * its no-more state.
 */
package com.syvolin.yinquan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.mingle.widget.LoadingView;
import com.syvolin.adapter.MyAdapter;
import com.syvolin.model.Document;
import com.syvolin.model.DocumentFactory;

import java.util.ArrayList;

public class MainYinQuanActivity extends Activity implements MyAdapter.MyItemClickListener,MyAdapter.MyItemLongClickListener {
    private ArrayList<Document> listData = new ArrayList<>();
    private XRecyclerView mRecyclerView;
    private MyAdapter mAdapter;
    private LoadingView loadingView;
    /**
     * Message codes for mHandler, each handled by one branch of handleMessage.
     */
    private static final int FIRST_GET_DOCUMENT_BEGIN = 0;
    private static final int FIRST_GET_DOCUMENT_END = 1;
    private static final int LOAD_MORE = 2;
    private static final int FRESH_END = 3;
    /**
     * Passed as a string to getFirstDocuments, next to the literal "1".
     */
    private static final int LIST_ROWS = 5;
    /**
     * Counts load-more calls since the last refresh; from the third call on, onLoadMore sets the
     * no-more state after one second.
     */
    private int times = 0;
    private Button returnBackButton;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == FIRST_GET_DOCUMENT_BEGIN) {
                loadingView.setVisibility(View.VISIBLE);
                // Installs an adapter over the current listData so the list is shown while the
                // fetch runs.
                updateRecyclerView(false);
            } else if(msg.what == FIRST_GET_DOCUMENT_END){
                loadingView.setVisibility(View.GONE);
                // The worker has by now replaced listData with a new list, and the old adapter
                // still holds the previous one, so a new adapter is built.
                updateRecyclerView(true);
            } else if(msg.what == LOAD_MORE){
                // The next page joins the list here on the main thread, in the same step that tells the adapter.
                listData.addAll((ArrayList<Document>) msg.obj);
                mRecyclerView.loadMoreComplete();
                mAdapter.notifyDataSetChanged();
                // A load-more completion marks the list as having no more items once the server has none left.
                mRecyclerView.setIsnomore(DocumentFactory.leftDocumentsTag() <= 0);
            }else if(msg.what == FRESH_END){
                // The list is refilled here on the main thread, in the same step that tells the adapter.
                listData.clear();
                listData.addAll((ArrayList<Document>) msg.obj);
                // Ends the pull-to-refresh animation the user started.
                mRecyclerView.refreshComplete();
                mAdapter.notifyDataSetChanged();
                // A refresh always turns load-more back on, in step with times being reset in
                // onRefresh.
                mRecyclerView.setIsnomore(false);
            }
        }
    };

    private void updateRecyclerView(boolean refreshComplete){
        // The adapter is built over the listData object current at this moment, so reassigning
        // listData later needs another call here.
        mAdapter = new MyAdapter(listData);
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnItemLongClickListener(this);
        mRecyclerView.setAdapter(mAdapter);
        if(refreshComplete){
            mRecyclerView.refreshComplete();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_yin_quan);
        returnBackButton = findViewById(R.id.return_yinquan);
        mRecyclerView = (XRecyclerView) findViewById(R.id.document_list);
        loadingView = (LoadingView) findViewById(R.id.loadView);
        returnBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setRefreshProgressStyle(22);
        mRecyclerView.setLoadingMoreProgressStyle(7);
        // The content view is passed only to supply layout params; attachToRoot is false, and the
        // list adds the header itself.
        View header  = LayoutInflater.from(this).inflate(R.layout.recycleview_header,(ViewGroup)findViewById(android.R.id.content),false);
        mRecyclerView.addHeaderView(header);
        mRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // Resetting times restarts the load-more allowance for the new list.
                times = 0;
                mRecyclerView.setIsnomore(false);
                loadFreshDocuments();
            }

            @Override
            public void onLoadMore() {
                // Covers the first two load-more calls after a refresh, when times is 0 or 1.
                if(times < 2)
                {
                    // Fetches only while leftDocumentsTag() is positive; with none left the
                    // load-more ends at once and the list has no more.
                    if(DocumentFactory.leftDocumentsTag()>0){
                        loadMoreDocuments();
                    }else{
                        mRecyclerView.loadMoreComplete();
                        mRecyclerView.setIsnomore(true);
                    }
                }
                else
                {
                    if(DocumentFactory.leftDocumentsTag()>0){
                        loadMoreDocuments();
                    }
                    // From the third call on, no-more is set after 1000 ms whether or not a page
                    // was fetched. For example, at times == 2 with documents left, the fetch
                    // starts and the list is closed a second later.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            mRecyclerView.setIsnomore(true);
                            mAdapter.notifyDataSetChanged();
                        }
                    }, 1000);
                }
                times++;
            }
        });
        loadFirstDocuments();
    }

    @Override
    public void onItemClick(View view, int postion) {
        startDocumentDetailActivity(postion);
    }

    @Override
    public void onItemLongClick(View view, int postion) {
        startDocumentDetailActivity(postion);
    }
    private void startDocumentDetailActivity(int position){
        String documentId;
        String documentTitle;
        // Adapter positions include the refresh header and the added header view
        position -= 2;
        Intent intent = new Intent(this,DocumentDetailActivity.class);
        // For example, tapping the first document gives adapter position 2, which becomes index 0;
        // a tap on a header gives -1 or -2 and fails this check.
        if(position > -1 && position < listData.size()){
            documentId = listData.get(position).getId();
            documentTitle = listData.get(position).getTitle();
            intent.putExtra("ID",documentId);
            intent.putExtra("DOCUMENT_TITLE",documentTitle);
        }
        // The activity starts even when the position is out of range, and then no extras are sent.
        startActivity(intent);
    }
    private void loadMoreDocuments(){
        Thread multiLoadingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The result of getNextDocument becomes msg.obj, which handleMessage casts to
                // ArrayList<Document>.
                mHandler.obtainMessage(LOAD_MORE, DocumentFactory.getNextDocument(MainYinQuanActivity.this)).sendToTarget();
            }
        });
        multiLoadingThread.start();
    }
    private void loadFreshDocuments(){
        Thread multiLoadingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // This call passes true as the fourth argument, where loadFirstDocuments passes
                // false; FRESH_END then clears listData and refills it with the result.
                mHandler.obtainMessage(FRESH_END, DocumentFactory.getFirstDocuments(MainYinQuanActivity.this,"1",String.valueOf(LIST_ROWS),true,false)).sendToTarget();
            }
        });
        multiLoadingThread.start();
    }
    private void loadFirstDocuments(){
        Thread multiLoadingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // BEGIN is queued before the fetch, so the loading view appears while
                // getFirstDocuments runs.
                sendHandlerMessage(FIRST_GET_DOCUMENT_BEGIN);
                // listData is reassigned to a new list rather than filled in place, which is why
                // FIRST_GET_DOCUMENT_END builds a new adapter.
                listData = DocumentFactory.getFirstDocuments(MainYinQuanActivity.this,"1",String.valueOf(LIST_ROWS),false,false);
                sendHandlerMessage(FIRST_GET_DOCUMENT_END);
            }
        });
        multiLoadingThread.start();
    }
    private void sendHandlerMessage(int msgType) {
        // A new Message per call, queued through mHandler so it is handled on the main thread.
        Message message = new Message();
        message.what = msgType;
        mHandler.sendMessage(message);
    }
}
