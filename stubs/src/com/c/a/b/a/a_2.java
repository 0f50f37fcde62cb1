/*
 * Stand-in for the YouTube player API's availability check, com.c.a.b.a.a_2 (shortened names
 * kept, as the caller uses them). Written from the app's call only. The player API is not in this
 * build, so the answer is always that its service is missing.
 */
package com.c.a.b.a;

import android.content.Context;

public class a_2 {

    public static b_2 a(Context context) {
        return b_2.SERVICE_MISSING;
    }
}
