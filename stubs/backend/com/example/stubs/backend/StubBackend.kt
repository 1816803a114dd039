/*
 * Stand-in for the app's PHP/MySQL backend (api.php), for runs and tests. It answers every action the
 * app's ApiClient sends (GET query, JSON body or form body, as the app sends each one) from state held
 * in memory, seeded from stubs/backend/seed.json (found from the working directory, the project root).
 * There is no SMS gateway: OTP codes are printed to stdout. Refusals are HTTP 200 with
 * {"status":"error","message":...}. Start it alone with `mvn -q test-compile exec:exec@backend`.
 */
package com.example.stubs.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.ToNumberPolicy
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random

// Records, with the JSON key names the app's parsers read
class User(
    val id: Int = 0, var name: String = "", val phone: String = "", var password: String = "",
    val refer_code: String = "", val referred_by: String = "", val device_id: String = "",
    var balance: Int = 0, var tasks_completed: Int = 0, var last_bonus_timestamp: Long = 0, var daily_streak: Int = 0,
    var is_blocked: Boolean = false, var is_verified: Boolean = false, val role: String = "USER",
    val created_at: String = "", var referral_paid: Boolean = false, var commission: Int = 0
)
class Notice(val id: Int = 0, val title: String = "", val message: String = "", val created_at: String = "")
class Task(
    val id: Int = 0, val title: String = "", val reward: Int = 0, val url: String = "",
    val duration_seconds: Int = 15, val cooldown_minutes: Int = 30, val is_active: Boolean = true
)
class MicroTask(
    val id: Int = 0, val title: String = "", val category: String = "", val reward: Int = 0, val total_workers: Int = 0,
    var completed_workers: Int = 0, val required_screenshots: Int = 1, val text_proof_prompt: String = "",
    val description: String = "", val image_url: String = "", val task_link: String = "", val is_active: Boolean = true,
    val created_at: String = ""
)
class Method(
    val id: String = "", val name: String = "", val category: String = "", val min_coins: Int = 0, val coin_rate: Int = 100,
    val taka_amount: Double = 1.0, val currency_symbol: String = "৳", val account_hint: String = "",
    val account_type: String = "Personal", val instructions: String = "", val is_active: Boolean = true
)
class Txn(val id: Int, val user_phone: String, val type: String, val amount: Int, val date: String, val status: String,
          val method: String = "", val account_number: String = "", val timestamp: Long = System.currentTimeMillis())
class Withdrawal(val id: Int, val user_phone: String, val method: String, val account_number: String, val amount: Int,
                 val status: String, val date: String)
class Submission(
    val id: Int, val task_id: Int, val task_title: String, val task_reward: Int, val user_phone: String, val user_name: String,
    val text_proof: String, val screenshot1: String, val screenshot2: String, val screenshot3: String,
    var status: String = "Pending", var admin_note: String = "", val submitted_at: String, var reviewed_at: String = "",
    @Transient var reviewedSeq: Int = 0, @Transient var reviewedTs: Long = 0
)
class Feedback(val id: Int, val phone: String, val user_name: String, val category: String, val subject: String,
               val message: String, val status: String = "Pending", val admin_reply: String = "",
               val created_at: String, val replied_at: String = "")
class Seed(val settings: MutableMap<String, Any> = mutableMapOf(), val notices: List<Notice> = listOf(),
           val tasks: List<Task> = listOf(), val micro_tasks: List<MicroTask> = listOf(),
           val withdraw_methods: List<Method> = listOf(), val users: List<User> = listOf())

private class Refused(message: String, val extra: Map<String, Any> = emptyMap()) : Exception(message)
private fun refuse(message: String, extra: Map<String, Any> = emptyMap()): Nothing = throw Refused(message, extra)

private const val DAY = 24 * 60 * 60L
private val gson = GsonBuilder().disableHtmlEscaping().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

