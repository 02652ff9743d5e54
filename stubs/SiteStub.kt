// Stand-in for the site https://blog.example: a small in-memory replacement of its JSON API, used by the tests. The sign-in is a plain stand-in, no real security work beyond what the calls need.
package site.galsabex.boundarynotes.stubs

import java.awt.image.BufferedImage
import java.io.*
import java.net.*
import java.security.*
import java.time.Instant
import java.time.temporal.ChronoUnit.DAYS
import java.util.Base64
import javax.imageio.ImageIO
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.*
import okhttp3.tls.*
import okio.Buffer
import org.json.*

object SiteStub {
    /** Idempotent: trust store, covers and the https server on 127.0.0.1:443, once per JVM. */
    fun start() = synchronized(lock) {
        if (server != null) return
        val cert = HeldCertificate.Builder().commonName("blog.example").addSubjectAlternativeName("blog.example").build()
        val f = File.createTempFile("sitestub", ".p12").apply { deleteOnExit() }
        f.outputStream().use { KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("blog.example", cert.certificate) }.store(it, "sitestub".toCharArray()) }
        mapOf("" to f.path, "Password" to "sitestub", "Type" to "PKCS12").forEach { (k, v) -> System.setProperty("javax.net.ssl.trustStore$k", v) }
        covers.size // draws the cover images before serving
        server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = synchronized(lock) {
                    cookie = null
                    try { handle(request) } catch (e: Fail) { json(e.body, e.code) } catch (e: Exception) { e.printStackTrace(); json(jo("error" to "请求无法处理"), 400) }.apply { cookie?.let { addHeader("Set-Cookie", it) } }
                }
            }
            useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
    }

    /** Fresh seed data, empty outbox, no sessions. */
    fun reset() = synchronized(lock) {
        seq = 0; listOf(users, sessions, regs, cooldown, avatars).forEach { it.clear() }; listOf(friends, groups, convs, notices, outbox).forEach { it.clear() }
        listOf(User("u1", "林读者", "reader"), User("u2", "站长", "admin", "admin"), User("u3", "苏验证", "mfa", auth = "mfa_pending"), User("u4", "周待绑", "enroll", auth = "mfa_enrollment_required"),
            User("u5", "阿青", "qing"), User("u6", "白露", "bailu"), User("u7", "陈默", "chenmo")).forEach { users[it.id] = it }
        friends += listOf(Friend(id("f"), "u1", "u5", true), Friend(id("f"), "u1", "u2", true), Friend(id("f"), "u6", "u1", false))
        groups += Group(id("g"), "u1", "同学")
        val t = Instant.now()
        convs += Conv(id("c"), "u1", "u5").apply {
            listOf("u5" to "你好，我是阿青！", "u1" to "你好，欢迎常来看看。", "u5" to "周末一起去书店吗？").forEachIndexed { i, (s, x) -> msgs += Note(id("m"), s, x, "${t.minusSeconds(3600L * (3 - i))}", i < 2) }
        }
        notices += Note(id("n"), "u1", "欢迎来到边界笔记", "${t.minus(1, DAYS)}")
    }

    /** Text of the newest outbox mail to [to]. */
    fun mail(to: String): String = synchronized(lock) { outbox.lastOrNull { it.first.equals(to.trim(), true) }?.second ?: error("没有发给 $to 的邮件") }

    init { reset() }
}

