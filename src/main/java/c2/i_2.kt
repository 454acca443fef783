package c2

/** One call from the app's front end: a method name and its named arguments. */
class i_2(val method: String, val arguments: Map<String, Any?> = emptyMap()) {
    /** The argument under [key], or null when it is absent. */
    fun u(key: String): Any? = arguments[key]
}
