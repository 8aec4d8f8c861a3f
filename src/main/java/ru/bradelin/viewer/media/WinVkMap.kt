/*
 * Translates Android key input into Windows virtual-key codes, each paired with a hardware scan
 * code, for sending keystrokes to a remote host. fromKeyEvent is the single lookup table.
 * eventsForText turns a string into down and up events: it asks the platform's virtual keyboard
 * map which KeyEvents would type each character, then runs each event through fromKeyEvent.
 * Characters the map cannot produce go to fromAsciiChar, which covers only letters, digits, space,
 * newline and tab. The object keeps no state, so both public methods can be called in any order.
 */
package ru.bradelin.viewer.media

import android.view.KeyCharacterMap
import android.view.KeyEvent

/**
 * Маппинг Android [KeyEvent] → Windows Virtual-Key (VK) для удалённого хоста.
 *
 * Покрываются буквы (A-Z), цифры (0-9), F1-F12, стрелки и навигация,
 * нейтральные модификаторы (Shift/Ctrl/Alt без left/right), Win-клавиши,
 * символьные клавиши и цифровой блок.
 *
 * Android: [KeyEvent.KEYCODE_A] = 29, … 54.
 * [KeyEvent.KEYCODE_F1] = 131, … 142. [KeyEvent.KEYCODE_DPAD_*] = 19-22.
 */
object WinVkMap {

    /**
     * Вернуть пару `(vk, scan)` для [event] или null, если VK неизвестен.
     *
     * `scan` — `KeyEvent.scanCode`, ограниченный диапазоном 0..0xFFFF.
     */
    fun fromKeyEvent(event: KeyEvent): Pair<Int, Int>? {
        val code = event.keyCode
        // The range branches below depend on Android key codes being contiguous. KEYCODE_0 is 7,
        // so KEYCODE_5 (12) gives 0x30 + 5 = 0x35, and F5 (135) gives 0x70 + 4 = 0x74.
        val vk = when (code) {
            // Letters A..Z → 'A'..'Z' (как 0x41..0x5A).
            KeyEvent.KEYCODE_A -> 0x41
            KeyEvent.KEYCODE_B -> 0x42
            KeyEvent.KEYCODE_C -> 0x43
            KeyEvent.KEYCODE_D -> 0x44
            KeyEvent.KEYCODE_E -> 0x45
            KeyEvent.KEYCODE_F -> 0x46
            KeyEvent.KEYCODE_G -> 0x47
            KeyEvent.KEYCODE_H -> 0x48
            KeyEvent.KEYCODE_I -> 0x49
            KeyEvent.KEYCODE_J -> 0x4A
            KeyEvent.KEYCODE_K -> 0x4B
            KeyEvent.KEYCODE_L -> 0x4C
            KeyEvent.KEYCODE_M -> 0x4D
            KeyEvent.KEYCODE_N -> 0x4E
            KeyEvent.KEYCODE_O -> 0x4F
            KeyEvent.KEYCODE_P -> 0x50
            KeyEvent.KEYCODE_Q -> 0x51
            KeyEvent.KEYCODE_R -> 0x52
            KeyEvent.KEYCODE_S -> 0x53
            KeyEvent.KEYCODE_T -> 0x54
            KeyEvent.KEYCODE_U -> 0x55
            KeyEvent.KEYCODE_V -> 0x56
            KeyEvent.KEYCODE_W -> 0x57
            KeyEvent.KEYCODE_X -> 0x58
            KeyEvent.KEYCODE_Y -> 0x59
            KeyEvent.KEYCODE_Z -> 0x5A

            // Digits 0..9 → '0'..'9'.
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> 0x30 + (code - KeyEvent.KEYCODE_0)
            // Цифры цифрового блока отдаются тем же digit vk.
            in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> 0x30 + (code - KeyEvent.KEYCODE_NUMPAD_0)

            // Numpad operators.
            KeyEvent.KEYCODE_NUMPAD_DIVIDE -> 0x6F
            KeyEvent.KEYCODE_NUMPAD_MULTIPLY -> 0x6A
            KeyEvent.KEYCODE_NUMPAD_SUBTRACT -> 0x6D
            KeyEvent.KEYCODE_NUMPAD_ADD -> 0x6B
            KeyEvent.KEYCODE_NUMPAD_DOT -> 0x6E
            KeyEvent.KEYCODE_NUMPAD_COMMA -> 0x6C
            // Numpad Enter yields the same 0x0D as the main Enter key, so the host cannot tell the
            // two apart; numpad digits above likewise share the top-row digit codes.
            KeyEvent.KEYCODE_NUMPAD_ENTER -> 0x0D

            // Function keys F1..F12.
            in KeyEvent.KEYCODE_F1..KeyEvent.KEYCODE_F12 -> 0x70 + (code - KeyEvent.KEYCODE_F1)

            // Navigation.
            KeyEvent.KEYCODE_DPAD_UP -> 0x26
            KeyEvent.KEYCODE_DPAD_DOWN -> 0x28
            KeyEvent.KEYCODE_DPAD_LEFT -> 0x25
            KeyEvent.KEYCODE_DPAD_RIGHT -> 0x27
            KeyEvent.KEYCODE_ENTER -> 0x0D
            KeyEvent.KEYCODE_TAB -> 0x09
            KeyEvent.KEYCODE_DEL -> 0x08 // Backspace
            KeyEvent.KEYCODE_ESCAPE -> 0x1B
            KeyEvent.KEYCODE_FORWARD_DEL -> 0x2E // Delete
            KeyEvent.KEYCODE_INSERT -> 0x2D
            KeyEvent.KEYCODE_PAGE_UP -> 0x21
            KeyEvent.KEYCODE_PAGE_DOWN -> 0x22
            // KEYCODE_MOVE_HOME here and KEYCODE_HOME further down both map to 0x24, so either
            // Android key reaches the host as the same Home key.
            KeyEvent.KEYCODE_MOVE_HOME -> 0x24
            KeyEvent.KEYCODE_MOVE_END -> 0x23
            KeyEvent.KEYCODE_SPACE -> 0x20
            KeyEvent.KEYCODE_BREAK -> 0x13 // Pause
            KeyEvent.KEYCODE_SYSRQ -> 0x2C // PrintScreen
            KeyEvent.KEYCODE_SCROLL_LOCK -> 0x91
            KeyEvent.KEYCODE_CAPS_LOCK -> 0x14
            KeyEvent.KEYCODE_NUM_LOCK -> 0x90

            // Modifiers: left/right отдаются нейтральными
            // Windows VK_SHIFT/VK_CONTROL/VK_MENU.
            KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_SHIFT_RIGHT -> 0x10
            KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_CTRL_RIGHT -> 0x11
            KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_ALT_RIGHT -> 0x12
            KeyEvent.KEYCODE_META_LEFT -> 0x5B // VK_LWIN
            KeyEvent.KEYCODE_META_RIGHT -> 0x5C // VK_RWIN

            // Symbol keys.
            KeyEvent.KEYCODE_GRAVE -> 0xC0 // OEM_3 (~ `)
            KeyEvent.KEYCODE_MINUS -> 0xBD // OEM_MINUS
            KeyEvent.KEYCODE_EQUALS -> 0xBB // OEM_PLUS
            KeyEvent.KEYCODE_LEFT_BRACKET -> 0xDB // OEM_4
            KeyEvent.KEYCODE_RIGHT_BRACKET -> 0xDD // OEM_6
            KeyEvent.KEYCODE_BACKSLASH -> 0xDC // OEM_5
            KeyEvent.KEYCODE_SEMICOLON -> 0xBA // OEM_1
            KeyEvent.KEYCODE_APOSTROPHE -> 0xDE // OEM_7
            KeyEvent.KEYCODE_SLASH -> 0xBF // OEM_2
            KeyEvent.KEYCODE_PERIOD -> 0xBE // OEM_PERIOD
            KeyEvent.KEYCODE_COMMA -> 0xBC // OEM_COMMA

            // Android HOME отдаётся как VK_HOME.
            KeyEvent.KEYCODE_HOME -> 0x24

            else -> return null
        }
        // scanCode может быть 0 (virtual/synthetic events). Мы пробрасываем как есть,
        // ограничив диапазоном 0..0xFFFF.
        val scan = event.scanCode.coerceIn(0, 0xFFFF)
        // The first element is the virtual-key code and the second is the clamped scan code.
        return vk to scan
    }

