/*
 * Stand-in for LitePal (org.litepal), which Maven Central does not serve: keeps the application
 * context its database calls would use. The app makes no database call.
 */
package org.litepal;

import android.content.Context;

public final class LitePal {
    private static Context context;

    public static void initialize(Context applicationContext) {
        context = applicationContext.getApplicationContext();
    }
}
