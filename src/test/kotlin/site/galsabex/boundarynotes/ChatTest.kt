/*
 * Checks a private chat end to end: the reader sends 阿青 a message, then 阿青 signs in, sees one
 * unread, opens the chat and the count drops to zero.
 */
package site.galsabex.boundarynotes

import java.time.Duration
import org.junit.Test
import android.os.Looper
import org.robolectric.Shadows.shadowOf

class ChatTest : AppTest() {

    @Test fun friendChatSendsAndPeerReadsIt() {
        launch()
        openSocial("reader@blog.example")
        click("私信", row = "阿青")
        waitFor("the history") { model.messages.size == 3 }
        type("消息", "周末一起跑步吗"); click("发送")
        see("周末一起跑步吗"); waitFor("the field cleared") { model.messages.size == 4 }
        // Moves the main-looper clock 9 seconds ahead so any delayed work due by then runs; the
        // message must still show afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9)); waitFor { !model.busy }
        see("周末一起跑步吗")
        click("返回"); see("我的好友")
        click("我的"); click("退出登录")
        openSocial("qing@blog.example")
        see("1 条未读")
        click("林读者"); see("周末一起跑步吗")
        waitFor("the message read") { model.social!!.getInt("unread") == 0 }
        click("返回"); gone("1 条未读")
    }
}
