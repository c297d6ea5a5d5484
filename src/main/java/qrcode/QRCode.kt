package qrcode

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

/**
 * How the dark modules of a [QRCode] are drawn.
 */
enum class QRCodeStandard {
    /** Each dark module is a dot filling its cell. */
    Circle,
}

/**
 * Draws [text] as a square QR code (encoded by ZXing) as wide as it is given, the modules in
 * [color] on a transparent background, with no quiet zone of its own.
 */
@Composable
fun QRCode(
    text: String,
    modifier: Modifier = Modifier,
    standard: QRCodeStandard = QRCodeStandard.Circle,
    color: Color = Color.Black,
) {
    val matrix: BitMatrix = remember(text) {
        QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 0))
    }
    Canvas(modifier = modifier.aspectRatio(1f)) {
        val cell = minOf(size.width / matrix.width, size.height / matrix.height)
        val left = (size.width - cell * matrix.width) / 2
        val top = (size.height - cell * matrix.height) / 2
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                if (!matrix[x, y]) continue
                when (standard) {
                    QRCodeStandard.Circle -> drawCircle(
                        color = color,
                        radius = cell / 2,
                        center = Offset(left + (x + 0.5f) * cell, top + (y + 0.5f) * cell),
                    )
                }
            }
        }
    }
}
