package ru.bradelin.viewer

/**
 * The four phases of the scan flow: permission request, rationale, scanner, denied.
 */
internal enum class ScanPhase { Request, Rationale, Scanner, Denied }
