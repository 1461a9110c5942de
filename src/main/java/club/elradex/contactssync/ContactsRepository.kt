package club.elradex.contactssync

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract

/**
 * Writes ELRADEX's address book directly into ContactsContract.
 *
 * Model: one account ("ELRADEX") under a custom account type, with one raw contact per ELRADEX user.
 * Each raw contact has a name row, a SIP address row and two custom call rows (audio and video)
 * that store the handle in `data1`, the button label in `data2` and the display name in `data3`.
 *
 * Does not use a SyncAdapter — writes happen on demand from `sync()`, which diffs the current rows
 * against the desired list (`sync1` holds the user id, `sync2` a snapshot of name and labels) and
 * applies only the operations needed.
 */
object ContactsRepository {

    const val ACCOUNT_TYPE = "club.elradex.app"

    // Fixed account name so the [Account] identity stays stable.
    const val ACCOUNT_NAME = "ELRADEX"

    // MIME types of the custom audio and video call rows.
    const val MIME_AUDIO = "vnd.android.cursor.item/vnd.club.elradex.app.call"
    const val MIME_VIDEO = "vnd.android.cursor.item/vnd.club.elradex.app.videocall"

    // Upper bound on operations per applyBatch call.
    private const val MAX_BATCH_OPS = 400

    // Separates the fields of the `sync2` snapshot string.
    private const val SNAPSHOT_SEP = "\u0001"

    // `Labels.audio`/`video` are the button labels stored in the audio and video call rows.
    data class DesiredContact(val userId: String, val displayName: String, val handle: String)
    data class Labels(val audio: String, val video: String)

    private val account = Account(ACCOUNT_NAME, ACCOUNT_TYPE)

