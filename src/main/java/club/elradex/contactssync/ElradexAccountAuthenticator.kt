/*
 * Answers AccountManager for the app's account type, reached through the binder that
 * AbstractAccountAuthenticator wraps around it. addAccount ignores all of its arguments and turns
 * the Boolean from ContactsRepository.ensureAccount into a result bundle. hasFeatures gives a
 * fixed answer, and every other call throws.
 */
package club.elradex.contactssync

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.os.Bundle

/**
 * Authenticator of the one fixed ELRADEX account. The account holds no credentials, so only
 * adding it and asking for its (absent) features are supported.
 */
class ElradexAccountAuthenticator(private val context: Context) : AbstractAccountAuthenticator(context) {

    override fun addAccount(
        response: AccountAuthenticatorResponse?, accountType: String?, authTokenType: String?,
        requiredFeatures: Array<out String>?, options: Bundle?
    ): Bundle = Bundle().apply {
        // True yields the name and type pair that AccountManager reads as a created account. A
        // repeated add also returns true, as the repository tests show, so adding twice reports
        // success rather than a duplicate.
        if (ContactsRepository.ensureAccount(context)) {
            putString(AccountManager.KEY_ACCOUNT_NAME, ContactsRepository.ACCOUNT_NAME)
            putString(AccountManager.KEY_ACCOUNT_TYPE, ContactsRepository.ACCOUNT_TYPE)
        } else {
            putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_REQUEST)
            putString(AccountManager.KEY_ERROR_MESSAGE, "Could not add the ${ContactsRepository.ACCOUNT_NAME} account")
        }
    }

    /**
     * The answer is false for any features array, even a null or empty one.
     */
    override fun hasFeatures(response: AccountAuthenticatorResponse?, account: Account?, features: Array<out String>?): Bundle =
        Bundle().apply { putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false) }

    /**
     * When these throwing methods are reached through the binder, AbstractAccountAuthenticator
     * turns the UnsupportedOperationException into an onError reply with
     * ERROR_CODE_UNSUPPORTED_OPERATION, so the service does not crash.
     */
    override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?): Bundle =
        throw UnsupportedOperationException()

    override fun confirmCredentials(response: AccountAuthenticatorResponse?, account: Account?, options: Bundle?): Bundle =
        throw UnsupportedOperationException()

    override fun getAuthToken(response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?, options: Bundle?): Bundle =
        throw UnsupportedOperationException()

    override fun getAuthTokenLabel(authTokenType: String?): String = throw UnsupportedOperationException()

    override fun updateCredentials(response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?, options: Bundle?): Bundle =
        throw UnsupportedOperationException()
}
