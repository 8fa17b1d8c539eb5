/*
 * newInstance packs an entry's fields into the fragment arguments, and onCreateView reads them
 * back to build a single WebView. The view either loads the linked page directly or renders a
 * small HTML page built from the entry. The view is kept in a field so the refresh menu item can
 * reload it later.
 */
package com.mivorio.dev130378.app278986;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * One entry in a web view: its title (a link to the entry), date and body, whose links open in the
 * browser; or, when links open in the app, the linked page itself, which the refresh item reloads.
 */
public class RSSContentFragment extends Fragment {

    /**
     * Set in onCreateView and null until then, which onOptionsItemSelected checks before
     * reloading.
     */
    private WebView webView;

    public static RSSContentFragment newInstance(String title, String link, String bodyText,
            String pubDateString, boolean openLinkInApp) {
        // These keys must match the ones onCreateView reads; the date goes in under "pubDate", not
        // under the parameter's name.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("bodyText", bodyText);
        args.putString("pubDate", pubDateString);
        args.putBoolean("openLinkInApp", openLinkInApp);
        RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        String link = args.getString("link");
        webView = (WebView) inflater.inflate(R.layout.rss_content_fragment, container, false);
        // Only this mode turns on the options menu, so refresh is offered only when the linked
        // page itself is loaded; a plain WebViewClient keeps navigation inside the view.
        if (args.getBoolean("openLinkInApp")) {
            setHasOptionsMenu(true);
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(link);
            return webView;
        }
        // In the rendered entry, every clicked link is passed to EmailHelper.openUrl, and
        // returning true stops the WebView from loading it. If no activity can handle it, a short
        // toast is shown instead.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    EmailHelper.openUrl(view.getContext(), url);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(view.getContext(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
        // Link, title and date are HTML-escaped (a title "A & B" becomes "A &amp; B"), while
        // bodyText goes in unchanged so the entry's own markup renders.
        String html = "<h2><a href=\"" + TextUtils.htmlEncode(link) + "\">"
                + TextUtils.htmlEncode(args.getString("title")) + "</a></h2>"
                + "<p><small>" + TextUtils.htmlEncode(args.getString("pubDate")) + "</small></p>"
                + args.getString("bodyText");
        // The entry link is the base URL, so relative links and images in the body resolve against
        // the entry's page.
        webView.loadDataWithBaseURL(link, html, "text/html", "UTF-8", null);
        return webView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles only the refresh item, and only once the view exists; every other item goes to
        // the superclass.
        if (item.getItemId() == R.id.refresh && webView != null) {
            webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
