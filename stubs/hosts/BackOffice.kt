// Stand-in for the back office (Supabase) that app.cloud.SupabaseClient talks to: a small
// PostgREST-like HTTP server on 127.0.0.1 holding its tables in memory. /rest/v1/<table> selects
// (eq, neq, gt, gte, lt, lte, is, in, not.*; select with embedded parent rows; order; limit),
// inserts, upserts (on_conflict + merge-duplicates), patches and deletes; /rest/v1/rpc/<name> and
// /functions/v1/<name> do what the app's RPCs and edge functions ask. It answers only requests
// that carry its key. A payment request it starts stays PENDING until a test calls pay().
package stubs.hosts

import android.content.Context
import com.google.firebase.FirebaseApp
import fi.iki.elonen.NanoHTTPD
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID

class BackOffice(private val key: String) : NanoHTTPD("127.0.0.1", 0) {

    private val tables = HashMap<String, MutableList<JSONObject>>()

    val url: String get() = "http://127.0.0.1:$listeningPort"

    /** Starts the stand-in and points the app at it: the settings supabase_url and supabase_key. */
    fun startFor(context: Context): BackOffice {
        start(SOCKET_READ_TIMEOUT, true)
        FirebaseApp.clearInstancesForTest() // a FirebaseApp left by an earlier test holds that test's context
        FirebaseApp.initializeApp(context)!!.applicationContext.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString("supabase_url", url).putString("supabase_key", key).commit()
        return this
    }

    /**
     * Any table name gets an empty table on first use, so in this stub an unknown table reads as
     * empty, while PostgREST answers a request for a table it does not know with an error.
     */
    fun rows(table: String): MutableList<JSONObject> = synchronized(tables) { tables.getOrPut(table) { mutableListOf() } }

    /** The M-Pesa callback of a subscription payment: the request becomes PAID with [receipt]. */
    fun pay(paymentRequestId: String, receipt: String) = synchronized(tables) {
        select("subscription_payment_requests", mapOf("id" to "eq.$paymentRequestId")).forEach { it.put("status", "PAID").put("mpesa_receipt", receipt) }
    }

    override fun serve(session: IHTTPSession): Response = synchronized(tables) {
        if (session.headers["apikey"] != key) return answer(401, JSONObject().put("message", "Invalid API key"))
        val length = session.headers["content-length"]?.toInt() ?: 0
        val body = String(ByteArray(length).also { var read = 0; while (read < length) read += session.inputStream.read(it, read, length - read) })
        val params = (session.queryParameterString ?: "").split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val path = session.uri.trimEnd('/')
        try {
            when {
                path == "/rest/v1" -> answer(200, JSONObject())
                path.startsWith("/rest/v1/rpc/") -> rpc(path.substringAfterLast('/'), JSONObject(body))
                path.startsWith("/rest/v1/") -> table(session, path.substringAfterLast('/'), params, body)
                path.startsWith("/functions/v1/") -> function(path.substringAfterLast('/'), JSONObject(body))
                else -> answer(404, JSONObject().put("message", "Not found"))
            }
        } catch (e: Exception) {
            answer(400, JSONObject().put("message", e.toString()))
        }
    }

    private fun table(session: IHTTPSession, table: String, params: Map<String, String>, body: String): Response {
        val prefer = session.headers["prefer"] ?: ""
        val returned: List<JSONObject> = when (session.method) {
            Method.GET -> return answer(200, JSONArray(shape(select(table, params), params)))
            Method.POST -> {
                val input = if (body.trim().startsWith("[")) JSONArray(body).let { a -> List(a.length()) { a.getJSONObject(it) } } else listOf(JSONObject(body))
                // Duplicates are matched only on id, or on the on_conflict columns when merging,
                // and only when the incoming row carries those columns; PostgreSQL rejects a row
                // that breaks any unique constraint of the table.
                val conflict = params["on_conflict"]?.split(',')?.takeIf { "merge-duplicates" in prefer } ?: listOf("id")
                input.map { row ->
                    val existing = rows(table).firstOrNull { old -> conflict.all { row.has(it) && old.opt(it)?.toString() == row.opt(it)?.toString() } }
                    when {
                        existing == null -> JSONObject(row.toString()).apply {
                            if (!has("id")) put("id", UUID.randomUUID().toString())
                            if (!has("created_at")) put("created_at", Instant.now().toString())
                            rows(table).add(this)
                        }
                        "merge-duplicates" in prefer -> existing.also { old -> row.keys().forEach { old.put(it, row.get(it)) } }
                        else -> return answer(409, JSONObject().put("message", "duplicate key value violates unique constraint"))
                    }
                }
            }
            Method.PATCH -> JSONObject(body).let { patch -> select(table, params).onEach { row -> patch.keys().forEach { row.put(it, patch.get(it)) } } }
            Method.DELETE -> select(table, params).also { rows(table).removeAll(it) }
            else -> return answer(405, JSONObject().put("message", "Method not allowed"))
        }
        // Without return=representation every write gets 204 in this stub, while PostgREST answers
        // a successful insert with 201 Created.
        return if ("return=representation" in prefer) answer(if (session.method == Method.POST) 201 else 200, JSONArray(shape(returned, params)))
        else newFixedLengthResponse(Response.Status.NO_CONTENT, "application/json", "")
    }

