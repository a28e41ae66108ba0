/*
 * Prints, for each requested call, what BridgeFunctionsModule did. It matches a @ReactMethod by
 * name and fills each parameter by its type: a recording Promise or Callback, or else the text
 * after ':'. It then invokes the method and idles the main looper. Finally it prints one line with
 * the recorded replies, any return value and every activity started.
 */
package com.briledor.iamsober

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.briledor.iamsober.BridgeFunctions.BridgeFunctionsPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays React Native's part for BridgeFunctions: registers the package on a context with an
 * activity in front, then calls each `method` or `method:argument` of -Dcalls (split by ';').
 */
@RunWith(RobolectricTestRunner::class)
class ReactHostExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val context = BridgeReactContext(app)
        context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
        val module = BridgeFunctionsPackage().createNativeModules(context).single { it.name == "BridgeFunctions" }

        // A missing property gives no calls, and blank parts such as the one after a trailing ';'
        // are skipped. For example, "getBuildTypeSync;isPackageInstalled:com.briledor.iamsober"
        // makes two calls.
        for (call in System.getProperty("calls", "").split(';').filter { it.isNotBlank() }) {
            // The first method with the name wins, so overloads are not told apart.
            val method = module.javaClass.methods.find {
                it.name == call.substringBefore(':') && it.isAnnotationPresent(ReactMethod::class.java)
            }
            if (method == null) {
                println("$call -> no such method")
                continue
            }
            val recorder = Recorder()
            // Every parameter that is neither Promise nor Callback gets the same argument text, or
            // null when the call has no ':'.
            val args = method.parameterTypes.map {
                when (it) {
                    Promise::class.java -> recorder.promise
                    Callback::class.java -> recorder.callback
                    else -> if (':' in call) call.substringAfter(':') else null
                }
            }
            val returned = method.invoke(module, *args.toTypedArray())
            // Replies posted to the main looper are only recorded once it has run.
            shadowOf(Looper.getMainLooper()).idle()
            // generateSequence drains started activities until nextStartedActivity returns null,
            // so each call reports only what it started.
            val results = recorder.received + listOfNotNull(returned?.let { "returned $it" }) +
                generateSequence { shadowOf(app).nextStartedActivity }.map { started ->
                    val inner = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    // An intent with no EXTRA_INTENT is printed as started directly; otherwise it
                    // is shown as a chooser for its inner intent.
                    if (inner == null) "started ${started.action} ${started.dataString}"
                    else "started chooser for ${inner.action} ${inner.dataString}"
                }
            // For example, "getBuildTypeSync -> returned appstore".
            println("$call -> ${results.joinToString("; ")}")
        }
    }
}
