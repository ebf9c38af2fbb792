/*
 * Declares the Retrofit contract for a remote drive server's web API, with one method per HTTP
 * call. Each call names its target through api, method and version values, sent as form fields,
 * query parameters or headers, and these are preset as defaults so callers pass only per-request
 * values such as access_token, ds_id and path. Kotlin fills omitted defaults before Retrofit
 * builds the request. Most methods are suspend functions returning a Response around a
 * WebApiResponse envelope, so callers check the HTTP status and then the envelope before reading
 * the typed data.
 */
package com.zalvono.pssd.datasource.remote

import com.zalvono.pssd.datasource.remote.api.NoJsonString
import com.zalvono.pssd.datasource.remote.base.WebApiResponse
import com.zalvono.pssd.datasource.remote.create_session.CreateSessionData
import com.zalvono.pssd.datasource.remote.device_health.DeviceHealthData
import com.zalvono.pssd.datasource.remote.get_device_info.DeviceInfoData
import com.zalvono.pssd.datasource.remote.get_pairing.GetPairingData
import com.zalvono.pssd.datasource.remote.get_reorg_status.GetReorgStatusData
import com.zalvono.pssd.datasource.remote.get_server_info.ServerInfoData
import com.zalvono.pssd.datasource.remote.get_session.GetSessionData
import com.zalvono.pssd.datasource.remote.reorg_media.ReorgMediaData
import com.zalvono.pssd.datasource.remote.team_folder.TeamFolderList
import com.zalvono.pssd.datasource.remote.update_session.UpdateSessionData
import com.zalvono.pssd.model.FileListModel
import com.zalvono.pssd.model.FileModel
import com.zalvono.pssd.model.PhotoListModel
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Streaming

interface BeeDriveService {

    /**
     * Needs no token or ds_id, so it can run before any pairing; the envelope carries a list of
     * DeviceInfoData rather than a single object.
     */
    @FormUrlEncoded
    @POST("/util")
    suspend fun getDeviceInfo(
        @Field("api") api: String = "SYNO.BeeDrive",
        @Field("method") method: String = "list_server",
        @Field("version") version: Int = 1,
    ): Response<WebApiResponse<List<DeviceInfoData>>>

    /**
     * Every field is defaulted, so a call with no arguments posts the fixed get request to /info.
     */
    @FormUrlEncoded
    @POST("/info")
    suspend fun getServerInfo(
        @Field("api") api: String = "SYNO.BeeDrive.Info",
        @Field("method") method: String = "get",
        @Field("version") version: Int = 1,
    ): Response<WebApiResponse<ServerInfoData>>

    /**
     * Both dsId and accessToken have no default and must be supplied; they identify the server and
     * authorize the listing.
     */
    @FormUrlEncoded
    @POST("/team-folder")
    suspend fun getFolderList(
        @Field("api") api: String = "SYNO.BeeDrive.TeamFolders",
        @Field("method") method: String = "list",
        @Field("version") version: Int = 1,
        @Field("ds_id") dsId: String,
        @Field("access_token") accessToken: String,
    ): Response<WebApiResponse<TeamFolderList>>

    /**
     * healthType defaults to "full"; any other value is sent to the server as given.
     */
    @FormUrlEncoded
    @POST("/device")
    suspend fun deviceHealthInfo(
        @Field("api") api: String = "SYNO.BeeDrive.device",
        @Field("method") method: String = "health",
        @Field("version") version: Int = 1,
        @Field("access_token") accessToken: String,
        @Field("ds_id") dsId: String,
        @Field("health_type") healthType: String = "full",
    ): Response<WebApiResponse<DeviceHealthData>>

    /**
     * Pages through a folder: offset starts at 0 and limit defaults to 1000. A folder with more
     * entries needs repeated calls with offset raised by the page size, for example 0, then 1000,
     * then 2000. The sort values are sent as given, with no checking here.
     */
    @FormUrlEncoded
    @POST("/file")
    suspend fun fileList(
        @Field("api") api: String = "SYNO.BeeDrive.Files",
        @Field("method") method: String = "list",
        @Field("version") version: Int = 1,
        @Field("access_token") accessToken: String,
        @Field("ds_id") dsId: String,
        @Field("path") path: String,
        @Field("offset") offset: Int = 0,
        @Field("limit") limit: Int = 1000,
        @Field("sort_direction") sortDir: String,
        @Field("sort_by") sortBy: String,
    ): Response<WebApiResponse<FileListModel>>

