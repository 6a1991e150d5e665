/*
 * Declares the app's backend HTTP endpoints as a Retrofit interface; Retrofit generates the
 * implementation and joins each relative path to the base URL of the Retrofit instance that
 * creates it. Most methods are suspend functions returning Response around BaseResponse, so
 * callers check the HTTP status first and then the envelope's contents. Three methods return Call
 * instead, and nothing is sent until the caller enqueues or executes it. aiChatStream alone
 * returns a raw streamed ResponseBody. Several endpoints return Map<String, Any> data, which
 * callers must read by key.
 */
package com.example.dkchat.api

import com.example.dkchat.network.AddEmojiData
import com.example.dkchat.network.AiUpdateSettingsReq
import com.example.dkchat.network.ApplyContactAuthReq
import com.example.dkchat.network.AudioToTextData
import com.example.dkchat.network.AudioToTextReq
import com.example.dkchat.network.BaseResponse
import com.example.dkchat.network.CallQuotaData
import com.example.dkchat.network.CallReportData
import com.example.dkchat.network.CallReportReq
import com.example.dkchat.network.CallRequestReq
import com.example.dkchat.network.CheckPhoneReq
import com.example.dkchat.network.CheckVersionData
import com.example.dkchat.network.CheckVersionReq
import com.example.dkchat.network.ContactAuthItem
import com.example.dkchat.network.CustomEmojiListData
import com.example.dkchat.network.DayKeepIndexData
import com.example.dkchat.network.DayKeepRecordsData
import com.example.dkchat.network.DayKeepUpdateSettingsReq
import com.example.dkchat.network.DeleteAccountReq
import com.example.dkchat.network.DeleteEmojiReq
import com.example.dkchat.network.DeleteFavoriteReq
import com.example.dkchat.network.DkclawCreateReq
import com.example.dkchat.network.DkclawInfoData
import com.example.dkchat.network.DkclawQrAuthorizeReq
import com.example.dkchat.network.DkclawQrCreateData
import com.example.dkchat.network.DkclawQrPollData
import com.example.dkchat.network.DkclawQrPollReq
import com.example.dkchat.network.DkclawRobotData
import com.example.dkchat.network.DkclawUpdateReq
import com.example.dkchat.network.FavoriteListData
import com.example.dkchat.network.FavoriteMessageData
import com.example.dkchat.network.FavoriteMessageReq
import com.example.dkchat.network.ImageCheckData
import com.example.dkchat.network.ImageCheckReq
import com.example.dkchat.network.LoginReq
import com.example.dkchat.network.NearbyApplicationsData
import com.example.dkchat.network.NearbyApplyFriendReq
import com.example.dkchat.network.NearbyCancelApplicationReq
import com.example.dkchat.network.NearbyHandleApplicationReq
import com.example.dkchat.network.NearbyListData
import com.example.dkchat.network.NearbyLocationLogsData
import com.example.dkchat.network.NearbyLocationReq
import com.example.dkchat.network.NearbyUserDetailData
import com.example.dkchat.network.OfficialEmojiListData
import com.example.dkchat.network.OfficialEmojiSearchData
import com.example.dkchat.network.OperateContactAuthReq
import com.example.dkchat.network.PhoneLoginReq
import com.example.dkchat.network.RegisterReq
import com.example.dkchat.network.ReportClientStatusReq
import com.example.dkchat.network.SaveFoodRecordReq
import com.example.dkchat.network.SendLoginSmsReq
import com.example.dkchat.network.SendRegisterSmsReq
import com.example.dkchat.network.TRTCUserSigData
import com.example.dkchat.network.TopEmojiReq
import com.example.dkchat.network.TranslateTextData
import com.example.dkchat.network.TranslateTextReq
import com.example.dkchat.network.TtsGenerateData
import com.example.dkchat.network.TtsGenerateReq
import com.example.dkchat.network.UpdateDeviceTokenReq
import com.example.dkchat.network.UploadImageData
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Streaming

interface ApiService {

    @Streaming
    @POST("app/user/ai/chat")
    suspend fun aiChatStream(
        @Body body: Map<String, String>
    ): Response<ResponseBody>

