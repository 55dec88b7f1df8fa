/*
 * Drives the main screen's "mine" list under Robolectric: rows 0 to 3 are clicked in turn and the
 * screen each one opens is checked. The about screen's texts are read, the feedback screen is
 * submitted and must toast and finish, and two web pages are loaded. A third page is opened
 * through PrivacyActivity.start with 2. The field main holds the activity that clickRow reads, so
 * it is set before any click.
 */
package com.midevik.transmission.assistant;

import static com.midevik.transmission.assistant.StartTest.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.midevik.transmission.assistant.activity.AboutUsActivity;
import com.midevik.transmission.assistant.activity.FeedbackActivity;
import com.midevik.transmission.assistant.activity.MainActivity;
import com.midevik.transmission.assistant.activity.PrivacyActivity;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class MineTest {

    private MainActivity main;

    /**
     * Looks up the holder at the adapter position, so the row must already be bound; for an
     * unbound position findViewHolderForAdapterPosition returns null and the click throws
     * NullPointerException.
     */
    private void clickRow(int row) {
        RecyclerView rows = main.findViewById(R.id.recyclerMine);
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    /**
     * Reads the title from the QMUI top bar; a topBar view of another type makes the cast throw
     * ClassCastException.
     */
    private static String title(android.app.Activity screen) {
        return ((QMUITopBarLayout) screen.findViewById(R.id.topBar)).getTopBar().getTitle().toString();
    }

    /** Checks the page loaded, lets it finish and checks the page defines the functions called. */
    private static void assertPage(PrivacyActivity screen, String title, String asset) throws Exception {
        assertEquals(title, title(screen));
        WebView view = screen.findViewById(R.id.webView);
        ShadowWebView web = shadowOf(view);
        assertEquals("file:///android_asset/" + asset, web.getLastLoadedUrl());
        // The shadow WebView does not run the page, so the test fires onPageFinished itself; the
        // client's reaction is the setQQ call checked on the next line.
        web.getWebViewClient().onPageFinished(view, web.getLastLoadedUrl());
        assertEquals("setQQ('support@mail.example')", web.getLastEvaluatedJavascript());
        // Reads the very asset the WebView was pointed at; each function must appear as "function
        // name(" exactly, so other spacing or an arrow function fails the check.
        try (InputStream in = screen.getAssets().open(asset)) {
            String page = new String(in.readAllBytes(), "UTF-8");
            for (String function : new String[]{"setCompany", "textModify", "setQQ"}) {
                assertTrue(asset + " lacks " + function, page.contains("function " + function + "("));
            }
        }
    }

    @Test
    public void mineRowsOpenAboutFeedbackAndPages() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted work so the list has bound its rows before clickRow looks them up.
        ShadowLooper.idleMainLooper();

        clickRow(0);
        AboutUsActivity about = follow(main, AboutUsActivity.class);
        assertEquals("关于我们", title(about));
        assertEquals("传输助手", ((TextView) about.findViewById(R.id.tv_app_name)).getText().toString());
        assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());

        clickRow(1);
        FeedbackActivity feedback = follow(main, FeedbackActivity.class);
        // Submits with nothing typed; the thank-you toast must still appear and the screen must
        // finish.
        feedback.findViewById(R.id.tv_submit).performClick();
        assertEquals("谢谢您的宝贵意见~", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());

        clickRow(2);
        assertPage(follow(main, PrivacyActivity.class), "隐私政策", "privacy_policy.html");
        clickRow(3);
        assertPage(follow(main, PrivacyActivity.class), "用户协议", "user_agreement.html");
        // No row is clicked for this page; the static starter is called with 2 and must load
        // vip.html under its own title.
        PrivacyActivity.start(main, 2);
        assertPage(follow(main, PrivacyActivity.class), "购买须知", "vip.html");
    }
}