class StubBackend private constructor(private val server: HttpServer, seed: Seed) {
    val url: String = "http://127.0.0.1:${server.address.port}/api.php"
    val settings: MutableMap<String, Any> = seed.settings
    private val notices = seed.notices
    private val tasks = seed.tasks
    private val microTasks = seed.micro_tasks
    private val methods = seed.withdraw_methods
    private val users = seed.users.toMutableList()
    private val txns = mutableListOf<Txn>()
    private val withdrawals = mutableListOf<Withdrawal>()
    private val submissions = mutableListOf<Submission>()
    private val feedbacks = mutableListOf<Feedback>()
    private val otps = mutableMapOf<String, String>()
    private val lastTaskDone = mutableMapOf<String, Long>()   // "phone_taskId" -> ms
    private var seq = 1000                                    // ids of everything made here, in order

    fun stop() = server.stop(0)
    fun otpFor(phone: String): String? = otps[phone]

    companion object {
        fun start(port: Int = 0): StubBackend {
            val file = File("stubs/backend/seed.json")
            check(file.isFile) { "stubs/backend/seed.json not found: run from the project root" }
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val backend = StubBackend(server, gson.fromJson(file.readText(), Seed::class.java))
            // No executor: requests are handled one at a time on the server's thread, so state needs no locks
            server.createContext("/") { backend.handle(it) }
            server.start()
            return backend
        }
    }

    private fun handle(ex: HttpExchange) {
        val reply: Map<String, Any?> = try {
            val p = params(ex)
            mapOf("status" to "success") + answer(p["action"].orEmpty(), p)
        } catch (e: Refused) {
            mapOf("status" to "error", "message" to e.message) + e.extra
        } catch (e: Exception) {
            mapOf("status" to "error", "message" to "Server error: $e")
        }
        val bytes = gson.toJson(reply).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** The query string's keys, then the body's: a JSON object or a form. */
    private fun params(ex: HttpExchange): Map<String, String> {
        val p = mutableMapOf<String, String>()
        parseForm(ex.requestURI.rawQuery, p)
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (body.trimStart().startsWith("{")) {
            JsonParser.parseString(body).asJsonObject.entrySet().forEach { (k, v) -> p[k] = if (v.isJsonPrimitive) v.asString else v.toString() }
        } else {
            parseForm(body, p)
        }
        return p
    }

    private fun parseForm(text: String?, into: MutableMap<String, String>) {
        text?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            val (k, v) = (it.split('=', limit = 2) + "").take(2).map { s -> URLDecoder.decode(s, "UTF-8") }
            into[k] = v
        }
    }