    /** Rows of [table] that pass every filter in [params]. */
    private fun select(table: String, params: Map<String, String>): List<JSONObject> =
        rows(table).filter { row -> params.filterKeys { it !in setOf("select", "order", "limit", "on_conflict") }.all { (column, expr) -> matches(row.opt(column), expr) } }

    private fun matches(value: Any?, expr: String): Boolean {
        val negated = expr.startsWith("not.")
        val op = expr.removePrefix("not.").substringBefore('.')
        val arg = expr.removePrefix("not.").substringAfter('.')
        val v = value.takeUnless { it == null || it == JSONObject.NULL }
        if (op == "is") return (if (arg == "null") v == null else v?.toString() == arg) != negated
        if (v == null) return false // SQL: a comparison with NULL is never true
        val result = when (op) {
            "in" -> arg.trim('(', ')').split(',').map { it.trim('"') }.any { compare(v, it) == 0 }
            "eq" -> compare(v, arg) == 0
            "neq" -> compare(v, arg) != 0
            "gt" -> compare(v, arg) > 0
            "gte" -> compare(v, arg) >= 0
            "lt" -> compare(v, arg) < 0
            "lte" -> compare(v, arg) <= 0
            else -> throw IllegalArgumentException("Unsupported operator $op")
        }
        return result != negated
    }

    private fun compare(v: Any, arg: String): Int {
        val number = arg.toDoubleOrNull()
        // Values that are not both numbers are compared as text, so dates, timestamps and booleans
        // order by their text here, not by column type as in PostgreSQL.
        return if (v is Number && number != null) v.toDouble().compareTo(number) else v.toString().compareTo(arg)
    }

    /** Orders, limits and projects rows as `order`, `limit` and `select` ask; `parent(*)` embeds the row `parent_id` points at. */
    private fun shape(found: List<JSONObject>, params: Map<String, String>): List<JSONObject> {
        var result = found
        params["order"]?.split(',')?.reversed()?.forEach { term ->
            val column = term.substringBefore('.')
            val comparator = Comparator<JSONObject> { a, b -> compare(a.opt(column) ?: "", b.opt(column)?.toString() ?: "") }
            result = result.sortedWith(if (term.endsWith(".desc")) comparator.reversed() else comparator)
        }
        params["limit"]?.toInt()?.let { result = result.take(it) }
        val columns = Regex("""[^,(]+(\([^)]*\))?""").findAll(params["select"] ?: "*").map { it.value.trim() }.toList()
        return result.map { row ->
            JSONObject().apply {
                for (column in columns) when {
                    column == "*" -> row.keys().forEach { put(it, row.get(it)) }
                    '(' in column -> {
                        val parent = column.substringBefore('(')
                        // The parent row is found by a naming rule (the embed name without a
                        // trailing s, plus _id), while PostgREST follows the foreign keys declared
                        // in the schema.
                        val parentId = row.opt(parent.removeSuffix("s") + "_id")?.toString()
                        put(parent, rows(parent).firstOrNull { it.opt("id")?.toString() == parentId } ?: JSONObject.NULL)
                    }
                    else -> put(column, row.opt(column) ?: JSONObject.NULL)
                }
            }
        }
    }

    private fun rpc(name: String, args: JSONObject): Response = when (name) {
        "claim_online_order" -> {
            val order = select("online_orders", mapOf("id" to "eq.${args.getString("p_order_id")}", "payment_status" to "eq.PAID", "fulfillment_status" to "eq.PENDING")).firstOrNull()
            order?.put("fulfillment_status", "PROCESSING")?.put("fulfillment_device_id", args.getString("p_device_id"))
            raw((order != null).toString())
        }
        "get_agent_by_slug" -> {
            val shop = select("agent_mpesa_config", mapOf("shop_slug" to "eq.${args.getString("p_slug")}")).firstOrNull()
            val mode = shop?.optString("connection_mode")?.takeUnless { shop.isNull("connection_mode") }
            raw(shop?.let { JSONObject().put("is_open", it.optBoolean("is_active") && mode != null && mode != "offline").toString() } ?: "null")
        }
        "set_payout_phone" -> {
            val shops = select("agent_mpesa_config", mapOf("agent_id" to "eq.${args.getString("p_agent_id")}"))
            shops.forEach { it.put("payout_phone", args.getString("p_phone")) }
            raw(shops.isNotEmpty().toString())
        }
        else -> answer(404, JSONObject().put("message", "Could not find the function public.$name"))
    }