// auth: the session state right after the password
private class User(val id: String, var name: String, mail: String, val role: String = "reader", val auth: String = "full", val pass: String = "notes-pass-1") {
    val email = if ('@' in mail) mail else "$mail@blog.example"; var image: String? = null
}
private class Sess { var user: String? = null; var state = ""; var code = ""; val csrf = token() }
// Friend: a asked b; group = each side's own group for the other. Conv: the chat of a and b.
private open class Link(val id: String, val a: String, val b: String) { fun has(u: String) = u == a || u == b; fun peer(u: String) = if (u == a) b else a }
private class Friend(id: String, a: String, b: String, var ok: Boolean) : Link(id, a, b) { val group = HashMap<String, String>() }
private class Conv(id: String, a: String, b: String) : Link(id, a, b) { val msgs = ArrayList<Note>() }
// a message (who = sender) or a notice (who = recipient)
private class Note(val id: String, val who: String, val text: String, val at: String = "${Instant.now()}", var read: Boolean = false) { fun json() = jo("id" to id, "content" to text, "createdAt" to at) }
private class Group(val id: String, val owner: String, var name: String)
private class Reg(val email: String, val at: Long, var ok: Boolean = false)
private class Post(val n: Int, t: String) {
    val cat = listOf("随笔", "技术", "读书")[(n - 1) % 3]
    val words = listOf("第${n}篇：$t", "关于${t}的${cat}笔记。", "这是第 $n 篇，记下关于${t}的一些想法。\n\n${cat}栏目的文字多写在周末。\n\n${t}还值得再想一想。")
    val cover = if (n == 3 || n == 20 || n == 25) "/covers/post-$n.png" else null
    fun json(full: Boolean) = jo("id" to "p$n", "slug" to "post-$n", "title" to words[0], "excerpt" to words[1], "category" to cat, "coverImage" to cover,
        "publishedAt" to "${Instant.parse("2024-01-01T08:00:00Z").plus(n - 1L, DAYS)}", "content" to words[2].takeIf { full })
}
private class Fail(val code: Int, val body: JSONObject) : Exception()

private const val ORIGIN = "https://blog.example"
private const val BAD_LINK = "验证链接无效或已过期"
private const val NAME = "昵称需为 1 至 40 个字符"
private val lock = Any()
private val rnd = SecureRandom()
// newest first; "咖啡" only in posts 4, 10 and 22
private val posts = ("晨跑,Kotlin 协程,《瓦尔登湖》,街角咖啡馆,缓存设计,《百年孤独》,雨季,Git 分支,《人间词话》,手冲咖啡,TLS 握手,《小王子》,山路,SQL 索引," +
    "《活着》,老街,HTTP 缓存,《围城》,海边,Compose 布局,《红楼梦》,冬至与咖啡,JSON 解析,《城南旧事》,夜航").split(",").mapIndexed { i, t -> Post(i + 1, t) }.reversed()
private val covers by lazy {
    posts.filter { it.cover != null }.associate { p ->
        val img = BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 64) for (y in 0 until 32) setRGB(x, y, 0x335577 + p.n * 0x0A0400) }
        p.cover to ("image/png" to ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray())
    }
}
private var seq = 0
private var cookie: String? = null
private var server: MockWebServer? = null
private val users = LinkedHashMap<String, User>()
private val sessions = HashMap<String, Sess>()
private val friends = ArrayList<Friend>()
private val groups = ArrayList<Group>()
private val convs = ArrayList<Conv>() // latest activity first
private val notices = ArrayList<Note>()
private val regs = HashMap<String, Reg>()
private val cooldown = HashMap<String, Long>()
private val avatars = HashMap<String, Pair<String, ByteArray>>()
private val outbox = ArrayList<Pair<String, String>>()

private fun id(p: String) = p + ++seq
private fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(rnd::nextBytes))
private fun send(to: String, text: String) { outbox += to to text; println("[outbox] $to: $text") }
private fun fail(code: Int, msg: String, wait: Long? = null): Nothing = throw Fail(code, jo("error" to msg, "cooldownSeconds" to wait))
// a null value leaves the key out; JSONObject.NULL writes null
private fun jo(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { put(it.first, it.second) } }
private fun <T> arr(l: Iterable<T>, f: (T) -> JSONObject) = JSONArray().apply { l.forEach { put(f(it)) } }
private fun nul(v: Any?) = v ?: JSONObject.NULL
private fun ok() = jo("ok" to true)
private fun uj(u: User) = jo("id" to u.id, "name" to u.name, "email" to u.email, "image" to nul(u.image), "role" to u.role)
private fun text(v: String, max: Int, msg: String) = v.trim().also { if (it.isEmpty() || it.codePointCount(0, it.length) > max) fail(400, msg) }
private fun link(a: String, b: String) = friends.firstOrNull { it.has(a) && it.peer(a) == b }
private fun json(o: JSONObject, code: Int = 200) = MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody("$o")

