// A stand-in for the app's JavaScript bridge (its page-side API is not served): the object pages see.
package bridge;

import android.webkit.WebView;

public class JsBridge {
    public final WebView webView;

    public JsBridge(WebView webView) {
        this.webView = webView;
    }
}
