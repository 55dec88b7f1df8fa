/*
 * Shows a privacy dialog until the user agrees, with the policy and agreement titles in its text
 * made clickable to open PrivacyActivity. Agreeing stores a flag in private preferences so later
 * calls return false at once; disagreeing stores nothing, so the dialog comes back on the next
 * call. Either button dismisses the dialog before calling the listener.
 */
package com.midevik.transmission.assistant.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.midevik.transmission.assistant.R;
import com.midevik.transmission.assistant.ViewIds;
import com.midevik.transmission.assistant.activity.PrivacyActivity;

/**
 * 首次启动的隐私政策弹窗
 */
public class PrivacyDialog {

    private static final String PREFERENCES = "privacy";

    private static final String AGREED = "agreed";

    /**
     * Shows the dialog unless the user agreed before.
     *
     * @return true when the dialog is shown and the listener decides what follows
     */
    public static boolean showPrivacy(Activity activity, OnClickBottomListener listener) {
        SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences.getBoolean(AGREED, false)) {
            return false;
        }
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_privacy);
        // Not cancelable, so back or an outside touch cannot close it; one of the two buttons must
        // be pressed.
        dialog.setCancelable(false);
        TextView content = dialog.findViewById(ViewIds.tv_privacy_content);
        String text = activity.getString(R.string.privacy_content);
        SpannableString spannable = new SpannableString(text);
        // Type 0 marks the privacy policy title and 1 the user agreement; PrivacyActivity.start
        // receives it on click.
        link(activity, spannable, text, "《隐私政策》", 0);
        link(activity, spannable, text, "《用户协议》", 1);
        content.setText(spannable);
        // Without LinkMovementMethod the TextView would not pass taps to the clickable spans.
        content.setMovementMethod(LinkMovementMethod.getInstance());
        dialog.findViewById(ViewIds.btn_privacy_agree).setOnClickListener(v -> {
            preferences.edit().putBoolean(AGREED, true).apply();
            dialog.dismiss();
            listener.onPositiveClick();
        });
        dialog.findViewById(ViewIds.btn_privacy_disagree).setOnClickListener(v -> {
            dialog.dismiss();
            listener.onNegtiveClick();
        });
        dialog.show();
        return true;
    }

    private static void link(Activity activity, SpannableString spannable, String text, String title, int type) {
        // The span covers the first occurrence of title in text.
        int start = text.indexOf(title);
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                PrivacyActivity.start(activity, type);
            }
        }, start, start + title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public interface OnClickBottomListener {
        void onPositiveClick();

        void onNegtiveClick();
    }
}
