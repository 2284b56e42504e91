package com.evterio.comm.data.remote

/**
 * The one setting that points every outside URL the code names (the backend, the calls project,
 * the TURN call, the OAuth probe, the weather services) at another server: the JVM system property
 * `comm.endpoint`, e.g. `http://127.0.0.1:54321`. Unset, each URL stays as written; set,
 * `https://host/path` becomes `<setting>/host/path`, so one server tells the services apart by the
 * first path segment.
 */
object Endpoint {
    private val base: String?
        get() = System.getProperty("comm.endpoint")?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }

    fun of(url: String): String = base?.let { "$it/${url.substringAfter("://")}" } ?: url

    /** The URL as the code wrote it, for checks that judge the configured project, not the server. */
    fun original(url: String): String =
        base?.takeIf { url.startsWith("$it/") }?.let { "https://${url.removePrefix("$it/")}" } ?: url
}
