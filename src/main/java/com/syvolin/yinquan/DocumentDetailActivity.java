/*
 * Shows one document in a WebView. onCreate reads the id and title from the starting Intent,
 * configures the WebView, then loads the content page from a URL built from the id. The
 * WebViewClient blocks every navigation the page starts and shows the loading view while a page
 * loads. When loading finishes it injects a script that sets every img width to the screen width
 * in dp minus 20. A separate path fetches the detail on a background thread and hands it to
 * mHandler, which loads the HTML into the WebView on the main thread.
 */
package com.syvolin.yinquan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.mingle.widget.LoadingView;
import com.welvevia.kuaiqu.utils.L;
import com.syvolin.model.DocumentDetail;
import com.syvolin.model.DocumentFactory;
import com.syvolin.myutils.ScreenUtil;

public class DocumentDetailActivity extends Activity implements View.OnClickListener{
    private WebView contentWebView;
    private String documentId = null;
    private String documentTitle = null;
    private LoadingView loadingView;
    private TextView documentTitleTextView;
    private Button returnBackButton;
    /**
     * Message codes for mHandler: BEGIN is sent when a background fetch starts and END when it has
     * finished.
     */
    public static final int BEGIN = 1;
    public static final int END = 2;
    /**
     * Assigned by the worker thread in startLoadDocumentDetail and read by mHandler when END
     * arrives.
     */
    private DocumentDetail documentDetail;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_detail);
        // initData must run first, because initView sets the title text from documentTitle and
        // loadUrl uses documentId.
        initData();
        initView();
        // If the Intent had no ID extra, documentId is null and string concatenation ends the
        // query with id=null.
        contentWebView.loadUrl("https://docs.example/sywapp/public/index.php/v1/document_factory/get_document_content/?id="+documentId);
    }
    private void initView(){
        returnBackButton = findViewById(R.id.return_document_detail);
        documentTitleTextView = findViewById(R.id.document_title);
        contentWebView = findViewById(R.id.document_content);
        loadingView = findViewById(R.id.loadView);
        contentWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        contentWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        contentWebView.getSettings().setDisplayZoomControls(false);
        contentWebView.getSettings().setLoadWithOverviewMode(true);
        // JavaScript is needed both for the image-resizing script injected in onPageFinished and
        // for page calls to image_listener.
        contentWebView.getSettings().setJavaScriptEnabled(true);
        contentWebView.getSettings().setAllowFileAccess(false);
        contentWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        contentWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        contentWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                L.l("============shouldOverrideUrlLoading=====");
                return true;
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                L.l("============onPageStarted=====");
                // Shown for each page load the WebView begins.
                loadingView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // Worked example for the script below: if getWidth() gives 1080 and getDensity()
                // gives 3.0, each image gets width (int)(1080 / 3.0 - 20) = 340, with its height
                // set to auto to keep the aspect ratio.
                loadingView.setVisibility(View.GONE);
                // These settings repeat the values set in initView.
                view.getSettings().setJavaScriptEnabled(true);
                view.getSettings().setAllowFileAccess(false);
                view.getSettings().setAllowFileAccessFromFileURLs(false);
                view.getSettings().setAllowUniversalAccessFromFileURLs(false);
                // Fit every image to the screen width (in dp, minus a margin)
                view.loadUrl("javascript:(function(){var objs = document.getElementsByTagName(\"img\"); for(var i=0;i<objs.length;i++)  {objs[i].width ="+(int)((ScreenUtil.getScreenSizeFromDensity(DocumentDetailActivity.this).getWidth() /ScreenUtil.getDensity(DocumentDetailActivity.this) ) - 20)+";objs[i].style.height=\"auto\";}})()");
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                L.l("=====onPage comitVisible====");
            }
            @Override
            public void onLoadResource(WebView view, String url) {
                L.l("====onLoadRerouces===");
            }
        });
        // Page scripts call the @JavascriptInterface methods of the JavaScript object through the
        // global name image_listener; only annotated methods can be called.
        contentWebView.addJavascriptInterface(new JavaScript(this), "image_listener");

        documentTitleTextView.setText(documentTitle);
        returnBackButton.setOnClickListener(this);
    }
    /**
     * Bridge object for page scripts; the WebView calls its annotated methods on its own
     * background thread, not on the main thread.
     */
    class JavaScript {
        private Context context;
        public JavaScript(Context context){
            this.context = context;
        }

        @JavascriptInterface
        public void imgSize(int width,int height,int index) {
            L.l("========image width:"+width+"===height:"+height+"===index:"+index);
        }

        @JavascriptInterface
        public void openImage(String s) {
            L.l("=======jva script:"+s);
            Intent i=new Intent();
            i.putExtra("image",s);
        }
    }
    /**
     * Handler.sendMessage queues the Message for mHandler's thread, so this method can be called
     * from the worker thread.
     */
    private void sendMessage(int what){
        Message message = new Message();
        message.what = what;
        mHandler.sendMessage(message);
    }
    /**
     * The no-argument Handler binds to the thread that builds the activity, the main thread, so
     * handleMessage may touch views.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == BEGIN){

            }else if(msg.what == END){
                // A null detail leaves the WebView showing whatever it already had.
                if(documentDetail!=null) {
                    // loadData replaces the page that was loaded by URL with the fetched HTML.
                    contentWebView.loadData(documentDetail.getContent(), "text/html", "UTF-8");
                }
            }
        }
    };
    private void startLoadDocumentDetail(){

        // BEGIN and END bracket the fetch, so mHandler renders only after documentDetail has been
        // assigned.
        Thread loadDocumentDetail = new Thread(new Runnable() {
            @Override
            public void run() {
                sendMessage(BEGIN);
                documentDetail = DocumentFactory.getDocumentDetailById(documentId);
                if(documentDetail!= null){
                    L.l("======result content:"+documentDetail.getContent());
                }
                sendMessage(END);
            }
        });
        loadDocumentDetail.start();
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener, so clicks from any other view do
        // nothing.
        if(v.getId() == R.id.return_document_detail){
            finish();
        }
    }
    private void initData(){
        // Both extras can be absent, leaving the fields null; MainYinQuanActivity omits them when
        // the tapped position is out of range.
        documentId = getIntent().getStringExtra("ID");
        documentTitle = getIntent().getStringExtra("DOCUMENT_TITLE");
    }
}
