/*
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. Registered for ContactsContract.AUTHORITY by the tests and the example. It keeps real
 * rows in an in-memory SQLite database: raw_contacts, data and settings, addressed as
 * `<table>` or `<table>/<id>`; URI query parameters are ignored. Deleting raw contacts deletes
 * their data rows. applyBatch is ContentProvider's own.
 */
package club.elradex.contactssync

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.ContactsContract

class ContactsProviderStub : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onConfigure(db: SQLiteDatabase) = db.setForeignKeyConstraintsEnabled(true)
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT," +
                    " account_type TEXT, sync1 TEXT, sync2 TEXT, deleted INTEGER NOT NULL DEFAULT 0)")
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " raw_contact_id INTEGER NOT NULL REFERENCES raw_contacts(_id) ON DELETE CASCADE," +
                    " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)")
                db.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT," +
                    " account_type TEXT, ungrouped_visible INTEGER NOT NULL DEFAULT 0)")
            }
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.writableDatabase
        return true
    }

    private fun table(uri: Uri) = uri.pathSegments[0]

    // `<table>/<id>` narrows the selection to that row.
    private fun selection(uri: Uri, selection: String?) =
        if (uri.pathSegments.size < 2) selection else listOfNotNull("_id=?", selection?.let { "($it)" }).joinToString(" AND ")

    private fun args(uri: Uri, args: Array<String>?) =
        if (uri.pathSegments.size < 2) args else arrayOf(uri.pathSegments[1]) + args.orEmpty()

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
        db.query(table(uri), projection, selection(uri, selection), args(uri, selectionArgs), null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(
        Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, table(uri)), db.insertOrThrow(table(uri), null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) =
        db.update(table(uri), values, selection(uri, selection), args(uri, selectionArgs))

    /**
     * Removes matching rows outright. The real contacts provider only sets deleted=1 on raw
     * contacts unless the URI marks the caller as a sync adapter.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) =
        db.delete(table(uri), selection(uri, selection), args(uri, selectionArgs))

    /**
     * Returns null for every URI, unlike the real contacts provider, which returns the MIME type
     * of the table or row addressed.
     */
    override fun getType(uri: Uri): String? = null
}
