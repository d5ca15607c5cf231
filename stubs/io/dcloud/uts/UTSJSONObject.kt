// Stand-in for the host runtime's SDK (io.dcloud.uts), which no registry here serves: a JSON object
// whose keys keep the order they were set in.
package io.dcloud.uts

open class UTSJSONObject {
	private val values = LinkedHashMap<String, Any?>()

	operator fun get(key: String): Any? {
		return values[key]
	}

	operator fun set(key: String, value: Any?) {
		values[key] = value
	}

	fun toMap(): Map<String, Any?> {
		return Map(values)
	}

	override fun toString(): String {
		return values.entries.joinToString(",", "{", "}") { (key, value) ->
			quote(key) + ":" + (if (value is String) quote(value) else value.toString())
		}
	}

	private fun quote(text: String): String {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
	}
}
