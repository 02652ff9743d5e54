package site.galsabex.boundarynotes

import android.graphics.Bitmap
import java.io.File
import org.junit.Test

class StartTest : AppTest() {
    // The start: the posts tab filled from the site, saved as target/start.png; the theme survives recreation.
    @Test fun startShowsPostsAndKeepsTheTheme() {
        launch()
        see("第25篇：夜航")
        screen().compress(Bitmap.CompressFormat.PNG, 100, File("target/start.png").outputStream())
        click("切换深色模式")
        see("切换浅色模式")
        app.recreate()
        see("切换浅色模式")
        see("第25篇：夜航")
    }
}
