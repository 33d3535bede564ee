package ru.obrotec.tsd;

/** Values the build fills from its settings; empty unless the build is given them. */
public final class BuildConfig {
    public static final String CLOUD_SERVER_BASE_URL = "${cloud.serverBaseUrl}";
    public static final String CLOUD_APP_PROTOCOL_KEY = "${cloud.appProtocolKey}";

    private BuildConfig() {
    }
}
