package com.taldarel;

/**
 * Settings filled by the build. Each address keeps the value the app uses on a real device; the
 * build (tests and the README's start command) points it at the stand-ins in stubs/ through the
 * system property named beside it.
 */
public final class BuildConfig {
    public static final int CUSTTRAINERAPPID = Integer.parseInt(setting("ptd.custTrainerAppId", "1"));
    public static final String APP_SERVER_URL = setting("ptd.appServerUrl", "https://app-server.example/app_server_android.php");
    public static final String EXERCISE_VIDEOS_URL = setting("ptd.exerciseVideosUrl", "http://exercise-videos.example/");
    public static final String CUSTOM_VIDEOS_URL = setting("ptd.customVideosUrl", "http://custom-videos.example/");
    public static final String EXVIDEOS_URL = setting("ptd.exvideosUrl", "http://exvideos.fitapp.example/");
    public static final String CUSTEX_URL = setting("ptd.custexUrl", "http://custex.fitapp.example/");
    public static final String REALTIME_HOST = setting("ptd.realtimeHost", "realtime.ably.io");
    public static final int REALTIME_PORT = Integer.parseInt(setting("ptd.realtimePort", "443"));
    public static final boolean REALTIME_TLS = Boolean.parseBoolean(setting("ptd.realtimeTls", "true"));
    public static final String REALTIME_KEY = setting("ptd.realtimeKey", "");

    private BuildConfig() {
    }

    private static String setting(String name, String deviceValue) {
        return System.getProperty(name, deviceValue);
    }
}
