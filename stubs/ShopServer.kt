// Stand-in for the shop's HTTP server, for local runs and tests (not the real server): an
// in-memory replacement that answers the app's ApiService calls, computed from its own state.
//
// Strings it uses, taken from the app's callers:
//   account mode:   "pawn" (典当) | "buyout" (买断)
//   account status: "pawn" (在押) -> "redeemed" | "forfeited"; buyout starts as "inventory" (待售);
//                   "inventory" | "forfeited" -> "sold". "due" is accepted as an active pawn too,
//                   but the stand-in never sets it.
//   ledger type:    "loan" (放款) | "redeem" (赎回本金) | "fee" (保管费) | "buy" (买入) | "sell" (卖出) | "other"
//   direction:      "out" (money paid by the shop) | "in" (money received)
package com.calbera.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.File
import java.net.InetAddress
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit.DAYS
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** A failure answered as [status] with {"detail": detail}. */
class ApiError(val status: Int, val detail: String) : Exception(detail)

private val ACTIVE_PAWN = setOf("pawn", "due")
private val FOR_SALE = setOf("inventory", "forfeited")
private val LEDGER_TYPES = setOf("loan", "redeem", "fee", "buy", "sell", "other")
private const val MAX_UPLOAD = 10L * 1024 * 1024

/** Keys an account create/update may set; the first six never take null. */
private val NON_NULL_KEYS = listOf("game_id", "login_username", "login_password", "asset_fields", "appraised_value", "screenshots")
private val EDITABLE_KEYS = NON_NULL_KEYS + listOf(
    "region", "server", "bound_phone", "bound_email", "real_name_status", "note", "counterparty_name",
    "counterparty_wechat", "counterparty_phone", "counterparty_xianyu_id", "pz_link", "pz_order_no",
    "pawn_start_date", "due_date", "buy_price", "daily_fee", "overdue_daily_fee", "loan_ratio", "remind_days", "grace_days",
)
private val SETTINGS_KEYS = listOf(
    "daily_fee", "overdue_daily_fee", "loan_ratio", "buy_ratio", "remind_days", "grace_days",
    "valuation_llm_base_url", "valuation_llm_api_key", "valuation_llm_model",
)

class ShopServer(seedFile: File = File("stubs/seed.json")) {
    val state = ShopState(Seed.load(seedFile))

    /** The date all date logic uses (fees, reminders, stats, usage buckets, token expiry). */
    @Volatile var today: () -> LocalDate = { LocalDate.now() }

    /** What api/app/version answers; its apkPath is served as a small file. */
    @Volatile var appVersion: AppVersionInfo = state.seed.appVersion

    private val lock = Any()
    private val server = MockWebServer()
    private val random = SecureRandom()