    /**
     * The result's data is untyped, so callers judge success from the HTTP status and the
     * BaseResponse envelope rather than from a typed model.
     */
    @POST("app/user/ai/updateSettings")
    suspend fun updateAiSettings(
        @Body body: AiUpdateSettingsReq
    ): Response<BaseResponse<Map<String, Any>>>

    // 自定义表情
    @Multipart
    @POST("app/user/emoji/add")
    suspend fun addCustomEmoji(
        @Part emoji: MultipartBody.Part
    ): Response<BaseResponse<AddEmojiData>>

    /**
     * Returns the same CustomEmojiListData type as getCustomEmojiList, so the same mapping code
     * can handle the response of either call.
     */
    @POST("app/user/emoji/top")
    suspend fun topCustomEmoji(
        @Body request: TopEmojiReq
    ): Response<BaseResponse<CustomEmojiListData>>

    /**
     * Takes no query parameters, so the whole custom emoji list comes back in one call with no
     * paging.
     */
    @GET("app/user/emoji/list")
    suspend fun getCustomEmojiList(): Response<BaseResponse<CustomEmojiListData>>

    /**
     * The request body is a DeleteEmojiReq object, while the response data is an untyped map.
     */
    @POST("app/user/emoji/delete")
    suspend fun deleteCustomEmoji(
        @Body request: DeleteEmojiReq
    ): Response<BaseResponse<Map<String, Any>>>

    // 官方表情包
    @GET("app/user/official-emoji/list")
    suspend fun getOfficialEmojiList(
        @Query("page") page: Int? = null,
        @Query("pageSize") pageSize: Int? = null,
        @Query("keyword") keyword: String? = null
    ): Response<BaseResponse<OfficialEmojiListData>>

    /**
     * faceName is non-null and is always sent, while limit is left out when null. For example,
     * searchOfficialEmojis("cat") requests official-emoji/search?faceName=cat.
     */
    @GET("app/user/official-emoji/search")
    suspend fun searchOfficialEmojis(
        @Query("faceName") faceName: String,
        @Query("limit") limit: Int? = null
    ): Response<BaseResponse<OfficialEmojiSearchData>>

    // 音频转文字
    @POST("app/user/audioToText")
    suspend fun audioToText(
        @Body body: AudioToTextReq
    ): Response<BaseResponse<AudioToTextData>>

    /**
     * 手机号登录
     * @return BaseResponse<Map<String, Any>> 后端原始数据
     */
    @POST("app/phoneLogin")
    suspend fun phoneLogin(@Body body: PhoneLoginReq): Response<BaseResponse<Map<String, Any>>>

    /**
     * 发送登录验证码
     * @return BaseResponse<Map<String, Any>> 后端原始数据
     */
    @POST("app/sendLoginSmsCode")
    suspend fun sendLoginSmsCode(@Body body: SendLoginSmsReq): Response<BaseResponse<Map<String, Any>>>

    /**
     * 账号密码登录
     * @return BaseResponse<Map<String, Any>> 后端原始数据
     */
    @POST("app/login")
    suspend fun accountLogin(@Body body: LoginReq): Response<BaseResponse<Map<String, Any>>>

    /**
     * 发送注册验证码
     * @return BaseResponse<Map<String, Any>> 后端原始数据
     */
    @POST("app/sendSmsCode")
    suspend fun sendRegisterSmsCode(@Body body: SendRegisterSmsReq): Response<BaseResponse<Map<String, Any>>>

    /**
     * 短信验证注册
     * @return BaseResponse<Map<String, Any>> 后端原始数据
     */
    @POST("app/register")
    suspend fun register(@Body body: RegisterReq): Response<BaseResponse<Map<String, Any>>>

    /**
     * Shares the untyped Map<String, Any> response shape of the login and SMS endpoints above it.
     */
    @POST("app/checkPhoneNumber")
    suspend fun checkPhone(@Body body: CheckPhoneReq): Response<BaseResponse<Map<String, Any>>>

