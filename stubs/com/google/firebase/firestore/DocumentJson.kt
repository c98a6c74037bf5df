// Part of the Cloud Firestore stand-in: a document's fields as JSON. Whole numbers read back as
// Long, others as Double; a Timestamp is {"__timestamp": {"seconds": S, "nanoseconds": N}}.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import org.json.JSONObject

internal object DocumentJson {
    private const val TIMESTAMP = "__timestamp"

    fun encode(data: Map<String, Any?>): String =
        data.entries.joinToString(",\n  ", "{\n  ", "\n}\n") { (key, value) ->
            JSONObject.quote(key) + ": " + encodeValue(value)
        }

    private fun encodeValue(value: Any?): String = when (value) {
        null -> "null"
        is String -> JSONObject.quote(value)
        is Boolean -> value.toString()
        is Long, is Int, is Short, is Byte -> value.toString()
        // Float via its own text, so 3.7f is stored as 3.7; a '.' or 'E' keeps it a Double on reading.
        is Float -> value.toString()
        is Double -> value.toString()
        is Timestamp -> "{\"$TIMESTAMP\": {\"seconds\": ${value.seconds}, \"nanoseconds\": ${value.nanoseconds}}}"
        else -> throw IllegalArgumentException("unsupported field value: ${value.javaClass.name}")
    }

    fun decode(text: String): Map<String, Any?> {
        val json = JSONObject(text)
        val data = LinkedHashMap<String, Any?>()
        for (key in json.keys()) data[key] = decodeValue(json.get(key))
        return data
    }

    private fun decodeValue(value: Any?): Any? = when (value) {
        JSONObject.NULL, null -> null
        is JSONObject -> {
            val time = value.getJSONObject(TIMESTAMP)
            Timestamp(time.getLong("seconds"), time.getInt("nanoseconds"))
        }
        is Int, is Long, is Short, is Byte, is java.math.BigInteger -> (value as Number).toLong()
        is Number -> value.toDouble()
        else -> value
    }
}
