package com.zenrenia.fulusagentpanel;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The two roots that every server URL starts with, read when a URL is built. The JVM system
 * properties fulus.app.root and fulus.api.root point them elsewhere (a run or test uses a stand-in).
 * Every call to the server goes through one request queue, so its threads are started once.
 */
public final class ServerRoots {

    private static RequestQueue queue;

    private ServerRoots() {
    }

    public static String app() {
        return System.getProperty("fulus.app.root", "https://panel.example/App/");
    }

    public static String api() {
        return System.getProperty("fulus.api.root", "https://panel-api.example/Service/");
    }

    public static synchronized RequestQueue queue(Context context) {
        if (queue == null) queue = Volley.newRequestQueue(context.getApplicationContext());
        return queue;
    }
}
