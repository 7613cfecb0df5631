/*
 * Holds a shared Gson and helpers. obj turns any parse failure or non-object reply into
 * TvException, and json serialises pairs as one object.
 */
package zalvadex.tvremote

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object Wire {
    val gson = Gson()
    fun obj(text: String): JsonObject = try { JsonParser.parseString(text).asJsonObject } catch (e: Exception) { throw TvException("电视响应格式不正确") }
    fun json(vararg values: Pair<String, Any?>): String = gson.toJson(values.toMap())
}