private fun handle(r: RecordedRequest): MockResponse {
    val url = r.requestUrl ?: fail(404, "接口不存在")
    if (r.method == "GET") (covers[url.encodedPath] ?: avatars[url.encodedPath])?.let { return MockResponse().setHeader("Content-Type", it.first).setBody(Buffer().write(it.second)) }
    val s = url.pathSegments; val arg = s.getOrNull(3).orEmpty()
    // "GET /api/mobile/posts/post-3" → "GET mobile/posts/*"
    val route = r.method + " " + s.mapIndexed { i, x -> if (i == 3 && s[2] in setOf("posts", "announcements", "conversations")) "*" else x }.joinToString("/").removePrefix("api/")
    val sid = r.getHeader("Cookie")?.split(";")?.map { it.trim().removePrefix("sid=") }?.lastOrNull { it in sessions }
    val sess = sessions[sid]
    val raw = r.body.readByteArray()
    val j by lazy { JSONObject(raw.decodeToString().ifBlank { "{}" }) }
    val form by lazy { raw.decodeToString().split("&").filter { "=" in it }.associate { p -> p.split("=", limit = 2).map { URLDecoder.decode(it, "UTF-8") }.let { it[0] to it[1] } } }
    val u by lazy { sess?.takeIf { it.state == "full" }?.user?.let(users::get) ?: fail(401, "请先登录") }
    fun str(k: String) = j.optString(k)
    fun query(k: String) = url.queryParameter(k).orEmpty().trim()
    fun csrf() = sess?.takeIf { it.csrf == form["csrfToken"] } ?: fail(403, "安全校验失败，请刷新后重试")
    fun back() = jo("url" to (form["callbackUrl"] ?: ORIGIN))
    fun reg(t: String) = regs[t]?.takeIf { System.nanoTime() - it.at < 1_800_000_000_000 } ?: fail(400, BAD_LINK)
    fun taken(e: String) = users.values.any { it.email == e }
    fun conv() = (convs.firstOrNull { it.id == arg } ?: fail(404, "会话不存在")).also { if (!it.has(u.id)) fail(403, "无权访问此会话") }
    fun grp() = groups.firstOrNull { it.id == str("groupId") && it.owner == u.id } ?: fail(404, "分组不存在")
    return json(when (route) {
        "GET auth/csrf" -> jo("csrfToken" to (sess ?: Sess().also { val v = token(); sessions[v] = it; cookie = "sid=$v; Path=/; Secure; HttpOnly; Max-Age=2592000" }).csrf)
        "POST auth/callback/credentials" -> {
            val ss = csrf()
            val x = users.values.firstOrNull { it.email == form["email"]?.trim()?.lowercase() && it.pass == form["password"] } ?: return json(jo("url" to "$ORIGIN/api/auth/error?error=CredentialsSignin"))
            ss.user = x.id; ss.state = x.auth; ss.code = "%06d".format(rnd.nextInt(1_000_000))
            if (x.auth == "mfa_pending") send(x.email, "登录验证码：${ss.code}")
            back()
        }
        "GET auth/session" -> sess?.user?.let(users::get)?.let { jo("user" to uj(it), "authState" to sess.state, "expires" to "${Instant.now().plus(30, DAYS)}") } ?: JSONObject()
        "POST auth/signout" -> { sessions.remove(sid, csrf()); cookie = "sid=; Path=/; Secure; HttpOnly; Max-Age=0"; back() }
        "POST mobile/mfa" -> {
            val ss = sess?.takeIf { it.state == "mfa_pending" } ?: fail(401, "请先登录")
            if (str("code").trim() != ss.code) fail(400, "验证码错误") else { ss.state = "full"; ok() }
        }
        "GET mobile/posts" -> {
            val pg = url.queryParameter("page")?.toIntOrNull()?.coerceIn(1, 99999) ?: 1
            val hit = posts.filter { p -> p.words.any { it.contains(query("q"), true) } }
            jo("posts" to arr(hit.drop(pg * 10 - 10).take(10)) { it.json(false) }, "hasMore" to (hit.size > pg * 10))
        }
        "GET mobile/posts/*" -> jo("post" to (posts.firstOrNull { "post-${it.n}" == arg } ?: fail(404, "文章不存在")).json(true))
        "GET mobile/profile" -> jo("user" to uj(u))
        "POST mobile/profile" -> { u.name = text(str("name"), 40, NAME); jo("user" to uj(u)) }
        "POST mobile/avatar" -> {
            val me = u; var part: Pair<String, ByteArray>? = null
            MultipartReader(Buffer().write(raw), r.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: fail(400, "请选择图片")).use { m ->
                while (true) m.nextPart()?.run { if (" name=\"avatar\"" in headers["Content-Disposition"].orEmpty()) part = (headers["Content-Type"] ?: "application/octet-stream") to body.readByteArray() } ?: break
            }
            val (type, bytes) = part?.takeIf { it.second.isNotEmpty() } ?: fail(400, "请选择图片")
            if (bytes.size > 2 shl 20) fail(413, "头像不能超过 2 MB")
            me.image = "/avatars/${me.id}-${id("")}".also { avatars[it] = type to bytes }
            jo("user" to uj(me))
        }
        "GET mobile/registration" -> jo("enabled" to true)
        "POST mobile/registration" -> when (str("action")) {
            "request" -> {
                val e = str("email").trim().lowercase(); val now = System.nanoTime()
                if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+").matches(e)) fail(400, "请输入有效的邮箱")
                val left = cooldown[e]?.let { (60_999_999_999 - now + it) / 1_000_000_000 } ?: 0
                if (left > 0) fail(429, "请在 $left 秒后重新发送", left)
                val t = token(); cooldown[e] = now; regs[t] = Reg(e, now)
                send(e, "注册验证链接（30 分钟内有效）：$ORIGIN/register/verify?token=$t")
                val hint = e.take(1) + "***" + e.substring(e.indexOf('@'))
                jo("email" to e, "emailHint" to hint, "notice" to "验证链接已发送到 $hint，请在 30 分钟内打开。", "cooldownSeconds" to 60)
            }
            "verify" -> reg(str("token")).let { g ->
                if (taken(g.email)) { regs -= str("token"); jo("stage" to "already_registered") } else { g.ok = true; jo("stage" to "verified", "email" to g.email) }
            }
            "complete" -> {
                val g = reg(str("token")).takeIf { it.ok && !taken(it.email) } ?: fail(400, BAD_LINK)
                val name = text(str("name"), 40, NAME); val pw = str("password")
                if (pw.length !in 8..1024) fail(400, "密码需为 8 至 1024 个字符")
                if (pw != str("confirmPassword")) fail(400, "两次密码不一致")
                regs -= str("token"); User("u${users.size + 1}", name, g.email, pass = pw).let { users[it.id] = it }
                jo("stage" to "registered")
            }
            else -> fail(400, "未知操作")
        }
        "GET social" -> {
            val ann = notices.filter { it.who == u.id }.reversed()
            val cs = convs.filter { it.has(u.id) }.associateWith { c -> c.msgs.count { it.who != u.id && !it.read } }
            val mine = friends.filter { it.has(u.id) }
            fun pj(id: String, p: User) = jo("id" to id, "peerName" to p.name, "peerImage" to nul(p.image))
            jo("unread" to ann.count { !it.read } + cs.values.sum(), "announcements" to arr(ann) { it.json().put("read", it.read) },
                "conversations" to arr(cs.entries) { (c, n) -> pj(c.id, users.getValue(c.peer(u.id))).put("unread", n) },
                "requests" to arr(mine.filter { !it.ok && it.b == u.id }) { pj(it.id, users.getValue(it.a)) },
                "friends" to arr(mine.filter { it.ok }) { f -> users.getValue(f.peer(u.id)).let { pj(f.id, it).put("peerId", it.id).put("groupId", nul(f.group[u.id])) } },
                "groups" to arr(groups.filter { it.owner == u.id }) { jo("id" to it.id, "name" to it.name) })
        }
        "GET social/users" -> jo("users" to arr(users.values.filter { query("q").isNotEmpty() && it != u && it.name.contains(query("q"), true) && link(u.id, it.id)?.ok != true }) {
            jo("id" to it.id, "name" to it.name, "image" to nul(it.image))
        })
        "POST social/friendships" -> {
            if (str("action") == "request") {
                val t = users[str("targetId")]?.takeIf { it != u } ?: fail(404, "用户不存在")
                if (link(u.id, t.id) != null) fail(409, "已是好友或已有待处理的请求") else friends += Friend(id("f"), u.id, t.id, false)
            } else {
                val f = friends.firstOrNull { it.id == str("friendshipId") && !it.ok && it.b == u.id } ?: fail(404, "好友请求不存在")
                when (str("action")) { "accept" -> f.ok = true; "decline" -> friends -= f; else -> fail(400, "未知操作") }
            }
            ok()
        }
        "POST social/groups" -> {
            fun name() = text(str("name"), 40, "分组名称需为 1 至 40 个字符")
            when (str("action")) {
                "create" -> groups += Group(id("g"), u.id, name())
                "rename" -> grp().name = name()
                "delete" -> grp().let { g -> groups -= g; friends.forEach { it.group.remove(u.id, g.id) } }
                "assign" -> (friends.firstOrNull { it.id == str("friendshipId") && it.ok && it.has(u.id) } ?: fail(404, "好友不存在")).group.let {
                    if (j.isNull("groupId") || str("groupId").isEmpty()) it -= u.id else it[u.id] = grp().id
                }
                else -> fail(400, "未知操作")
            }
            ok()
        }
        "POST social/announcements/*/read" -> { (notices.firstOrNull { it.id == arg && it.who == u.id } ?: fail(404, "通知不存在")).read = true; ok() }
        "POST admin/social/announcements" -> {
            if (u.role != "admin") fail(403, "仅管理员可以发送通知")
            val c = text(str("content"), 2000, "通知内容需为 1 至 2000 个字符")
            jo("recipientCount" to users.values.filter { it != u }.onEach { notices += Note(id("n"), it.id, c) }.size)
        }
        "POST social/conversations" -> {
            val p = str("friendId")
            if (link(u.id, p)?.ok != true) fail(403, "只能与好友私信")
            jo("id" to (convs.firstOrNull { it.has(u.id) && it.peer(u.id) == p } ?: Conv(id("c"), u.id, p).also { convs.add(0, it) }).id)
        }
        "GET social/conversations/*/messages" -> jo("messages" to arr(conv().msgs) { it.json().put("senderId", it.who) })
        "POST social/conversations/*/messages" -> {
            val c = conv(); val m = Note(id("m"), u.id, text(str("content"), 2000, "消息需为 1 至 2000 个字符"))
            c.msgs += m; convs -= c; convs.add(0, c); jo("message" to m.json().put("senderId", u.id))
        }
        "POST social/conversations/*/read" -> {
            val c = conv(); val i = c.msgs.indexOfFirst { it.id == str("messageId") }
            if (i < 0) fail(404, "消息不存在") else c.msgs.take(i + 1).forEach { if (it.who != u.id) it.read = true }; ok()
        }
        else -> fail(404, "接口不存在")
    })
}
