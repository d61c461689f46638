package com.norlevan.client;

import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;

import memberserver.MemberServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: MainActivity under Robolectric, with the member server stand-in on
 * 127.0.0.1 as its server. Not one of the tests; run on demand with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        MemberServer server = new MemberServer();
        try {
            Page page = new Page(server.address());
            String html = new String(MainActivityTest.fetch(page, Page.PAGE).getData().readAllBytes(),
                    StandardCharsets.UTF_8);
            System.out.println("loaded: " + shadowOf(page.view).getLastLoadedUrl());
            System.out.println("title: " + html.replaceAll("(?s).*<title>(.*)</title>.*", "$1"));
            System.out.println("bootstrap: " + page.call("bootstrap", "{}"));
        } finally { server.stop(); }
    }
}
