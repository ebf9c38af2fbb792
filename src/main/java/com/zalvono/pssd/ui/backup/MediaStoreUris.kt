package com.zalvono.pssd.ui.backup

import android.content.ContentResolver
import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore

import timber.log.Timber

/**
 * Drops MediaStore uris whose row no longer exists in their collection.
 *
 * Every uri of a collection that cannot be queried is kept.
 */
object MediaStoreUris {

    private const val TAG = "MediaStoreUris"

    /** Maximum number of ids bound in one query. */
    private const val ID_CHUNK_SIZE = 500

    fun filterExisting(contentResolver: ContentResolver, uris: Collection<Uri>): List<Uri> {
        val missingUris = LinkedHashSet<Uri>()
        // Uris are grouped by their collection, so each collection is looked up in one pass.
        uris.groupBy { ContentUris.removeId(it) }
            .forEach { (collectionUri, collectionUris) ->
                val existingIds = queryExistingIds(
                    contentResolver = contentResolver,
                    collectionUri = collectionUri,
                    ids = collectionUris.map { ContentUris.parseId(it) }
                ) ?: return@forEach
                // A uri counts as missing only when its collection was queried and its id was not
                // returned.
                collectionUris.forEach { uri ->
                    if (!existingIds.contains(ContentUris.parseId(uri))) missingUris.add(uri)
                }
            }
        // Both branches keep input order and duplicate uris. The copy skips filtering when nothing
        // is missing.
        return if (missingUris.isEmpty()) uris.toList() else uris.filter { it !in missingUris }
    }

    /** Ids that have a live row in [collectionUri], or null when the missing rows cannot be told. */
    private fun queryExistingIds(
        contentResolver: ContentResolver,
        collectionUri: Uri,
        ids: List<Long>
    ): Set<Long>? {
        val existingIds = LinkedHashSet<Long>()
        // distinct keeps the same id from being bound twice. Chunking caps each IN list, e.g. 1200
        // ids run as queries of 500, 500 and 200.
        ids.distinct().chunked(ID_CHUNK_SIZE).forEach { chunk ->
            val cursor = try {
                contentResolver.query(
                    collectionUri,
                    arrayOf(MediaStore.MediaColumns._ID),
                    chunk.joinToString(prefix = "${MediaStore.MediaColumns._ID} IN (", postfix = ")") { "?" },
                    chunk.map(Long::toString).toTypedArray(),
                    null
                )
            } catch (e: RuntimeException) {
                // A failed query means the rows cannot be told, the same as a null cursor below.
                Timber.tag(TAG).w(e, "Cannot query %s, keeping its uris", collectionUri)
                // Returning null drops ids found by earlier chunks too, so every uri of this
                // collection is kept.
                return null
            }
            // use closes the cursor even on the early null return.
            cursor.use {
                if (it == null) return null
                val idColumn = it.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                while (it.moveToNext()) existingIds.add(it.getLong(idColumn))
            }
        }
        return existingIds
    }
}
