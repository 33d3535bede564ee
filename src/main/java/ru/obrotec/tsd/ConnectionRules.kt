package ru.obrotec.tsd

import java.net.URI

/** Validates an https service root and returns it normalized with a trailing '/'. */
object ConnectionRules {
    fun base(url: String): String {
        val uri = URI(url.trim())
        require(uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null && uri.query == null && uri.fragment == null)
        require(uri.rawPath == "" || uri.rawPath == "/")
        require(uri.port == -1 || uri.port in 1..65535)
        return uri.toASCIIString().trimEnd('/') + "/"
    }
}
