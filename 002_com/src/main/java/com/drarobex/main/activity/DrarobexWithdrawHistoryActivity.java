/*
 * Loads the user's withdrawal history page by page into a RecyclerView, or shows an empty or error
 * message when there is nothing to list. requestPage sends a signed request. Its
 * PageRequestCallback and PageResponseCallback write results back into the public fields here
 * (records, nextCursor, hasMore, loading, loadFailed), then call applyRecords on the UI thread.
 * The first load and retries are refresh loads, which rebuild the adapter and show a loading
 * dialog. Later pages are requested with the saved cursor, either by scrolling near the end or
 * through the adapter's load-more action.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.util.ArrayMap;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.abilvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.adapter.WithdrawListAdapter;

import java.util.ArrayList;
import java.util.Map;

import unnamed.ApiUrls;
import unnamed.HttpRequest;
import unnamed.LoadingDialogs;
import unnamed.Strings;
import unnamed.WithdrawRecord;

/**
 * 提现历史记录
 */
public class DrarobexWithdrawHistoryActivity extends BaseActivity {
    /**
     * Paging state written by the response callbacks: hasMore gates further loads, and nextCursor
     * is sent as the cursor for the next page.
     */
    public boolean hasMore = false;
    public long nextCursor = 0L;
    public RecyclerView recyclerView;
    public TextView emptyText;
    /**
     * loading is set by requestPage and cleared by the callbacks. Together with loadFailed, it
     * stops the scroll listener from sending another request while one is pending or after a
     * failure.
     */
    public boolean loading = false;
    public boolean loadFailed = false;
    public ArrayList<WithdrawRecord> records = new ArrayList<WithdrawRecord>();
    public HttpRequest request;

    /**
     * Static bridge that lets the callback classes trigger the private renderRecords.
     */
    public static void applyRecords(DrarobexWithdrawHistoryActivity activity, boolean refresh) {
        activity.renderRecords(refresh);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_withdraw_history);
        this.emptyText = this.findViewById(R.id.withdraw_no_history_text);
        // 列表
        this.recyclerView = this.findViewById(R.id.withdraw_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // 设置布局管理器
        this.recyclerView.setLayoutManager(layoutManager);

        this.requestPage(true, this.nextCursor);
    }

    private void renderRecords(boolean refresh) {
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        // A refresh drops the current adapter, so a new WithdrawListAdapter is built over the
        // reloaded list.
        if (refresh) {
            adapter = null;
        }
        // 无数据
        if (this.records == null || this.records.size() == 0) {
            this.emptyText.setVisibility(View.VISIBLE);
            // With an empty list, a failed load turns the empty text into a retry button that
            // starts a fresh refresh load.
            if (this.loadFailed) {
                this.emptyText.setText(R.string.load_error);
                this.emptyText.setOnClickListener(this::onRetryClick);
            } else {
                this.emptyText.setText(R.string.withdraw_no_history);
            }
            this.recyclerView.setVisibility(View.GONE);
            return;
        } else {
            int lastPos = 0;
            this.emptyText.setVisibility(View.GONE);
            this.recyclerView.setVisibility(View.VISIBLE);
            if (adapter == null) {
                adapter = new WithdrawListAdapter(this, this.records, this.hasMore, this::onLoadMoreClick);
                this.recyclerView.setAdapter(adapter);
            } else {
                WithdrawListAdapter withdrawListAdapter = (WithdrawListAdapter) adapter;
                // lastPos is the item count before the update, so lastPos - 1 is the previously
                // last row, redrawn to show the new loading or error state.
                lastPos = adapter.getItemCount();
                // 在这里进行错误处理
                if (this.loadFailed) {
                    withdrawListAdapter.setLoading(false);
                    withdrawListAdapter.setLoadError(true);
                } else {
                    // 刷新
                    withdrawListAdapter.replaceItems(this.records);
                    withdrawListAdapter.setLoading(false);
                    withdrawListAdapter.setLoadError(false);
                    withdrawListAdapter.canLoadMore = hasMore;
                }
                withdrawListAdapter.notifyItemChanged(lastPos - 1);
            }
            // The old listener is removed before a new one is added, so repeated renders don't
            // stack listeners that would each send requests.
            this.recyclerView.clearOnScrollListeners();
            this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    LinearLayoutManager lManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int lastItem = lManager.findLastVisibleItemPosition();
                    int totalCount = lManager.getItemCount();
                    // Example: with 10 items and position 9 the last visible, hiddenCount is 1, so
                    // a downward scroll requests the next page when more pages exist.
                    int hiddenCount = totalCount - lastItem;
                    // 未在加载并且还有剩余, 向下滚动
                    if (hiddenCount < 2 && !loading && hasMore && !loadFailed && dy > 0 && totalCount > 1) {
                        ((WithdrawListAdapter) recyclerView.getAdapter()).setLoading(true);
                        requestPage(false, nextCursor);
                    }
                }
            });
        }
    }

    public final void requestPage(boolean refresh, long cursor) {
        loading = true;
        loadFailed = false;
        // Calls cancel on the request still held before a new one replaces it, so at most one
        // request object is kept here.
        if (this.request != null) {
            this.request.cancel();
        }
        final Map<String, String> params = new ArrayMap();
        if (refresh) {
            // Only refresh loads show the blocking loading dialog, and the callbacks dismiss it
            // only for refresh loads.
            LoadingDialogs.show(this, this.getText(R.string.string_loading), null);
        }
        // Refresh loads send no cursor; only load-more passes the saved one.
        if (!refresh) {
            // 加载更多
            params.put(Strings.decode("", ""), String.valueOf(cursor));
        }
        // A fixed parameter is added to every request; the whole map is then signed by
        // ApiUrls.signParams before sending.
        params.put(Strings.decode("", ""), Strings.decode("", ""));

        this.request = new HttpRequest();
        this.request.setCallback(new PageRequestCallback(this, refresh));
        this.request.start(
                ApiUrls.getWithdrawHistoryUrl(),
                ApiUrls.signParams(params));
    }

    /**
     * 点击重试
     *
     * @param view view
     */
    private void onRetryClick(View view) {
        // Retry is a refresh load, so the cursor argument is not sent and the list starts over.
        this.requestPage(true, this.nextCursor);
    }

    /**
     * 点击加载更多
     */
    private void onLoadMoreClick(View view) {
        this.requestPage(false, this.nextCursor);
    }
}
