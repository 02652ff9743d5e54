/*
 * Holds the screen state for a blog reader with sign-in, two-step verification, chat, friends,
 * announcements and profile editing, exposed as Compose state that the UI reads and only this
 * model writes. Most actions go through task, which runs one suspend block at a time on
 * viewModelScope, sets busy, and turns any failure into the error text. The fetch helpers then
 * write the results into the state fields. Whether someone is signed in depends on session and
 * pendingMfa, which acceptSession sets and which logout and a LoginRequired failure clear.
 * refreshSocial and readVisibleMessage compare session and chat after each request, so an answer
 * that arrives late cannot overwrite newer state.
 */
package site.galsabex.boundarynotes

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

class BlogModel(
    application: Application
) : AndroidViewModel(application) {
    val api = BlogApi(application)

    var posts by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    /**
     * Copied from the last page's hasMore flag. A missing key reads as false.
     */
    var hasMore by mutableStateOf(false)
        private set
    var article by mutableStateOf<JSONObject?>(null)
        private set
    /**
     * Non-null only for a payload whose authState is "full". Its identity is compared with !== in
     * refreshSocial to detect a logout or re-login.
     */
    var session by mutableStateOf<JSONObject?>(null)
        private set
    var social by mutableStateOf<JSONObject?>(null)
        private set
    var messages by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    var chat by mutableStateOf<JSONObject?>(null)
        private set
    /**
     * Set by task on failure and by the registration controller's callback. The UI may also clear
     * it.
     */
    var error by mutableStateOf<String?>(null)
    val registration = RegistrationController(
        api = api,
        scope = viewModelScope
    ) { error = it }

    var loginEmailHint by mutableStateOf("")
    var profileNotice by mutableStateOf("")
        private set
    var busy by mutableStateOf(false)
        private set
    var foundUsers by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    var pendingMfa by mutableStateOf(false)
        private set
    /**
     * Starts true and becomes false once the session request in init ends, whether it succeeded or
     * failed.
     */
    var restoringSession by mutableStateOf(true)
        private set

    /**
     * The page of the last successful post load. It changes only after a request succeeds, so a
     * failed load of more posts retries the same page.
     */
    private var page = 1
    private var search = ""

    /**
     * The session restore is launched outside task, so busy does not block it and it runs
     * alongside the first post load.
     */
    init {
        loadPosts("")
        viewModelScope.launch {
            try {
                acceptSession(api.request("/api/auth/session"))
            } catch (error: CancellationException) {
                throw error
            } catch (exception: Exception) {
                // A failed restore leaves the user signed out.
            } finally {
                restoringSession = false
            }
        }
    }

    fun task(block: suspend () -> Unit) {
        // Calls made while another task runs are dropped, not queued. A second tap during a
        // request does nothing.
        if (busy) return
        viewModelScope.launch {
            try {
                busy = true
                error = null
                block()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // Cancellation was rethrown above, so only real failures reach here and show their
                // message or a fallback text.
                error = exception.message ?: "网络连接失败"
            } finally {
                busy = false
            }
        }
    }

    fun loadPosts(query: String, more: Boolean = false) {
        task {
            // Example: after page 3, more gives page 4. A new query always restarts at 1.
            val nextPage = if (more) page + 1 else 1
            val url = "https://blog.example".toHttpUrl().newBuilder()
                .addPathSegments("api/mobile/posts")
                .addQueryParameter("q", query)
                .addQueryParameter("page", nextPage.toString())
                .build()
            // Only the encoded path and query are passed, so the host in the builder is used just
            // for encoding. A query like "a b" arrives as "q=a%20b".
            val data = api.request(url.encodedPath + "?" + url.encodedQuery)
            val current = if (more) posts else emptyList()
            // distinctBy keeps the first copy, so a post repeated on the next page keeps its
            // earlier position. A post without an id throws, and task reports it.
            posts = (current + data.getJSONArray("posts").rows())
                .distinctBy { it.getString("id") }
            hasMore = data.optBoolean("hasMore")
            page = nextPage
            search = query
        }
    }

    fun more() = loadPosts(search, true)

    fun openPost(post: JSONObject) {
        task {
            val url = "https://blog.example".toHttpUrl().newBuilder()
                .addPathSegments("api/mobile/posts")
                .addPathSegment(post.getString("slug"))
                .build()
            article = api.request(url.encodedPath).getJSONObject("post")
        }
    }

    /**
     * An open registration flow is closed first. Otherwise this leaves the article and the chat
     * together.
     */
    fun back() {
        if (registration.isOpen) {
            registration.close()
        } else {
            article = null
            chat = null
            messages = emptyList()
        }
    }

    fun receiveRegistrationLink(uri: Uri?) {
        uri ?: return
        val token = RegistrationLinks.tokenFromUrl(
            uri.toString(),
            "https://blog.example"
        )
        if (token == null) {
            error = "邮箱验证链接无效"
        } else if (session != null || pendingMfa) {
            error = "请先退出当前账号再注册"
        } else {
            registration.open(token)
        }
    }

    /**
     * Example: authState "full" with a user sets session and clears pendingMfa. "mfa_pending" sets
     * pendingMfa and leaves session null. Any other state clears both.
     */
    private fun acceptSession(payload: JSONObject) {
        pendingMfa = payload.has("user") &&
            payload.optString("authState") == "mfa_pending"
        session = payload.takeIf {
            it.has("user") && it.optString("authState") == "full"
        }
        if (session == null && !pendingMfa) return
        // A sign-in that arrives while registration is open closes the registration and explains
        // why.
        if (registration.isOpen) {
            registration.close()
            error = "请先退出当前账号再注册"
        }
    }

    fun login(email: String, password: String) {
        task {
            acceptSession(api.login(email, password))
        }
    }

    fun verifyMfa(code: String) {
        task {
            api.post("/api/mobile/mfa", JSONObject().put("code", code))
            val current = api.request("/api/auth/session")
            // error() throws here, so acceptSession is skipped and pendingMfa stays true for
            // another attempt.
            if (current.optString("authState") != "full") {
                error("验证尚未完成，请重试")
            }
            acceptSession(current)
        }
    }

    fun logout() {
        task {
            // The finally block clears local state even if the server call fails. task still shows
            // that failure.
            try {
                api.logout()
            } finally {
                pendingMfa = false
                session = null
                social = null
                chat = null
                messages = emptyList()
                profileNotice = ""
            }
        }
    }

    /**
     * Not wrapped in task, so callers get its exceptions. Without a session it returns without a
     * request.
     */
    suspend fun refreshSocial(includeMessages: Boolean = true) {
        val authenticatedSession = session ?: return
        val value = try {
            api.request("/api/social")
        } catch (exception: LoginRequired) {
            session = null
            social = null
            chat = null
            messages = emptyList()
            throw exception
        }
        // If a logout or a new login happened during the request, this stale answer is dropped.
        if (session !== authenticatedSession) return
        social = value
        val current = chat ?: return
        // Callers pass false when only social data such as unread counts needs updating, which
        // saves the message request.
        if (!includeMessages) return
        val conversationId = current.getString("id")
        val loadedMessages = api.request(
            "/api/social/conversations/$conversationId/messages"
        )
            .getJSONArray("messages").rows()
        if (chat?.text("id") != conversationId || session !== authenticatedSession) {
            // A concurrent logout or conversation switch owns the newer state.
        } else {
            messages = loadedMessages
        }
    }

    fun openChat(item: JSONObject, friend: Boolean) {
        task {
            // A friend entry first gets its conversation from the server by peerId. Any other item
            // is treated as the conversation itself.
            val conversation = if (friend) {
                api.post(
                    "/api/social/conversations",
                    JSONObject().put("friendId", item.getString("peerId"))
                )
            } else {
                item
            }
            val conversationId = conversation.getString("id")
            val loadedMessages = api.request(
                "/api/social/conversations/$conversationId/messages"
            ).getJSONArray("messages").rows()
            // chat is replaced only after the messages have loaded. If loading fails, the previous
            // chat stays open.
            chat = JSONObject()
                .put("id", conversationId)
                .put("peerName", item.getString("peerName"))
                .put("peerImage", item.opt("peerImage"))
            messages = loadedMessages
        }
    }

    fun send(content: String, done: () -> Unit) {
        task {
            // With no open chat nothing is sent, and done is not called.
            val conversationId = chat?.getString("id") ?: return@task
            api.post(
                "/api/social/conversations/$conversationId/messages",
                JSONObject().put("content", content.trim())
            )
            // done runs once the post succeeds and before the refresh, so a refresh failure still
            // counts the message as sent.
            done()
            refreshSocial()
        }
    }

    fun searchUsers(query: String) {
        task {
            val url = "https://blog.example".toHttpUrl().newBuilder()
                .addPathSegments("api/social/users")
                .addQueryParameter("q", query)
                .build()
            foundUsers = api.request(
                url.encodedPath + "?" + url.encodedQuery
            ).getJSONArray("users").rows()
        }
    }

    fun friendship(action: String, id: String) {
        task {
            api.post(
                "/api/social/friendships",
                JSONObject()
                    .put("action", action)
                    .put(if (action == "request") "targetId" else "friendshipId", id)
            )
            foundUsers = emptyList()
            refreshSocial()
        }
    }

    fun readNotice(id: String) {
        task {
            api.post(
                "/api/social/announcements/$id/read",
                JSONObject()
            )
            refreshSocial()
        }
    }

    /**
     * Called outside task, so errors reach the caller. It returns if the user has left this
     * conversation or signed out.
     */
    @Throws(JSONException::class)
    suspend fun readVisibleMessage(conversationId: String, messageId: String) {
        if (chat?.text("id") != conversationId || session == null) return
        api.post(
            "/api/social/conversations/$conversationId/read",
            JSONObject().put("messageId", messageId)
        )
        refreshSocial(false)
    }

    /**
     * The body is forwarded unchanged, so the caller decides its fields.
     */
    fun changeGroup(body: JSONObject) {
        task {
            api.post("/api/social/groups", body)
            refreshSocial(false)
        }
    }

    @Throws(JSONException::class)
    private fun mergeProfile(user: JSONObject) {
        // The session is rebuilt as a new object because the state holder compares JSONObject by
        // identity, so changing it in place would not notify the UI. On org.json, a missing key
        // makes opt return null, and put with null removes that field.
        session?.let { current ->
            session = JSONObject(current.toString()).apply {
                val currentUser = getJSONObject("user")
                listOf("name", "image").forEach { key ->
                    currentUser.put(key, user.opt(key))
                }
            }
        }
    }

    fun saveProfile(name: String) {
        task {
            mergeProfile(
                api.post(
                    "/api/mobile/profile",
                    JSONObject().put("name", name)
                ).getJSONObject("user")
            )
            profileNotice = "资料已更新。"
        }
    }

    fun uploadAvatar(uri: Uri) {
        task {
            // The read runs on the IO dispatcher. The size is checked after each 8192-byte chunk,
            // so a file over 2,097,152 bytes fails within one chunk of the limit.
            val avatar = withContext(Dispatchers.IO) {
                getApplication<Application>().contentResolver
                    .openInputStream(uri)
                    ?.use { stream ->
                        ByteArrayOutputStream().also { output ->
                            val buffer = ByteArray(8192)
                            var size: Int
                            // read returns -1 only at end of stream. A read of 0 bytes just loops
                            // again.
                            while (stream.read(buffer).also { size = it } >= 0) {
                                output.write(buffer, 0, size)
                                require(output.size() <= 2 * 1024 * 1024) {
                                    "头像不能超过 2 MB"
                                }
                            }
                        }.toByteArray()
                    }
                    ?: error("无法读取图片")
            }
            require(avatar.isNotEmpty()) { "请选择图片" }
            // Without a known type the part is sent as generic binary.
            val mime = getApplication<Application>().contentResolver
                .getType(uri)
                ?: "application/octet-stream"
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "avatar",
                    "avatar",
                    avatar.toRequestBody(mime.toMediaType())
                )
                .build()
            api.request("/api/mobile/avatar", body = body)
            // The profile is fetched again rather than read from the upload answer, and only name
            // and image are merged into the session.
            val user = api.request("/api/mobile/profile")
                .getJSONObject("user")
            mergeProfile(user)
            profileNotice = "头像已更新。"
        }
    }

    fun broadcast(content: String, done: (Int) -> Unit) {
        task {
            val result = api.post(
                "/api/admin/social/announcements",
                JSONObject().put("content", content.trim())
            )
            // A missing recipientCount reaches done as 0.
            done(result.optInt("recipientCount"))
        }
    }
}
