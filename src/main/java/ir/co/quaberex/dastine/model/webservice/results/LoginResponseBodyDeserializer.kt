package ir.co.quaberex.dastine.model.webservice.results

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.lang.reflect.Type

import o00OOO00.g

class LoginResponseBodyDeserializer : JsonDeserializer<LoginResponseBody> {
    private fun getStringOrNull(obj: JsonObject, name: String): String? {
        val element = obj.OooOO0O(name)
        // A key that is absent or holds JSON null maps to a null field, never to an empty string.
        if (element == null || element.OooO0o()) {
            return null
        }
        return element.OooO0Oo()
    }

    override fun deserialize(
        element: JsonElement?,
        type: Type?,
        context: JsonDeserializationContext?
    ): LoginResponseBody? {

        // A missing or JSON-null body yields a null result instead of an empty LoginResponseBody.
        if (element == null || element.OooO0o()) return null

        // The body may arrive as a JSON document encoded inside a string value
        if (element.OooO0oo() && element.OooO0OO().OooOOo0()) {
            val jsonString = element.OooO0Oo()
            // A blank string is treated as no body rather than as malformed JSON.
            return if (g.OooOOOO(jsonString)) null else Gson().OooOO0O(
                jsonString,
                LoginResponseBody::class.java
            )
        }

        // Arrays and non-string primitives are not accepted as a body.
        if (!element.OooO0oO()) return null

        val obj = element.OooO0O0()
        return LoginResponseBody(
            getStringOrNull(obj, "activekey"),
            getStringOrNull(obj, "customercode"),
            getStringOrNull(obj, "customertype"),
            getStringOrNull(obj, "nationalid"),
            getStringOrNull(obj, "tel"),
            getStringOrNull(obj, "license"),
            getStringOrNull(obj, "sysinfo"),
            getStringOrNull(obj, "guid")
        )
    }


}
