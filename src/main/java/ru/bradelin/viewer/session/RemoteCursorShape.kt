package ru.bradelin.viewer.session

import android.graphics.Bitmap

/** One host cursor sprite (decoded from a VCRS shape) with its hot spot in sprite pixels. */
data class RemoteCursorShape(val bitmap: Bitmap, val hotX: Int, val hotY: Int)
