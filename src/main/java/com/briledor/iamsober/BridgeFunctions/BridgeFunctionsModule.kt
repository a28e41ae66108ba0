/*
 * Exposes native Android helpers to the React Native JavaScript side under the name returned by
 * getName. getUniqueIdSync handles the device identifier. It checks a file in the no-backup
 * directory first, then a SharedPreferences entry, then the package install and update times. Each
 * time it needs a new identifier, it calls saveNewDeviceUuid, which writes the value to both the
 * preference and the file. Each remaining method wraps one platform call (package lookup, settings
 * or store intents, a Play Integrity token request, ML Kit language identification) and reports
 * back through a callback or promise.
 */
package com.briledor.iamsober.BridgeFunctions

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.core.content.edit
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import com.google.android.play.core.integrity.IntegrityTokenResponse
import com.google.mlkit.nl.languageid.LanguageIdentification
import java.io.File
import java.util.UUID

class BridgeFunctionsModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript looks this module up by this exact string, so renaming it breaks every caller on
     * that side.
     */
    override fun getName(): String {
        return "BridgeFunctions"
    }

    private val baseContext: ReactApplicationContext = reactApplicationContext

    /**
     * Obtiene el UUID del dispositivo de forma robusta.
     *
     * - Primero intenta leer un archivo en noBackupFilesDir (persistente entre updates
     *   y excluido de los backups de la app).
     * - Si no existe, mira en SharedPreferences (key "device-uuid"); si hay un valor,
     *   genera un UUID nuevo y lo guarda.
     * - Si tampoco existe, verifica si la app fue actualizada o es una instalación nueva.
     *   - Si es nueva instalación, genera un UUID nuevo y lo guarda.
     *   - Si fue actualizada, usa Settings.Secure.ANDROID_ID y lo guarda.
     */
    @SuppressLint("HardwareIds")
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun getUniqueIdSync(): String {
        // Any exception inside this block lands in the catch, for example an unreadable file or a
        // failed write. The catch returns the raw ANDROID_ID without storing it, so the next call
        // runs the whole sequence again.
        try {
            // 1. Intentar leer desde archivo persistente
            val file = File(reactContext.noBackupFilesDir, DEVICE_UUID_FILE)
            if (file.exists()) {
                val uuid = file.readText()
                // A file holding only whitespace counts as absent, and the method moves on to the
                // preference check.
                if (uuid.isNotBlank()) {
                    Log.d(E_DEVICE_UUID, "cached device id: uuid=$uuid")
                    return uuid
                }
            }

            // 2. Verificar si existe en SharedPreferences
            val sharedPreferences = reactContext.getSharedPreferences(
                SHARED_PREFS_IAS_FILE, Context.MODE_PRIVATE
            )
            val sharedPrefsUuidValue = sharedPreferences.getString(SHARED_PREFS_UUID_KEY, null)
            // Reaching here means the file was missing or blank while the preference holds a
            // value. That stored value is only logged, and a fresh random UUID overwrites it in
            // both stores.
            if (!sharedPrefsUuidValue.isNullOrBlank()) {
                val newUuid = saveNewDeviceUuid(
                    DeviceUuidType.UUID,
                    file,
                    sharedPreferences
                )

                Log.d(E_DEVICE_UUID, "re-gen device id: uuid=$newUuid, sharedPrefsUuidValue=$sharedPrefsUuidValue ")
                return newUuid
            }

            // 3. Verificar si la app fue actualizada o es instalación nueva
            val pm = reactContext.packageManager
            val packageInfo = pm.getPackageInfo(reactContext.packageName, 0)

            // The two timestamps match only until the first update. With firstInstallTime 1000 and
            // lastUpdateTime 1000 a random UUID is chosen; with 1000 and 5000 ANDROID_ID is
            // chosen.
            val isNewInstall = packageInfo.firstInstallTime == packageInfo.lastUpdateTime

            if (isNewInstall) {
                // Instalación nueva: generamos un UUID nuevo y lo guardamos
                val newUuid = saveNewDeviceUuid(
                    DeviceUuidType.UUID,
                    file,
                    sharedPreferences
                )

                Log.d(E_DEVICE_UUID, "new device id: uuid=$newUuid")
                return newUuid
            } else {
                // Fue una actualización: usamos el ANDROID_ID como uuid y lo guardamos
                val newUuid = saveNewDeviceUuid(
                    DeviceUuidType.AndroidID,
                    file,
                    sharedPreferences
                )

                Log.d(E_DEVICE_UUID, "default secure android id: uuid=$newUuid")
                return newUuid
            }
        } catch (e: Exception) {
            // 4. Si hay error, usamos el ID de Android como último recurso
            Log.e(E_DEVICE_UUID, "unexpected error: msg=${e.message}", e)
            return Settings.Secure.getString(reactApplicationContext.contentResolver, Settings.Secure.ANDROID_ID)
        }
    }

    /**
     * The preference is written before the file. If the file write throws, the preference already
     * holds the new value, and the exception reaches the catch in getUniqueIdSync.
     */
    fun saveNewDeviceUuid(
        type: DeviceUuidType,
        file: File,
        prefs: SharedPreferences
    ): String {
        // The UUID branch yields a random 36-character string. The AndroidID branch reads the
        // platform's secure setting.
        val newUuid = when (type) {
            DeviceUuidType.UUID -> UUID.randomUUID().toString()
            DeviceUuidType.AndroidID -> Settings.Secure.getString(reactApplicationContext.contentResolver, Settings.Secure.ANDROID_ID)
        }

        // Guardar en SharedPreferences
        prefs.edit { putString(SHARED_PREFS_UUID_KEY, newUuid) }
        // Guardar en archivo persistente
        file.writeText(newUuid!!)

        return newUuid
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun getBuildTypeSync(): String {
        // Returns a fixed value; no build configuration is consulted.
        return "appstore"
    }

    @ReactMethod
    fun isPackageInstalled(packageName: String?, callback: Callback) {
        val packageManager = reactContext.packageManager
        try {
            // getPackageInfo throws NameNotFoundException for an unknown package. A null name
            // fails the non-null assertion. Both cases end in the catch and report false.
            packageManager.getPackageInfo(packageName!!, PackageManager.GET_ACTIVITIES)
            callback.invoke(true) // Resuelve el callback con true si el paquete está instalado
        } catch (e: Exception) {
            callback.invoke(false) // Resuelve el callback con false si ocurre un error
        }
    }

    @ReactMethod
    fun openSettings(promise: Promise?) {
        try {
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.fromParts("package", reactContext.packageName, null)
            // The chooser titled Settings lets the system offer a picker when several apps handle
            // the action.
            val goToSettingsIntent = Intent.createChooser(intent, "Settings")
            // The current activity is used when one exists; otherwise the activity is started from
            // the application context.
            getCurrentActivity()?.startActivity(goToSettingsIntent) ?: reactContext.startActivity(
                goToSettingsIntent
            )
        } catch (error: Exception) {
            Log.d(E_OPEN_SETTINGS, "Couldn't open settings")
        }
    }

    @ReactMethod
    fun openLanguageSettings(promise: Promise?) {
        try {
            val intent = Intent()
            intent.action = Settings.ACTION_LOCALE_SETTINGS
            val goToSettingsIntent = Intent.createChooser(intent, "Settings")
            getCurrentActivity()?.startActivity(goToSettingsIntent) ?: reactContext.startActivity(
                goToSettingsIntent
            )
        } catch (error: Exception) {
            Log.d(E_OPEN_SETTINGS, "Couldn't open language settings")
        }
    }

    @ReactMethod
    fun launchMarket(promise: Promise) {
        // The market scheme is resolved by whichever store app handles it. If none does,
        // startActivity throws and the promise is rejected with E_LAUNCH_MARKET.
        val marketUrl = "market://details?id=${reactContext.packageName}"
        val uri = Uri.parse(marketUrl)
        val goToMarketIntent = Intent(Intent.ACTION_VIEW, uri)
        try {
            getCurrentActivity()?.startActivity(goToMarketIntent) ?: reactContext.startActivity(
                goToMarketIntent
            )
            promise.resolve(true)
        } catch (error: Exception) {
            promise.reject(E_LAUNCH_MARKET, "Couldn't launch market")
        }
    }

    @ReactMethod
    fun playIntegrityRequestVerdict(nonce: String, promise: Promise) {
        try {
            // baseContext is the same React application context that the constructor received.
            val integrityManager = IntegrityManagerFactory.create(baseContext)

            val integrityTokenResponse: Task<IntegrityTokenResponse> =
                integrityManager.requestIntegrityToken(IntegrityTokenRequest.builder()
                    .setCloudProjectNumber(143221281384L)
                    .setNonce(nonce)
                    .build())

            // These listeners fire when the Task completes, after this method has returned, so the
            // promise settles asynchronously.
            integrityTokenResponse.addOnSuccessListener { response ->
                val token = response.token()
                promise.resolve(token)
            }.addOnFailureListener{ exception ->
                when (exception) {
                    is ApiException -> {
                        // For an ApiException the status text serves as both the rejection code
                        // and the message.
                        val status = exception.status.toString()
                        promise.reject(status, status)
                    }
                    else -> {
                        promise.reject("unknown", "Error: message ${exception.message}")
                    }
                }
            }

        } catch (e: Exception) {
            // This catch only sees synchronous failures while creating the manager or building the
            // request. Task failures go through the failure listener above.
            promise.reject("unknown", "Error: message ${e.message}")
        }
    }

    @ReactMethod
    fun detectLanguage(text: String?, promise: Promise) {
        // A new client is created on every call and closed in the complete listener, which runs
        // after either success or failure.
        val languageIdentifier = LanguageIdentification.getClient()

        // A null text fails the non-null assertion before any listener is attached. That exception
        // is thrown to the bridge rather than rejecting the promise.
        languageIdentifier.identifyLanguage(text!!)
            .addOnSuccessListener { languageCode: String? ->
              if (languageCode == null) {
                // A null code and the undetermined code reject with the same code and message, so
                // JavaScript cannot tell them apart.
                promise.reject("unknown", "unknown")
                return@addOnSuccessListener
              }
              // "und" indica que no se pudo identificar el idioma
              if (languageCode == "und") {
                promise.reject("unknown", "unknown")
                return@addOnSuccessListener
              }
              promise.resolve(languageCode)

            }
            .addOnFailureListener { e ->
                promise.reject("error", e.message)
            }
            .addOnCompleteListener { languageIdentifier.close() }
    }

    /**
     * E_LAUNCH_MARKET also serves as a promise error code in launchMarket. The last three names
     * locate the stored identifier: the preference file, its key and the no-backup file. Renaming
     * any of them makes existing installs stop finding their identifier.
     */
    companion object {
        private const val E_OPEN_SETTINGS = "E_OPEN_SETTINGS"
        private const val E_LAUNCH_MARKET = "E_LAUNCH_MARKET"
        private const val E_DEVICE_UUID = "E_DEVICE_UUID"

        private const val SHARED_PREFS_IAS_FILE = "ias-shared-prefs"
        private const val SHARED_PREFS_UUID_KEY = "device-uuid"
        private const val DEVICE_UUID_FILE = "device-uuid.txt"
    }
}
