/*
 * Search box that sends a request as the user types and shows the parsed reply in a list overlay
 * placed in this view's parent, below the search group. Every text change goes to performSearch,
 * as does gaining focus while no results are shown. performSearch cancels the previous request and
 * starts a new one, and its reply reaches showResults on the UI thread. showResults drops replies
 * whose keyword no longer matches the box, builds the overlay once, attaches it when detached and
 * refreshes the adapter. The search button and the IME next or done action instead open the
 * keyword as a URL or as a prefixed search. hideResults detaches the overlay and restores the
 * search group background, and both back handling and taps on the overlay use it.
 */
package com.drarobex.main.View;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abilvcha.main.R;
import com.drarobex.main.adapter.SearchItemAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.ApiUrls;
import unnamed.AppHelper;
import unnamed.BaseHttpRequest;
import unnamed.HttpRequest;
import unnamed.StringUtils;
import unnamed.Strings;

public class SearchView extends RelativeLayout {

    public EditText searchEdit;
    public ViewGroup searchGroup;

    public ViewGroup resultContainer;
    /**
     * Chooses the list background, side padding and overlay height; it must be set before the
     * overlay is first built, because those stay fixed afterwards.
     */
    public boolean inMainFragment;
    public RecyclerView resultList;
    /**
     * Rebuilt on each accepted reply, with the keyword label first and the parsed entries after
     * it; the same list object is given to the adapter when it is created.
     */
    public List results = new CopyOnWriteArrayList();
    /**
     * Only the latest request is kept; a null value makes showResults ignore any reply.
     */
    public HttpRequest searchTask;
    public String[] labels = new String[]{Strings.decode("", ""), Strings.decode("", ""),
            Strings.decode("", ""), Strings.decode("", ""),
            Strings.decode("", ""), Strings.decode("", ""),
            Strings.decode("", ""), Strings.decode("", ""),
            Strings.decode("", ""), Strings.decode("", ""),
            Strings.decode("", ""), Strings.decode("", ""),
            Strings.decode("", ""), Strings.decode("", ""),
            Strings.decode("", ""), Strings.decode("", ""),
            Strings.decode("", ""), Strings.decode("", ""),
            Strings.decode("", ""), Strings.decode("", ""),
            Strings.decode("", ""), Strings.decode("", ""),
            Strings.decode("", ""), Strings.decode("", "")};

    public SearchView(Context context) {
        super(context);
        initLayout(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout(context);
    }

    /**
     * 第一步加载搜索布局
     */
    public final void initLayout(Context context) {
        // Inflated with attachToRoot true, so the layout's views become children of this view and
        // bindViews looks them up here.
        LayoutInflater.from(context).inflate(R.layout.search_view_layout, this, true);
        // 初始化子视图
        bindViews(this);
    }

    public final void bindViews(ViewGroup inflatedView) {
        searchGroup = inflatedView.findViewById(R.id.search_group);

        searchEdit = inflatedView.findViewById(R.id.circle_fragment_search_edit);

        // 添加获取焦点监听器
        searchEdit.setOnFocusChangeListener(this::onFocusChanged);

        // 点击时搜索框获取焦点并弹出输入法
        this.setOnClickListener(this::focusAndShowKeyboard);

        // 点击搜索
        inflatedView.findViewById(R.id.circle_search_button).setOnClickListener(this::onSearchClick);

        // 监听输入文字变化
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every edit, so each keystroke cancels the previous request and starts a
                // new one, and an emptied box hides the results.
                if (editable != null) {
                    updateSearch(SearchView.this, editable.toString());
                } else {
                    updateSearch(SearchView.this, null);
                }
            }
        };

        TextView.OnEditorActionListener onEditorActionListener = this::onEditorAction;

