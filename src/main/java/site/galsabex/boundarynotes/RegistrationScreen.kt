/*
 * Drives the sign-up flow held in model.registration as a series of cards. The cards cover loading
 * or failed settings, registration closed, stage 0 asking for an email, stage 1 verifying the
 * mailed link with a timed resend, stage 2 setting name and password, and any later stage
 * reporting the result. The flow object owns the stage and busy state. This screen only keeps the
 * typed fields and a clock for the resend countdown, and onDone leaves through the final button.
 */
package site.galsabex.boundarynotes

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable fun RegistrationScreen(model: BlogModel, onDone: () -> Unit) {
    val flow = model.registration
    var email by rememberSaveable { mutableStateOf(flow.email) }
    var link by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    // Plain remember, unlike the fields above, so the password and its confirmation are not
    // written to saved state and are lost when the activity is recreated.
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // Ticks each second while the resend cooldown runs.
    var now by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Restarts whenever a resend sets a new deadline. The loop stops once the monotonic clock
    // reaches that deadline, so no ticking recompositions follow.
    LaunchedEffect(flow.cooldownUntil) {
        now = SystemClock.elapsedRealtime()
        while (now < flow.cooldownUntil) { delay(1000); now = SystemClock.elapsedRealtime() }
    }
    val hint = MaterialTheme.colorScheme.onSurfaceVariant
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        when {
            flow.enabled == null -> {
                Text(if (flow.loading) "正在读取注册设置…" else "无法读取注册设置。", color = hint)
                // Retry is offered only once loading has finished, so a second config request
                // cannot start while one runs.
                if (!flow.loading) TextButton(flow::refreshConfig) { Text("重试") }
            }
            flow.enabled == false -> Text("网站暂未开放注册。", color = hint)
            flow.stage == 0 -> SiteCard {
                Text("输入邮箱，我们会发送一封验证邮件。", color = hint)
                SiteField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("邮箱") }, singleLine = true)
                Button({ flow.requestEmail(email) }, enabled = !flow.busy && email.isNotBlank()) { Text("发送验证链接") }
            }
            flow.stage == 1 -> SiteCard {
                if (flow.notice.isNotBlank()) Text(flow.notice)
                if (flow.emailHint.isNotBlank()) Text("邮箱：${flow.emailHint}", color = hint)
                if (flow.tokenReady) Text("已从链接读取验证信息，可直接验证。", color = hint)
                SiteField(link, { link = it }, Modifier.fillMaxWidth(), label = { Text("粘贴邮件中的验证链接") }, singleLine = true)
                // Rounds the remaining milliseconds up to whole seconds: 1500 ms left gives 2 and
                // 1 ms gives 1. A passed deadline gives zero or less, which enables the resend.
                val wait = (flow.cooldownUntil - now + 999) / 1000
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A token already read from an opened link lets verification run with the
                    // field empty.
                    Button({ flow.verifyLink(link) }, enabled = !flow.busy && (link.isNotBlank() || flow.tokenReady)) { Text("验证") }
                    TextButton({ flow.requestEmail(resend = true) }, enabled = !flow.busy && wait <= 0) {
                        Text(if (wait > 0) "重新发送（${wait} 秒）" else "重新发送")
                    }
                }
            }
            flow.stage == 2 -> SiteCard {
                Text("邮箱已验证：${flow.email}", color = hint)
                SiteField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("昵称") }, singleLine = true)
                SiteField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("密码（至少 8 位）") }, singleLine = true, password = true)
                SiteField(confirm, { confirm = it }, Modifier.fillMaxWidth(), label = { Text("确认密码") }, singleLine = true, password = true)
                // Only a non-blank name and a non-empty password are checked here. Matching the
                // confirmation is left to complete, whose callback wipes both password fields.
                Button({ flow.complete(name, password, confirm) { password = ""; confirm = "" } }, enabled = !flow.busy && name.isNotBlank() && password.isNotEmpty()) { Text("完成注册") }
            }
            else -> SiteCard {
                Text(if (flow.existingAccount) "该邮箱已经注册，请直接登录。" else "注册成功，现在可以登录了。", style = MaterialTheme.typography.titleMedium)
                Button(onDone) { Text("去登录") }
            }
        }
    }
}
