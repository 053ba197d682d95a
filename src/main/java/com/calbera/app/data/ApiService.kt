/*
 * Declares the HTTP endpoints the app calls as a Retrofit interface, where each suspend method
 * maps one request to a Gson-parsed model. Paths are relative, so they resolve against the base
 * URL the Retrofit instance is built with. Calls must run inside a coroutine. Every method except
 * deleteAccount throws on a non-2xx status. Per-account actions share the api/accounts/{id}
 * prefix.
 */
package com.calbera.app.data

import com.google.gson.JsonObject
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    @POST("api/auth/login")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    @POST("api/auth/change-pin")
    suspend fun changePin(@Body body: ChangePinRequest): MessageResponse

    @GET("api/games")
    suspend fun games(): List<Game>

    @GET("api/accounts")
    suspend fun accounts(
        @Query("status") status: String? = null,
        @Query("game_id") gameId: Int? = null,
        @Query("keyword") keyword: String? = null,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 100
    ): AccountListResponse

    @GET("api/accounts/{id}")
    suspend fun account(@Path("id") id: Int): Account

    @POST("api/accounts")
    suspend fun createAccount(@Body body: AccountCreateRequest): Account

    /**
     * Unlike createAccount, the body is an untyped JsonObject, so only the members the caller adds
     * are serialized.
     */
    @PUT("api/accounts/{id}")
    suspend fun updateAccount(@Path("id") id: Int, @Body body: JsonObject): Account

    @Multipart
    @POST("api/upload")
    suspend fun upload(@Part file: MultipartBody.Part): UploadResponse

    @GET("api/settings")
    suspend fun settings(): SettingsResponse

    @PUT("api/settings")
    suspend fun updateSettings(@Body body: SettingsUpdateRequest): SettingsResponse

    /**
     * gameId is non-null here, unlike the filter in accounts, so game_id is always in the query.
     */
    @GET("api/market-items")
    suspend fun marketItems(@Query("game_id") gameId: Int): List<MarketItem>

    @PUT("api/market-items")
    suspend fun updateMarketItems(@Body body: MarketItemsUpdateRequest): List<MarketItem>

    @POST("api/valuation/estimate")
    suspend fun estimateValue(@Body body: ValuationEstimateRequest): ValuationEstimateResponse

    @GET("api/valuation/usage")
    suspend fun valuationUsage(): ValuationUsageResponse

    @GET("api/stats")
    suspend fun stats(): StatsResponse

    @GET("api/reminders")
    suspend fun reminders(): RemindersResponse

    @GET("api/balance")
    suspend fun balance(): BalanceResponse

    @GET("api/app/version")
    suspend fun appVersion(): AppVersion

    /**
     * The four actions from here through extend post to an action path under the account and
     * return the updated Account.
     */
    @POST("api/accounts/{id}/redeem")
    suspend fun redeem(@Path("id") id: Int): Account

    @POST("api/accounts/{id}/sell")
    suspend fun sell(@Path("id") id: Int, @Body body: SellRequest): Account

    @POST("api/accounts/{id}/forfeit")
    suspend fun forfeit(@Path("id") id: Int): Account

    @POST("api/accounts/{id}/extend")
    suspend fun extend(@Path("id") id: Int, @Body body: ExtendRequest): Account

    @POST("api/accounts/{id}/ledger")
    suspend fun addLedger(@Path("id") id: Int, @Body body: LedgerCreateRequest): Ledger

    /**
     * Returning Response<Unit> means a non-2xx status does not throw; callers must check
     * isSuccessful themselves.
     */
    @DELETE("api/accounts/{id}")
    suspend fun deleteAccount(@Path("id") id: Int): Response<Unit>

    /**
     * Same path as addLedger: GET lists the entries, while POST adds one.
     */
    @GET("api/accounts/{id}/ledger")
    suspend fun ledger(@Path("id") id: Int): List<Ledger>

    @POST("api/accounts/preview-value")
    suspend fun previewValue(@Body body: PreviewValueRequest): PreviewValueResponse

    /**
     * The PIN goes in a POST body, so it stays out of the URL and query string.
     */
    @POST("api/accounts/{id}/credentials")
    suspend fun credentials(@Path("id") id: Int, @Body body: CredentialsRequest): CredentialsResponse

    @GET("api/accounts/{id}/fee-preview")
    suspend fun feePreview(@Path("id") id: Int): FeePreviewResponse
}
