/*
 * Robolectric UI tests for the account tab, each starting the app against SiteStub through the
 * AppTest helpers. They cover a wrong password, a session that survives a restart until sign-out,
 * an account refused until it enrols an authenticator on the site, two-step sign-in with the
 * mailed code, a name change and avatar upload. The avatar test answers the picker's result by
 * hand, after registering a content provider and a stream, so the upload path runs without a real
 * picker.
 */
package site.galsabex.boundarynotes

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import site.galsabex.boundarynotes.stubs.SiteStub

class AccountTest : AppTest() {
    @Test fun wrongPasswordShowsTheErrorUntilClosed() {
        launch()
        signIn("reader@blog.example", "wrong-password")
        see("邮箱或密码错误")
        // The error stays until it is closed, and the failed attempt leaves no session behind.
        click("关闭"); gone("邮箱或密码错误")
        assertNull(model.session)
    }

    // Signing in survives a restart; signing out returns to the form, and so does the next restart.
    @Test fun sessionIsKeptUntilSignOut() {
        launch()
        signIn("reader@blog.example"); see("林读者")
        restart(); click("我的"); see("林读者")
        click("退出登录"); see("注册账号")
        restart(); click("我的"); see("注册账号")
        assertNull(model.session)
    }

    @Test fun accountThatNeedsEnrolmentIsRefused() {
        launch()
        signIn("enroll@blog.example")
        see("此账号需要先在网站上绑定验证器")
        assertNull(model.session)
        // The refusal is not stored either: after a restart there is still no session.
        restart(); assertNull(model.session)
    }

    @Test fun twoStepSignInTakesTheMailedCode() {
        launch()
        signIn("mfa@blog.example"); see("两步验证")
        type("验证码", "000000"); click("验证"); see("验证码错误")
        // After a wrong code has shown its error, the first run of six digits in the stub's mail
        // to this address is taken as the real code.
        type("验证码", Regex("\\d{6}").find(SiteStub.mail("mfa@blog.example"))!!.value); click("验证")
        see("苏验证"); see("退出登录")
    }

    @Test fun nameIsSaved() {
        launch()
        signIn("reader@blog.example"); see("林读者")
        type("昵称", "林新名"); click("保存资料")
        // The old name being gone from the screen confirms that the header took the saved name,
        // not only the field.
        see("资料已更新。"); gone("林读者")
    }

    // The picker's provider: it tells the type, the picture's bytes come from the registered stream.
    class PickedImages : ContentProvider() {
        /**
         * Only getType matters: it reports PNG so that the picked uri reads as an image, and the
         * other operations return nothing.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/png"
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    }

    private fun pickAvatar(stream: InputStream) {
        // The path uses the stream's hash code, so the two picks in one test get different uris
        // whenever those codes differ.
        val uri = Uri.parse("content://media/picked/${stream.hashCode()}")
        ShadowContentResolver.registerProviderInternal("media", PickedImages())
        shadowOf(activity.contentResolver).registerInputStream(uri, stream)
        click("更换头像")
        // The click starts the picker for a result. Answering it with RESULT_OK and the uri
        // reaches the screen's launcher callback, which uploads the picture.
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    // A slow picture keeps the progress bar up; once uploaded it is the user's avatar. Over 2 MB is refused.
    @Test fun avatarIsUploadedAndOversizeRefused() {
        launch()
        signIn("reader@blog.example"); see("林读者")
        // Reads block on this latch, which holds the upload in progress until countDown.
        val release = CountDownLatch(1)
        val png = javaClass.getResourceAsStream("/avatar.png")!!.readBytes()
        pickAvatar(object : InputStream() {
            val data = ByteArrayInputStream(png)
            // Once the latch is released, await returns at once, so later reads go straight to the
            // bytes.
            override fun read() = release.await().let { data.read() }
            override fun read(b: ByteArray, off: Int, len: Int) = release.await().let { data.read(b, off, len) }
        })
        // The bar animates for as long as the read blocks, so the looper never idles: run a bounded number of tasks.
        repeat(200) { shadowOf(Looper.getMainLooper()).runOneTask() }
        assertTrue(nodes().any { SemanticsProperties.ProgressBarRangeInfo in it.config })
        release.countDown()
        see("头像已更新。"); see("林读者 的头像")
        assertTrue(model.session!!.getJSONObject("user").text("image").startsWith("/avatars/"))
        // One byte beyond 2 × 1024 × 1024, all zeros, which is enough to exceed the limit the test
        // expects to be enforced.
        pickAvatar(ByteArrayInputStream(ByteArray(2 * 1024 * 1024 + 1)))
        see("头像不能超过 2 MB")
    }
}