    /**
     * 获取当前用户所有标签（群）
     * GET /app/user/group/list
     */
    @GET("app/user/group/list")
    suspend fun getGroupList(): Response<BaseResponse<Map<String, Any>>>

    /**
     * 新增标签（群）到当前用户
     */
    @POST("app/user/group/add")
    suspend fun updateGroupList(
        @Body body: Map<String, String>
    ): Response<BaseResponse<Map<String, Any>>>

    /**
     * 删除当前用户的标签（群）
     */
    @POST("app/user/group/delete")
    suspend fun deleteGroup(
        @Body body: Map<String, String>
    ): Response<BaseResponse<Map<String, Any>>>

    /**
     * 清空当前用户的群
     */
    @POST("app/user/group/delete")
    suspend fun deleteAllGroups(): Response<BaseResponse<Map<String, Any>>>

    /**
     * Fetching and deleting favorites are suspend calls, but adding a favorite below returns a
     * Call.
     */
    @GET("app/user/favorite/list")
    suspend fun getFavoriteList(): Response<BaseResponse<FavoriteListData>>

    /**
     * Returns a Call instead of suspending, so the request is sent only when the caller enqueues
     * or executes it. A Call can run only once, so a retry needs clone().
     */
    @POST("app/user/favorite/add")
    fun addFavoriteMessage(@Body request: FavoriteMessageReq): Call<BaseResponse<FavoriteMessageData>>

    /**
     * The delete request is typed (DeleteFavoriteReq), but its result data is untyped.
     */
    @POST("app/user/favorite/delete")
    suspend fun deleteFavoriteMessage(@Body request: DeleteFavoriteReq): Response<BaseResponse<Map<String, Any>>>

    /**
     * Also a Call, so it can be sent from code outside a coroutine, synchronously or with enqueue.
     */
    @POST("app/user/updateDeviceToken")
    fun updateDeviceToken(@Body body: UpdateDeviceTokenReq): Call<BaseResponse<Map<String, Any>>>

    // 批量上报客户端状态
    @POST("app/user/reportClientStatus")
    fun reportClientStatus(@Body body: ReportClientStatusReq): Call<BaseResponse<Map<String, Any>>>

    /**
     * 退出登录
     */
    @POST("app/user/logout")
    suspend fun logout(): Response<BaseResponse<Map<String, Any>>>

    /**
     * 删除账号
     */
    @POST("app/user/deleteAccount")
    suspend fun deleteAccount(@Body body: DeleteAccountReq): Response<BaseResponse<Map<String, Any>>>

    /**
     * 更新用户信息（昵称和头像）
     * 使用 multipart 格式
     */
    @Multipart
    @POST("app/user/update")
    suspend fun updateUser(
        @Part("username") username: RequestBody,
        @Part("enable_phone_search") enablePhoneSearch: RequestBody,
        @Part("enable_account_search") enableAccountSearch: RequestBody,
        @Part faceFile: MultipartBody.Part?
    ): Response<BaseResponse<Map<String, Any>>>

    /**
     * 更新用户密码
     */
    @POST("app/user/updatePassword")
    suspend fun updatePassword(@Body body: Map<String, String>): Response<BaseResponse<Map<String, Any>>>

    /**
     * Version checking uses a POST with a typed body and returns typed CheckVersionData, unlike
     * most account calls here.
     */
    @POST("app/checkVersion")
    suspend fun checkVersion(@Body body: CheckVersionReq): Response<BaseResponse<CheckVersionData>>

    /**
     * The caller builds the MultipartBody.Part, including its form name, file name and media type;
     * this method only sends it.
     */
    @Multipart
    @POST("app/user/image/upload")
    suspend fun uploadImage(@Part image: MultipartBody.Part): Response<BaseResponse<UploadImageData>>

    // 翻译文本
    @POST("app/user/translateText")
    suspend fun translateText(@Body body: TranslateTextReq): Response<BaseResponse<TranslateTextData>>

    // 通话额度查询（app_version 传当前应用版本号）
    @GET("app/user/call/quota")
    suspend fun getCallQuota(
        @Query("app_version") appVersion: String
    ): Response<BaseResponse<CallQuotaData>>

