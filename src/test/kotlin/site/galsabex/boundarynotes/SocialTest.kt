/*
 * Social tab tests on SiteStub's seed data: the unread badge and notices, friend requests, groups,
 * and the admin broadcast.
 */
package site.galsabex.boundarynotes

import org.junit.Assert.assertEquals
import org.junit.Test

class SocialTest : AppTest() {
    private fun switchTo(email: String) { click("我的"); click("退出登录"); openSocial(email) }
    private fun unread() = model.social!!.getInt("unread")
    /**
     * Both strings must be exact entries of one node, the tab's label and its count.
     */
    private fun badge(count: String) = nodes().any { "社交" in texts(it) && count in texts(it) }

    @Test fun badgeCountsAndNoticeIsMarkedRead() {
        launch()
        signIn("reader@blog.example"); see("退出登录")
        // Two unread: the seeded welcome notice and 阿青's last seeded message.
        waitFor("the badge") { badge("2 条未读") }
        click("社交"); see("欢迎来到边界笔记")
        click("已读", row = "欢迎来到边界笔记")
        gone("已读"); assertEquals(1, unread()); waitFor("the badge") { badge("1 条未读") }
    }

    @Test fun requestIsSentAndAccepted() {
        launch()
        openSocial("reader@blog.example")
        type("用户名", "陈"); click("搜索"); click("加好友", row = "陈默")
        switchTo("chenmo@blog.example")
        click("接受", row = "林读者"); see("未分组 · 1")
        switchTo("reader@blog.example")
        // The ungrouped list now holds 阿青, 站长 and 陈默.
        see("陈默"); see("未分组 · 3")
    }

    @Test fun declinedRequestDisappears() {
        launch()
        openSocial("reader@blog.example")
        click("拒绝", row = "白露"); gone("白露")
        see("暂无新的好友请求")
    }

    @Test fun groupsAreCreatedRenamedFilledAndDeleted() {
        launch()
        openSocial("reader@blog.example")
        click("新建分组"); type("分组名称", "家人"); click("创建"); see("家人 · 0")
        // The rename field is found by its current text 家人.
        click("编辑", row = "家人 · 0"); type("家人", "亲友"); click("保存"); see("亲友 · 0")
        // Moving 阿青 leaves only 站长 ungrouped.
        click("移动", row = "阿青"); click("亲友"); see("亲友 · 1"); see("未分组 · 1")
        click("移动", row = "阿青"); click("未分组"); see("亲友 · 0")
        click("删除", row = "亲友 · 0"); click("删除"); gone("亲友")
    }

    @Test fun adminBroadcastReachesReaders() {
        launch()
        openSocial("admin@blog.example")
        type("通知内容", "今晚维护"); click("发送通知")
        // Seven seeded users less the sender.
        see("已发送给 6 位用户")
        switchTo("reader@blog.example")
        see("今晚维护")
    }
}
