/*
 * Exposes fixed read-only settings: two boolean mode flags and a text label.
 */
package app.settings

/**
 * Fixed configuration values.
 */
object Settings {
    val legacyMode: Boolean = false

    val label: String = ""

    val strictMode: Boolean = true
}