    /** Starts on 127.0.0.1 (0 = any free port) and returns the base URL, e.g. "http://127.0.0.1:8080/". */
    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return "http://127.0.0.1:${server.port}/"
    }

    fun shutdown() = server.shutdown()

    /** Reads (or changes) the state under the same lock the request handlers take. */
    fun <T> withState(block: ShopState.() -> T): T = synchronized(lock) { state.block() }

    private fun handle(r: RecordedRequest): MockResponse = try {
        synchronized(lock) { route(r) }
    } catch (e: ApiError) {
        json(mapOf("detail" to e.detail), e.status)
    } catch (e: Exception) {
        // Malformed JSON or a value of the wrong type in the body.
        if (e is com.google.gson.JsonParseException || e is IllegalStateException || e is NumberFormatException ||
            e is UnsupportedOperationException || e is java.time.format.DateTimeParseException) {
            json(mapOf("detail" to "请求格式不正确"), 400)
        } else json(mapOf("detail" to "服务器内部错误：${e.javaClass.simpleName}"), 500)
    }

    private fun route(r: RecordedRequest): MockResponse {
        val url = r.requestUrl ?: throw ApiError(400, "请求地址不正确")
        val seg = url.pathSegments.filter { it.isNotEmpty() }
        val path = seg.joinToString("/")
        // Files are public: image loaders and the APK download send no token.
        if (r.method == "GET" && seg.firstOrNull() == "uploads") {
            val up = state.uploads[path] ?: throw ApiError(404, "文件不存在")
            return MockResponse().setHeader("Content-Type", up.contentType).setBody(Buffer().write(up.bytes))
        }
        if (r.method == "GET" && path == appVersion.apkPath.trim('/')) {
            return MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(apkBytes()))
        }
        if (r.method == "POST" && path == "api/auth/login") return login(body(r))
        val user = authenticate(r)
        val key = r.method + " " + seg.joinToString("/") { if (it.all(Char::isDigit)) "{id}" else it }
        val id = seg.getOrNull(2)?.toIntOrNull()
        return when (key) {
            "POST api/auth/change-pin" -> changePin(user, body(r))
            "GET api/games" -> json(state.games)
            "GET api/settings" -> json(settingsJson())
            "PUT api/settings" -> updateSettings(body(r))
            "GET api/market-items" -> json(state.marketItems[gameOf(url.queryParameter("game_id")?.toIntOrNull()).id].orEmpty())
            "PUT api/market-items" -> updateMarketItems(body(r))
            "GET api/accounts" -> listAccounts(url)
            "POST api/accounts" -> json(accountJson(createAccount(user, body(r))))
            "POST api/accounts/preview-value" -> previewValue(body(r))
            "GET api/accounts/{id}" -> json(accountJson(account(id)))
            "PUT api/accounts/{id}" -> json(accountJson(updateAccount(account(id), body(r))))
            "DELETE api/accounts/{id}" -> deleteAccount(account(id))
            "POST api/accounts/{id}/extend" -> json(accountJson(extend(account(id), body(r))))
            "POST api/accounts/{id}/redeem" -> json(accountJson(redeem(user, account(id))))
            "POST api/accounts/{id}/forfeit" -> json(accountJson(forfeit(account(id))))
            "POST api/accounts/{id}/sell" -> json(accountJson(sell(user, account(id), body(r))))
            "GET api/accounts/{id}/ledger" -> account(id).let { a -> json(state.ledger.filter { it.accountId == a.id }) }
            "POST api/accounts/{id}/ledger" -> json(addLedgerFromBody(user, account(id), body(r)))
            "GET api/accounts/{id}/fee-preview" -> json(feePreview(account(id)))
            "POST api/accounts/{id}/credentials" -> credentials(user, account(id), body(r))
            "POST api/upload" -> upload(r)
            "POST api/valuation/estimate" -> estimate(body(r))
            "GET api/valuation/usage" -> usage()
            "GET api/balance" -> balance()
            "GET api/reminders" -> json(reminders())
            "GET api/stats" -> stats()
            "GET api/app/version" -> appVersion.let {
                json(mapOf("version_code" to it.versionCode, "version_name" to it.versionName, "apk_url" to it.apkPath, "notes" to it.notes, "force" to it.force))
            }
            else -> throw ApiError(404, "接口不存在")
        }
    }

    // ---- auth ----

    private fun login(b: JsonObject): MockResponse {
        val u = state.users.firstOrNull { it.username == b.str("username")?.trim() && it.password == b.str("password") }
            ?: throw ApiError(401, "用户名或密码错误")
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        state.sessions[token] = Session(u.id, today())
        return json(mapOf("access_token" to token, "token_type" to "bearer", "expires_in_days" to state.seed.tokenDays,
            "need_pin" to (u.pin == null), "user_id" to u.id, "username" to u.username))
    }

    private fun authenticate(r: RecordedRequest): User {
        val header = r.getHeader("Authorization").orEmpty()
        val token = if (header.startsWith("Bearer ", ignoreCase = true)) header.substring(7).trim() else ""
        val s = state.sessions[token] ?: throw ApiError(401, "未登录或登录已失效，请重新登录")
        if (today().isAfter(s.issuedOn.plusDays(state.seed.tokenDays.toLong()))) {
            state.sessions.remove(token)
            throw ApiError(401, "登录已过期，请重新登录")
        }
        return state.users.first { it.id == s.userId }
    }

    private fun changePin(u: User, b: JsonObject): MockResponse {
        val pin = b.str("pin").orEmpty()
        if (pin.length != 6 || !pin.all(Char::isDigit)) throw ApiError(400, "PIN 必须为 6 位数字")
        val had = u.pin != null
        if (had && b.str("old_pin") != u.pin) throw ApiError(400, "原 PIN 不正确")
        u.pin = pin
        return json(mapOf("message" to if (had) "PIN 已修改" else "PIN 已设置"))
    }

    // ---- settings and market table ----

    private fun settingsJson(): JsonObject = (stubGson.toJsonTree(state.settings) as JsonObject).apply {
        addProperty("valuation_llm_api_key", state.settings.valuationLlmApiKey.isNotBlank())
        addProperty("valuation_llm_configured", state.settings.llmConfigured)
        add("vision_models", stubGson.toJsonTree(state.seed.visionModels))
    }

    private fun updateSettings(b: JsonObject): MockResponse {
        val tree = stubGson.toJsonTree(state.settings) as JsonObject
        SETTINGS_KEYS.forEach { k -> b.get(k)?.takeUnless { it.isJsonNull }?.let { tree.add(k, it) } }
        val s = stubGson.fromJson(tree, Settings::class.java)
        if (s.dailyFee < 0 || s.overdueDailyFee < 0) throw ApiError(400, "保管费不能为负数")
        if (s.loanRatio <= 0 || s.loanRatio > 1 || s.buyRatio <= 0 || s.buyRatio > 1) throw ApiError(400, "比例必须在 0 到 1 之间")
        if (s.remindDays < 0 || s.graceDays < 0) throw ApiError(400, "天数不能为负数")
        state.settings = s
        return json(settingsJson())
    }

    private fun updateMarketItems(b: JsonObject): MockResponse {
        val game = gameOf(b.int("game_id"))
        val items: List<MarketItem> = stubGson.fromJson(b.get("items") ?: JsonArray(), object : TypeToken<List<MarketItem>>() {}.type)
        val cleaned = items.map { it.copy(name = it.name.trim()) }
        cleaned.forEach {
            if (it.name.isEmpty()) throw ApiError(400, "物品名称不能为空")
            if (it.price < 0) throw ApiError(400, "物品价格不能为负数：${it.name}")
        }
        cleaned.groupBy { it.name }.filter { it.value.size > 1 }.keys.firstOrNull()?.let { throw ApiError(400, "物品名称重复：$it") }
        state.marketItems[game.id] = cleaned
        return json(cleaned)
    }

    // ---- accounts ----

    private fun listAccounts(url: okhttp3.HttpUrl): MockResponse {
        val status = url.queryParameter("status")?.takeIf { it.isNotBlank() }
        val gameId = url.queryParameter("game_id")?.toIntOrNull()
        val kw = url.queryParameter("keyword")?.trim()?.lowercase().orEmpty()
        val page = (url.queryParameter("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val size = (url.queryParameter("page_size")?.toIntOrNull() ?: 20).coerceIn(1, 200)
        val hits = state.accounts.values.sortedByDescending { it.id }.filter { a ->
            (status == null || a.status == status) && (gameId == null || a.gameId == gameId) &&
                (kw.isEmpty() || listOfNotNull(a.accountNo, a.loginUsername, a.counterpartyName, a.counterpartyWechat,
                    a.counterpartyPhone, a.counterpartyXianyuId, a.pzOrderNo, a.gameName).any { it.lowercase().contains(kw) })
        }
        val items = hits.drop((page - 1) * size).take(size).map(::accountJson)
        return json(mapOf("items" to items, "total" to hits.size, "page" to page, "page_size" to size))
    }

    private fun account(id: Int?): Account = state.accounts[id] ?: throw ApiError(404, "账号不存在")

    private fun accountJson(a: Account): JsonObject = (stubGson.toJsonTree(a) as JsonObject).apply {
        remove("login_password") // only api/accounts/{id}/credentials reveals it
        val e = effective(a)
        addProperty("effective_daily_fee", e.dailyFee); addProperty("effective_overdue_daily_fee", e.overdueDailyFee)
        addProperty("effective_loan_ratio", e.loanRatio); addProperty("effective_remind_days", e.remindDays)
        addProperty("effective_grace_days", e.graceDays)
    }

    /** The account's own fee terms, else the shop settings. */
    private fun effective(a: Account): Settings = state.settings.let {
        it.copy(dailyFee = a.dailyFee ?: it.dailyFee, overdueDailyFee = a.overdueDailyFee ?: it.overdueDailyFee,
            loanRatio = a.loanRatio ?: it.loanRatio, remindDays = a.remindDays ?: it.remindDays, graceDays = a.graceDays ?: it.graceDays)
    }

    /** Copies the sent editable keys onto [base] (null clears a nullable field, is ignored otherwise). */
    private fun merge(base: Account, b: JsonObject): Account {
        val tree = stubGson.toJsonTree(base) as JsonObject
        EDITABLE_KEYS.forEach { k -> b.get(k)?.let { v -> if (!(v.isJsonNull && k in NON_NULL_KEYS)) tree.add(k, v) } }
        val a = stubGson.fromJson(tree, Account::class.java)
        val game = state.game(a.gameId) ?: throw ApiError(400, "游戏不存在")
        return a.copy(gameName = game.name, loginUsername = a.loginUsername.trim())
    }

    private fun validate(a: Account) {
        if (a.loginUsername.isBlank()) throw ApiError(400, "登录账号不能为空")
        if (a.loginPassword.isBlank()) throw ApiError(400, "登录密码不能为空")
        if (a.appraisedValue < 0) throw ApiError(400, "估值不能为负数")
        if (listOfNotNull(a.dailyFee, a.overdueDailyFee).any { it < 0 } || listOfNotNull(a.remindDays, a.graceDays).any { it < 0 }) {
            throw ApiError(400, "保管费和天数不能为负数")
        }
        if (a.loanRatio != null && (a.loanRatio <= 0 || a.loanRatio > 1)) throw ApiError(400, "放款比例必须在 0 到 1 之间")
        val start = a.pawnStartDate?.let(::date)
        val due = a.dueDate?.let(::date)
        if (a.mode == "pawn") {
            if (due == null) throw ApiError(400, "典当账号必须填写到期日")
            if (start != null && due.isBefore(start)) throw ApiError(400, "到期日不能早于起押日")
        } else if (a.buyPrice == null || a.buyPrice <= 0) throw ApiError(400, "买断账号必须填写买入价")
    }

    private fun createAccount(u: User, b: JsonObject): Account {
        val mode = b.str("mode")
        if (mode != "pawn" && mode != "buyout") throw ApiError(400, "账号类型只能是典当（pawn）或买断（buyout）")
        val id = state.nextAccountId
        val now = now()
        var a = merge(Account(id = id, mode = mode, createdBy = u.id, createdAt = now, updatedAt = now), b)
        if (b.get("appraised_value")?.isJsonNull != false) { // not given: value it from the game's price rules
            a = a.copy(appraisedValue = price(state.game(a.gameId)!!, a.assetFields.mapNotNull { (k, v) -> v?.let { k to it } }.toMap()).total)
        }
        a = a.copy(
            accountNo = "CB" + today().format(DateTimeFormatter.BASIC_ISO_DATE) + "%04d".format(id),
            status = if (mode == "pawn") "pawn" else "inventory",
            pawnStartDate = if (mode == "pawn") a.pawnStartDate ?: today().toString() else a.pawnStartDate,
        )
        if (mode == "pawn") a = a.copy(loanAmount = round2(a.appraisedValue * effective(a).loanRatio))
        validate(a)
        state.nextAccountId++
        state.accounts[id] = a
        val method = b.str("method") ?: "其他"
        if (mode == "pawn" && (a.loanAmount ?: 0.0) > 0) addLedger(u, a, "loan", "out", a.loanAmount!!, method, "入典放款")
        if (mode == "buyout") addLedger(u, a, "buy", "out", a.buyPrice!!, method, "买断付款")
        return a
    }

    private fun updateAccount(old: Account, b: JsonObject): Account {
        val a = merge(old, b).copy(updatedAt = now())
        validate(a)
        state.accounts[a.id] = a
        return a
    }

    private fun deleteAccount(a: Account): MockResponse {
        state.accounts.remove(a.id)
        state.ledger.removeAll { it.accountId == a.id }
        return MockResponse().setResponseCode(204)
    }

    private fun requireActivePawn(a: Account) {
        if (a.mode != "pawn" || a.status !in ACTIVE_PAWN) throw ApiError(400, "该账号不在押，无法操作")
    }

    private fun save(a: Account): Account = a.copy(updatedAt = now()).also { state.accounts[it.id] = it }

    private fun extend(a: Account, b: JsonObject): Account {
        requireActivePawn(a)
        val days = b.int("days") ?: 0
        if (days !in 1..365) throw ApiError(400, "延期天数必须在 1 到 365 天之间")
        val due = (a.dueDate?.let(::date) ?: today()).plusDays(days.toLong())
        return save(a.copy(dueDate = due.toString(), extensionCount = a.extensionCount + 1, status = "pawn"))
    }

    private fun redeem(u: User, a: Account): Account {
        requireActivePawn(a)
        val fee = feePreview(a)
        val loan = a.loanAmount ?: 0.0
        if (loan > 0) addLedger(u, a, "redeem", "in", loan, "其他", "赎回收回放款")
        if (fee.totalFee > 0) addLedger(u, a, "fee", "in", fee.totalFee, "其他", "保管费 ${fee.normalDays} 天 + 逾期 ${fee.overdueDays} 天")
        return save(a.copy(status = "redeemed"))
    }

    private fun forfeit(a: Account): Account {
        requireActivePawn(a)
        return save(a.copy(status = "forfeited"))
    }

    private fun sell(u: User, a: Account, b: JsonObject): Account {
        if (a.status !in FOR_SALE) throw ApiError(400, "只有待售库存可以卖出")
        val price = b.dbl("price") ?: 0.0
        if (price <= 0) throw ApiError(400, "卖出价格必须大于 0")
        addLedger(u, a, "sell", "in", price, b.str("method") ?: "其他", "账号卖出")
        return save(a.copy(status = "sold", sellPrice = price))
    }

    private fun addLedgerFromBody(u: User, a: Account, b: JsonObject): LedgerEntry {
        val type = b.str("type").orEmpty()
        if (type !in LEDGER_TYPES) throw ApiError(400, "流水类型不正确，可选：${LEDGER_TYPES.joinToString("、")}")
        val dir = b.str("direction").orEmpty()
        if (dir != "in" && dir != "out") throw ApiError(400, "资金方向只能是 in（收入）或 out（支出）")
        val amount = b.dbl("amount") ?: 0.0
        if (amount <= 0) throw ApiError(400, "金额必须大于 0")
        return addLedger(u, a, type, dir, amount, b.str("method") ?: "其他", b.str("note"), b.str("screenshot"))
    }

    private fun addLedger(u: User, a: Account, type: String, dir: String, amount: Double, method: String, note: String?, shot: String? = null) =
        LedgerEntry(state.nextLedgerId++, a.id, type, dir, round2(amount), method, note, shot, u.id, now()).also { state.ledger.add(it) }

    // ---- fees, credentials, valuation ----

    data class FeePreview(
        val accountId: Int, val asOf: String, val elapsedDays: Int, val normalDays: Int, val overdueDays: Int,
        val dailyFee: Double, val overdueDailyFee: Double, val normalFee: Double, val overdueFee: Double, val totalFee: Double,
    )

    /**
     * Days from pawn_start_date to today; those up to due date + grace days are priced at the
     * daily fee, those after it at the overdue daily fee.
     */
    private fun feePreview(a: Account): FeePreview {
        if (a.mode != "pawn") throw ApiError(400, "买断账号没有保管费")
        val e = effective(a)
        val start = date(a.pawnStartDate ?: a.createdAt.take(10))
        val graceEnd = (a.dueDate?.let(::date) ?: start).plusDays(e.graceDays.toLong())
        val elapsed = DAYS.between(start, today()).coerceAtLeast(0).toInt()
        val overdue = DAYS.between(maxOf(start, graceEnd), today()).coerceAtLeast(0).toInt()
        val normal = elapsed - overdue
        val nf = round2(normal * e.dailyFee)
        val of = round2(overdue * e.overdueDailyFee)
        return FeePreview(a.id, today().toString(), elapsed, normal, overdue, e.dailyFee, e.overdueDailyFee, nf, of, round2(nf + of))
    }

    private fun credentials(u: User, a: Account, b: JsonObject): MockResponse {
        if (u.pin == null) throw ApiError(400, "请先设置个人 PIN")
        if (b.str("pin") != u.pin) throw ApiError(403, "PIN 错误")
        state.credentialViews.add(CredentialView(a.id, u.id, now()))
        return json(mapOf("login_username" to a.loginUsername, "login_password" to a.loginPassword,
            "bound_phone" to a.boundPhone, "bound_email" to a.boundEmail))
    }

    private data class Priced(val breakdown: List<Map<String, Any>>, val items: List<Map<String, Any>>, val total: Double, val marketTotal: Double)

    /** Prices quantities with the game's rules; a quantity is capped at the rule's max when max > 0. */
    private fun price(game: Game, fields: Map<String, Double>): Priced {
        val rows = game.priceRules.mapNotNull { rule ->
            val raw = fields[rule.field] ?: return@mapNotNull null
            val qty = (if (rule.max > 0) minOf(raw, rule.max.toDouble()) else raw).coerceAtLeast(0.0)
            Triple(rule, qty, round2(qty * rule.unitPrice)) to round2(qty * rule.marketPrice)
        }
        return Priced(
            rows.map { (t, _) -> mapOf("field" to t.first.field, "quantity" to t.second, "unit_price" to t.first.unitPrice, "subtotal" to t.third, "remark" to t.first.remark) },
            rows.map { (t, m) -> mapOf("field" to t.first.field, "qty" to t.second, "unit_price" to t.first.unitPrice, "market_price" to t.first.marketPrice, "subtotal" to t.third, "market_subtotal" to m) },
            round2(rows.sumOf { it.first.third }), round2(rows.sumOf { it.second }),
        )
    }

    private fun previewValue(b: JsonObject): MockResponse {
        val game = gameOf(b.int("game_id"))
        val fields = b.getAsJsonObject("asset_fields")?.entrySet()?.filter { !it.value.isJsonNull }
            ?.associate { it.key to it.value.asDouble }.orEmpty()
        val p = price(game, fields)
        // suggested_value is the shop's own price-rule total (what the intake form takes as the appraised value).
        return json(mapOf("game_id" to game.id, "suggested_value" to p.total, "breakdown" to p.breakdown,
            "total" to p.total, "market_total" to p.marketTotal, "items" to p.items))
    }

    /**
     * Recognising items in screenshots is an outside AI service the stand-in cannot call. This is a
     * plain stand-in: it "recognises" the first N items of the game's market table (N = number of
     * screenshots), then prices them from that table for real and counts the call for usage.
     */
    private fun estimate(b: JsonObject): MockResponse {
        val s = state.settings
        if (!s.llmConfigured) throw ApiError(400, "未配置识别模型，请先在设置页填写模型地址、密钥和模型名称")
        val game = gameOf(b.int("game_id"))
        val shots = b.getAsJsonArray("screenshot_urls")?.map { it.asString }.orEmpty()
        val found = state.marketItems[game.id].orEmpty().take(shots.size)
        val marketTotal = round2(found.sumOf { it.price })
        val buy = round2(marketTotal * s.buyRatio)
        val prompt = 300L + 1000L * shots.size
        val completion = 60L + 40L * found.size
        state.usage.add(UsageRecord(today(), prompt, completion))
        val warnings = mutableListOf("本地替身服务未调用 AI 识别，结果取自物品行情表")
        if (shots.isEmpty()) warnings += "未提供截图"
        return json(mapOf("game_id" to game.id, "items" to found.map { mapOf("name" to it.name, "price" to it.price, "in_catalog" to true) },
            "market_total" to marketTotal, "buy_price" to buy, "profit" to round2(marketTotal - buy),
            "summary" to "识别到 ${found.size} 件物品，行情合计 ¥$marketTotal", "recognized_by_ai" to false,
            "unpriced" to found.filter { it.price <= 0 }.map { it.name }, "clamped_fields" to emptyList<Any>(), "warnings" to warnings))
    }

    /** today = today's calls, week = the last 7 days including today, total = all. */
    private fun usage(): MockResponse {
        fun bucket(rs: List<UsageRecord>) = mapOf("calls" to rs.size, "total_tokens" to rs.sumOf { it.promptTokens + it.completionTokens },
            "prompt_tokens" to rs.sumOf { it.promptTokens }, "completion_tokens" to rs.sumOf { it.completionTokens })
        val t = today()
        return json(mapOf("today" to bucket(state.usage.filter { it.date == t }),
            "week" to bucket(state.usage.filter { !it.date.isAfter(t) && it.date.isAfter(t.minusDays(7)) }),
            "total" to bucket(state.usage)))
    }

    private fun balance(): MockResponse {
        val bs = state.seed.balance
        if (!state.settings.llmConfigured) {
            return json(mapOf("ok" to false, "quota" to null, "used" to null, "remaining" to null, "unit" to bs.unit,
                "provider" to bs.provider, "raw" to null, "error" to "未配置识别模型"))
        }
        val used = round2(bs.used + state.usage.size * bs.costPerCall)
        val remaining = round2(bs.quota - used)
        val raw = stubGson.toJson(mapOf("quota" to bs.quota, "used" to used, "remaining" to remaining))
        return json(mapOf("ok" to true, "quota" to bs.quota, "used" to used, "remaining" to remaining, "unit" to bs.unit,
            "provider" to bs.provider, "raw" to raw, "error" to null))
    }

    // ---- reminders and stats ----

    /** Active pawns (status pawn/due) due today, within their remind days, or past due. */
    private fun reminders(): Map<String, List<Map<String, Any?>>> {
        val t = today()
        val active = state.accounts.values.filter { it.mode == "pawn" && it.status in ACTIVE_PAWN && it.dueDate != null }
            .sortedBy { it.dueDate }
        fun row(a: Account) = mapOf("id" to a.id, "account_no" to a.accountNo, "game_id" to a.gameId, "game_name" to a.gameName,
            "login_username" to a.loginUsername, "counterparty_name" to a.counterpartyName, "counterparty_phone" to a.counterpartyPhone,
            "due_date" to a.dueDate, "loan_amount" to a.loanAmount, "status" to a.status)
        return mapOf(
            "due_today" to active.filter { date(it.dueDate!!) == t }.map(::row),
            "due_soon" to active.filter { date(it.dueDate!!).let { d -> d.isAfter(t) && !d.isAfter(t.plusDays(effective(it).remindDays.toLong())) } }.map(::row),
            "overdue" to active.filter { date(it.dueDate!!).isBefore(t) }.map(::row),
        )
    }

    /**
     * Month = the calendar month of today(); ledger sums over entries created in it:
     * monthly_fee_income = fee/in, monthly_buy_cost = buy/out, monthly_sell_income = sell/in,
     * monthly_pawn_income = redeem/in (loan principal repaid), monthly_loan_cost = loan/out,
     * monthly_profit = all "in" minus all "out" (manual "other" entries included).
     * pawn_total = loan_amount of active pawns; inventory_count = accounts in "inventory" or "forfeited".
     */
    private fun stats(): MockResponse {
        val month = YearMonth.from(today())
        val entries = state.ledger.filter { YearMonth.from(date(it.createdAt.take(10))) == month }
        fun sum(type: String?, dir: String) = round2(entries.filter { (type == null || it.type == type) && it.direction == dir }.sumOf { it.amount })
        return json(mapOf(
            "pawn_total" to round2(state.accounts.values.filter { it.mode == "pawn" && it.status in ACTIVE_PAWN }.sumOf { it.loanAmount ?: 0.0 }),
            "monthly_fee_income" to sum("fee", "in"),
            "inventory_count" to state.accounts.values.count { it.status in FOR_SALE },
            "monthly_profit" to round2(sum(null, "in") - sum(null, "out")),
            "due_today_count" to reminders().getValue("due_today").size,
            "monthly_buy_cost" to sum("buy", "out"), "monthly_sell_income" to sum("sell", "in"),
            "monthly_pawn_income" to sum("redeem", "in"), "monthly_loan_cost" to sum("loan", "out"),
        ))
    }

    // ---- uploads and files ----

    private fun upload(r: RecordedRequest): MockResponse {
        val boundary = r.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: throw ApiError(400, "请使用 multipart/form-data 上传")
        var file: Triple<ByteArray, String?, String?>? = null // bytes, content type, file name
        MultipartReader(r.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val cd = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("""(?:^|;)\s*name="([^"]*)"""").find(cd)?.groupValues?.get(1)
                if (name == "file" && file == null) {
                    file = Triple(part.body.readByteArray(), part.headers["Content-Type"], Regex("""filename="([^"]*)"""").find(cd)?.groupValues?.get(1))
                }
            }
        }
        val (bytes, type, fileName) = file ?: throw ApiError(400, "缺少上传文件（字段名 file）")
        if (bytes.isEmpty()) throw ApiError(400, "上传的文件为空")
        if (bytes.size > MAX_UPLOAD) throw ApiError(413, "图片不能超过 10MB")
        val ext = when (type?.substringBefore(';')?.trim()?.lowercase()) {
            "image/jpeg" -> "jpg"; "image/png" -> "png"; "image/webp" -> "webp"
            else -> fileName?.substringAfterLast('.', "")?.lowercase()?.let { if (it == "jpeg") "jpg" else it }
        }
        val mime = mapOf("jpg" to "image/jpeg", "png" to "image/png", "webp" to "image/webp")[ext]
            ?: throw ApiError(400, "仅支持 JPG、PNG、WebP 图片")
        val path = "uploads/" + ByteArray(8).also(random::nextBytes).joinToString("") { "%02x".format(it) } + ".$ext"
        state.uploads[path] = Upload(bytes, mime)
        val host = r.getHeader("Host") ?: "127.0.0.1:${server.port}"
        return json(mapOf("path" to path, "url" to "http://$host/$path", "size" to bytes.size.toLong()))
    }

    /** A small stand-in package for the announced version (not an installable APK). */
    private fun apkBytes(): ByteArray {
        val v = appVersion
        val text = "PK\u0003\u0004 calbera stand-in apk v${v.versionName} (${v.versionCode})\n".toByteArray()
        return ByteArray(4096) { text[it % text.size] }
    }

    // ---- helpers ----

    private fun gameOf(id: Int?): Game = state.game(id) ?: throw ApiError(404, "游戏不存在")
    private fun now(): String = "${today()}T${LocalTime.now().withNano(0)}"
    private fun date(s: String): LocalDate = runCatching { LocalDate.parse(s.take(10)) }
        .getOrElse { throw ApiError(400, "日期格式应为 YYYY-MM-DD：$s") }
    private fun round2(v: Double) = Math.round(v * 100) / 100.0
    private fun body(r: RecordedRequest): JsonObject {
        val text = r.body.readUtf8()
        if (text.isBlank()) return JsonObject()
        return JsonParser.parseString(text) as? JsonObject ?: throw ApiError(400, "请求格式不正确")
    }
    private fun json(value: Any, status: Int = 200): MockResponse = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(stubGson.toJson(value))
}

private fun JsonObject.value(k: String): JsonElement? = get(k)?.takeUnless { it.isJsonNull }
private fun JsonObject.str(k: String): String? = value(k)?.asString
private fun JsonObject.dbl(k: String): Double? = value(k)?.asDouble
private fun JsonObject.int(k: String): Int? = value(k)?.asInt
