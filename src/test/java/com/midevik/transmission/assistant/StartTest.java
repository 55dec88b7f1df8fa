/*
 * Robolectric tests of the first-run consent flow on StartActivity. follow() pops the intent an
 * activity last started, checks its target class and builds that activity to resumed state, so a
 * test can walk from StartActivity to LauncherActivity to MainActivity. Consent must outlive the
 * activity that asked: after agreeing, a new StartActivity shows no dialog and moves on at once;
 * after disagreeing, nothing is started and a later start shows a fresh dialog.
 */
package com.midevik.transmission.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.midevik.transmission.assistant.activity.LauncherActivity;
import com.midevik.transmission.assistant.activity.MainActivity;
import com.midevik.transmission.assistant.activity.PrivacyActivity;
import com.midevik.transmission.assistant.activity.StartActivity;
import com.qmuiteam.qmui.widget.tab.QMUITabSegment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Starts the activity the given one opened last, as Android would. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the oldest recorded intent, so each call consumes one
        // started activity.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, next);
        // Only the component's class name is compared, since that is all the intent carries about
        // its target.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    @Test
    public void firstStartAsksConsentThenReachesMainWithTwoTabs() {
        // On a fresh run the resumed start screen must have shown the consent dialog that the next
        // line fetches.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        consent.findViewById(R.id.btn_privacy_agree).performClick();
        assertTrue(start.isFinishing());

        LauncherActivity launcher = follow(start, LauncherActivity.class);
        // Runs main-looper tasks due within one second, so a launch the launcher posts with a
        // delay is recorded before follow looks for it.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        MainActivity main = follow(launcher, MainActivity.class);
        QMUITabSegment tabs = main.findViewById(R.id.tabSegment);
        assertEquals(2, tabs.getTabCount());
        assertEquals("首页", tabs.getTab(0).getText().toString());
        assertEquals("我的", tabs.getTab(1).getText().toString());
        assertNotNull(main.findViewById(R.id.sendButton));

        // Consent is kept: a later start goes straight on without a new dialog.
        StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The newest dialog is still the first one, which shows that the second start opened no
        // dialog of its own.
        assertSame(consent, ShadowDialog.getLatestDialog());
        assertTrue(again.isFinishing());
        follow(again, LauncherActivity.class);
    }

    @Test
    public void consentLinksOpenBothPagesAndDisagreeOnlyFinishes() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Dialog consent = ShadowDialog.getLatestDialog();
        TextView content = consent.findViewById(R.id.tv_privacy_content);
        Spanned text = (Spanned) content.getText();
        String[] titles = {"《隐私政策》", "《用户协议》"};
        // Index 0 is the first title and 1 the second; each link must open PrivacyActivity with
        // that index as its type extra.
        for (int type = 0; type < 2; type++) {
            int at = text.toString().indexOf(titles[type]);
            // Calls the clickable span covering the title's first character directly, as a tap on
            // that link would.
            text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(content);
            Intent page = shadowOf(start).getNextStartedActivity();
            assertEquals(PrivacyActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(type, page.getIntExtra("type", -1));
        }
        consent.findViewById(R.id.btn_privacy_disagree).performClick();
        assertFalse(consent.isShowing());
        assertTrue(start.isFinishing());
        // The two PrivacyActivity intents were already consumed in the loop, so null here means
        // disagreeing started nothing further.
        assertNull(shadowOf(start).getNextStartedActivity());
        // Not agreed: the next start asks again.
        Robolectric.buildActivity(StartActivity.class).setup();
        assertNotSame(consent, ShadowDialog.getLatestDialog());
    }
}
