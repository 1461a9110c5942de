package club.elradex.contactssync

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import android.provider.ContactsContract.AUTHORITY
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import android.provider.ContactsContract.Settings
import club.elradex.contactssync.ContactsRepository.DesiredContact
import club.elradex.contactssync.ContactsRepository.Labels
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Registers the contacts provider stand-in; each test runs on a fresh one. */
fun contactsProvider() = Robolectric.setupContentProvider(ContactsProviderStub::class.java, AUTHORITY)

/** The rows of [uri] as lists of [columns]. */
fun rows(uri: Uri, vararg columns: String, selection: String? = null, args: Array<String>? = null): List<List<String?>> =
    RuntimeEnvironment.getApplication().contentResolver.query(uri, arrayOf(*columns), selection, args, null)!!.use { c ->
        generateSequence { if (c.moveToNext()) columns.indices.map(c::getString) else null }.toList()
    }

@RunWith(RobolectricTestRunner::class)
class ContactsRepositoryTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Registering in a field initializer runs before each test body, because JUnit makes a new
     * instance per test. The returned provider lets tests insert rows directly, without going
     * through the repository.
     */
    private val provider = contactsProvider()
    private val labels = Labels("Audio", "Video")
    private val account = Account("ELRADEX", "club.elradex.app")

    /**
     * Values come back through getString, so the visible flag reads as the string "1".
     */
    private fun visibility() = rows(Settings.CONTENT_URI, Settings.ACCOUNT_NAME, Settings.ACCOUNT_TYPE, Settings.UNGROUPED_VISIBLE)

    /** For each raw contact of the account: its user id, then its data rows' mimetype, data1, data2, data3. */
    private fun contacts() = rows(RawContacts.CONTENT_URI, RawContacts._ID, RawContacts.SYNC1).associate { (id, userId) ->
        userId to rows(Data.CONTENT_URI, Data.MIMETYPE, "data1", "data2", "data3", selection = "${Data.RAW_CONTACT_ID}=?", args = arrayOf(id!!))
            .sortedBy { it[0] }
    }

    /**
     * These are the expected data rows of one synced contact, sorted by MIME type as contacts()
     * sorts them. There is a name row and a SIP address row, plus an audio row and a video row
     * that each carry the handle, their label in data2 and the display name in data3.
     */
    private fun callRows(name: String, handle: String, audio: String, video: String) = listOf(
        listOf("vnd.android.cursor.item/name", name, null, null),
        listOf("vnd.android.cursor.item/sip_address", handle, "3", null),
        listOf(ContactsRepository.MIME_AUDIO, handle, audio, name),
        listOf(ContactsRepository.MIME_VIDEO, handle, video, name)
    ).sortedBy { it[0] }

    @Test
    fun ensureAccountCreatesTheAccountOnceAndMakesItVisible() {
        // Called twice, ensureAccount must still answer true and leave a single account that is
        // syncable and has automatic sync off.
        assertTrue(ContactsRepository.ensureAccount(app))
        assertTrue(ContactsRepository.ensureAccount(app))

        assertEquals(listOf(account), AccountManager.get(app).getAccountsByType("club.elradex.app").toList())
        assertEquals(1, ContentResolver.getIsSyncable(account, AUTHORITY))
        assertEquals(false, ContentResolver.getSyncAutomatically(account, AUTHORITY))
        assertEquals(listOf(listOf("ELRADEX", "club.elradex.app", "1")), visibility())
    }

    @Test
    fun ensureAccountTurnsAHiddenSettingsRowVisible() {
        provider.insert(Settings.CONTENT_URI, ContentValues().apply {
            put(Settings.ACCOUNT_NAME, "ELRADEX"); put(Settings.ACCOUNT_TYPE, "club.elradex.app"); put(Settings.UNGROUPED_VISIBLE, 0)
        })

        // The existing row must be turned visible in place; adding a second row would make the
        // list below longer.
        assertTrue(ContactsRepository.ensureAccount(app))

        assertEquals(listOf(listOf("ELRADEX", "club.elradex.app", "1")), visibility())
    }

    @Test
    fun syncInsertsUpdatesAndDeletesOnlyWhatChanged() {
        val ann = DesiredContact("u1", "Ann", "ann@sip")
        val bob = DesiredContact("u2", "Bob", "bob@sip")
        // Two new contacts cost ten operations, five each: one raw contact plus its four data
        // rows. Afterwards, renaming Ann costs 4, dropping Bob 1, changing only the audio label 4,
        // and a sync with nothing changed 0.
        assertEquals(10, ContactsRepository.sync(app, listOf(ann, bob), labels))
        assertEquals(mapOf("u1" to callRows("Ann", "ann@sip", "Audio", "Video"), "u2" to callRows("Bob", "bob@sip", "Audio", "Video")), contacts())

        val anna = ann.copy(displayName = "Anna")
        assertEquals(4, ContactsRepository.sync(app, listOf(anna, bob), labels))
        assertEquals(callRows("Anna", "ann@sip", "Audio", "Video"), contacts()["u1"])

        assertEquals(1, ContactsRepository.sync(app, listOf(anna), labels))
        assertEquals(4, ContactsRepository.sync(app, listOf(anna), Labels("Call", "Video")))
        assertEquals(mapOf("u1" to callRows("Anna", "ann@sip", "Call", "Video")), contacts())
        assertEquals(0, ContactsRepository.sync(app, listOf(anna), Labels("Call", "Video")))
    }

    @Test
    fun syncInsertsAFreshContactForOneFlaggedDeleted() {
        provider.insert(RawContacts.CONTENT_URI, ContentValues().apply {
            put(RawContacts.ACCOUNT_NAME, "ELRADEX"); put(RawContacts.ACCOUNT_TYPE, "club.elradex.app")
            put(RawContacts.SYNC1, "u1"); put(RawContacts.DELETED, 1)
        })

        // Five operations build a new unit for u1. The flagged row is left as it was, so two raw
        // contacts with that user id remain.
        assertEquals(5, ContactsRepository.sync(app, listOf(DesiredContact("u1", "Ann", "ann@sip")), labels))

        assertEquals(listOf(listOf("u1", "1"), listOf("u1", "0")), rows(RawContacts.CONTENT_URI, RawContacts.SYNC1, RawContacts.DELETED))
    }

    @Test
    fun syncSplitsManyContactsIntoBatchesAndKeepsEachUnitTogether() {
        // 81 contacts give 81 × 5 = 405 operations, and the map check below proves that every
        // contact got its full set of four data rows.
        val desired = (1..81).map { DesiredContact("u$it", "Name $it", "h$it@sip") }

        assertEquals(405, ContactsRepository.sync(app, desired, labels))

        assertEquals(desired.associate { it.userId to callRows(it.displayName, it.handle, "Audio", "Video") }, contacts())
    }

    @Test
    fun removeAccountAndDataLeavesNothingOfTheAccount() {
        ContactsRepository.ensureAccount(app)
        ContactsRepository.sync(app, listOf(DesiredContact("u1", "Ann", "ann@sip")), labels)

        assertTrue(ContactsRepository.removeAccountAndData(app))

        // Raw contacts, data rows and the Settings row must all be gone, compared as one
        // concatenated list.
        assertEquals(emptyList<Any>(), rows(RawContacts.CONTENT_URI, RawContacts._ID) + rows(Data.CONTENT_URI, Data._ID) + visibility())
        assertEquals(0, AccountManager.get(app).getAccountsByType("club.elradex.app").size)
    }
}
