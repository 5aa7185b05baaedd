package com.calrato.android.videoslideshow.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.calrato.android.ANLog;
import com.calrato.android.videoslideshow.AppConstants;
import com.calrato.android.videoslideshow.BackendManager;
import com.calrato.android.videoslideshow.R;
import com.calrato.android.videoslideshow.analytics.Tracker;
import com.devsmart.android.StringUtil;
import com.devsmart.android.cache.FileCache;

import java.io.IOException;
import java.io.InputStream;

/**
 * NOTE: This Activity can be started with nothing loaded on WebView; the "normal" way to call it is by calling WebViewActivity.setCurrentWebViewConfig()
 * and then starting the Activity.
 */
public class WebViewActivity extends SherlockActivity
{   
    /**
     * The WebView that will be launched with the Activity
     */
    public static WebView webView = null;
    
    /**
     * If this flag is true, header and footer (useless and really ugly on mobile) will be hidden from the web page
     */
    public static boolean hideHeaderAndFooter = false; 
    
    /**
     * Local copy of the web page
     */
    public static String localWebPage = null;
    
    /**
     * Remote URL of an up to date web page
     */
    public static String remoteWebPageUrl = null;
    
    /**
     * Configuration to use when launching a new Activity
     *
     */
    public static WebViewConfig currentWebViewConfig = null;
    
    /**
     * An enumeration of usages of the web look.
     *
     */
    public static enum WebViewConfig {
        FREQUENTLY_ASKED_QUESTIONS,
        PRIVACY_POLICY,
        TERMS_OF_SERVICE
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // setting layout content
        setContentView(R.layout.web_view);
        
        // Must run before the switch, because each case uses the static webView that this call
        // assigns.
        setUpWebView();
                       
        // With no config set, the WebView stays empty. onCreate clears the config at the end, so a
        // recreated Activity also starts blank.
        if (currentWebViewConfig != null) {
            switch (currentWebViewConfig) {
                case TERMS_OF_SERVICE: {
                    // Terms and privacy load the remote URL first and keep the bundled raw copy as
                    // a fallback. onReceivedError loads that copy when the remote URL fails.
                    localWebPage = StringUtil.getStringFromStream(getResources().openRawResource(AppConstants.getTermsOfServiceResource()));           
                    remoteWebPageUrl = AppConstants.getTermsOfServiceUrl();
                    hideHeaderAndFooter = true;
                    webView.loadUrl(WebViewActivity.remoteWebPageUrl);
                    break;
                }
                case PRIVACY_POLICY: {
                    localWebPage = StringUtil.getStringFromStream(getResources().openRawResource(AppConstants.getPrivacyPolicyResource()));           
                    remoteWebPageUrl = AppConstants.getPrivacyPolicyUrl();
                    hideHeaderAndFooter = true;
                    webView.loadUrl(WebViewActivity.remoteWebPageUrl);
                    break;
                }
                // FAQ has no remote URL here. It shows only the bundled copy, and keeps the page
                // header and footer.
                case FREQUENTLY_ASKED_QUESTIONS: {
                    localWebPage = StringUtil.getStringFromStream(getResources().openRawResource(AppConstants.getFAQResource()));           
                    hideHeaderAndFooter = false;
                    loadLocalWebPage();
                    break;
                }
            }
        }
        
        ActionBar ab = getSupportActionBar();
        ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
        ab.setIcon(getResources().getDrawable(R.drawable.home_image_clear));
        ab.setHomeButtonEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        
        /**
         * Makes sure we do a hard reset if the app gets brought back into forground.
         */
        setCurrentWebViewConfig(null); 
    }
    
