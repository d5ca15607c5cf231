// Stand-in for the host runtime's SDK (io.dcloud.uts): the string form of a script value. A number
// gives its digits in the radix, a whole number without ".0"; any other value its own toString().
package io.dcloud.uts

fun Any?.toString(radix: Int): String {
	if (this is Double || this is Float) {
		val number = (this as Number).toDouble()
		return if (number % 1.0 == 0.0) java.lang.Long.toString(number.toLong(), radix) else number.toString()
	}
	if (this is Number) {
		return java.lang.Long.toString(this.toLong(), radix)
	}
	return this.toString()
}

fun Any?.toString_number_nullable(radix: Int): String {
	return this.toString(radix)
}
