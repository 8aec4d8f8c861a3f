package ru.bradelin.viewer

/**
 * The three scan-match states of the scanner screen and its finder overlay.
 */
internal enum class ScanMatch { Searching, Partial, Found }
