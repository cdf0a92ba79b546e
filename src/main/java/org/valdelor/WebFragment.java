package org.valdelor;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.valdelor.Utils.ServiceHelper;

public class WebFragment extends Fragment {

    private View view;

    private String url;
    private boolean needJsUpdate = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle extras = getArguments();
        if (extras != null) {
            url = extras.getString("url");
            needJsUpdate = extras.getBoolean("js", false);
        }

        // Substring match on the whole URL: any URL containing "endemia.nc" gets the light layout.
        if(url != null && url.contains("endemia.nc")) {
            view = inflater.inflate(R.layout.fragment_web_light, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_web, container, false);
        }

        // setUrl loads the page only once view is inflated.
        if (url != null) {
            setUrl(url, needJsUpdate);
        }

        return view;
    }

    @SuppressWarnings("deprecation")
    public void setUrl(String url, boolean needJsUpdate) {
        this.url = url;
        this.needJsUpdate = needJsUpdate;

        // Null or empty URL loads nothing and leaves the WebView untouched. Before the view is
        // inflated the URL is only kept; onCreateView loads the page.
        if(this.url != null && !this.url.equals("") && view != null) {
            WebView wv = (WebView) view.findViewById(R.id.webview);
            // Plain client first, so links still open inside the WebView if the setup below throws
            // before the custom client is set.
            wv.setWebViewClient(new WebViewClient());

            try {
                wv.getSettings().setAppCacheEnabled(true);
                wv.getSettings().setAppCachePath(getActivity().getApplicationContext().getCacheDir().getAbsolutePath());
                wv.getSettings().setAllowFileAccess(true);
                wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

                // Offline, cached pages are preferred over the network.
                if (!ServiceHelper.hasConnexion(getActivity())) {
                    wv.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                }

                // Returning true hands the link to another app, false lets the WebView load it.
                // Matching is by substring, so any URL containing e.g. "valdelor." leaves the app.
                wv.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // For some specific links, open them in the web browser
                        if (url.contains("facebook.") || url.contains("twitter.") || url.contains(".valdelor-project.")
                                || url.contains("valdelor.") || url.contains(".free.") || url.contains("eol.")
                                || url.contains("theplantgame.") || url.contains("play.google.")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // No app opens this link; the tap does nothing.
                            }
                            return true;
                        } else if (!url.startsWith("http:") && !url.startsWith("https:") && !url.startsWith("file:")) {
                            // For other links that are not web
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // No app opens this link; the tap does nothing.
                            }
                            return true;
                        }
                        return false;
                    }
                });
            } catch (Exception e) {
                // Setup failures are only logged; the page below is still loaded.
                Log.e("ValdeLor", e.toString());
            }

            wv.getSettings().setDomStorageEnabled(true);

            // JavaScript is enabled only when the caller set the "js" extra.
            wv.getSettings().setJavaScriptEnabled(needJsUpdate);

            wv.loadUrl(this.url);
        }
    }

}
