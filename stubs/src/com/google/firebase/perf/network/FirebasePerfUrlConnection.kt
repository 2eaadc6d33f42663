// Stand-in for Firebase Performance's URL instrumentation (a Google-hosted service, not rebuilt here):
// connections and streams are passed through unmeasured.
package com.google.firebase.perf.network

import java.io.InputStream
import java.net.URL
import java.net.URLConnection

object FirebasePerfUrlConnection {
    @JvmStatic
    fun instrument(connection: URLConnection): URLConnection = connection

    @JvmStatic
    fun openStream(url: URL): InputStream = url.openStream()
}
