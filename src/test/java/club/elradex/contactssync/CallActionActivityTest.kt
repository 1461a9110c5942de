package club.elradex.contactssync

import android.content.Intent
import android.provider.ContactsContract
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CallActionActivityTest {

    @Test
    fun tapsOnBothCallRowsResolveToTheActivity() {
        val packageManager = RuntimeEnvironment.getApplication().packageManager
        for (mime in listOf(ContactsRepository.MIME_VIDEO, ContactsRepository.MIME_AUDIO)) {
            val tap = Intent(Intent.ACTION_VIEW).setDataAndType(ContactsContract.Data.CONTENT_URI.buildUpon().appendPath("7").build(), mime)
            assertEquals(mime, CallActionActivity::class.java.name, packageManager.resolveActivity(tap, 0)?.activityInfo?.name)
        }
    }
}
