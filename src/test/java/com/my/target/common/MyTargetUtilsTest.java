/*
 * Robolectric tests for MyTargetUtils: collectInfo must report the build model and the package
 * name, and sendStat must still deliver a request after an earlier one to an unreachable address
 * fails. A local HTTP server records each request it receives as its method and URI.
 */
package com.my.target.common;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Build;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MyTargetUtilsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void collectInfoReturnsModelAndPackage() {
        Map<String, String> info = MyTargetUtils.collectInfo(activity);
        assertEquals(Build.MODEL, info.get("model"));
        assertEquals(activity.getPackageName(), info.get("app"));
    }

    @Test
    public void sendStatReachesServerAfterAFailedOne() throws Exception {
        BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // Status 204 with length -1 answers with no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            // Port 1 on loopback is expected to have no listener, so this send fails first.
            MyTargetUtils.sendStat("http://127.0.0.1:1/unreachable", activity);
            MyTargetUtils.sendStat("http://127.0.0.1:" + server.getAddress().getPort() + "/s?e=1", activity);
            // poll returns null after 20 seconds, so a lost request fails the assertion instead of
            // hanging the test.
            assertEquals("GET /s?e=1", requests.poll(20, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }
}
