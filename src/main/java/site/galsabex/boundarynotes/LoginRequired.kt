/*
 * IO exception with a fixed message, which BlogApi throws on HTTP 401.
 */
package site.galsabex.boundarynotes

import java.io.IOException

class LoginRequired : IOException("登录已失效，请重新登录")