    private fun function(name: String, args: JSONObject): Response = when (name) {
        "initiate-subscription-stk" -> {
            val request = select("subscription_payment_requests", mapOf("id" to "eq.${args.optString("payment_request_id")}", "status" to "eq.PENDING")).firstOrNull()
            if (request == null) answer(400, JSONObject().put("success", false).put("error", "Unknown payment request"))
            else {
                val checkoutId = "ws_CO_" + UUID.randomUUID().toString().replace("-", "")
                request.put("checkout_request_id", checkoutId)
                answer(200, JSONObject().put("success", true).put("checkout_request_id", checkoutId))
            }
        }
        "send-push" -> {
            rows("push_notifications").add(JSONObject(args.toString()).put("sent_at", Instant.now().toString()))
            answer(200, JSONObject().put("success", true))
        }
        "redeem-code" -> {
            val code = rows("promo_codes").firstOrNull { it.optString("code").equals(args.optString("code"), ignoreCase = true) }
            val promotion = code?.let { promotion(it.optString("promotion_id")) }
            val refusal = when {
                args.optString("code").isBlank() || args.optString("deviceId").isBlank() -> "missing_params"
                code == null -> "not_found"
                !code.optBoolean("is_active", true) -> "inactive"
                code.has("expires_at") && Instant.parse(code.getString("expires_at")).isBefore(Instant.now()) -> "expired"
                args.optInt("appVersionCode") < code.optInt("min_version_code", 0) -> "version_too_old"
                promotion == null || !promotion.optBoolean("is_active", true) -> "promotion_inactive"
                code.has("max_redemptions") && rows("promotion_redemptions").count { it.optString("code") == code.optString("code") } >= code.getInt("max_redemptions") -> "cap_reached"
                else -> null
            }
            if (refusal != null) answer(if (refusal == "not_found") 404 else 400, JSONObject().put("success", false).put("reason", refusal))
            else redeem(promotion!!, args, code!!.optString("code"))
                ?.let { answer(200, JSONObject().put("success", true).put("message", "Code redeemed").put("redemption", JSONObject().put("promotionName", promotion.optString("name")))) }
                ?: answer(409, JSONObject().put("success", false).put("reason", "already_redeemed_on_device"))
        }
        "redeem-promotion" -> {
            val promotion = promotion(args.optString("promotionId"))
            when {
                promotion == null -> answer(404, JSONObject().put("error", "Promotion not found"))
                !promotion.optBoolean("is_active", true) -> answer(400, JSONObject().put("error", "Promotion is no longer active"))
                else -> redeem(promotion, args, null)
                    ?.let { answer(200, JSONObject().put("success", true).put("redemption", JSONObject().put("value", it.getInt("remaining_value")).put("type", promotion.optString("type")))) }
                    ?: answer(409, JSONObject().put("error", "You have already redeemed this promotion"))
            }
        }
        else -> answer(404, JSONObject().put("error", "Function not found"))
    }

    private fun promotion(id: String): JSONObject? = rows("promotions").firstOrNull { it.optString("id") == id }

    /** A device's redemption of [promotion]; null when that device already holds one. */
    private fun redeem(promotion: JSONObject, args: JSONObject, code: String?): JSONObject? {
        val promotionId = promotion.getString("id")
        if (rows("promotion_redemptions").any { it.optString("promotion_id") == promotionId && it.optString("device_id") == args.optString("deviceId") }) return null
        return JSONObject().put("id", UUID.randomUUID().toString()).put("promotion_id", promotionId).put("code", code)
            .put("agent_id", args.optString("agentId")).put("device_id", args.optString("deviceId")).put("status", "active")
            .put("remaining_value", promotion.optInt("value")).put("expires_at", promotion.opt("expires_at"))
            .also { rows("promotion_redemptions").add(it) }
    }

    private fun raw(text: String): Response = newFixedLengthResponse(Response.Status.OK, "application/json", text)

    private fun answer(status: Int, json: Any): Response =
        newFixedLengthResponse(Response.Status.lookup(status), "application/json", json.toString())
}