    /**
     * Sends the same form fields, to the same endpoint, with the same FileModel result type as
     * fileInfo.
     */
    @FormUrlEncoded
    @POST("/file")
    suspend fun getFile(
        @Field("api") api: String = "SYNO.BeeDrive.Files",
        @Field("method") method: String = "get",
        @Field("version") version: Int = 1,
        @Field("access_token") accessToken: String,
        @Field("ds_id") dsId: String,
        @Field("path") path: String,
    ): Response<WebApiResponse<FileModel>>

    /**
     * Unlike the other methods, this is a non-suspend GET returning a raw Call, so the caller
     * chooses whether to execute or enqueue it. The body is the image bytes with no envelope.
     * Every parameter except accessToken, dsId, path and size is defaulted.
     */
    @GET("/file")
    fun getImageUrl(
        @Query("api") api: String = "SYNO.BeeDrive.Files",
        @Query("method") method: String = "get_thumbnail",
        @Query("version") version: Int = 1,
        @Query("access_token") accessToken: String,
        @Query("ds_id") dsId: String,
        @Query("path") path: String,
        @Query("format") format: String = "jpg",
        @Query("size") size: String,
        @Query("animate") animate: Boolean = false,
        @Query("online_convert") online_convert: Boolean = true,
        @Query("json_error") json_error: Boolean = false,
        @Query("is_preview") is_preview: Boolean = false,
    ): Call<ResponseBody>

    /**
     * Used to read one entry's metadata by path; the request is the same as getFile.
     */
    @FormUrlEncoded
    @POST("/file")
    suspend fun fileInfo(
        @Field("api") api: String = "SYNO.BeeDrive.Files",
        @Field("method") method: String = "get",
        @Field("version") version: Int = 1,
        @Field("access_token") accessToken: String,
        @Field("ds_id") dsId: String,
        @Field("path") path: String,
    ): Response<WebApiResponse<FileModel>>

    /**
     * The only method that defaults version to 2. conflictAction defaults to "stop", and the
     * "type" field is fixed to "folder" through the folder parameter.
     */
    @FormUrlEncoded
    @POST("/file")
    suspend fun createFolder(
        @Field("api") api: String = "SYNO.BeeDrive.Files",
        @Field("method") method: String = "create",
        @Field("version") version: Int = 2,
        @Field("access_token") accessToken: String,
        @Field("path") path: String,
        @Field("conflict_action") conflict_action: String = "stop",
        @Field("ds_id") dsId: String,
        @Field("type") folder: String = "folder",
    ): Response<WebApiResponse<FileModel>>

    @FormUrlEncoded
    @POST("/file")
    @Streaming
    suspend fun downloadFile(
        @Field("api") api: String = "SYNO.BeeDrive.Files",
        @Field("method") method: String = "download",
        @Field("version") version: Int = 1,
        @Field("access_token") accessToken: String,
        @Field("files") @NoJsonString files: String,
        @Field("ds_id") dsId: String,
    ): Response<ResponseBody>

    /**
     * limit defaults to 0 here, unlike fileList's 1000. By default types asks for both photo and
     * video entries, sent as a literal JSON array string tagged NoJsonString.
     */
    @FormUrlEncoded
    @POST("/photo")
    suspend fun photoList(
        @Field("api") api: String = "SYNO.BeeDrive.Photos",
        @Field("method") method: String = "list",
        @Field("version") version: Int = 1,
        @Field("access_token") accessToken: String,
        @Field("ds_id") dsId: String,
        @Field("path") path: String,
        @Field("offset") offset: Int = 0,
        @Field("limit") limit: Int = 0,
        @Field("types") @NoJsonString types: String = "[\"photo\",\"video\"]",
        @Field("additional_info") additionalInfo: Boolean = false,
    ): Response<WebApiResponse<PhotoListModel>>

    /**
     * Authenticates with a token field rather than access_token, and reports the client type as
     * "android" by default.
     */
    @FormUrlEncoded
    @POST("/mobile")
    suspend fun genParing(
        @Field("api") api: String = "SYNO.BeeDrive.Mobile",
        @Field("method") method: String = "pair",
        @Field("version") version: Int = 1,
        @Field("name") name: String,
        @Field("type") type: String = "android",
        @Field("mobile_id") mobileId: String,
        @Field("ds_id") dsId: String,
        @Field("token") token: String,
    ): Response<WebApiResponse<GetPairingData>>

    /**
     * Takes the same fields as updateSession: sess_type has no default, and viewId defaults to 1.
     */
    @FormUrlEncoded
    @POST("/mobile")
    suspend fun createSession(
        @Field("api") api: String = "SYNO.BeeDrive.Mobile",
        @Field("method") method: String = "create_session",
        @Field("version") version: Int = 1,
        @Field("sess_type") type: Int,
        @Field("view_id") viewId: Int = 1,
        @Field("mobile_id") mobileId: String,
        @Field("access_token") accessToken: String,
        @Field("ds_id") dsId: String,
        @Field("destination") destination: String,
    ): Response<WebApiResponse<CreateSessionData>>

