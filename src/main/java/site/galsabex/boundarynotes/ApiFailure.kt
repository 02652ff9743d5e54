/*
 * IO exception that carries an HTTP status code and a cooldown in seconds.
 */
package site.galsabex.boundarynotes

import java.io.IOException

class ApiFailure(message: String, val status: Int, val cooldownSeconds: Int = 0) : IOException(message)
