/*
 * Orders JSON objects by passing their text("peerName") results to compareValues.
 */
package site.galsabex.boundarynotes

import org.json.JSONObject

object PeerNameComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject) =
        compareValues(a.text("peerName"), b.text("peerName"))
}
