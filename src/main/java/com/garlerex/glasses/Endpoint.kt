package com.garlerex.glasses

import java.net.URL

/**
 * The address to call for [url]. With the system property `vista.endpoint` set (for example
 * `http://127.0.0.1:8080`, a local server standing in for the cloud hosts) the same path and query
 * go to that host instead; without it [url] is returned unchanged.
 */
fun endpoint(url: String): String =
    System.getProperty("vista.endpoint")?.let { it.trimEnd('/') + URL(url).file } ?: url
