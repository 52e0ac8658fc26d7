/*
 * Checks GetTcpNetstat.getNetstat against a real loopback TCP connection. With push switched off
 * the test's own connection is expected to count as live. With push on and a push window spanning
 * the whole day, the expected result is only whether other connections already existed.
 * liveNonLoopbackConnections finds those beforehand by parsing /proc/net/tcp with the same rule.
 */
package com.lenovo.leos.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Host;

/**
 * Reads the real /proc/net/tcp: the test opens one IPv4 connection whose remote end is 127.0.0.2 (the
 * accepting side sees 127.0.0.1, which is not counted).
 */
@RunWith(RobolectricTestRunner.class)
public class GetTcpNetstatTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void oneLiveConnectionCountsUnlessItIsThePushSocketInsideThePushWindow() throws Exception {
        Host.setUp(app);
        // Counted before the test opens its sockets, so only other connections are seen; one
        // opening or closing elsewhere before getNetstat runs can change the outcome.
        boolean others = liveNonLoopbackConnections() > 0;
        String now = GetTcpNetstat.getDate();
        // The window runs from 00:00 to 23:59, and the test is skipped in exactly those minutes,
        // where the current time would sit on an edge of the window.
        Assume.assumeFalse(now.equals("00:00") || now.equals("23:59"));
        PsPushConfData.setValue(app, "PushService", "PushStartTime", "00:00");
        PsPushConfData.setValue(app, "PushService", "PushStopTime", "23:59");
        // The interval is set to 0 and push starts off; later only PushOnoff changes.
        PsPushConfData.setValue(app, "PushService", "PushInternalTime", "0");
        PsPushConfData.setValue(app, "PushService", "PushOnoff", "0");
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.INET)) {
            server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), 0));
            try (SocketChannel client = SocketChannel.open(StandardProtocolFamily.INET)) {
                client.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
                client.connect(server.getLocalAddress());
                try (SocketChannel accepted = server.accept()) {
                    // The accepted channel stays open while getNetstat reads the table, so the
                    // connection is established on both sides.
                    assertTrue(GetTcpNetstat.getNetstat(app));
                    PsPushConfData.setValue(app, "PushService", "PushOnoff", "1");
                    assertEquals(others, GetTcpNetstat.getNetstat(app));
                }
            }
        }
    }

    /** Other processes' live connections to a remote end other than 127.0.0.1, as the code counts them. */
    private static long liveNonLoopbackConnections() throws Exception {
        return java.nio.file.Files.readAllLines(java.nio.file.Paths.get("/proc/net/tcp")).stream().skip(1)
                .filter(l -> l.substring(34, 36).equals("01") && !l.substring(20, 28).equals("0100007F")).count();
    }
}