    /**
     * Sends the same parameter set as createSession, with only the method value differing.
     */
    @FormUrlEncoded
    @POST("/mobile")
    suspend fun updateSession(
        @Field("api") api: String = "SYNO.BeeDrive.Mobile",
        @Field("method") method: String = "update_session",
        @Field("version") version: Int = 1,
        @Field("sess_type") type: Int,
        @Field("view_id") viewId: Int = 1,
        @Field("mobile_id") mobileId: String,
        @Field("access_token") accessToken: String,
        @Field("ds_id") dsId: String,
        @Field("destination") destination: String,
    ): Response<WebApiResponse<UpdateSessionData>>

    /**
     * Omits viewId and destination; the session is looked up by sess_type, mobileId, accessToken
     * and dsId.
     */
    @FormUrlEncoded
    @POST("/mobile")
    suspend fun getSession(
        @Field("api") api: String = "SYNO.BeeDrive.Mobile",
        @Field("method") method: String = "get_session",
        @Field("version") version: Int = 1,
        @Field("sess_type") type: Int,
        @Field("mobile_id") mobileId: String,
        @Field("access_token") accessToken: String,
        @Field("ds_id") dsId: String,
    ): Response<WebApiResponse<GetSessionData>>

    /**
     * Returns the raw ResponseBody with no envelope decoding, so the caller must interpret the
     * result itself.
     */
    @FormUrlEncoded
    @POST("/mobile")
    suspend fun delete(
        @Field("api") api: String = "SYNO.BeeDrive.Mobile",
        @Field("method") method: String = "delete",
        @Field("version") version: Int = 1,
        @Field("mobile_id") mobileId: String,
        @Field("access_token") accessToken: String,
        @Field("ds_id") dsId: String,
    ): Response<ResponseBody>

    /**
     * Sends every API parameter as an HTTP header rather than a form field, because the body is
     * multipart. The "Expect: 100-continue" header lets the server refuse the request before the
     * file bytes are sent. Retrofit omits any header or part whose value is null, so filePath,
     * encodedRelativePath and the small, medium and large parts may be left out, but origin is
     * always sent.
     */
    @Multipart
    @Streaming
    @POST("/upload")
    suspend fun uploadFile(
        @Header("Expect") @NoJsonString expected: String = "100-continue",
        @Header("api") api: String = "SYNO.BeeDrive.Photos",
        @Header("method") method: String = "upload",
        @Header("version") version: Int = 1,
        @Header("view_id") viewId: Int = 1,
        @Header("sess_type") sessionType: Int,
        @Header("access_token") accessToken: String,
        @Header("mobile_id") mobileId: String,
        @Header("filename") fileName: String,
        @Header("type") type: String = "file",
        @Header("modified_time") modifiedTime: Long,
        @Header("ds_id") dsId: String,
        @Header("conflict_action") conflict_action: String = "autorename",
        @Header("total_size_in_byte") totalSize: Long,
        @Header("need_open_folder") shouldOpenFolder: Boolean,
        @Header("file_path") filePath: String? = null,
        @Header("session_relative_path") encodedRelativePath: String? = null,
        @Part origin: MultipartBody.Part,
        @Part small: MultipartBody.Part?,
        @Part medium: MultipartBody.Part?,
        @Part large: MultipartBody.Part?,
    ): Response<WebApiResponse<FileModel>>

    /**
     * Starts a date-based reorganization of the media under path and decodes the reply as
     * ReorgMediaData.
     */
    @FormUrlEncoded
    @POST("/file")
    suspend fun reorgMedia(
        @Field("api") api: String = "SYNO.BeeDrive.Files",
        @Field("method") method: String = "reorg_media_by_date",
        @Field("version") version: Int = 1,
        @Field("ds_id") dsId: String,
        @Field("path") path: String,
        @Field("access_token") accessToken: String,
    ): Response<WebApiResponse<ReorgMediaData>>

    /**
     * Posts to /tasks with a taskId supplied by the caller, and reads the reply as
     * GetReorgStatusData.
     */
    @FormUrlEncoded
    @POST("/tasks")
    suspend fun getReorgStatus(
        @Field("api") api: String = "SYNO.BeeDrive.Tasks",
        @Field("method") method: String = "get",
        @Field("version") version: Int = 1,
        @Field("access_token") accessToken: String,
        @Field("ds_id") dsId: String,
        @Field("task_id") taskId: String,
    ): Response<WebApiResponse<GetReorgStatusData>>

}
