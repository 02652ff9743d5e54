/*
 * Renders the account tab as exactly one of four states, chosen in a fixed order: a restoring
 * message, the two-step code form, the sign-in form, or the signed-in profile with avatar, name
 * editing and sign-out. Every action is handed to BlogModel, and each button is disabled while
 * model.busy is set, so a second request cannot start mid-call. The avatar picker is registered
 * once at the top, and its result flows back through model.uploadAvatar.
 */
package site.galsabex.boundarynotes

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable fun AccountScreen(model: BlogModel) {
    val session = model.session
    // The launcher is created on every composition, outside the when, so it stays registered
    // whichever branch shows. A null uri, which the picker returns when the user backs out, is
    // dropped without calling the model.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> uri?.let(model::uploadAvatar) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        when {
            model.restoringSession -> Text("正在恢复登录状态…", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // pendingMfa is checked before session == null, so a sign-in that is waiting for its
            // code shows this form rather than the plain login form.
            model.pendingMfa -> SiteCard {
                var code by rememberSaveable { mutableStateOf("") }
                Text("两步验证", style = MaterialTheme.typography.titleLarge)
                Text("请输入验证器或邮件中的验证码。", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Trimming on every keystroke stores the code without surrounding spaces, so a
                // pasted code with a trailing blank or newline still verifies.
                SiteField(code, { code = it.trim() }, Modifier.fillMaxWidth(), label = { Text("验证码") }, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button({ model.verifyMfa(code) }, enabled = !model.busy && code.isNotBlank()) { Text("验证") }
                    TextButton(model::logout, enabled = !model.busy) { Text("退出") }
                }
            }
            session == null -> SiteCard {
                // The hint (from a finished registration) refills the e-mail whenever it changes.
                var email by rememberSaveable(model.loginEmailHint) { mutableStateOf(model.loginEmailHint) }
                var password by rememberSaveable { mutableStateOf("") }
                Text("登录", style = MaterialTheme.typography.titleLarge)
                SiteField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("邮箱") }, singleLine = true)
                SiteField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("密码") }, singleLine = true, password = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The email must contain a non-space character, while any non-empty password
                    // counts, spaces included; neither value is trimmed before login.
                    Button({ model.login(email, password) }, enabled = !model.busy && email.isNotBlank() && password.isNotEmpty()) { Text("登录") }
                    TextButton({ model.registration.open() }, enabled = !model.busy) { Text("注册账号") }
                }
            }
            else -> {
                // getJSONObject throws a JSONException when the session has no user object, unlike
                // the optJSONObject reads used on other screens.
                val user = session.getJSONObject("user")
                // Keyed on the stored name: edits survive recomposition, but once a save or reload
                // changes the session's name, the field resets to that name.
                var name by rememberSaveable(user.text("name")) { mutableStateOf(user.text("name")) }
                SiteCard {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        SiteAvatar(user.text("name"), 64, user.text("image"))
                        Column {
                            Text(user.text("name"), style = MaterialTheme.typography.titleLarge)
                            Text(user.text("email"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                    OutlinedButton({ pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, enabled = !model.busy) { Text("更换头像") }
                }
                SiteCard {
                    SiteField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("昵称") }, singleLine = true)
                    // The name is trimmed before saving, and a blank name keeps the button
                    // disabled, so only names with visible characters are sent.
                    Button({ model.saveProfile(name.trim()) }, enabled = !model.busy && name.isNotBlank()) { Text("保存资料") }
                    if (model.profileNotice.isNotEmpty()) Text(model.profileNotice, color = MaterialTheme.colorScheme.primary)
                }
                OutlinedButton(model::logout, Modifier.fillMaxWidth(), enabled = !model.busy) { Text("退出登录") }
            }
        }
    }
}
