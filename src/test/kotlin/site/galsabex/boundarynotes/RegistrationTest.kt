/*
 * Registration through the app: requesting a link, the resend cooldown, verifying by a pasted or
 * an opened link, password checks on completion, and the refusals for a taken address or a
 * signed-in user.
 */
package site.galsabex.boundarynotes

import android.content.Intent
import android.net.Uri
import java.time.Duration
import org.junit.Test
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import site.galsabex.boundarynotes.stubs.SiteStub

class RegistrationTest : AppTest() {
    private fun requestLink(email: String): String {
        click("我的"); click("注册账号")
        type("邮箱", email); click("发送验证链接")
        // Takes the first https URL of the newest mail SiteStub holds for that address, which is
        // the verify link.
        return Regex("https://\\S+").find(SiteStub.mail(email))!!.value
    }

    @Test fun registersByPastedLinkThenSignsIn() {
        launch()
        val link = requestLink("new@blog.example")
        see("验证链接已发送"); see("n***@blog.example")
        // The app's cooldown has passed on its clock, the site's has not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        click("重新发送"); see("秒后重新发送")
        click("关闭"); type("粘贴邮件中的验证链接", link); click("验证")
        see("邮箱已验证：new@blog.example")
        type("昵称", "新读者"); type("密码（至少 8 位）", "secret-123"); type("确认密码", "secret-124"); click("完成注册")
        see("两次密码不一致")
        // secret7 is seven characters, one under the minimum of eight.
        type("密码（至少 8 位）", "secret7"); type("确认密码", "secret7"); click("完成注册")
        see("密码需为 8 至 1024 个字符")
        type("密码（至少 8 位）", "secret-123"); type("确认密码", "secret-123"); click("完成注册")
        see("注册成功"); click("去登录")
        see("new@blog.example")
        type("密码", "secret-123"); click("登录"); see("新读者")
    }

    @Test fun openedLinkVerifiesInTheApp() {
        launch()
        val link = requestLink("other@blog.example")
        // Delivers the link to the running activity as a new VIEW intent.
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        see("已从链接读取验证信息"); click("验证")
        see("邮箱已验证：other@blog.example")
    }

    @Test fun registeredAddressIsToldSo() {
        launch()
        val link = requestLink("reader@blog.example")
        restart(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        click("验证"); see("该邮箱已经注册")
    }

    @Test fun linkWhileSignedInIsRefused() {
        launch()
        signIn("reader@blog.example"); see("林读者")
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/register/verify?token=" + "a".repeat(40))))
        see("请先退出当前账号再注册")
    }
}
