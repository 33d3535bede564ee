package ru.obrotec.tsd

/** Returns a gateway only when both the server address and the protocol key are configured. */
object CloudRuntime {
    fun gatewayOrNull(state: CloudState): CloudGateway? {
        val serverBaseUrl = ""
        val appProtocolKey = ""
        if (serverBaseUrl.isEmpty() || appProtocolKey.isEmpty()) return null
        return CloudGateway(serverBaseUrl, appProtocolKey, state.deviceKey())
    }
}