        // 给搜索框添加回车事件
        searchEdit.setOnEditorActionListener(onEditorActionListener);
        searchEdit.addTextChangedListener(textWatcher);

    }

    /**
     * 搜索框焦点变化时的处理
     */
    public final void onFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            // 获取到焦点时
            ((Activity) getContext()).getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
            );
            // Searches again only when the overlay is not showing, so refocusing while results are
            // visible does not repeat the request.
            if (resultContainer == null || resultContainer.getParent() == null) {
                EditText editText = (EditText) view;
                Editable editable = editText.getText();
                if (editable != null) {
                    performSearch(editable.toString());
                }
            }
        }
    }

    /**
     * 获取焦点并显示键盘
     */
    public final void focusAndShowKeyboard(View view) {
        searchEdit.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Strings.decode("", ""));
        inputMethodManager.showSoftInput(searchEdit, 0);
    }

    /**
     * 搜索按钮点击事件
     */
    public final void onSearchClick(View view) {
        Editable editable = searchEdit.getText();
        if (editable != null) {
            String keyword = editable.toString();
            openSearchTarget((Activity) getContext(), keyword);
        }
    }

    /**
     * 处理回车
     */
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Both the next and the done actions open the target for the current text.
        if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
            String keyword = textView.getText().toString();
            openSearchTarget((Activity) getContext(), keyword);
        }
        // Returning false leaves the action unconsumed, so the editor's default handling still
        // runs after the target opens.
        return false;
    }

    /**
     * 打开搜索目标
     */
    public static void openSearchTarget(Activity activity, String keyword) {
        // Empty input does nothing; text StringUtils recognises as a URL opens directly, and any
        // other text is appended to a fixed prefix and opened.
        if (!StringUtils.isEmpty(keyword)) {
            if (StringUtils.isUrl(keyword)) {
                StringUtils.openUrlDefault(activity, keyword, null);
            } else {
                StringUtils.openUrlFlaggedSimple(activity, Strings.decode("", "") + keyword);
            }
        }
    }

    /**
     * 显示结果
     *
     * @param keyword  关键词
     * @param response 请求结果
     */
    public final void showResults(String keyword, String response) {
        try {
            // Drops stale replies: if the user typed ab and then abc, the reply for ab arrives
            // while the box reads abc and is ignored; a null task means no search is running.
            if (searchTask == null || !keyword.equals(searchEdit.getText().toString())) {
                return;
            }
            results.clear();
            // The first row is the typed keyword with the search_ext suffix, ahead of the parsed
            // entries.
            results.add(keyword + getContext().getString(R.string.search_ext));
            // 解析搜索结果
            results.addAll(AppHelper.parseXmlAttributes(response));

            // The overlay and list are built once, so the background, padding and adapter chosen
            // here stay for later replies.
            if (resultContainer == null) {
                resultContainer = new FrameLayout(getContext());
                // 点击空白处隐藏结果
                resultContainer.setOnClickListener(new DismissClickListener(this));
                resultList = new RecyclerView(getContext());
                // 使用不可滚动的布局管理器
                resultList.setLayoutManager(new NoScrollLayoutManager(this, getContext()));
                if (inMainFragment) {
                    resultList.setBackgroundResource(R.drawable.main_fragment_search_list_background);
                } else {
                    resultList.setBackgroundResource(R.drawable.circle_fragment_search_list_background);
                }
                // 设置适配器
                resultList.setAdapter(new SearchItemAdapter(getContext(), results, keyword));
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
                );
                resultContainer.addView(resultList, layoutParams);

                int sidePadding = getContext().getResources().getDimensionPixelSize(R.dimen.activity_left_and_right_offset);
                if (inMainFragment) {
                    // In the main fragment, main_left_and_right_offset replaces the default side
                    // padding.
                    sidePadding = getContext().getResources().getDimensionPixelSize(R.dimen.main_left_and_right_offset);
                }
                resultContainer.setPadding(sidePadding, 0, sidePadding, 0);
            }
            // Attached only when detached; hideResults detaches it, so the next reply attaches it
            // again with the layout params it kept.
            if (resultContainer.getParent() == null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) resultContainer.getLayoutParams();
                if (layoutParams == null) {
                    // In the main fragment the height is the grandparent's height minus dp(82),
                    // otherwise it equals the parent's height; the parent must be a RelativeLayout
                    // for the addView below.
                    if (inMainFragment) {
                        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ((ViewGroup) getParent().getParent()).getHeight() - StringUtils.dp(82));
                    } else {
                        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ((ViewGroup) getParent()).getHeight());
                    }
                    // 在哪个控件下面
                    layoutParams.addRule(RelativeLayout.BELOW, R.id.circle_fragment_search_group);
                    // A top margin of dp(-1) makes the overlay overlap the search group by one dp.
                    layoutParams.topMargin = StringUtils.dp(-1);
                }
                ((RelativeLayout) getParent()).addView(resultContainer, layoutParams);
            }
            // Runs on every accepted reply to point the adapter at the current keyword.
            updateAdapter(keyword);
        } catch (Exception e) {
            // Any failure is only printed, and later replies try again.
            e.printStackTrace();
        }

    }

    public final void onSearchResult(String keyword, BaseHttpRequest request, int event, Object response) {
        // Only event 5 is acted on; its response must be a String and is handed to the UI thread
        // because showResults changes views.
        if (event == 5) {
            String result = (String) response;
            AppHelper.runOnUiThread(() -> SearchView.this.showResults(keyword, result));
        }
    }

    /**
     * 隐藏结果
     */
    public final boolean hideResults() {
        // Returns true only when the overlay was attached and got removed, which tells callers
        // whether a back press was used.
        if (resultContainer != null && resultContainer.getParent() != null) {
            ((ViewGroup) resultContainer.getParent()).removeView(resultContainer);
            searchGroup.setBackgroundResource(R.drawable.circle_fragment_search_background);
            return true;
        }
        return false;
    }

    public final void updateAdapter(String keyword) {
        // Relies on showResults having already created resultList and its adapter.
        SearchItemAdapter searchItemAdapter = (SearchItemAdapter) resultList.getAdapter();
        searchItemAdapter.setKeyword(keyword);
        searchItemAdapter.notifyDataSetChanged();
        // The alternate background stays while results are shown, and hideResults restores the
        // plain one.
        searchGroup.setBackgroundResource(R.drawable.circle_fragment_search_background_ext);
    }

    public static void updateSearch(SearchView searchView, String keyword) {
        searchView.performSearch(keyword);
    }

    public void setInMainFragment(boolean inMainFragment) {
        this.inMainFragment = inMainFragment;
    }

    public boolean handleBackPressed() {
        // Back is consumed only when results were showing; focus is then cleared so the next focus
        // gain searches again.
        if (hideResults()) {
            Activity activity = (Activity) getContext();
            View currentFocus = activity.getCurrentFocus();
            if (currentFocus != null) {
                currentFocus.clearFocus();
            }
            return true;
        }
        return false;
    }

    public void requestSearchFocus() {
        // Refocuses the box only while results are shown.
        if (resultContainer != null && resultContainer.getParent() != null) {
            searchEdit.requestFocus();
        }
    }

    public final void performSearch(String keyword) {
        // The previous request is cancelled first so its reply cannot overwrite newer results.
        if (searchTask != null) {
            searchTask.cancel();
            searchTask = null;
        }

        // Null or empty text sends no request and just hides any results.
        if (StringUtils.isEmpty(keyword)) {
            hideResults();
            return;
        }

        searchTask = new HttpRequest();
        // The callback captures this call's keyword, which showResults compares with the box text.
        searchTask.setCallback((request, event, response) -> onSearchResult(keyword, request, event, response));
        // Decryption is turned off and the keyword is URI-encoded onto fallbackUrl, so "a b" is
        // sent as "a%20b".
        searchTask.setDecryptEnabled(false).get(ApiUrls.fallbackUrl + Uri.encode(keyword));
    }

    public static boolean hideResultsOf(SearchView searchView) {
        return searchView.hideResults();
    }

}
