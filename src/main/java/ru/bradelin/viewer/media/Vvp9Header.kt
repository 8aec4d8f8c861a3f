package ru.bradelin.viewer.media

/**
 * Заголовок кадра VVP9: размеры энкодированного и нативного кадра
 * и VP9 bitstream.
 */
data class Vvp9Header(
    val encW:      Int,   // ширина энкодированного кадра
    val encH:      Int,   // высота энкодированного кадра
    val nativeW:   Int,   // ширина нативного кадра
    val nativeH:   Int,   // высота нативного кадра
    val bitstream: ByteArray,
)
