package unnamed;

import com.drarobex.main.View.CustomWebView;

/** Page events of a CustomWebView (0 error, 1 started, 3 finished, 4 title, 6 loaded, 7 progress...). */
public interface WebViewListener {
    void onEvent(CustomWebView webView, int event, Object param);
}
