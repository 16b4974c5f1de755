package stubs;

import stubs.appserver.AppServer;
import stubs.relay.RealtimeRelay;

import java.io.File;

/**
 * Runs the stand-ins for the app's outside services until killed: the app server with its media
 * (stands in for app_server_android.php and the video, thumbnail and attachment hosts) on
 * 127.0.0.1:18080, state in target/stub-state, and the realtime relay (stands in for Ably) on
 * 127.0.0.1:18081.
 */
public class StartStandIns {

    public static void main(String[] args) throws Exception {
        AppServer.start(18080, new File("target/stub-state"));
        RealtimeRelay.start(18081);
        System.out.println("Stand-ins running: app server 127.0.0.1:18080, realtime relay 127.0.0.1:18081");
        Thread.currentThread().join();
    }
}
