package ru.bradelin.viewer

/**
 * A file-private enum of three scan-match states; no other file can reference it.
 */
private enum class ScanMatch { Searching, Partial, Found }
