/*
 * Base for the Robolectric UI tests: each test starts MainActivity against SiteStub and works it
 * only through the Compose semantics tree. Before every test the stub is started and reseeded, and
 * the shared Compose UI dispatcher is tied to the fresh Choreographer; launch then waits until the
 * model has finished restoring and is idle. nodes collects semantics nodes from every attached
 * window, texts reads a node's strings, and click and type find a node by those strings and invoke
 * its semantics action. waitFor does all the waiting: it idles the main looper and polls until a
 * condition holds or a wall-clock deadline fails the test. Tests must call launch first, since
 * activity, model and the failure message all read app.
 */
package site.galsabex.boundarynotes

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.fail
import kotlin.coroutines.ContinuationInterceptor
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import site.galsabex.boundarynotes.stubs.SiteStub

/**
 * Starts MainActivity against the stub site and acts on it through the Compose semantics tree. All tests share
 * one Robolectric sandbox (native graphics, for the screenshot), so the stub runs once.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    /**
     * Set only by launch; close checks isInitialized, so a test that never launches skips the
     * teardown.
     */
    lateinit var app: ActivityController<MainActivity>
    val activity: MainActivity get() = app.get()
    /**
     * Looked up again on each read, so after restart it returns the model of the new activity, not
     * the destroyed one.
     */
    val model: BlogModel get() = ViewModelProvider(activity)[BlogModel::class.java]

    @Before fun site() {
        // start does its work once per JVM and returns at once afterwards; reset reseeds users,
        // friendships, chats and notices so no test sees another test's changes.
        SiteStub.start(); SiteStub.reset()
        // Compose keeps one UI dispatcher per JVM; Robolectric renews the Choreographer and drops queued work between tests.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        ReflectionHelpers.setField(ui, "choreographer", Choreographer.getInstance())
        ReflectionHelpers.setField(ui, "scheduledTrampolineDispatch", false)
        ReflectionHelpers.setField(ui, "scheduledFrameDispatch", false)
    }

    /**
     * The lifecycle is taken down in the order pause, stop, destroy, and the looper is idled so
     * work posted during destruction runs before the next test.
     */
    @After fun close() { if (::app.isInitialized) app.pause().stop().destroy(); ShadowLooper.idleMainLooper() }

    /**
     * setup() moves the activity through create, start and resume; the wait means every test
     * begins with the session restore and the first load finished.
     */
    fun launch(intent: Intent? = null) { app = Robolectric.buildActivity(MainActivity::class.java, intent).setup(); waitFor { !model.restoringSession && !model.busy } }

    // A restart: the activity is destroyed with its model, the stored cookies stay.
    fun restart(intent: Intent? = null) { app.pause().stop().destroy(); launch(intent) }

    /**
     * Goes to the 我的 tab, fills the fields labelled 邮箱 and 密码 and presses 登录; it does not wait for
     * the result beyond click's wait for the model to be idle.
     */
    fun signIn(email: String, password: String = PASSWORD) {
        click("我的"); type("邮箱", email); type("密码", password); click("登录")
    }

    /**
     * The 退出登录 button appearing marks a finished sign-in; the social tab is then opened and 我的好友
     * awaited, so callers start on a loaded social screen.
     */
    fun openSocial(email: String) { signIn(email); see("退出登录"); click("社交"); see("我的好友") }

    /**
     * Depth-first walk that returns the view itself before all its descendants.
     */
    private fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    // The top window (a dialog) first.
    fun nodes(): List<SemanticsNode> = WindowManagerGlobal.getInstance().let { wm -> wm.viewRootNames.map { wm.getRootView(it) } }.reversed()
        .flatMap(::views).filterIsInstance<ViewRootForTest>().flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }

    /**
     * A node's strings: its Text entries, then its editable text, then its content descriptions; a
     * node with none gives an empty list.
     */
    fun texts(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) + node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    // The window as drawn.
    fun screen(): Bitmap = activity.window.decorView.let { root -> Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) } }

    /**
     * Substring match on any of a node's strings, unlike click, which needs one string equal to
     * the text.
     */
    fun shown(text: String) = nodes().any { node -> texts(node).any { text in it } }

    fun waitFor(what: String = "condition", seconds: Int = 15, done: () -> Boolean) {
        // Deadline in wall-clock milliseconds, e.g. the default 15 s gives now + 15000;
        // Robolectric's paused looper clock does not move it.
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            // Posted UI work runs before each check so done sees its effects; the sleep below lets
            // network threads make progress between checks.
            ShadowLooper.idleMainLooper()
            if (done()) return
            // The message dumps on-screen text and model state; it reads model, so this path needs
            // launch to have run.
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what; on screen: ${nodes().flatMap(::texts)}; error: ${model.error}; busy ${model.busy}; posts ${model.posts.size}; restoring ${model.restoringSession}")
            Thread.sleep(10)
        }
    }

    fun see(text: String) = waitFor("\"$text\"") { shown(text) }
    fun gone(text: String) = waitFor("no \"$text\"") { !shown(text) }

    // An enabled node with that text and a click action; with row, the one beside that row's text.
    fun click(text: String, row: String? = null) {
        var target: SemanticsNode? = null
        waitFor("button \"$text\"") {
            // For each node whose text contains row, the vertical band it covers in root
            // coordinates, e.g. a row at y 300 that is 80 high gives 300..380.
            val all = nodes(); val lines = all.filter { n -> row != null && texts(n).any { row in it } }.map { it.positionInRoot.y..it.positionInRoot.y + it.size.height }
            // Needs an exact text entry, a click action and no Disabled flag; with row, the node's
            // vertical centre must fall in one of the bands, so a button at y 320 that is 40 high
            // (centre 340) belongs to the 300..380 row.
            target = all.firstOrNull { n ->
                text in texts(n) && SemanticsActions.OnClick in n.config && SemanticsProperties.Disabled !in n.config &&
                    (row == null || lines.any { n.positionInRoot.y + n.size.height / 2 in it })
            }
            target != null
        }
        // The action is invoked once, after the search; the wait that follows lasts until neither
        // the model nor model.registration is busy.
        target!!.config[SemanticsActions.OnClick].action!!()
        waitFor { !model.busy && !model.registration.busy }
    }

    fun type(label: String, value: String) {
        var field: SemanticsNode? = null
        // Takes the first node with a SetText action whose strings contain label as a substring,
        // dialogs first; since editable text counts, a field can be found by its current content,
        // as SocialTest's type("家人", "亲友") does.
        waitFor("field \"$label\"") { field = nodes().firstOrNull { n -> SemanticsActions.SetText in n.config && texts(n).any { label in it } }; field != null }
        // SetText replaces the field's whole content rather than appending to it.
        field!!.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        ShadowLooper.idleMainLooper()
    }

    /**
     * Same as the default password of the users SiteStub seeds.
     */
    companion object { const val PASSWORD = "notes-pass-1" }
}
