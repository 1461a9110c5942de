package club.elradex.contactssync

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract

/**
 * Handles taps on ELRADEX call rows in the contacts app: reads the tapped data row's handle
 * (`data1`) and MIME type, then opens ELRADEX's own call deep link.
 */
class CallActionActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            intent?.data?.let { dataRowUri ->
                // The tapped row carries both the handle (data1) and the kind of call (mimetype).
                contentResolver.query(
                    dataRowUri,
                    arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.MIMETYPE),
                    null, null, null
                )?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val handle = cursor.getString(0)
                        val video = cursor.getString(1) == ContactsRepository.MIME_VIDEO
                        if (!handle.isNullOrBlank()) {
                            // Uri.encode keeps characters such as '/' or '?' in the handle from
                            // breaking the path. Any MIME type other than MIME_VIDEO gives
                            // video=0.
                            val intentUri = Uri.parse("elradex://call/${Uri.encode(handle)}?video=${if (video) "1" else "0"}")
                            // setPackage keeps the deep link inside this app. NEW_TASK lets it
                            // start from this short-lived activity.
                            startActivity(
                                Intent(Intent.ACTION_VIEW, intentUri)
                                    .setPackage(packageName)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Failures are ignored; the activity closes either way.
        }
        // Reached on every path, including a null URI, an empty cursor, a blank handle or an
        // exception, so the activity always closes straight away.
        finish()
    }
}
