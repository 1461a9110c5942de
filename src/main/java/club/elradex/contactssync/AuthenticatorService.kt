/*
 * A bound service whose onCreate builds one authenticator, and whose onBind returns that
 * authenticator's binder to each client.
 */
package club.elradex.contactssync

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Exposes [ElradexAccountAuthenticator] so the system can use the account. */
class AuthenticatorService : Service() {

    private lateinit var authenticator: ElradexAccountAuthenticator

    override fun onCreate() {
        super.onCreate()
        authenticator = ElradexAccountAuthenticator(this)
    }

    /**
     * The system calls onCreate before onBind, so the lateinit field is already set here.
     */
    override fun onBind(intent: Intent?): IBinder = authenticator.iBinder
}
