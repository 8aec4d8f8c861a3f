package ru.bradelin.viewer.media

/**
 * Позиция и видимость курсора хоста вместе с id его формы.
 */
data class CursorStateWire(val x: Int, val y: Int, val visible: Boolean, val shapeId: Int)