    /**
     * Call this before starting the Activity. onCreate reads the value once and then resets it to
     * null.
     */
    public static void setCurrentWebViewConfig(WebViewConfig config) {
        currentWebViewConfig = config;
    }
           
    
    /**
     * Sets up the WebView (webview and webviewclient)
     */
    private void setUpWebView() {
        // The field is static so the client callbacks and helper methods can reach it. Each
        // onCreate reassigns it.
        webView = (WebView)findViewById(R.id.web_view);
        WebSettings webSet = webView.getSettings();       
        // JavaScript must stay enabled for injectCSS, which runs as a javascript: URL.
        webSet.setJavaScriptEnabled(true);
        webSet.setDomStorageEnabled(true);
        webView.requestFocusFromTouch();
        
        webView.setWebViewClient(new WebViewClient() {
            /**
             * Set to true if there was an error loading in the current session; set to false whenever the page actually loads.
             */
            private boolean errorInLoading = false;
            
            @Override
            public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
                ANLog.warn("Failed to load from " + failingUrl + ". Error code: " + errorCode + ". Description: " + description);
                errorInLoading = true;
                // Only a failure of the remote page switches to the local copy. A failure on any
                // other URL just sets the flag.
                if (failingUrl.equals(remoteWebPageUrl)) {                    
                    loadLocalWebPage();
                }      
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The view stays hidden until onPageFinished decides to show it, so the WebView's
                // own error page for a failed remote load is never seen.
                webView.setVisibility(View.GONE);
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                // don't proceed if there was an error in loading *and* the url is remoteUrl (that way, we don't show the page that says "this page is not available")
                if (!errorInLoading || !url.equals(remoteWebPageUrl)) {
                    // try to hide our headers and footers
                    if (hideHeaderAndFooter) {
                        // The style tag can only be appended once the page has finished loading,
                        // since it needs document.head.
                        injectCSS();
                    }
                    setTitle(view.getTitle());
                    webView.setVisibility(View.VISIBLE);
                    // Reset so the next remote load starts without a stale error. The local
                    // fallback's URL never equals remoteWebPageUrl, so it always passes the check
                    // above.
                    errorInLoading = false;
                }            
            }
        });
        
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                ANLog.info("Javascript console: " + consoleMessage.lineNumber() + ": " + consoleMessage.message());
                // Returning true marks the message as handled once it has been logged here.
                return true;
            }
        });
    }
    
    /**
     * Proxy for raw file methods in FileCache.
     * Put an InputStream into a file cache.
     * @param instr the stream to put in the cache
     * @param uniqueId the id which the file will have
     * @throws IOException 
     */
    public void putFile(Context context, String uniqueId, InputStream instr) throws IOException {
        final FileCache fc = FileCache.getFileCache(context);
        fc.put(uniqueId, instr);
    }
    
    /**
     * Proxy for raw file methods in FileCache.
     * Get an InputStream from a file cache.
     * @param context the context of the application
     * @param uniqueId the id which the file will have
     * @throws IOException 
     */
    public InputStream getFile(Context context, String uniqueId) throws IOException {
        FileCache fc = FileCache.getFileCache(context);
        return fc.get(uniqueId);
    }
    
    /**
     * Proxy for raw file methods in FileCache.
     * Delete an InputStream from a file cache.
     * @param context the context of the application
     * @param uniqueId the id which the file will have
     * @throws IOException 
     */
    public void deleteFile(Context context, String uniqueId) throws IOException {
        final FileCache fc = FileCache.getFileCache(context);
        fc.delete(uniqueId);
    }
    
    /** 
     * Refreshes a cache entry, specified by the given url.
     * @param urlCacheKey the url of the cache entry to refresh 
     */
    private void refreshCache(String urlCacheKey){
        // BackendManager receives this action string and the "uri" extra. Both names must match
        // what the service reads.
        Intent serviceIntent = new Intent(getApplicationContext(), BackendManager.class);
        serviceIntent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_FETCH_WEB_PAGE");
        serviceIntent.putExtra("uri", urlCacheKey);
        getApplicationContext().startService(serviceIntent);
    }

    /**
     * Tracks this activity
     */
    @Override
    public void onResume () {
        super.onResume();
        Tracker.getInstance().trackActivity(this);
    }
    
    @Override 
    public boolean onCreateOptionsMenu (com.actionbarsherlock.view.Menu menu) {                 
        // Returning true shows the menu even though it has no items. The home button is still
        // handled in onOptionsItemSelected.
        return true;
    }
    
    /**
     * Closes the Activity, sets result code
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId()) {
            case android.R.id.home:                               
                // Home/up counts as a cancel, so the caller receives CANCELLED_RESULT_CODE.
                setResult(AppConstants.CANCELLED_RESULT_CODE);
                finish();                        
                break;   
        }
        
        // Returns true for every item, so no item is passed on to the superclass.
        return true;
    }
     
    /**
     * Hides the header and footer on the web page
     */
    private void injectCSS() {
        // This text is embedded in a single-quoted JavaScript string, so it must not contain
        // single quotes or line breaks.
        final String css = ".global-header, .footer {display: none}";
        webView.loadUrl( "javascript:(function() {"+
                "var style = document.createElement('style');" +
                "style.type = 'text/css';" +
                "style.innerHTML = '"+ css +"';"+
                "document.head.appendChild(style)})()");
    }
    
    /**
     * Loads the local copy of the web page 
     */
    private void loadLocalWebPage() {
        // Loaded as data rather than from remoteWebPageUrl, so onPageFinished shows it even when
        // errorInLoading is set.
        webView.loadDataWithBaseURL(null, localWebPage, "text/html", "utf-8", null);
    }
}
