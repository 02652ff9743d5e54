/*
 * Builds the social tab as one scrolling column of cards read from model.social: announcements, an
 * admin-only broadcast form, conversations, incoming friend requests, user search and the friend
 * groups panel. While model.social is null a loading line appears, yet every card is still drawn
 * empty, because each list falls back to none. Each action goes to the model with ids from the
 * row's JSON and is disabled while the model is busy. The query, the broadcast text and the last
 * sent message live in saveable local state.
 */
package site.galsabex.boundarynotes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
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

@Composable fun SocialScreen(model: BlogModel) {
    val social = model.social
    val hint = MaterialTheme.colorScheme.onSurfaceVariant
    var query by rememberSaveable { mutableStateOf("") }
    var notice by rememberSaveable { mutableStateOf("") }
    var sent by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (social == null) Text("正在加载社交数据…", color = hint)
        SiteCard {
            Text("通知", style = MaterialTheme.typography.titleLarge)
            // A missing social object and a missing announcements array both give an empty list,
            // which shows the placeholder line.
            val notices = social?.optJSONArray("announcements")?.rows().orEmpty()
            if (notices.isEmpty()) Text("暂无通知", color = hint)
            notices.forEach { item ->
                val unread = !item.optBoolean("read")
                // optBoolean just above gives false for a missing read flag, so an announcement
                // without one counts as unread.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (unread) Badge { Text("未读") }
                    Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                        Text(item.text("content"))
                        Text(item.text("createdAt").take(10), style = MaterialTheme.typography.labelSmall, color = hint)
                    }
                    // Only unread announcements get the mark-read button, which sends the
                    // announcement's id.
                    if (unread) TextButton({ model.readNotice(item.text("id")) }, enabled = !model.busy) { Text("已读") }
                }
            }
        }
        // The card shows only when the session user's role is exactly admin; a missing session or
        // user hides it.
        if (model.session?.optJSONObject("user")?.text("role") == "admin") SiteCard {
            Text("发送全站通知", style = MaterialTheme.typography.titleLarge)
            SiteField(notice, { notice = it }, Modifier.fillMaxWidth(), label = { Text("通知内容") })
            // When the model calls back with the number of recipients, the count fills the sent
            // line and the form is cleared. The text itself is sent untrimmed.
            Button({ model.broadcast(notice) { count -> sent = "已发送给 $count 位用户"; notice = "" } }, enabled = !model.busy && notice.isNotBlank()) { Text("发送通知") }
            if (sent.isNotEmpty()) Text(sent, color = MaterialTheme.colorScheme.primary)
        }
        SiteCard {
            Text("私信", style = MaterialTheme.typography.titleLarge)
            val conversations = social?.optJSONArray("conversations")?.rows().orEmpty()
            if (conversations.isEmpty()) Text("暂无会话", color = hint)
            conversations.forEach { item ->
                val unread = item.optInt("unread")
                // The unread count read just above uses optInt, which gives 0 when the field is
                // missing, so such conversations show no badge.
                ListItem(
                    headlineContent = { Text(item.text("peerName")) },
                    Modifier.clickable(enabled = !model.busy) { model.openChat(item, false) },
                    leadingContent = { SiteAvatar(item.text("peerName"), 36, item.text("peerImage")) },
                    trailingContent = { if (unread > 0) Badge { Text("$unread 条未读") } },
                )
            }
        }
        SiteCard {
            Text("好友请求", style = MaterialTheme.typography.titleLarge)
            // Requests are reordered by PeerNameComparator before display, so the order of the
            // JSON array is not kept.
            val requests = social?.optJSONArray("requests")?.rows().orEmpty().sortedWith(PeerNameComparator)
            if (requests.isEmpty()) Text("暂无新的好友请求", color = hint)
            requests.forEach { item ->
                ListItem(
                    headlineContent = { Text(item.text("peerName")) },
                    leadingContent = { SiteAvatar(item.text("peerName"), 36, item.text("peerImage")) },
                    trailingContent = {
                        Row {
                            // Accept and decline send the same request id to model.friendship,
                            // differing only in the action word.
                            TextButton({ model.friendship("accept", item.text("id")) }, enabled = !model.busy) { Text("接受") }
                            TextButton({ model.friendship("decline", item.text("id")) }, enabled = !model.busy) { Text("拒绝") }
                        }
                    },
                )
            }
        }
        SiteCard {
            Text("查找用户", style = MaterialTheme.typography.titleLarge)
            Row(verticalAlignment = Alignment.CenterVertically) {
                SiteField(query, { query = it }, Modifier.weight(1f), label = { Text("用户名") }, singleLine = true)
                // The trimmed query is searched, and a blank one keeps the button disabled.
                TextButton({ model.searchUsers(query.trim()) }, enabled = !model.busy && query.isNotBlank()) { Text("搜索") }
            }
            // Results come from model.foundUsers. Each row's add button reuses model.friendship
            // with the request action and that user's id.
            model.foundUsers.forEach { user ->
                ListItem(
                    headlineContent = { Text(user.text("name")) },
                    leadingContent = { SiteAvatar(user.text("name"), 36, user.text("image")) },
                    trailingContent = { TextButton({ model.friendship("request", user.text("id")) }, enabled = !model.busy) { Text("加好友") } },
                )
            }
        }
        FriendGroupsPanel(model)
    }
}
