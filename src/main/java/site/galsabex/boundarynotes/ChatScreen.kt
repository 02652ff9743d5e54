/*
 * Shows the open conversation as bubbles, with the current user's on the right and a draft row
 * beneath, and reports the peer's newest visible message as read. Both ids fall back to an empty
 * string when there is no session or chat. The read call restarts whenever the chat or that newest
 * peer message changes.
 */
package site.galsabex.boundarynotes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException

@Composable fun ChatScreen(model: BlogModel) {
    val me = model.session?.optJSONObject("user")?.text("id").orEmpty()
    val chatId = model.chat?.text("id").orEmpty()
    // Keyed on chatId, so switching to another conversation starts with an empty draft instead of
    // carrying text over.
    var draft by rememberSaveable(chatId) { mutableStateOf("") }
    // The newest message from the peer is on screen once shown, so it is marked read.
    val seen = model.messages.lastOrNull { it.text("senderId") != me }?.text("id")
    LaunchedEffect(chatId, seen) {
        if (seen != null) try {
            model.readVisibleMessage(chatId, seen)
        } catch (error: CancellationException) {
            // This is the JVM class that coroutine cancellation uses. Rethrowing it lets the
            // effect stop when the chat or message key changes, without reporting an error.
            throw error
        } catch (error: Exception) {
            // Any other failure is shown through model.error, with a fixed fallback when the
            // exception carries no message.
            model.error = error.message ?: "网络连接失败"
        }
    }
    Column(Modifier.fillMaxSize()) {
        // Reverse scrolling starts at the bottom, so the latest message stays in view.
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState(), reverseScrolling = true).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (model.messages.isEmpty()) Text("还没有消息，打个招呼吧。", color = MaterialTheme.colorScheme.onSurfaceVariant)
            model.messages.forEach { message ->
                val mine = message.text("senderId") == me
                Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
                    Surface(shape = RoundedCornerShape(12.dp), color = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant) {
                        Text(message.text("content"), Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
                    }
                    // For an ISO timestamp shaped yyyy-MM-ddTHH:mm:ss…, dropping five characters
                    // and keeping eleven leaves MM-ddTHH:mm, which is shown as MM-dd HH:mm.
                    Text(message.text("createdAt").drop(5).take(11).replace('T', ' '), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SiteField(draft, { draft = it }, Modifier.weight(1f), label = { Text("消息") })
            // The draft is cleared only when the model invokes the callback, so the text stays in
            // the field if the model never does.
            Button({ model.send(draft) { draft = "" } }, enabled = draft.isNotBlank() && !model.busy) { Text("发送") }
        }
    }
}
