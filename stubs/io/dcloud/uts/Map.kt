// Stand-in for the host runtime's SDK (io.dcloud.uts): the map that UTSJSONObject.toMap() gives,
// whose forEach hands each entry as (value, key), in the order the keys were set.
package io.dcloud.uts

open class Map<K, V>(private val entries: kotlin.collections.Map<K, V>) {
	fun forEach(callbackfn: (value: V, key: K) -> Unit) {
		entries.forEach { (key, value) -> callbackfn(value, key) }
	}
}
