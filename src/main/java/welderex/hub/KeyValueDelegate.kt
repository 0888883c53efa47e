package welderex.hub

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** Reads the value stored under key on every access, or defaultValue when none is stored. */
class KeyValueDelegate<T>(private val key: String, private val defaultValue: T) : ReadOnlyProperty<Any?, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = (PreferenceStore.get(key) as T?) ?: defaultValue
}
