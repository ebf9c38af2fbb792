/*
 * Parcelable type with no fields, so it writes nothing into a Parcel.
 */
package com.zalvono.pssd.datasource.remote.file_get

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
class Properties : Parcelable
