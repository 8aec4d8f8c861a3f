/*
 * Lists the media frame classes and maps the wire code back to a class, returning null for an
 * unknown code.
 */
package ru.bradelin.viewer.transport

// Класс фрейма медиа-канала; передаётся открыто во втором байте заголовка data-пакета.
enum class MediaClass(val code: Int) {
    Control(0),
    Key(1),
    Delta(2),
    Still(3),
    Audio(4);

    companion object {
        fun from(code: Int): MediaClass? = entries.firstOrNull { it.code == code }
    }
}
