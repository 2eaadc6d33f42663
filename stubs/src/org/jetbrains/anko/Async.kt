// Stand-in for Anko's doAsync/uiThread (org.jetbrains.anko): doAsync runs its block on a background thread
// (exceptions are caught and logged); uiThread runs its block on the main Looper with the receiver, if the
// receiver is still alive (it is held through a weak reference).
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

class AnkoAsyncContext<T> internal constructor(internal val weakRef: WeakReference<T>)

private val executor = Executors.newCachedThreadPool { r -> Thread(r, "doAsync").apply { isDaemon = true } }

fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit) {
    val context = AnkoAsyncContext(WeakReference(this))
    executor.execute {
        try {
            context.task()
        } catch (e: Exception) {
            Log.e("doAsync", "background task failed", e)
        }
    }
}

fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit) {
    val receiver = weakRef.get() ?: return
    if (Looper.myLooper() == Looper.getMainLooper()) f(receiver)
    else Handler(Looper.getMainLooper()).post { f(receiver) }
}
