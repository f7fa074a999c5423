/*
 * Robolectric tests drive the main screen's search box and favorites list and the browser activity
 * these open. They check what the shadow WebView loaded, what a local StandInServer received and
 * what the download manager lists. The search helper types text, presses the search button and
 * returns the browser activity that started. The tap helper builds a user link tap for
 * shouldOverrideUrlLoading. Tests change static state such as ApiUrls.fallbackUrl and
 * StringUtils.lastClickTime. They also read singletons shared across tests, such as the favorites
 * of PushManager and DownloadQueue.
 */
package com.drarobex.main;

import static com.drarobex.main.WebTestSupport.await;
import static com.drarobex.main.WebTestSupport.next;
import static com.drarobex.main.WebTestSupport.row;
import static com.drarobex.main.WebTestSupport.startMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abilvcha.main.R;
import com.drarobex.main.View.SearchView;
import com.drarobex.main.activity.DrarobexDownloadManagerActivity;
import com.drarobex.main.activity.MainActivity;
import com.drarobex.main.adapter.holder.DownloadViewHolder;
import com.drarobex.main.fragment.WebFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.Random;

import unnamed.ApiUrls;
import unnamed.DownloadTask;
import unnamed.DownloadQueue;
import unnamed.PushManager;
import unnamed.StringUtils;

