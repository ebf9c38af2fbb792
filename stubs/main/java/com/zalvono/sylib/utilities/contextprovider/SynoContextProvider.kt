// Working replacement for the maker's context holder: a content provider that the manifest declares,
// so the application context is known before Application.onCreate.
package com.zalvono.sylib.utilities.contextprovider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.net.Uri

class SynoContextProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        appContext = context?.applicationContext
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) = null
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        @Volatile
        private var appContext: Context? = null

        @JvmStatic
        fun get(): Context = checkNotNull(appContext) { "SynoContextProvider has not been created yet" }

        @JvmStatic
        fun getOrNull(): Context? = appContext
    }
}
