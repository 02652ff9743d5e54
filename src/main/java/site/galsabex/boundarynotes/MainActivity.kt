/*
 * Hosts the blog app's Compose interface and passes registration links that arrive as VIEW intents
 * to the shared BlogModel, both at first launch and when a new intent reaches the running
 * activity. The theme is a dark flag kept in saveable state, and the theme button flips it.
 * BlogApp reads the model's article, chat, registration, session, busy and error state to pick the
 * title, the navigation, the progress bar, the error banner and one content screen. While a
 * session exists and the lifecycle is at least STARTED, it polls social data on a timer. Two JSON
 * helpers turn an array into a list of objects and read a key as text.
 */
package site.galsabex.boundarynotes

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModelProvider
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.json.JSONObject

/**
 * The activity only sets up the theme and routes links; every screen decision is made in BlogApp
 * from model state.
 */
class MainActivity : ComponentActivity() {
    // The same model that BlogApp gets from viewModel(): both use the default key of this activity.
    private val model by lazy { ViewModelProvider(this)[BlogModel::class.java] }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val systemDark = isSystemInDarkTheme()
            // The system theme is only the starting value, because rememberSaveable runs its
            // initializer once and then restores the user's choice after recreation, so a later
            // system theme change does not override a manual toggle.
            var dark by rememberSaveable { mutableStateOf(systemDark) }
            MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
                BlogApp(dark = dark, onToggleTheme = { dark = !dark })
            }
        }
        // A recreated activity has handled its link already.
        if (savedInstanceState == null) openLink(intent)
    }

    /**
     * A link that reaches an activity that is already running arrives here instead of in onCreate,
     * so it is routed the same way.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openLink(intent)
    }

    // The registration link from the e-mail opens the app through the VIEW filter.
    private fun openLink(intent: Intent?) {
        // Intents with any other action are ignored, and intent.data may be null when it is passed
        // on.
        if (intent?.action == Intent.ACTION_VIEW) model.receiveRegistrationLink(intent.data)
    }
}

/**
 * The defaults let BlogApp run with a model from viewModel(), a light theme and a toggle that does
 * nothing.
 */
@Composable
fun BlogApp(
    model: BlogModel = viewModel(),
    dark: Boolean = false,
    onToggleTheme: () -> Unit = {},
) {
    // The tab index is 0 for posts and 1 for social; any other value, such as the 2 set after
    // registration, shows the account screen.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current
    // The effect restarts when the tab, the session or the open chat's id changes, so the loop
    // always uses the current interval and the current flag for refreshSocial.
    LaunchedEffect(lifecycleOwner, tab, model.session, model.chat?.text("id")) {
        // Poll social data while signed in; faster while the social tab is shown.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // The loop ends once the session becomes null; repeatOnLifecycle also cancels it when
            // the lifecycle drops below STARTED and starts it again on return.
            while (model.session != null) {
                try {
                    model.refreshSocial(tab == 1)
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so that leaving the screen or restarting the effect
                    // actually stops the loop instead of being shown as an error.
                    throw error
                } catch (error: Exception) {
                    // Other failures go to the error banner and polling carries on with the next
                    // delay.
                    model.error = error.message
                }
                // For example, on tab 1 a refresh runs about every 8 seconds, and on any other tab
                // about every 20 seconds.
                delay(if (tab == 1) 8000L else 20000L)
            }
        }
    }
    // System back is only intercepted while an article, a chat or registration is open; otherwise
    // it leaves the activity as usual.
    BackHandler(enabled = model.article != null || model.chat != null || model.registration.isOpen) {
        model.back()
    }
    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = {
                        if (model.article != null || model.chat != null || model.registration.isOpen) {
                            Text(
                                when {
                                    // Registration takes priority over an article, and an article
                                    // over a chat, matching the order in which the content area
                                    // picks its screen.
                                    model.registration.isOpen -> "注册账号"
                                    model.article != null -> "文章"
                                    else -> model.chat?.text("peerName") ?: "边界笔记"
                                },
                                style = MaterialTheme.typography.titleMedium,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        } else {
                            SiteBrand(true)
                        }
                    },
                    navigationIcon = {
                        if (model.article != null || model.chat != null || model.registration.isOpen) {
                            // Going back is blocked while a registration request is running.
                            TextButton(onClick = model::back, enabled = !model.registration.busy) { Text("返回") }
                        }
                    },
                    actions = {
                        IconButton(onClick = onToggleTheme) {
                            Icon(
                                painterResource(if (dark) R.drawable.ic_sun else R.drawable.ic_moon),
                                if (dark) "切换浅色模式" else "切换深色模式",
                                Modifier.size(20.dp),
                            )
                        }
                        model.article?.let {
                            // addPathSegment encodes the slug, so characters such as slashes or
                            // spaces stay inside one path segment of the shared URL.
                            TextButton(
                                onClick = {
                                    val url = "https://blog.example".toHttpUrl().newBuilder()
                                        .addPathSegment("posts")
                                        .addPathSegment(it.getString("slug"))
                                        .build()
                                    context.startActivity(
                                        Intent.createChooser(
                                            Intent(Intent.ACTION_SEND).setType("text/plain")
                                                .putExtra(Intent.EXTRA_TEXT, url.toString()),
                                            "分享文章",
                                        ),
                                    )
                                },
                            ) { Text("分享") }
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
                )
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            }
        },
        bottomBar = {
            if (model.article == null && model.chat == null && !model.registration.isOpen) {
                // The unread count falls back to 0 when no social data has loaded, and optInt also
                // gives 0 when the key is missing.
                SiteBottomNavigation(tab, model.social?.optInt("unread") ?: 0) { tab = it }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Either busy flag shows the bar, so registration requests and general loading share
            // one indicator.
            if (model.busy || model.registration.busy) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            model.error?.let {
                Surface(
                    Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.errorContainer,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.error.copy(alpha = 0.3f)),
                ) {
                    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.Top) {
                        Text(it, Modifier.weight(1f))
                        // Closing the banner only clears the message; the polling loop can set a
                        // new one later.
                        TextButton(onClick = { model.error = null }) { Text("关闭") }
                    }
                }
            }
            // While a session is being restored, an open registration shows the account screen
            // instead of the form.
            if (model.registration.isOpen && !model.restoringSession) {
                // On completion the registered e-mail becomes the login hint, registration closes,
                // and tab 2 leads to the account screen.
                RegistrationScreen(model) {
                    model.loginEmailHint = model.registration.email
                    model.registration.close()
                    tab = 2
                }
            } else if (model.registration.isOpen) {
                AccountScreen(model)
            } else if (model.article != null) {
                // The property is read again with !! because a smart cast on a property of another
                // object is not possible.
                ArticleScreen(model.article!!)
            } else if (model.chat != null) {
                ChatScreen(model)
            } else if (tab == 0) {
                PostsScreen(model)
            } else if (tab == 1 && model.session != null) {
                SocialScreen(model)
            } else {
                AccountScreen(model)
            }
        }
    }
}

/**
 * Each element must be a JSON object, because getJSONObject is called on every index.
 */
fun JSONArray.rows() = List(length()) { getJSONObject(it) }

/**
 * Gives an empty string both for a JSON null and for a missing key, since isNull is true in either
 * case; any other value is returned as text.
 */
fun JSONObject.text(key: String) = if (isNull(key)) "" else optString(key)
