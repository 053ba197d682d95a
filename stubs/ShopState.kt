// Stand-in for the shop's HTTP server, for local runs and tests (not the real server):
// the seed file's shapes and the in-memory state the stand-in keeps.
package com.calbera.stubs

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File
import java.time.LocalDate

/** Same JSON conventions as the app's apiGson: snake_case keys, nulls written out. */
val stubGson: Gson = GsonBuilder()
    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
    .serializeNulls()
    .create()

// Every class read by Gson has defaults on all fields, so Kotlin emits a no-arg constructor and
// keys absent from the JSON keep their defaults.
data class User(val id: Int = 0, val username: String = "", val password: String = "", var pin: String? = null)

data class PriceRule(
    val field: String = "", val unitPrice: Double = 0.0, val marketPrice: Double = 0.0,
    val max: Int = 0, val remark: String = "",
)

data class Game(
    val id: Int = 0, val name: String = "", val icon: String = "", val color: String = "",
    val regionTypes: List<String> = emptyList(), val screenshotChecklist: List<String> = emptyList(),
    val priceRules: List<PriceRule> = emptyList(),
)

data class MarketItem(val name: String = "", val price: Double = 0.0, val remark: String? = null)

data class Settings(
    val dailyFee: Double = 10.0, val overdueDailyFee: Double = 20.0, val loanRatio: Double = 0.6,
    val buyRatio: Double = 0.65, val remindDays: Int = 1, val graceDays: Int = 1,
    val valuationLlmBaseUrl: String = "", val valuationLlmApiKey: String = "", val valuationLlmModel: String = "",
) {
    val llmConfigured: Boolean
        get() = valuationLlmBaseUrl.isNotBlank() && valuationLlmApiKey.isNotBlank() && valuationLlmModel.isNotBlank()
}

/** What api/app/version announces; apkPath is served by the stand-in (relative to its base URL). */
data class AppVersionInfo(
    val versionCode: Int = 8, val versionName: String = "", val apkPath: String = "downloads/calbera.apk",
    val notes: String = "", val force: Boolean = false,
)

/** The stand-in recognition provider's account: used grows by costPerCall for each estimate. */
data class BalanceSeed(
    val provider: String = "", val unit: String = "CNY", val quota: Double = 0.0,
    val used: Double = 0.0, val costPerCall: Double = 0.0,
)

data class Seed(
    val users: List<User> = emptyList(),
    val tokenDays: Int = 30,
    val games: List<Game> = emptyList(),
    val visionModels: List<String> = emptyList(),
    val settings: Settings = Settings(),
    val appVersion: AppVersionInfo = AppVersionInfo(),
    val marketItems: Map<String, List<MarketItem>> = emptyMap(),
    val balance: BalanceSeed = BalanceSeed(),
) {
    companion object {
        fun load(file: File): Seed = stubGson.fromJson(file.readText(), Seed::class.java)
    }
}

/**
 * One account as stored; it serializes to the app's Account shape except that login_password is
 * dropped and effective_* values are added when answering (see ShopServer.accountJson).
 */
data class Account(
    val id: Int = 0, val accountNo: String = "", val gameId: Int = 0, val gameName: String = "",
    val region: String? = null, val server: String? = null,
    val loginUsername: String = "", val loginPassword: String = "",
    val boundPhone: String? = null, val boundEmail: String? = null, val realNameStatus: String? = null,
    val assetFields: Map<String, Double?> = emptyMap(), val appraisedValue: Double = 0.0,
    val note: String? = null, val screenshots: List<String> = emptyList(),
    val counterpartyName: String? = null, val counterpartyWechat: String? = null,
    val counterpartyPhone: String? = null, val counterpartyXianyuId: String? = null,
    val pzLink: String? = null, val pzOrderNo: String? = null,
    val mode: String = "", val status: String = "",
    val pawnStartDate: String? = null, val dueDate: String? = null, val loanAmount: Double? = null,
    val dailyFee: Double? = null, val overdueDailyFee: Double? = null, val loanRatio: Double? = null,
    val remindDays: Int? = null, val graceDays: Int? = null,
    val buyPrice: Double? = null, val sellPrice: Double? = null, val extensionCount: Int = 0,
    val createdBy: Int = 0, val createdAt: String = "", val updatedAt: String = "",
)

data class LedgerEntry(
    val id: Int, val accountId: Int, val type: String, val direction: String, val amount: Double,
    val method: String, val note: String?, val screenshot: String?, val createdBy: Int, val createdAt: String,
)

data class Session(val userId: Int, val issuedOn: LocalDate)
data class Upload(val bytes: ByteArray, val contentType: String)
data class UsageRecord(val date: LocalDate, val promptTokens: Long, val completionTokens: Long)
data class CredentialView(val accountId: Int, val userId: Int, val at: String)

/** Everything the stand-in knows; read it through ShopServer.withState while the server runs. */
class ShopState(val seed: Seed) {
    val users: List<User> = seed.users.map { it.copy() }
    val sessions = mutableMapOf<String, Session>()
    val games: List<Game> = seed.games
    var settings: Settings = seed.settings
    val marketItems: MutableMap<Int, List<MarketItem>> =
        seed.marketItems.mapKeys { it.key.toInt() }.toMutableMap()
    val accounts = linkedMapOf<Int, Account>()
    val ledger = mutableListOf<LedgerEntry>()
    val uploads = mutableMapOf<String, Upload>()
    val usage = mutableListOf<UsageRecord>()
    val credentialViews = mutableListOf<CredentialView>()
    var nextAccountId = 1
    var nextLedgerId = 1

    fun game(id: Int?): Game? = games.firstOrNull { it.id == id }
}
