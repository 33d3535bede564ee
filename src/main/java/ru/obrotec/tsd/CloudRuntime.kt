package ru.obrotec.tsd

/** Returns a gateway only when both the server address and the protocol key are configured. */
object CloudRuntime {
    fun gatewayOrNull(state: CloudState): CloudGateway? {
        val serverBaseUrl = BuildConfig.CLOUD_SERVER_BASE_URL
        val appProtocolKey = BuildConfig.CLOUD_APP_PROTOCOL_KEY
        if (serverBaseUrl.isEmpty() || appProtocolKey.isEmpty()) return null
        return CloudGateway(serverBaseUrl, appProtocolKey, state.deviceKey())
    }
}