    private fun Map<String, String>.str(key: String) = this[key]?.trim().orEmpty()
    private fun Map<String, String>.int(key: String, default: Int = 0) = this[key]?.trim()?.toDoubleOrNull()?.toInt() ?: default
    private fun setting(key: String) = settings[key]?.toString()?.toDoubleOrNull()?.toInt() ?: 0
    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())
    private fun mask(phone: String) = if (phone.length >= 10) phone.take(4) + "***" + phone.takeLast(3) else phone

    private fun user(phone: String, active: Boolean = false): User {
        val u = users.find { it.phone == phone } ?: refuse("No account found for $phone")
        if (active && u.is_blocked) refuse("This account is blocked")
        return u
    }

    private fun userJson(u: User) = mapOf(
        "id" to u.id.toString(), "name" to u.name, "phone" to u.phone, "refer_code" to u.refer_code,
        "referred_by" to u.referred_by, "device_id" to u.device_id, "balance" to u.balance,
        "tasks_completed" to u.tasks_completed, "last_bonus_timestamp" to u.last_bonus_timestamp,
        "daily_streak" to u.daily_streak, "is_blocked" to u.is_blocked, "is_verified" to u.is_verified,
        "created_at" to u.created_at
    )

    private fun record(u: User, type: String, amount: Int, status: String = "Success", method: String = "", account: String = "") =
        Txn(++seq, u.phone, type, amount, now(), status, method, account).also { txns += it }

    private fun answer(action: String, p: Map<String, String>): Map<String, Any?> = when (action) {
        "get_settings" -> settings + ("notices" to notices)

        "register" -> {
            val phone = p.str("phone")
            val device = p.str("device_id")
            if (phone.isEmpty() || p.str("name").isEmpty() || p["password"].isNullOrEmpty()) refuse("Name, phone and password are required")
            if (users.any { it.phone == phone }) refuse("This phone number is already registered. Please log in.")
            if (device.isNotEmpty() && users.any { it.device_id == device }) refuse("This device already has an account: one account per device.")
            val code = p.str("refer_code")
            val referrer = users.find { code.isNotEmpty() && (it.refer_code == code || it.phone == code) }
            val u = User(++seq, p.str("name"), phone, p["password"]!!, phone, referrer?.phone.orEmpty(), device,
                setting("welcome_bonus"), created_at = now())
            users += u
            if (u.balance > 0) record(u, "Welcome Bonus", u.balance)
            mapOf("message" to "Registration successful", "user" to userJson(u))
        }

        "login" -> {
            val u = user(p.str("phone"))
            if (u.password != p["password"]) refuse("Wrong password")
            if (u.is_blocked) refuse("This account is blocked")
            mapOf("message" to "Login successful", "user" to userJson(u))
        }

        "get_user" -> mapOf("user" to userJson(user(p.str("phone"))))

        "get_tasks" -> {
            val phone = p.str("phone")
            mapOf("tasks" to tasks.filter { it.is_active }.map { t ->
                gson.toJsonTree(t).asJsonObject.apply { addProperty("remaining_cooldown_seconds", cooldownLeft(phone, t)) }
            })
        }

        "complete_task" -> {
            val u = user(p.str("phone"), active = true)
            val t = tasks.find { it.id == p.int("task_id") && it.is_active } ?: refuse("Task not found")
            if (p.int("time_spent_seconds") < t.duration_seconds - 2) refuse("Stay on the task page for ${t.duration_seconds} seconds")
            val left = cooldownLeft(u.phone, t)
            if (left > 0) refuse("This task is on cooldown: try again in ${(left + 59) / 60} minutes", mapOf("remaining_seconds" to left))
            lastTaskDone["${u.phone}_${t.id}"] = System.currentTimeMillis()
            u.balance += t.reward
            u.tasks_completed++
            record(u, "Task Reward", t.reward)
            // The referrer is paid once, when the referee reaches the required number of tasks
            val referrer = users.find { it.phone == u.referred_by }
            val unlocked = referrer != null && !u.referral_paid && u.tasks_completed >= setting("required_referral_tasks")
            if (unlocked) {
                u.referral_paid = true
                u.commission = setting("referrer_bonus")
                referrer!!.balance += u.commission
                record(referrer, "Referral Bonus", u.commission)
            }
            mapOf("message" to "Task completed: +${t.reward} coins", "new_balance" to u.balance,
                "tasks_completed" to u.tasks_completed, "referral_milestone_unlocked" to unlocked)
        }

        "claim_daily_bonus" -> {
            val u = user(p.str("phone"), active = true)
            val nowSec = System.currentTimeMillis() / 1000
            val since = nowSec - u.last_bonus_timestamp
            if (u.last_bonus_timestamp > 0 && since < DAY) {
                val left = DAY - since
                refuse("Daily bonus already claimed. Next bonus in %02d:%02d:%02d".format(left / 3600, left / 60 % 60, left % 60),
                    mapOf("remaining_seconds" to left))
            }
            u.daily_streak = if (u.last_bonus_timestamp > 0 && since < 2 * DAY) u.daily_streak + 1 else 1
            u.last_bonus_timestamp = nowSec
            val bonus = setting("daily_bonus")
            u.balance += bonus
            record(u, "Daily Bonus", bonus)
            mapOf("message" to "🎉 Daily bonus +$bonus coins (streak: ${u.daily_streak} days)", "new_balance" to u.balance,
                "bonus" to bonus, "streak" to u.daily_streak, "remaining_bonus_seconds" to DAY)
        }

        "get_withdraw_methods" -> mapOf("methods" to methods)

        "request_withdraw" -> {
            val u = user(p.str("phone"), active = true)
            val m = methods.find { it.id == p.str("method") || it.name.equals(p.str("method"), ignoreCase = true) } ?: refuse("Unknown withdraw method")
            val amount = p.int("amount")
            val account = p.str("account")
            if (!m.is_active) refuse("${m.name} is not available now")
            if (account.length < 6) refuse("Enter a valid account number")
            if (amount < m.min_coins) refuse("Minimum withdraw for ${m.name} is ${m.min_coins} coins")
            if (amount > u.balance) refuse("Insufficient balance: you have ${u.balance} coins")
            u.balance -= amount
            val w = Withdrawal(++seq, u.phone, m.name, account, amount, "Pending", now()).also { withdrawals += it }
            record(u, "Withdraw Request", amount, "Pending", m.name, account)
            mapOf("message" to "Withdraw request received", "transaction_id" to "WTH${w.id}", "new_balance" to u.balance)
        }

        "get_withdrawals" -> mapOf("withdrawals" to withdrawals.filter { it.user_phone == p.str("phone") }.sortedByDescending { it.id })

        "get_transactions" -> mapOf("transactions" to txns.filter { it.user_phone == p.str("phone") }.sortedByDescending { it.id })

        "get_referrals" -> {
            val code = p.str("refer_code")
            val owner = users.find { it.refer_code == code || it.phone == code } ?: refuse("Refer code not found")
            val required = setting("required_referral_tasks")
            val list = users.filter { it.referred_by == owner.phone }.sortedByDescending { it.id }.map {
                mapOf("id" to it.id.toString(), "name" to it.name, "phone" to mask(it.phone), "raw_phone" to it.phone,
                    "join_date" to it.created_at, "status" to if (it.referral_paid) "Completed" else "Pending",
                    "tasks_completed" to it.tasks_completed, "required_tasks" to required,
                    "progress_percent" to minOf(100, it.tasks_completed * 100 / maxOf(1, required)),
                    "is_rewarded" to it.referral_paid, "commission_earned" to it.commission)
            }
            mapOf("referrals" to list, "total_level_earnings" to users.filter { it.referred_by == owner.phone }.sumOf { it.commission })
        }

        "get_recent_activity" -> {
            val phone = user(p.str("phone")).phone
            val fromTxns = txns.filter { it.user_phone == phone }.map { t ->
                val payout = t.type.startsWith("Withdraw")
                t.id to mapOf("id" to "TXN${t.id}", "category" to t.type,
                    "title" to if (payout) "💸 ${t.method} Payout" else "🪙 ${t.type}",
                    "description" to if (payout) "Account: ${t.account_number} (${t.status})" else "Coin Reward Credited",
                    "amount" to t.amount, "status" to t.status, "date" to t.date, "timestamp" to t.timestamp)
            }
            val fromProofs = submissions.filter { it.user_phone == phone && it.status != "Pending" }.map { s ->
                s.reviewedSeq to mapOf("id" to "SUB${s.id}", "category" to "${s.status} Proof", "title" to "✅ ${s.task_title}",
                    "description" to s.admin_note, "amount" to if (s.status == "Approved") s.task_reward else 0,
                    "status" to s.status, "date" to s.reviewed_at, "timestamp" to s.reviewedTs)
            }
            mapOf("activities" to (fromTxns + fromProofs).sortedByDescending { it.first }.take(p.int("limit", 30)).map { it.second })
        }

        "get_top_earners" -> mapOf("top_earners" to users.filter { it.role != "ADMIN" && !it.is_blocked }
            .sortedByDescending { it.balance }.take(p.int("limit", 10)).mapIndexed { i, u ->
                val withdrawn = withdrawals.filter { it.user_phone == u.phone && it.status != "Rejected" }.sumOf { it.amount }
                mapOf("rank" to i + 1, "id" to u.id.toString(), "name" to u.name, "phone" to mask(u.phone), "raw_phone" to u.phone,
                    "balance" to u.balance, "total_earned" to u.balance + withdrawn, "total_withdrawn" to withdrawn,
                    "tasks_completed" to u.tasks_completed,
                    "approved_micro_tasks" to submissions.count { it.user_phone == u.phone && it.status == "Approved" },
                    "badge" to listOf("👑 Champion", "🥈 Elite", "🥉 Pro").getOrElse(i) { "⭐ Top Earner" })
            })

        "get_micro_tasks" -> mapOf("micro_tasks" to microTasks)

        "submit_proof" -> {
            val u = user(p.str("user_phone"), active = true)
            val t = microTasks.find { it.id == p.int("task_id") } ?: refuse("Micro task not found")
            if (!t.is_active) refuse("This task is closed")
            if (t.completed_workers >= t.total_workers) refuse("All worker places of this task are filled")
            if (submissions.any { it.task_id == t.id && it.user_phone == u.phone }) refuse("You have already submitted proof for this task")
            val shots = listOf("screenshot1", "screenshot2", "screenshot3").map { p.str(it) }
            if (shots.count { it.isNotEmpty() } < t.required_screenshots) refuse("This task needs ${t.required_screenshots} screenshot(s)")
            val s = Submission(++seq, t.id, t.title, t.reward, u.phone, p.str("user_name").ifEmpty { u.name }, p.str("text_proof"),
                shots[0], shots[1], shots[2], submitted_at = now()).also { submissions += it }
            mapOf("message" to "Proof submitted: wait for the admin's review", "submission_id" to s.id.toString())
        }

        "admin_get_submissions" -> {
            val status = p.str("status").ifEmpty { "All" }
            mapOf("submissions" to submissions.filter { status == "All" || it.status.equals(status, ignoreCase = true) }.sortedByDescending { it.id })
        }

        "get_user_micro_task_history" -> mapOf("submissions" to submissions.filter { it.user_phone == p.str("phone") }.sortedByDescending { it.id })

        "admin_review_proof" -> {
            val s = submissions.find { it.id.toString() == p.str("submission_id") } ?: refuse("Submission not found")
            val status = p.str("status")
            if (status != "Approved" && status != "Rejected") refuse("Status must be Approved or Rejected")
            if (s.status != "Pending") refuse("This submission is already ${s.status}")
            val u = user(s.user_phone)
            s.status = status
            s.admin_note = p.str("admin_note")
            s.reviewed_at = now()
            s.reviewedSeq = ++seq
            s.reviewedTs = System.currentTimeMillis()
            val reward = if (status == "Approved") s.task_reward else 0
            if (status == "Approved") {
                u.balance += reward
                microTasks.find { it.id == s.task_id }?.let { it.completed_workers++ }
            }
            mapOf("message" to "Proof $status", "reward" to reward, "new_balance" to u.balance)
        }

        "send_otp", "resend_otp" -> {
            val phone = user(p.str("phone")).phone
            val code = "%06d".format(Random.nextInt(1_000_000))
            otps[phone] = code
            println("[stub-backend] OTP for $phone: $code")
            mapOf("message" to "OTP sent to $phone")
        }

        "verify_otp" -> {
            val u = user(p.str("phone"))
            val code = otps[u.phone] ?: refuse("Ask for an OTP first")
            if (p.str("otp") != code) refuse("Wrong OTP code")
            u.is_verified = true
            mapOf("message" to "Phone number verified")
        }

        "submit_feedback" -> {
            val u = user(p.str("phone"))
            if (p.str("subject").isEmpty() || p.str("message").isEmpty()) refuse("Subject and message are required")
            feedbacks += Feedback(++seq, u.phone, p.str("user_name").ifEmpty { u.name }, p.str("category").ifEmpty { "Suggestion" },
                p.str("subject"), p.str("message"), created_at = now())
            mapOf("message" to "Feedback submitted. The admin will reply soon.")
        }

        "get_user_feedbacks" -> mapOf("feedbacks" to feedbacks.filter { it.phone == p.str("phone") }.sortedByDescending { it.id })

        else -> refuse("Unknown action: $action")
    }

    private fun cooldownLeft(phone: String, t: Task): Long {
        val done = lastTaskDone["${phone}_${t.id}"] ?: return 0
        return maxOf(0, (done + t.cooldown_minutes * 60_000L - System.currentTimeMillis()) / 1000)
    }
}

fun main(args: Array<String>) {
    val backend = StubBackend.start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println("Stub backend running at ${backend.url}")
    Thread.sleep(Long.MAX_VALUE)
}
