/*
 * Gson target for DeviceInfoData's "server_info" object, holding ip, port, host name, socket and
 * id strings as nullable properties.
 */
package com.zalvono.pssd.datasource.remote.get_device_info

import com.google.gson.annotations.SerializedName

data class ServerInfo(
    @SerializedName("database_id")
    val databaseId: String? = null,
    @SerializedName("domain_socket")
    val domainSocket: String? = null,
    @SerializedName("host_name")
    val hostName: String? = null,
    @SerializedName("ip")
    val ip: String? = null,
    @SerializedName("package")
    val packageX: Package? = null,
    @SerializedName("port")
    val port: Int? = null,
    @SerializedName("restore_id")
    val restoreId: String? = null,
    @SerializedName("server_alias")
    val serverAlias: String? = null,
    @SerializedName("server_id")
    val serverId: String? = null,
    @SerializedName("unique")
    val unique: String? = null
)
