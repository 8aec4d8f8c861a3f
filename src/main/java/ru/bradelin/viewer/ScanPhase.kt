package ru.bradelin.viewer

/**
 * A file-private enum of four scan phases; it is visible only in this file.
 */
private enum class ScanPhase { Request, Rationale, Scanner, Denied }
