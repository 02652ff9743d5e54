/*
 * Tests the posts tab against the 25 posts SiteStub serves newest first: paging by ten, cover
 * loading, search with its empty state, and opening, sharing and leaving an article.
 */
package site.galsabex.boundarynotes

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PostsTest : AppTest() {
    /**
     * Reads the top-level imageCache of SiteImages.kt by reflection; gives null until that source
     * has been loaded.
     */
    private fun cached(source: String) = (Class.forName("site.galsabex.boundarynotes.SiteImagesKt").getDeclaredField("imageCache")
        .apply { isAccessible = true }.get(null) as ImageCache).get(source)

    // The colour drawn at the centre of the first card's cover.
    private fun coverPixel(): Int {
        val card = nodes().first { SemanticsActions.OnClick in it.config && texts(it).any { "篇：" in it } }.boundsInWindow
        // Samples the card's horizontal centre at a quarter of its width below its top, e.g. a
        // card 400 wide with top 200 gives y 300.
        return screen().getPixel(card.center.x.toInt(), (card.top + card.width / 4).toInt())
    }

    @Test fun pagesLoadWithCoversAndStopAtTheEnd() {
        launch()
        see("第16篇")
        assertEquals(10, model.posts.size)
        waitFor("the cover image") { cached("/covers/post-25.png") != null }
        // Pages hold ten posts: the first shows 第25篇 to 第16篇, the second reaches 第6篇, the third
        // 第1篇; with all 25 loaded the button disappears.
        click("加载更多"); see("第6篇")
        click("加载更多"); see("第1篇：晨跑")
        assertEquals((1..25).map { "post-$it" }.toSet(), model.posts.map { it.text("slug") }.toSet())
        assertEquals(25, model.posts.size)
        gone("加载更多")
    }

    @Test fun searchNarrowsAndSaysWhenNothingMatches() {
        launch()
        waitFor("the cover image") { cached("/covers/post-25.png") != null }
        val picture = cached("/covers/post-25.png")!!.getPixel(0, 0)
        waitFor("post 25's picture on the first card") { coverPixel() == picture }
        type("搜索文章", "咖啡"); click("搜索")
        // Of SiteStub's posts, only 4, 10 and 22 mention 咖啡.
        waitFor("3 posts") { model.posts.size == 3 }
        see("第22篇：冬至与咖啡")
        // Post 22 has no picture: the first card shows its own pattern, not post 25's picture.
        waitFor("no picture on the first card") { coverPixel() != picture }
        type("搜索文章", "不存在的词"); click("搜索")
        see("没有找到相关文章")
    }

    @Test fun articleOpensSharesAndGoesBack() {
        launch()
        click("第25篇：夜航")
        see("这是第 25 篇")
        click("分享")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        assertEquals("https://blog.example/posts/post-25", send!!.getStringExtra(Intent.EXTRA_TEXT))
        click("返回"); see("加载更多"); gone("这是第 25 篇")
        click("第24篇：《城南旧事》"); see("这是第 24 篇")
        activity.onBackPressedDispatcher.onBackPressed()
        see("加载更多"); gone("这是第 24 篇")
    }
}