    /**
     * 获取用户签名
     * POST /app/user/getTRTCUserSig?_t=时间戳&app_version=应用版本号
     */
    @POST("app/user/getTRTCUserSig")
    suspend fun getTRTCUserSig(
        @Query("_t") timestamp: Long = System.currentTimeMillis(),
        @Query("app_version") appVersion: String
    ): Response<BaseResponse<TRTCUserSigData>>

    // 图片合规检测
    @POST("app/user/image/check")
    suspend fun checkImageCompliance(@Body body: ImageCheckReq): Response<BaseResponse<ImageCheckData>>

    /**
     * Posts to the same path as addCustomEmoji, but sends the emoji as a text part named emojiUrl
     * instead of a file part. Both calls return AddEmojiData.
     */
    @Multipart
    @POST("app/user/emoji/add")
    suspend fun addCustomEmojiByUrl(@Part("emojiUrl") emojiUrl: RequestBody): Response<BaseResponse<AddEmojiData>>

    // TTS
    @POST("app/user/tts/generate")
    suspend fun generateTts(@Body body: TtsGenerateReq): Response<BaseResponse<TtsGenerateData>>

    // 发起通话
    @POST("app/user/callRequest")
    suspend fun callRequest(@Body req: CallRequestReq): Response<BaseResponse<Any>>

    // 通话时长结算上报
    @POST("app/user/call/report")
    suspend fun reportCallStatus(@Body req: CallReportReq): Response<BaseResponse<CallReportData>>

    // ========== 附近功能接口 ==========
    /**
     * 切换用户性别
     * POST /app/user/updateGender
     */
    @POST("app/user/updateGender")
    suspend fun updateGenderForNearby(@Body body: Map<String, Int>): Response<BaseResponse<Map<String, Any>>>

    /**
     * 获取用户详情（用于附近页面）
     * GET /app/user/detail
     */
    @GET("app/user/detail")
    suspend fun getUserDetailForNearby(): Response<BaseResponse<NearbyUserDetailData>>

    /**
     * 上报位置
     * POST /app/user/nearby/uploadLocation
     */
    @POST("app/user/nearby/uploadLocation")
    suspend fun uploadNearbyLocation(@Body body: NearbyLocationReq): Response<BaseResponse<Any>>

    /**
     * 获取位置查看日志
     * GET /app/user/nearby/locationLogs
     */
    @GET("app/user/nearby/locationLogs")
    suspend fun getNearbyLocationLogs(
        @Query("limit") limit: Int? = null
    ): Response<BaseResponse<NearbyLocationLogsData>>

    /**
     * 清除位置
     */
    @POST("app/user/nearby/clearLocation")
    suspend fun clearNearbyLocation(): Response<BaseResponse<Any>>

    /**
     * 申请添加好友
     */
    @POST("app/user/nearby/applyFriend")
    suspend fun applyNearbyFriend(@Body body: NearbyApplyFriendReq): Response<BaseResponse<Any>>

    /**
     * 获取待处理的好友申请
     */
    @GET("app/user/nearby/pendingApplications")
    suspend fun getNearbyPendingApplications(): Response<BaseResponse<NearbyApplicationsData>>

    /**
     * 处理好友申请（同意/拒绝）
     */
    @POST("app/user/nearby/handleApplication")
    suspend fun handleNearbyApplication(@Body body: NearbyHandleApplicationReq): Response<BaseResponse<Any>>

    /**
     * 获取我的申请记录
     */
    @GET("app/user/nearby/myApplications")
    suspend fun getNearbyMyApplications(): Response<BaseResponse<NearbyApplicationsData>>

    /**
     * 取消申请
     */
    @POST("app/user/nearby/cancelApplication")
    suspend fun cancelNearbyApplication(@Body body: NearbyCancelApplicationReq): Response<BaseResponse<Any>>

    /**
     * 获取附近的人列表
     * 后端参数: latitude, longitude, gender
     */
    @GET("app/user/nearby/list")
    suspend fun getNearbyList(
        @Query("latitude") latitude: Double,
        @Query("longitude") longitude: Double,
        @Query("gender") gender: Int? = null
    ): Response<BaseResponse<NearbyListData>>

