/*
 * Stand-in for QMUI's arch module (com.qmuiteam:arch), which Maven Central does not serve:
 * the base activity of the app's screens, a plain AppCompatActivity here.
 */
package com.qmuiteam.qmui.arch;

import androidx.appcompat.app.AppCompatActivity;

public class QMUIActivity extends AppCompatActivity {
}
