/*
 * Bit flags for mouse buttons; UP is ORed onto a button to mark its release.
 */
package ru.bradelin.viewer.ui

object MouseButtons {
    const val LEFT = 1
    const val RIGHT = 2
    const val MIDDLE = 4
    const val UP = 0x80
}
