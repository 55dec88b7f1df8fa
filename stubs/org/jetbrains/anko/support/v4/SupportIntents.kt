/*
 * Stand-in for Anko's support-library helpers (org.jetbrains.anko.support.v4), which Maven
 * Central does not serve: starts an activity from a fragment.
 */
package org.jetbrains.anko.support.v4

import android.app.Activity
import androidx.fragment.app.Fragment
import org.jetbrains.anko.createIntent

inline fun <reified T : Activity> Fragment.startActivity(vararg params: Pair<String, Any?>) =
    startActivity(createIntent(requireActivity(), T::class.java, params))
