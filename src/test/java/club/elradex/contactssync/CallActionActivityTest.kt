/*
 * Tests CallActionActivity, which receives a contacts app's tap on a synced call row. tap syncs
 * one contact into the stub provider, looks up the data row of the wanted MIME type and builds the
 * ACTION_VIEW intent a contacts app sends. start launches the activity, requires it to finish in
 * onCreate and returns the intent it started, if any.
 */
package club.elradex.contactssync

import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import club.elradex.contactssync.ContactsRepository.DesiredContact
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallActionActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    init { contactsProvider() }

    /** Taps the synced call row of [mime] as the contacts app does; answers the intent it started. */
    private fun tap(handle: String, mime: String): Intent? {
        ContactsRepository.sync(app, listOf(DesiredContact("u1", "Ann", handle)), ContactsRepository.Labels("Audio", "Video"))
        // single requires exactly one row of the MIME type. The deep-link test taps twice, so
        // syncing the same contact again must not add rows.
        val (id) = rows(ContactsContract.Data.CONTENT_URI, ContactsContract.Data._ID,
            selection = "${ContactsContract.Data.MIMETYPE}=?", args = arrayOf(mime)).single()
        return start(Intent(Intent.ACTION_VIEW).setDataAndType(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id!!.toLong()), mime))
    }

    private fun start(intent: Intent): Intent? {
        val activity = Robolectric.buildActivity(CallActionActivity::class.java, intent).create().get()
        assertTrue(activity.isFinishing)
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun tapsOnBothCallRowsResolveToTheActivity() {
        for (mime in listOf(ContactsRepository.MIME_VIDEO, ContactsRepository.MIME_AUDIO)) {
            // Row id 7 need not exist, because only the manifest's intent filters are matched
            // here.
            val tap = Intent(Intent.ACTION_VIEW).setDataAndType(ContactsContract.Data.CONTENT_URI.buildUpon().appendPath("7").build(), mime)
            assertEquals(mime, CallActionActivity::class.java.name, app.packageManager.resolveActivity(tap, 0)?.activityInfo?.name)
        }
    }

    @Test
    fun callRowsOpenTheDeepLinkInThisPackage() {
        // The slash, question mark and at sign must reach the deep link as one escaped path
        // segment, not split into path and query.
        val handle = "ann/1?x@sip"
        val video = tap(handle, ContactsRepository.MIME_VIDEO)!!
        assertEquals(Uri.parse("elradex://call/${Uri.encode(handle)}?video=1"), video.data)
        assertEquals(Intent.ACTION_VIEW, video.action)
        assertEquals(app.packageName, video.`package`)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, video.flags and Intent.FLAG_ACTIVITY_NEW_TASK)

        assertEquals(Uri.parse("elradex://call/${Uri.encode(handle)}?video=0"), tap(handle, ContactsRepository.MIME_AUDIO)!!.data)
    }

    @Test
    fun aBlankHandleOrNoRowStartsNothing() {
        // A blank handle and an intent with no data both start nothing, yet start still requires
        // the activity to finish.
        assertNull(tap(" ", ContactsRepository.MIME_VIDEO))
        assertNull(start(Intent(Intent.ACTION_VIEW)))
    }
}