/** The in-app browser: opening links, search suggestions, favorites and downloads. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /**
     * The browser's top page must be a WebFragment, or the cast fails.
     */
    private static WebView pageOf(DrarobexWebActivity web) {
        return ((WebFragment) web.getTopPage()).webView.getWebView();
    }

    private static DrarobexWebActivity search(MainActivity main, String typed) {
        SearchView search = main.mainFragment.searchGroup;
        search.searchEdit.setText(typed);
        search.findViewById(R.id.circle_search_button).performClick();
        return next(main, DrarobexWebActivity.class);
    }

    /**
     * Stands for a user tapping a link: a main-frame GET with a gesture, no redirect and no
     * headers.
     */
    private static WebResourceRequest tap(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void typedAddressOpensTheBrowserAndALinkInThePageOpensInIt() {
        String url = "https://example.com/page";
        DrarobexWebActivity web = search(startMain(), url);
        WebView page = pageOf(web);
        // A typed address is loaded unchanged.
        assertEquals(url, shadowOf(page).getLastLoadedUrl());

        shadowOf(page).getWebChromeClient().onReceivedTitle(page, "Page");
        // A true result means the app took the link itself. The page count staying 1 shows the
        // link loaded in the current page, not a new one.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, tap("https://example.com/next")));
        assertEquals(1, web.pages.size());
        assertEquals("https://example.com/next", shadowOf(pageOf(web)).getLastLoadedUrl());

        // plain-http scripts stay out of secure pages; a posted page's retry posts again without a second load
        WebView next = pageOf(web);
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, next.getSettings().getMixedContentMode());
        next.postUrl("https://example.com/form", "q=1".getBytes());
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, reported for the posted form's URL.
        shadowOf(next).getWebViewClient().onReceivedError(next, -2, "offline", "https://example.com/form");
        web.findViewById(R.id.online_error_btn_retry).performClick();
        // A retry through reload() would be counted here, so zero shows the retry took another
        // path.
        assertEquals(0, shadowOf(next).getReloadInvocations());
    }

    @Test
    public void anAddressOpensBareButWordsOpenWithTheAddressBar() {
        // A bare host name counts as an address, so the page opens with the title bar gone and
        // external false. Text with a space counts as search words and opens in the editable
        // address bar.
        DrarobexWebActivity page = search(startMain(), "example.com");
        assertFalse(page.external);
        assertEquals(View.GONE, page.findViewById(R.id.web_fragment_title_bar).getVisibility());

        DrarobexWebActivity words = search(startMain(), "two words");
        assertTrue(words.external);
        assertEquals("two words", ((EditText) words.findViewById(R.id.web_title_edit)).getText().toString());
    }

    @Test
    public void typingAsksTheSuggestionServerAndListsTheAnswer() throws Exception {
        // The body the server returns is a single suggestion entry.
        try (StandInServer server = new StandInServer("<r><s v=\"kw one\"/></r>".getBytes())) {
            // The typed words are appended to fallbackUrl, as the recorded path shows.
            ApiUrls.fallbackUrl = server.url("/suggest?q=");
            MainActivity main = startMain();
            SearchView search = main.mainFragment.searchGroup;
            search.searchEdit.setText("kw");
            // Suggestions arrive off the main thread, so the test polls until the result list is
            // attached.
            await(() -> search.resultContainer != null && search.resultContainer.getParent() != null);
            assertEquals("/suggest?q=kw", server.paths.get(0));
            TextView first = (TextView) row(search.resultList, 0);
            // The first row is the typed text plus the search_ext string, not the server's entry.
            assertEquals("kw" + main.getString(R.string.search_ext), first.getText().toString());

            // reserved characters in the words reach the server encoded
            search.searchEdit.setText("a b&c");
            await(() -> server.paths.size() > 1);
            // A space becomes %20 and & becomes %26, so the words cannot split the query string.
            assertEquals("/suggest?q=a%20b%26c", server.paths.get(1));
        }
    }

    @Test
    public void aFavoriteIsAddedOpenedAndRemoved() {
        MainActivity main = startMain();
        RecyclerView list = main.mainFragment.favoritesList;
        int before = PushManager.getInstance().getFavorites().size();
        // The row just after the last favorite is the add button. That extra adapter item is why
        // the count check below subtracts 1.
        row(list, before).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.favorite_sit_title)).setText("Example");
        ((EditText) dialog.findViewById(R.id.favorite_sit_url)).setText("https://example.com/fav");
        dialog.findViewById(R.id.favorite_dialog_confirm_button).performClick();
        assertEquals(before + 1, list.getAdapter().getItemCount() - 1);
        assertEquals("Example", ((TextView) row(list, before).findViewById(R.id.favorite_item_name)).getText().toString());

        row(list, before).performClick();
        assertEquals("https://example.com/fav", shadowOf(pageOf(next(main, DrarobexWebActivity.class))).getLastLoadedUrl());

        // Reset so the edit-mode tap and the removal tap, which closely follow earlier clicks,
        // both take effect.
        StringUtils.lastClickTime = 0;
        main.findViewById(R.id.main_fragment_edit_group).performClick();
        // In edit mode, tapping the favorite removes it, so the count returns to where it started.
        row(list, before).performClick();
        assertEquals(before, PushManager.getInstance().getFavorites().size());
    }

    @Test
    public void aDownloadFromThePageRunsToItsFileAndShowsInTheManager() throws Exception {
        // The fixed seed makes the 150,000 bytes the same on every run.
        byte[] body = new byte[150_000];
        new Random(7).nextBytes(body);
        try (StandInServer server = new StandInServer(body)) {
            String url = server.url("/files/tool.bin");
            DrarobexWebActivity web = search(startMain(), server.url("/page"));
            // The page's download listener is called as WebView would call it for this file, with
            // an empty user agent and content disposition.
            shadowOf(pageOf(web)).getDownloadListener().onDownloadStart(url, "", "", "application/octet-stream", body.length);
            // Starting a download opens the manager screen.
            DrarobexDownloadManagerActivity manager = next(web, DrarobexDownloadManagerActivity.class);
            DownloadTask task = DownloadQueue.getInstance().getTask(url);
            // The test waits for state 4, then compares the saved file with the body byte for
            // byte.
            await(() -> task.state == 4);
            assertArrayEquals(body, Files.readAllBytes(Paths.get(task.resultPath)));
            // the finished task's update reaches the list through the main thread
            await(() -> manager.getString(R.string.app_enter).equals(
                    ((DownloadViewHolder) row(manager.downloadList, 0).getTag()).actionButton.getText().toString()));

            View item = row(manager.downloadList, 0);
            DownloadViewHolder holder = (DownloadViewHolder) item.getTag();
            assertNotNull(holder);
            assertEquals("tool.bin", holder.nameText.getText().toString());
            assertEquals(manager.getString(R.string.app_enter), holder.actionButton.getText().toString());
        }
    }
}
