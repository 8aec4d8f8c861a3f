/*
 * Maps one-byte frame type codes to enum values; unknown codes yield null.
 */
package ru.bradelin.viewer.transport

/** Frame type codes. */
enum class MtType(val code: Int) {
    Hello(1),
    HelloOk(2),
    Data(3),
    Ping(4),
    Pong(5),
    Ticket(6);

    companion object {
        fun from(code: Int): MtType? = entries.firstOrNull { it.code == code }
    }
}