    // ---- AI 思语（dkclaw）----
    /**
     * 创建 dkclaw
     * POST /app/user/dkclaw/create
     */
    @POST("app/user/dkclaw/create")
    suspend fun createDkclaw(@Body body: DkclawCreateReq): Response<BaseResponse<DkclawRobotData>>

    /**
     * 获取本人 dkclaw 信息
     * GET /app/user/dkclaw/info
     */
    @GET("app/user/dkclaw/info")
    suspend fun getDkclawInfo(): Response<BaseResponse<DkclawInfoData>>

    /**
     * 更新 dkclaw
     * POST /app/user/dkclaw/update
     */
    @POST("app/user/dkclaw/update")
    suspend fun updateDkclaw(@Body body: DkclawUpdateReq): Response<BaseResponse<DkclawRobotData>>

    // ---- AI 思语二维码配对授权 ----
    /**
     * App 创建配对二维码（无需传参）
     * POST /app/dkclaw/assistant/qr/create
     */
    @POST("app/dkclaw/assistant/qr/create")
    suspend fun createAssistantQr(): Response<BaseResponse<DkclawQrCreateData>>

    /**
     * 客户端轮询扫码结果
     * POST /app/dkclaw/assistant/qr/poll
     */
    @POST("app/dkclaw/assistant/qr/poll")
    suspend fun pollAssistantQr(@Body body: DkclawQrPollReq): Response<BaseResponse<DkclawQrPollData>>

    /**
     * App 端确认授权
     * POST /app/user/dkclaw/assistant/qr/authorize
     */
    @POST("app/user/dkclaw/assistant/qr/authorize")
    suspend fun authorizeDkclawQr(@Body body: DkclawQrAuthorizeReq): Response<BaseResponse<Any>>

    // ---- Day Keep 每日打卡 ----
    @GET("app/user/dayKeep/index")
    suspend fun getDayKeepIndex(): Response<BaseResponse<DayKeepIndexData>>

    /**
     * Has no body or parameters, so the request carries no client-side check-in data.
     */
    @POST("app/user/dayKeep/checkIn")
    suspend fun dayKeepCheckIn(): Response<BaseResponse<Map<String, Any>>>

    /**
     * Settings go in a typed request body, and the result data is an untyped map.
     */
    @POST("app/user/dayKeep/updateSettings")
    suspend fun updateDayKeepSettings(@Body body: DayKeepUpdateSettingsReq): Response<BaseResponse<Map<String, Any>>>

    /**
     * page and pageSize are non-null Ints with no defaults, so both are always sent, unlike the
     * nullable paging of the official emoji list.
     */
    @GET("app/user/dayKeep/records")
    suspend fun getDayKeepRecords(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int
    ): Response<BaseResponse<DayKeepRecordsData>>

    /**
     * Food records are sent as a typed SaveFoodRecordReq body, and the result data is untyped.
     */
    @POST("app/user/dayKeep/saveFoodRecord")
    suspend fun saveFoodRecord(@Body body: SaveFoodRecordReq): Response<BaseResponse<Map<String, Any>>>

    // ---- 紧急联系人认证 ----
    @POST("app/user/contactAuth/apply")
    suspend fun applyContactAuth(@Body body: ApplyContactAuthReq): Response<BaseResponse<Map<String, Any>>>

    /**
     * status is a required Int query. The data is a bare list of ContactAuthItem, not a wrapper
     * object, so an empty result is an empty list inside BaseResponse.
     */
    @GET("app/user/contactAuth/list")
    suspend fun getContactAuthList(@Query("status") status: Int): Response<BaseResponse<List<ContactAuthItem>>>

    /**
     * Operations on a contact authorization use a typed body and return an untyped map, in the
     * same shape as applyContactAuth.
     */
    @POST("app/user/contactAuth/operate")
    suspend fun operateContactAuth(@Body body: OperateContactAuthReq): Response<BaseResponse<Map<String, Any>>>
}
