/*
 * Checks the authenticator from outside. One test binds AuthenticatorService the way
 * AccountManager does and drives addAccount through the IAccountAuthenticator binder. The other
 * checks that the package manager resolves the service and that its meta-data XML declares the
 * account type.
 */
package club.elradex.contactssync

import android.Manifest
import android.accounts.AccountManager
import android.accounts.IAccountAuthenticator
import android.accounts.IAccountAuthenticatorResponse
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class AuthenticatorServiceTest {

    private val bindIntent = Intent("android.accounts.AccountAuthenticator")

    @Test
    fun addAccountThroughTheBinderCreatesTheAccount() {
        val app = RuntimeEnvironment.getApplication()
        // AbstractAccountAuthenticator's binder checks that the caller holds ACCOUNT_MANAGER and
        // throws SecurityException otherwise.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER)
        val service = Robolectric.buildService(AuthenticatorService::class.java, bindIntent).create().get()
        // asInterface on a local binder hands back the in-process object, so the call below runs
        // synchronously and answer is already set when it returns.
        val authenticator = IAccountAuthenticator.Stub.asInterface(service.onBind(bindIntent))
        var answer: Bundle? = null
        val response = object : IAccountAuthenticatorResponse.Stub() {
            override fun onResult(value: Bundle?) { answer = value }
            override fun onRequestContinued() {}
            // Any error reply fails the test with its message.
            override fun onError(errorCode: Int, errorMessage: String?) { throw AssertionError(errorMessage) }
        }

        authenticator.addAccount(response, ContactsRepository.ACCOUNT_TYPE, null, null, Bundle())

        assertEquals(ContactsRepository.ACCOUNT_NAME, answer!!.getString(AccountManager.KEY_ACCOUNT_NAME))
        assertEquals(ContactsRepository.ACCOUNT_TYPE, answer!!.getString(AccountManager.KEY_ACCOUNT_TYPE))
        // Beyond what the bundle says, the account must really exist in AccountManager, exactly
        // once.
        val accounts = AccountManager.get(app).getAccountsByType("club.elradex.app")
        assertEquals(listOf("ELRADEX"), accounts.map { it.name })
    }

    @Test
    fun systemFindsTheAuthenticatorOfTheAccountType() {
        val app = RuntimeEnvironment.getApplication()
        val service = app.packageManager.resolveService(bindIntent, PackageManager.GET_META_DATA)!!.serviceInfo
        assertEquals(AuthenticatorService::class.java.name, service.name)
        val xml = service.loadXmlMetaData(app.packageManager, "android.accounts.AccountAuthenticator")!!
        // Skips ahead to the root element of the XML.
        while (xml.next() != XmlPullParser.START_TAG) {}
        assertEquals("club.elradex.app", xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"))
    }
}
