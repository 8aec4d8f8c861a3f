/*
 * Three stream presets that cycle in order and can be recovered from any tradeoff number.
 */
package ru.bradelin.viewer.ui

/** Stream quality presets with their tradeoff hint. */
enum class RemoteQuality(val tradeoff: Int, val label: String) {
    Low(15, "Low"),
    Medium(55, "Medium"),
    High(90, "High");

    fun next(): RemoteQuality = when (this) {
        Low -> Medium; Medium -> High; High -> Low
    }

    companion object {
        fun fromTradeoff(t: Int): RemoteQuality = when {
            // Bands split at 35 and 75, so each preset's own tradeoff round-trips: 15 gives Low,
            // 55 gives Medium and 90 gives High, and 35 already gives Medium.
            t < 35 -> Low; t < 75 -> Medium; else -> High
        }
    }
}
