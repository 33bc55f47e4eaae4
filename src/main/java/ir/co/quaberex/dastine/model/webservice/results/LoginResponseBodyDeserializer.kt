/*
 * Turns a login response into LoginResponseBody whether it arrives as a JSON object or as a string
 * holding JSON. deserialize checks the element's shape and reads object fields through
 * getStringOrNull; null, blank or other shapes yield null.
 */
package ir.co.quaberex.dastine.model.webservice.results

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.lang.reflect.Type

class LoginResponseBodyDeserializer : JsonDeserializer<LoginResponseBody> {
    /**
     * Missing keys and explicit JSON nulls both give null, and numbers or booleans come back in
     * their string form.
     */
    private fun getStringOrNull(obj: JsonObject, name: String): String? {
        val element = obj.get(name)
        if (element == null || element.isJsonNull) {
            return null
        }
        return element.asString
    }

    override fun deserialize(
        element: JsonElement?,
        type: Type?,
        context: JsonDeserializationContext?
    ): LoginResponseBody? {

        if (element == null || element.isJsonNull) return null

        // The body may arrive as a JSON document encoded inside a string value
        if (element.isJsonPrimitive && element.asJsonPrimitive.isString) {
            val jsonString = element.asString
            // The inner text is parsed by a new plain Gson, so this deserializer is not applied to
            // it again; an empty or whitespace-only string gives null.
            return if (jsonString.isBlank()) null else Gson().fromJson(
                jsonString,
                LoginResponseBody::class.java
            )
        }

        if (!element.isJsonObject) return null

        val obj = element.asJsonObject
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