    // Marks the write as coming from this account's sync adapter.
    private fun syncUri(uri: Uri): Uri = uri.buildUpon()
        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
        .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, ACCOUNT_NAME)
        .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE)
        .build()

    /** Adds the ELRADEX account if it doesn't already exist. Returns false if it couldn't be created. */
    fun ensureAccount(context: Context): Boolean {
        val am = AccountManager.get(context)
        val existing = am.getAccountsByType(ACCOUNT_TYPE)
        /**
         * An existing account of this type is reused. The method returns false only when a new
         * account cannot be added, and the settings below are reapplied on every call.
         */
        if (existing.isEmpty() && !am.addAccountExplicitly(account, null, null)) return false
        // Syncable, but without automatic sync: the only writer is this object's on-demand `applyBatch`.
        ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1)
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, false)
        // Mark this account's ungrouped (group-less) contacts as visible; the raw contacts
        // written here belong to no group.
        ensureVisible(context)
        return true
    }

    private val SETTINGS_SELECTION_ARGS = arrayOf(ACCOUNT_NAME, ACCOUNT_TYPE)
    private val VISIBILITY_PROJECTION = arrayOf(ContactsContract.Settings.UNGROUPED_VISIBLE)

    /** Marks the account visible (`Settings.UNGROUPED_VISIBLE = 1`), creating that settings row if
     *  it doesn't exist yet. Already-visible is a no-op. */
    private fun ensureVisible(context: Context) {
        val resolver = context.contentResolver
        val settingsUri = syncUri(ContactsContract.Settings.CONTENT_URI)
        // A null cursor leaves visibility unchanged.
        resolver.query(
            ContactsContract.Settings.CONTENT_URI,
            VISIBILITY_PROJECTION,
            "${ContactsContract.Settings.ACCOUNT_NAME}=? AND ${ContactsContract.Settings.ACCOUNT_TYPE}=?",
            SETTINGS_SELECTION_ARGS, null
        )?.use { c ->
            if (c.moveToFirst()) {
                // The update runs only when the flag differs, so repeat calls write nothing.
                if (c.getInt(0) != 1) {
                    val v = ContentValues().apply { put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1) }
                    resolver.update(settingsUri, v,
                        "${ContactsContract.Settings.ACCOUNT_NAME}=? AND ${ContactsContract.Settings.ACCOUNT_TYPE}=?",
                        SETTINGS_SELECTION_ARGS)
                }
                return
            }
            // No Settings row yet — create one with UNGROUPED_VISIBLE=1.
            val v = ContentValues().apply {
                put(ContactsContract.Settings.ACCOUNT_NAME, ACCOUNT_NAME)
                put(ContactsContract.Settings.ACCOUNT_TYPE, ACCOUNT_TYPE)
                put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1)
            }
            resolver.insert(settingsUri, v)
        }
    }

    /** Removes every ELRADEX raw contact, the account's Settings row and the account itself. */
    fun removeAccountAndData(context: Context): Boolean {
        val resolver = context.contentResolver
        val selection = "${ContactsContract.RawContacts.ACCOUNT_TYPE}=? AND ${ContactsContract.RawContacts.ACCOUNT_NAME}=?"
        val selectionArgs = arrayOf(ACCOUNT_TYPE, ACCOUNT_NAME)

        // Raw contacts and the Settings row are removed before the account, through the
        // sync-adapter URI, so they are deleted outright instead of being flagged.
        resolver.delete(syncUri(ContactsContract.RawContacts.CONTENT_URI), selection, selectionArgs)
        resolver.delete(syncUri(ContactsContract.Settings.CONTENT_URI),
            "${ContactsContract.Settings.ACCOUNT_NAME}=? AND ${ContactsContract.Settings.ACCOUNT_TYPE}=?",
            arrayOf(ACCOUNT_NAME, ACCOUNT_TYPE))

        val am = AccountManager.get(context)
        // Removes every account of this type, whatever its name.
        for (acc in am.getAccountsByType(ACCOUNT_TYPE)) {
            am.removeAccountExplicitly(acc)
        }
        // Returns true on every path; the delete counts and removal results are not used.
        return true
    }

    /**
     * Reconciles the ELRADEX raw contacts in the address book against [desired] and [labels]:
     * inserts missing contacts, updates changed ones and deletes those no longer wanted.
     * Returns the number of content provider operations applied.
     */
    fun sync(context: Context, desired: List<DesiredContact>, labels: Labels): Int {
        val resolver = context.contentResolver

        // (raw-contact `_id`, stored `sync2` snapshot) keyed by `sync1` (user id).
        val existingByUserId = HashMap<String, Pair<Long, String>>()
        // Rows flagged DELETED are skipped, so a user whose raw contact is pending deletion gets a
        // fresh insert.
        resolver.query(
            ContactsContract.RawContacts.CONTENT_URI,
            arrayOf(ContactsContract.RawContacts._ID, ContactsContract.RawContacts.SYNC1, ContactsContract.RawContacts.SYNC2),
            "${ContactsContract.RawContacts.ACCOUNT_TYPE}=? AND ${ContactsContract.RawContacts.ACCOUNT_NAME}=? AND ${ContactsContract.RawContacts.DELETED}=0",
            arrayOf(ACCOUNT_TYPE, ACCOUNT_NAME),
            null
        )?.use { c ->
            while (c.moveToNext()) {
                // Rows without a user id are neither updated nor deleted. If two rows share one
                // user id, only the last one read is tracked.
                val userId = c.getString(1) ?: continue
                existingByUserId[userId] = c.getLong(0) to (c.getString(2) ?: "")
            }
        }

        // Plan every raw-contact mutation first, then apply them in batches. Each unit is built
        // from its position in the batch so the raw-contact back-reference points at its own insert.
        val plannedUnits = ArrayList<(Int) -> List<ContentProviderOperation>>()
        val desiredIds = HashSet<String>(desired.size)
        for (user in desired) {
            desiredIds.add(user.userId)
            val existing = existingByUserId[user.userId]
            val snapshot = snapshotOf(user.displayName, labels)
            // Only the insert uses the index; update and delete ignore it. A user id listed twice
            // in desired, with no existing row, is planned as two inserts.
            if (existing == null) plannedUnits.add { rawContactIndex -> insertUnit(user, labels, snapshot, rawContactIndex) }
            else if (existing.second != snapshot) plannedUnits.add { updateUnit(existing.first, user, labels, snapshot) }
        }
        // Existing user ids absent from desired are deleted, so an empty desired list deletes
        // every ELRADEX raw contact.
        for ((userId, rawIdAndSnapshot) in existingByUserId) {
            if (userId !in desiredIds) plannedUnits.add { deleteUnit(rawIdAndSnapshot.first) }
        }

        val batch = ArrayList<ContentProviderOperation>()
        var appliedOps = 0
        // Flush only at unit boundaries so a unit's operations are never split across batches.
        fun flush() {
            if (batch.isNotEmpty()) {
                resolver.applyBatch(ContactsContract.AUTHORITY, batch)
                // Counts operations, not contacts: an insert adds 5, an update 4 and a delete 1.
                appliedOps += batch.size
                batch.clear()
            }
        }
        for (planUnit in plannedUnits) {
            // Each unit is first built for the slot it would take in the current batch. Insert
            // units back-reference that index, so if the batch is flushed first, the unit is
            // rebuilt for slot 0. Example: 398 ops are queued and a 5-op insert arrives; 403 >
            // 400, so the batch is flushed and the insert is rebuilt with its raw contact at index
            // 0.
            var unit = planUnit(batch.size)
            // The isNotEmpty check means an empty batch is never flushed. A unit holds at most 5
            // ops, so no batch exceeds 400.
            if (batch.isNotEmpty() && batch.size + unit.size > MAX_BATCH_OPS) {
                flush()
                unit = planUnit(0)
            }
            batch.addAll(unit)
        }
        flush()
        return appliedOps
    }

    // Snapshot stored in `sync2`; any change of the display name or the labels triggers an update.
    private fun snapshotOf(displayName: String, labels: Labels): String =
        listOf(displayName, labels.audio, labels.video).joinToString(SNAPSHOT_SEP)

    /**
     * The raw-contact insert must stay first, because the four data inserts resolve RAW_CONTACT_ID
     * from rawContactIndex, the position of that first op. In the custom rows, Phone.NUMBER, TYPE
     * and LABEL name the data1, data2 and data3 columns.
     */
    private fun insertUnit(user: DesiredContact, labels: Labels, snapshot: String, rawContactIndex: Int): List<ContentProviderOperation> = listOf(
        ContentProviderOperation.newInsert(syncUri(ContactsContract.RawContacts.CONTENT_URI))
            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE)
            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, ACCOUNT_NAME)
            .withValue(ContactsContract.RawContacts.SYNC1, user.userId)
            .withValue(ContactsContract.RawContacts.SYNC2, snapshot)
            .build(),
        ContentProviderOperation.newInsert(syncUri(ContactsContract.Data.CONTENT_URI))
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactIndex)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, user.displayName)
            .build(),
        ContentProviderOperation.newInsert(syncUri(ContactsContract.Data.CONTENT_URI))
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactIndex)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS, user.handle)
            .withValue(ContactsContract.CommonDataKinds.SipAddress.TYPE, ContactsContract.CommonDataKinds.SipAddress.TYPE_OTHER)
            .build(),
        // Custom call rows: handle in data1, button label in data2, display name in data3.
        ContentProviderOperation.newInsert(syncUri(ContactsContract.Data.CONTENT_URI))
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactIndex)
            .withValue(ContactsContract.Data.MIMETYPE, MIME_AUDIO)
            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, user.handle)
            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, labels.audio)
            .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, user.displayName)
            .build(),
        ContentProviderOperation.newInsert(syncUri(ContactsContract.Data.CONTENT_URI))
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactIndex)
            .withValue(ContactsContract.Data.MIMETYPE, MIME_VIDEO)
            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, user.handle)
            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, labels.video)
            .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, user.displayName)
            .build()
    )

    /**
     * Through the sync-adapter URI, the raw contact is removed outright rather than flagged
     * DELETED.
     */
    private fun deleteUnit(rawContactId: Long): List<ContentProviderOperation> = listOf(
        ContentProviderOperation.newDelete(
            syncUri(ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendPath(rawContactId.toString()).build())
        ).build()
    )

    /**
     * Each data update matches rows by raw contact id and MIME type, so a missing row simply
     * matches nothing. The handle and SIP address rows are not touched.
     */
    private fun updateUnit(rawContactId: Long, user: DesiredContact, labels: Labels, snapshot: String): List<ContentProviderOperation> = listOf(
        ContentProviderOperation.newUpdate(syncUri(ContactsContract.RawContacts.CONTENT_URI))
            .withSelection("${ContactsContract.RawContacts._ID}=?", arrayOf(rawContactId.toString()))
            .withValue(ContactsContract.RawContacts.SYNC2, snapshot)
            .build(),
        ContentProviderOperation.newUpdate(syncUri(ContactsContract.Data.CONTENT_URI))
            .withSelection(
                "${ContactsContract.Data.RAW_CONTACT_ID}=? AND ${ContactsContract.Data.MIMETYPE}=?",
                arrayOf(rawContactId.toString(), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
            )
            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, user.displayName)
            .build(),
        ContentProviderOperation.newUpdate(syncUri(ContactsContract.Data.CONTENT_URI))
            .withSelection(
                "${ContactsContract.Data.RAW_CONTACT_ID}=? AND ${ContactsContract.Data.MIMETYPE}=?",
                arrayOf(rawContactId.toString(), MIME_AUDIO)
            )
            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, labels.audio)
            .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, user.displayName)
            .build(),
        ContentProviderOperation.newUpdate(syncUri(ContactsContract.Data.CONTENT_URI))
            .withSelection(
                "${ContactsContract.Data.RAW_CONTACT_ID}=? AND ${ContactsContract.Data.MIMETYPE}=?",
                arrayOf(rawContactId.toString(), MIME_VIDEO)
            )
            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, labels.video)
            .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, user.displayName)
            .build()
    )
}
