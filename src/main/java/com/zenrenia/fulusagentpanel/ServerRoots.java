package com.zenrenia.fulusagentpanel;

/**
 * The two roots that every server URL starts with, read when a URL is built. The JVM system
 * properties fulus.app.root and fulus.api.root point them elsewhere (a run or test uses a stand-in).
 */
public final class ServerRoots {

    private ServerRoots() {
    }

    public static String app() {
        return System.getProperty("fulus.app.root", "https://panel.example/App/");
    }

    public static String api() {
        return System.getProperty("fulus.api.root", "https://panel-api.example/Service/");
    }
}
