/*
 * Drives a multi-step account registration flow against the mobile registration endpoint and
 * exposes its progress as Compose state for a UI to observe. Opening the flow, optionally with a
 * link token, triggers a config fetch that decides whether registration is enabled. requestEmail,
 * verifyLink and complete each post one action and move stage from 0 (enter email) through 1
 * (awaiting link) and 2 (verified) to 3 (finished). All three go through act, which will not start
 * while another action is busy or while registration is not confirmed enabled, and which routes
 * failures to onError. A verified link's token is held privately and sent with complete.
 */
package site.galsabex.boundarynotes

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class RegistrationController(
    private val api: BlogApi,
    private val scope: CoroutineScope,
    private val onError: (String?) -> Unit
) {
    var isOpen by mutableStateOf(false); private set
    /**
     * Null means unknown, either not yet fetched or the last fetch failed, and act treats anything
     * but true as disabled.
     */
    var enabled by mutableStateOf<Boolean?>(null); private set
    var loading by mutableStateOf(false); private set
    var busy by mutableStateOf(false); private set
    var stage by mutableIntStateOf(0); private set
    var email by mutableStateOf(""); private set
    var emailHint by mutableStateOf(""); private set
    var notice by mutableStateOf(""); private set
    /**
     * A deadline in milliseconds on the SystemClock.elapsedRealtime clock, so changing the
     * device's wall-clock time does not shift it.
     */
    var cooldownUntil by mutableLongStateOf(0L); private set
    var tokenReady by mutableStateOf(false); private set
    var existingAccount by mutableStateOf(false); private set
    private var token = ""

    fun open(linkToken: String? = null) {
        if (busy) return
        isOpen = true; notice = ""; existingAccount = false
        token = linkToken.orEmpty(); tokenReady = token.isNotBlank()
        // Only a non-null link clears the address, so calling open() with no argument keeps an
        // email that was already requested.
        if (linkToken != null) { email = ""; emailHint = "" }
        stage = if (tokenReady) 1 else 0; refreshConfig()
    }

    fun close() { if (busy) return; isOpen = false; stage = 0; token = ""; tokenReady = false; notice = "" }

    fun refreshConfig() {
        if (loading) return
        loading = true; scope.launch {
            try {
                enabled = api.request("/api/mobile/registration").getBoolean("enabled")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                enabled = null
                onError(error.message)
            } finally { loading = false }
        }
    }

    private fun act(block: suspend () -> Unit) {
        if (busy || enabled != true) return
        busy = true; onError(null); scope.launch {
            try { block() } catch (error: CancellationException) { throw error } catch (error: ApiFailure) {
                // For example, a cooldownSeconds of 30 puts the deadline 30000 ms after now.
                if (error.cooldownSeconds > 0) cooldownUntil = SystemClock.elapsedRealtime() + error.cooldownSeconds * 1000L
                onError(error.message)
            } catch (error: Exception) { onError(error.message ?: "注册暂时失败，请重试") } finally { busy = false }
        }
    }

    fun requestEmail(input: String = email, resend: Boolean = false) = act {
        val response = api.post("/api/mobile/registration", JSONObject().put("action", "request").put("email", input.trim()).put("resend", resend))
        email = response.optString("email", input.trim()); emailHint = response.optString("emailHint", email)
        notice = response.text("notice"); token = ""; tokenReady = false; stage = 1
        // A missing value defaults to 60 seconds and any value is clamped to 0..3600, so the
        // deadline is at most one hour away.
        cooldownUntil = SystemClock.elapsedRealtime() + response.optInt("cooldownSeconds", 60).coerceIn(0, 3600) * 1000L
    }

    fun verifyLink(input: String) {
        val value = input.trim()
        val proof = when {
            // Blank input falls back to the token captured by open().
            value.isBlank() -> token
            RegistrationLinks.isToken(value) -> value
            else -> RegistrationLinks.tokenFromUrl(value, "https://blog.example")
        }
        if (proof.isNullOrBlank()) { onError("请粘贴本站邮件中的完整验证链接"); return }
        act {
            val response = api.post("/api/mobile/registration", JSONObject().put("action", "verify").put("token", proof))
            if (response.optString("stage") == "already_registered") {
                existingAccount = true; token = ""; tokenReady = false; stage = 3
            } else check(response.optString("stage") == "verified") { "邮箱验证未完成，请重试" }.also {
                token = proof; tokenReady = true; email = response.getString("email"); stage = 2; notice = ""
            }
        }
    }

    fun complete(name: String, password: String, confirm: String, clearPassword: () -> Unit) {
        if (password != confirm) { onError("两次密码不一致"); return }
        // Length counts UTF-16 chars, so 8 is the minimum in code units rather than visible
        // characters.
        if (password.length !in 8..1024) { onError("密码需为 8 至 1024 个字符"); return }
        act {
            val body = JSONObject().put("action", "complete").put("token", token).put("name", name.trim()).put("password", password).put("confirmPassword", confirm)
            check(api.post("/api/mobile/registration", body).optString("stage") == "registered") { "注册未完成，请重试" }
            // clearPassword runs only after the server reports the registered stage, so a failed
            // attempt keeps the entered password.
            token = ""; tokenReady = false; stage = 3; existingAccount = false; clearPassword()
        }
    }
}
