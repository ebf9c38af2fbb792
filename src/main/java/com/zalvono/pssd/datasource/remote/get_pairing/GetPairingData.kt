/*
 * Gson model holding the access token returned by a pairing request.
 */
package com.zalvono.pssd.datasource.remote.get_pairing

import com.google.gson.annotations.SerializedName

data class GetPairingData(@SerializedName("access_token") val accessToken: String)
