/*
 * Example: plays the app that includes this module, under Robolectric with the contacts provider
 * stand-in from stubs/ registered. Reads `userId,displayName,handle` lines from the file that
 * -Dcontacts names, syncs them, taps the first contact's video call row and removes it all:
 *     mvn -B test -Dtest=SyncExample -Dcontacts=examples/contacts.txt
 */
package club.elradex.contactssync

import android.content.ContentUris
import android.content.Intent
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncExample {

    /**
     * Selection for raw contacts of the app's account. `account` binds its two placeholders in
     * this order: type, then name.
     */
    private val ofAccount = "${RawContacts.ACCOUNT_TYPE}=? AND ${RawContacts.ACCOUNT_NAME}=?"
    private val account = arrayOf(ContactsRepository.ACCOUNT_TYPE, ContactsRepository.ACCOUNT_NAME)

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        contactsProvider()
        val path = requireNotNull(System.getProperty("contacts")) { "name the contacts file with -Dcontacts=<path>" }
        // Blank lines are skipped. Every other line is split on each comma and trimmed, so a line
        // with fewer than three fields throws IndexOutOfBoundsException and any fields past the
        // third are dropped.
        val desired = File(path).readLines().filter { it.isNotBlank() }.map { line ->
            val (userId, displayName, handle) = line.split(",").map { it.trim() }
            ContactsRepository.DesiredContact(userId, displayName, handle)
        }

        ContactsRepository.ensureAccount(app)
        // Labels take the audio label first, then the video one. The printed count is the number
        // of provider operations that sync applied.
        val applied = ContactsRepository.sync(app, desired, ContactsRepository.Labels("Audio call", "Video call"))
        println("Operations applied: $applied")
        val rawContacts = rows(RawContacts.CONTENT_URI, RawContacts._ID, RawContacts.SYNC1, selection = ofAccount, args = account)
        for ((id, userId) in rawContacts) {
            println("Raw contact $id, user $userId:")
            rows(Data.CONTENT_URI, Data._ID, Data.MIMETYPE, "data1", "data2", "data3",
                selection = "${Data.RAW_CONTACT_ID}=?", args = arrayOf(id!!)).forEach { println("  $it") }
        }

        // Picks the raw contact whose SYNC1 holds the first line's user id. first throws if the
        // file had no lines or no such contact exists.
        val first = rawContacts.first { it[1] == desired.first().userId }[0]!!
        // single insists on exactly one video row for that contact.
        val (videoRow) = rows(Data.CONTENT_URI, Data._ID, selection = "${Data.RAW_CONTACT_ID}=? AND ${Data.MIMETYPE}=?",
            args = arrayOf(first, ContactsRepository.MIME_VIDEO)).single()
        val tap = Intent(Intent.ACTION_VIEW)
            .setDataAndType(ContentUris.withAppendedId(Data.CONTENT_URI, videoRow!!.toLong()), ContactsRepository.MIME_VIDEO)
        val activity = Robolectric.buildActivity(CallActionActivity::class.java, tap).create().get()
        // create runs the activity's onCreate, and the line prints null when the activity started
        // nothing.
        println("Tapped the video call row of ${desired.first().displayName}: ${shadowOf(activity).nextStartedActivity?.data}")

        ContactsRepository.removeAccountAndData(app)
        // Zero is expected here after removeAccountAndData, as ContactsRepositoryTest checks.
        println("Raw contacts of the account left: ${rows(RawContacts.CONTENT_URI, RawContacts._ID, selection = ofAccount, args = account).size}")
    }
}
