/*
 * Sends JSON requests to one fixed HTTPS origin through an OkHttp client that keeps cookies in
 * SecureCookies and does not follow redirects. Every call passes through request, which turns a
 * 401 into LoginRequired and other failed statuses into ApiFailure, and otherwise returns the
 * parsed JSON body. Login and logout each fetch a CSRF token first and then post a form. The
 * shared cookie jar carries the session between these calls.
 */
package site.galsabex.boundarynotes

import android.content.Context

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class BlogApi(context: Context) {
    private val jar = SecureCookies(context)
    private val origin = "https://blog.example".toHttpUrl()
    private val client = OkHttpClient.Builder()
        .cookieJar(jar)
        .callTimeout(25, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    suspend fun request(path: String, body: RequestBody? = null): JSONObject = withContext(Dispatchers.IO) {
        // Relative paths resolve against the origin. An absolute URL to another host, or one using
        // plain http, fails the next check with IllegalArgumentException.
        val url = origin.resolve(path) ?: error("地址无效")
        require(url.host == origin.host && url.scheme == "https")
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("Origin", "https://blog.example")
            .header("X-Auth-Return-Redirect", "1")
            .header("User-Agent", "BoundaryNotes-Android/${BuildConfig.VERSION_NAME}")
            .apply { if (body != null) post(body) }
            .build()
        client.newCall(request).execute().use { response ->
            if (response.code == 401) throw LoginRequired()
            // A 204 returns an empty object without parsing, because an empty body would make
            // JSONObject throw.
            if (response.isSuccessful && response.code == 204) return@use JSONObject()
            val payload = response.body?.string().orEmpty()
            // Any body that is not a JSON object, including an empty one, ends the call with
            // IllegalStateException naming the status code.
            val json = runCatching { JSONObject(payload) }.getOrElse {
                error("服务返回了无法识别的内容（${response.code}）")
            }
            // A missing cooldownSeconds reads as 0, and the value is clamped, so 7200 becomes 3600
            // and -5 becomes 0.
            if (!response.isSuccessful) throw ApiFailure(
                json.optString("error", "请求失败（${response.code}）"),
                response.code,
                json.optInt("cooldownSeconds").coerceIn(0, 3600)
            )
            json
        }
    }

    suspend fun post(path: String, json: JSONObject): JSONObject =
        request(path, json.toString().toRequestBody("application/json".toMediaType()))

    private suspend fun form(path: String, fields: Map<String, String>): JSONObject {
        val form = FormBody.Builder().apply { fields.forEach { (key, value) -> add(key, value) } }.build()
        return request(path, form)
    }

    suspend fun login(email: String, password: String): JSONObject {
        val csrf = request("/api/auth/csrf").getString("csrfToken")
        // A returned url that contains error= means the credentials were rejected.
        form(
            "/api/auth/callback/credentials",
            mapOf("csrfToken" to csrf, "email" to email.trim(), "password" to password, "callbackUrl" to "https://blog.example", "json" to "true")
        ).also { if (it.optString("url").contains("error=")) error("邮箱或密码错误，或账号尚未完成验证") }
        val session = request("/api/auth/session")
        if (!session.has("user")) error("登录未成功，请重试")
        if (session.optString("authState") == "mfa_enrollment_required") {
            // Signs out before failing, so the cookie jar keeps no session for this account.
            logout(); error("此账号需要先在网站上绑定验证器，再登录 App")
        }
        return session
    }

    suspend fun logout() {
        // The finally block clears the cookie jar even if the CSRF fetch or the sign-out throws.
        try {
            val csrf = request("/api/auth/csrf").getString("csrfToken")
            form(
                "/api/auth/signout",
                mapOf("csrfToken" to csrf, "callbackUrl" to "https://blog.example", "json" to "true")
            )
        } finally { jar.clear() }
    }
}
