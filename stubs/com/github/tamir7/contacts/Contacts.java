// Stand-in for the Contacts library (com.github.tamir7.contacts), which no registry here serves: a small
// working replacement with only the members that Duplicat calls.
package com.github.tamir7.contacts;

import android.content.Context;

public final class Contacts {

    private static Context context;

    private Contacts() {
    }

    public static void initialize(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Query getQuery() {
        return new Query(context);
    }
}
