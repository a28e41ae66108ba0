/*
 * Robolectric tests that call BridgeFunctionsModule the way React Native would and check what it
 * hands back to JS. Each test builds a fresh context, resumes it with a live activity, and takes
 * the single module from the package. A Recorder's promise and callback turn each reply into a
 * string. Replies posted to the main looper only appear after received() idles it. Activities the
 * module starts are read back from the shadow application, with any chooser unwrapped to its inner
 * intent.
 */
package com.briledor.iamsober

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.briledor.iamsober.BridgeFunctions.BridgeFunctionsModule
import com.briledor.iamsober.BridgeFunctions.BridgeFunctionsPackage
import com.facebook.react.bridge.BridgeReactContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class BridgeFunctionsModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val context = BridgeReactContext(app).apply {
        // Resuming the host gives the context a foreground activity, which the tests that open
        // settings or the store depend on.
        onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
    }
    private val modules = BridgeFunctionsPackage().createNativeModules(context)
    /**
     * single() fails setup if the package ever returns no modules or more than one.
     */
    private val module = modules.single() as BridgeFunctionsModule
    private val recorder = Recorder()
    /**
     * The tests expect the device id in this no-backup file and in the preference below, and read
     * both directly.
     */
    private val idFile = File(app.noBackupFilesDir, "device-uuid.txt")
    private val prefs = app.getSharedPreferences("ias-shared-prefs", Context.MODE_PRIVATE)

    private fun received(): List<String> {
        // Promise and callback replies are posted to the main looper, so without idling it the
        // list would still be empty.
        shadowOf(Looper.getMainLooper()).idle()
        return recorder.received
    }

    private fun startedIntent(): Intent {
        val started = shadowOf(app).nextStartedActivity
        // A chooser carries its target in EXTRA_INTENT. The `!!` fails the test if a chooser
        // arrives without one.
        return if (started.action == Intent.ACTION_CHOOSER) started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!! else started
    }

    @Test
    fun packageRegistersTheModuleUnderItsName() {
        assertEquals(listOf("BridgeFunctions"), modules.map { it.name })
    }

    @Test
    fun newInstallGetsOneRandomIdThatIsKept() {
        val id = module.getUniqueIdSync()
        assertEquals(id, module.getUniqueIdSync())
        assertEquals(id, idFile.readText())
        // The same id must be kept in both stores, and a second call must return it unchanged.
        assertEquals(id, prefs.getString("device-uuid", null))
    }

    @Test
    fun savedFileIsReturnedAsItIs() {
        idFile.writeText("saved-id")
        assertEquals("saved-id", module.getUniqueIdSync())
    }

    @Test
    fun idInPrefsIsReplacedByANewOne() {
        // commit() writes synchronously, so the value is in place before the module reads it.
        prefs.edit().putString("device-uuid", "old-id").commit()
        val id = module.getUniqueIdSync()
        // An id found only in the preferences, with no file, is expected to be discarded rather
        // than reused.
        assertNotEquals("old-id", id)
        assertEquals(id, prefs.getString("device-uuid", null))
        assertEquals(id, idFile.readText())
    }

    @Test
    fun updatedInstallAndErrorsUseAndroidId() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-id")
        // A nonzero lastUpdateTime makes the install look updated, and then ANDROID_ID is expected
        // instead of a random id.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).lastUpdateTime = 1
        assertEquals("android-id", module.getUniqueIdSync())
        assertEquals("android-id", idFile.readText())

        idFile.delete()
        // A directory in place of the file makes reading and writing it fail, yet the id must
        // still come out as ANDROID_ID.
        idFile.mkdir()
        assertEquals("android-id", module.getUniqueIdSync())
    }

    @Test
    fun buildTypeIsAppstore() {
        assertEquals("appstore", module.getBuildTypeSync())
    }

    @Test
    fun onlyAnInstalledPackageCallsBackTrue() {
        module.isPackageInstalled("com.briledor.iamsober", recorder.callback)
        module.isPackageInstalled("com.example.absent", recorder.callback)
        // A null package name must call back false instead of throwing.
        module.isPackageInstalled(null, recorder.callback)
        assertEquals(listOf("callback(true)", "callback(false)", "callback(false)"), received())
    }

    @Test
    fun openSettingsStartsAChooserForTheAppDetails() {
        module.openSettings(recorder.promise)
        val intent = startedIntent()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:com.briledor.iamsober", intent.dataString)
    }

    @Test
    fun openLanguageSettingsStartsAChooserForLocales() {
        module.openLanguageSettings(recorder.promise)
        assertEquals(Settings.ACTION_LOCALE_SETTINGS, startedIntent().action)
    }

    @Test
    fun launchMarketOpensTheStorePage() {
        module.launchMarket(recorder.promise)
        assertEquals("market://details?id=com.briledor.iamsober", startedIntent().dataString)
        assertEquals(listOf("resolve(true)"), received())
    }

    @Test
    fun launchMarketRejectsWhenNothingOpensIt() {
        // With checkActivities on, starting an intent that no activity resolves throws, which is
        // the failure path the module turns into a rejection.
        shadowOf(app).checkActivities(true)
        module.launchMarket(recorder.promise)
        assertEquals(listOf("reject(E_LAUNCH_MARKET, Couldn't launch market)"), received())
    }

    @Test
    fun integrityResolvesTheTokenForTheNonce() {
        module.playIntegrityRequestVerdict("nonce-of-the-server", recorder.promise)
        // The token is the text inside "resolve(...)".
        val token = received().single().removePrefix("resolve(").removeSuffix(")")
        // The decoded token must read package, cloud project number and nonce joined by '|', so
        // the module has to pass the nonce through unchanged.
        assertEquals("com.briledor.iamsober|143221281384|nonce-of-the-server", String(Base64.getUrlDecoder().decode(token)))
    }

    @Test
    fun integrityRejectsWithTheApiExceptionStatus() {
        // "short" has 5 characters, below the 16 that IntegrityManager requires, so the task fails
        // with status code -10. The status text then fills both the code and the message of the
        // rejection.
        module.playIntegrityRequestVerdict("short", recorder.promise)
        val status = "Status{statusCode=unknown status code: -10, resolution=null}"
        assertEquals(listOf("reject($status, $status)"), received())
    }

    @Test
    fun detectLanguageResolvesTheCodeOfTheText() {
        module.detectLanguage("Ceci est une phrase écrite en français pour le détecteur de langue.", recorder.promise)
        assertEquals(listOf("resolve(fr)"), received())
    }

    @Test
    fun detectLanguageRejectsTextWithNoLanguage() {
        module.detectLanguage("1234 5678 !!!", recorder.promise)
        // Digits and punctuation yield "und" from the identifier, and the module is expected to
        // reject with "unknown".
        assertEquals(listOf("reject(unknown, unknown)"), received())
    }
}
