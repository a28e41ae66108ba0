// Stand-in for Play Integrity: a real token comes from Google Play on a device, which no machine
// here has. Only the members the app calls. The token is made from the request (app package, cloud
// project number, nonce), unsigned, and carries no device, app or licensing verdict.
package com.google.android.play.core.integrity

import android.content.Context
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Base64

object IntegrityManagerFactory {
    @JvmStatic
    fun create(context: Context): IntegrityManager = IntegrityManager(context.packageName)
}

class IntegrityManager internal constructor(private val packageName: String) {
    fun requestIntegrityToken(request: IntegrityTokenRequest): Task<IntegrityTokenResponse> {
        val nonce = request.nonce
        if (nonce == null || nonce.length < 16) {
            return Tasks.forException(ApiException(Status(NONCE_TOO_SHORT)))
        }
        val claims = "$packageName|${request.cloudProjectNumber}|$nonce"
        return Tasks.forResult(IntegrityTokenResponse(
            Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toByteArray())))
    }

    private companion object {
        const val NONCE_TOO_SHORT = -10
    }
}

class IntegrityTokenRequest private constructor(val cloudProjectNumber: Long?, val nonce: String?) {
    class Builder {
        private var cloudProjectNumber: Long? = null
        private var nonce: String? = null

        fun setCloudProjectNumber(number: Long) = apply { cloudProjectNumber = number }
        fun setNonce(nonce: String) = apply { this.nonce = nonce }
        fun build() = IntegrityTokenRequest(cloudProjectNumber, nonce)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class IntegrityTokenResponse(private val token: String) {
    fun token(): String = token
}