    /**
     * Пройтись по строке [text] и вернуть последовательность событий
     * `(isDown, (vk, scan))`, соответствующую этой строке.
     */
    fun eventsForText(text: String): List<Pair<Boolean, Pair<Int, Int>>> {
        if (text.isEmpty()) return emptyList()
        val kcm = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
        // The capacity assumes one down and one up event per character; characters that need extra
        // modifier events simply grow the list.
        val out = ArrayList<Pair<Boolean, Pair<Int, Int>>>(text.length * 2)
        for (ch in text) {
            // Попытка через KeyCharacterMap — Android объяснит нам, какие
            // KeyEvent'ы нужно сфабриковать.
            val keys = kcm.getEvents(charArrayOf(ch))
            // getEvents returns null when the map has no key sequence for the character, which
            // sends that character to the ASCII fallback.
            if (keys != null) {
                for (k in keys) {
                    // Events whose key code has no VK mapping are dropped silently, and any action
                    // other than ACTION_DOWN is recorded as a release.
                    fromKeyEvent(k)?.let { vk ->
                        out.add((k.action == KeyEvent.ACTION_DOWN) to vk)
                    }
                }
            } else {
                // Fallback — базовая поддержка ASCII (digits, alpha, пробел, \n, \t).
                fromAsciiChar(ch)?.let { vk ->
                    out.add(true to vk)
                    // The fallback always emits a press followed by its release, both with scan
                    // code 0.
                    out.add(false to vk)
                }
            }
        }
        // The list is in typing order; an empty string, or one where no character maps, gives an
        // empty list.
        return out
    }

    /**
     * Upper and lower case letters yield the same VK and no Shift event is added, so 'c' gives
     * 0x41 + ('C' - 'A') = 0x41 + 2 = 0x43. Any other character returns null and the caller skips
     * it.
     */
    private fun fromAsciiChar(ch: Char): Pair<Int, Int>? {
        return when (ch) {
            in 'a'..'z' -> (0x41 + (ch.uppercaseChar().code - 'A'.code)) to 0
            in 'A'..'Z' -> (0x41 + (ch.code - 'A'.code)) to 0
            in '0'..'9' -> (0x30 + (ch.code - '0'.code)) to 0
            ' ' -> 0x20 to 0
            '\n' -> 0x0D to 0
            '\t' -> 0x09 to 0
            else -> null
        }
    }
}
