/*
 * Robolectric tests open the Circle tab and tap one of its "more" buttons. They hand the catalog
 * screen the fixed CATALOG answer through onSuccess, with no network call, then read the rows of
 * its class, app and hot lists. Other tests check the tips screen an app row opens and how
 * fillGrid splits items into rows. The last test checks that Glide's generated module holds the
 * app's GlideModel and that images are fetched with an OkHttp user agent.
 */
package com.drarobex.main;

import static com.drarobex.main.WebTestSupport.await;
import static com.drarobex.main.WebTestSupport.next;
import static com.drarobex.main.WebTestSupport.row;
import static com.drarobex.main.WebTestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.abilvcha.main.R;
import com.drarobex.main.activity.DrarobexCircleAPPActivity;
import com.drarobex.main.activity.DrarobexTipsActivity;
import com.drarobex.main.activity.MainActivity;
import com.drarobex.main.fragment.CircleFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;

import unnamed.CircleItem;
import com.bumptech.glide.Glide;
import unnamed.StringUtils;

/** The Circle tab's catalog and tips screens, its grids, and the images Glide loads for them. */
@RunWith(RobolectricTestRunner.class)
public class CircleCatalogTest {
    // A catalog answer as the request hands it on: two classes with their apps, and the hot list.
    private static final String CATALOG = "{\"classes\":["
            + "{\"id\":5,\"name\":\"Tools\",\"apps\":[{\"id\":42,\"title\":\"Notes\",\"url\":\"https://example.com/n\",\"count\":3},"
            + "{\"id\":43,\"title\":\"Maps\",\"url\":\"https://example.com/m\"}]},"
            + "{\"id\":6,\"name\":\"Games\",\"apps\":[{\"id\":44,\"title\":\"Chess\",\"url\":\"https://example.com/c\",\"app\":true}]}],"
            + "\"hot\":[{\"id\":44,\"title\":\"Chess\",\"url\":\"https://example.com/c\"}]}";

    /**
     * moreId picks the button, and so which list the screen shows. The catalog answer is delivered
     * as a finished request would deliver it.
     */
    private static DrarobexCircleAPPActivity openCatalog(MainActivity main, int moreId) throws Exception {
        main.findViewById(R.id.loop_button_group).performClick();
        // Cleared because the tab switch just before counts as a click too.
        StringUtils.lastClickTime = 0;
        main.circleFragment.getView().findViewById(moreId).performClick();
        DrarobexCircleAPPActivity catalog = next(main, DrarobexCircleAPPActivity.class);
        catalog.onSuccess(new JSONObject(CATALOG));
        // Runs the main looper so the list updates from onSuccess are bound before rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        return catalog;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void moreOpensTheCatalogWithItsLists() throws Exception {
        MainActivity main = startMain();
        DrarobexCircleAPPActivity classes = openCatalog(main, R.id.circle_app_class_more);
        // Opened from the class button, the hot list is hidden. The class list holds Tools and
        // Games, and the app list shows Tools' two apps.
        assertEquals(View.GONE, classes.hotList.getVisibility());
        assertEquals(2, classes.classList.getAdapter().getItemCount());
        assertEquals("Games", text(row(classes.classList, 1), R.id.circle_app_class_name));
        assertEquals("Maps", text(row(classes.appList, 1), R.id.circle_app_title));

        // Choosing Games swaps in its single app, Chess, which CATALOG marks "app": true.
        row(classes.classList, 1).performClick();
        assertEquals(1, classes.appList.getAdapter().getItemCount());
        assertEquals("Chess", text(row(classes.appList, 0), R.id.circle_app_title));
        // the row showed a site before; tapping it now as an app row opens nothing
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        StringUtils.lastClickTime = 0;
        row(classes.appList, 0).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The hot button opens the same screen with the hot list shown.
        DrarobexCircleAPPActivity hot = openCatalog(main, R.id.circle_app_hot_more);
        assertEquals(View.VISIBLE, hot.hotList.getVisibility());
        assertEquals("Chess", text(row(hot.hotList, 0), R.id.circle_app_hot_title));
    }

    @Test
    public void anItemsTipsButtonOpensTheTipsScreen() throws Exception {
        DrarobexCircleAPPActivity catalog = openCatalog(startMain(), R.id.circle_app_class_more);
        View notes = row(catalog.appList, 0);
        // Maps has no count in CATALOG and its tips button is hidden. Notes, with count 3, shows
        // one.
        assertEquals(View.GONE, row(catalog.appList, 1).findViewById(R.id.circle_app_tips).getVisibility());
        StringUtils.lastClickTime = 0;
        notes.findViewById(R.id.circle_app_tips).performClick();
        DrarobexTipsActivity tips = next(catalog, DrarobexTipsActivity.class);
        // id and count travel under one blank key, so the screen shows the count sent last
        assertEquals("3", text(tips.getWindow().getDecorView(), R.id.tips_activity_content));
    }

    @Test
    public void gridRowsHoldFiveCellsEach() {
        MainActivity main = startMain();
        ArrayList<CircleItem> items = new ArrayList<>();
        // Twelve items at five cells per row give rows of 5, 5 and 2. The second argument of
        // fillGrid is the cells per row.
        for (int i = 0; i < 12; i++) items.add(new CircleItem("app" + i, "", ""));
        LinearLayout grid = new LinearLayout(main);
        ((CircleFragment) main.circleFragment).fillGrid(grid, 5, items, v -> { });
        assertEquals(3, grid.getChildCount());
        int[] sizes = {5, 5, 2};
        for (int i = 0; i < 3; i++) assertEquals(sizes[i], ((LinearLayout) grid.getChildAt(i)).getChildCount());
    }

    @Test
    public void imageRequestsGoThroughTheAppsGlideModule() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // the module class Glide's annotation processor generated, which Glide looks up by name
        Constructor<?> impl = Class.forName("com.bumptech.glide.GeneratedAppGlideModuleImpl").getDeclaredConstructor(Context.class);
        // setAccessible lets the test call the constructor even if it is not public.
        impl.setAccessible(true);
        Object generated = impl.newInstance(app);
        Field module = generated.getClass().getDeclaredField("appGlideModule");
        module.setAccessible(true);
        // The generated class keeps the app's own module in its appGlideModule field.
        assertTrue(module.get(generated) instanceof GlideModel);

        try (StandInServer server = new StandInServer(new byte[64])) {
            // submit() loads in the background, so the test waits until the server has recorded a
            // request.
            Glide.with(app).asFile().load(server.url("/icon.png")).submit();
            await(() -> !server.agents.isEmpty());
            // OkHttp's default user agent begins with okhttp/, so this shows the fetch went
            // through OkHttp.
            assertTrue(server.agents.get(0), server.agents.get(0).startsWith("okhttp/"));
        }
    }
}
