package com.sylelio.anhao.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.sylelio.anhao.ui.theme.Teal

/**
 * The anhao glyph: two 250° arcs side by side (one open to the right, one
 * open to the left, separated by a small gap), plus a small dot at the center.
 */
@Composable
fun AnhaoMark(modifier: Modifier = Modifier, size: Dp = 56.dp) {
    Canvas(modifier.size(size)) {
        // Everything scales with size, so the glyph keeps its proportions. At 56dp the stroke is
        // about 4.8dp wide, and the round caps soften the arc ends.
        val stroke = Stroke(width = size.toPx() * 0.085f, cap = StrokeCap.Round)
        // this.size is the canvas size in pixels; plain size here is the Dp parameter, so the
        // qualifier keeps the two apart.
        val cx = this.size.width / 2f
        val cy = this.size.height / 2f
        // The arc radius is 0.28 of size, about 15.7dp at 56dp.
        val r = size.toPx() * 0.28f
        // The gap between the arcs is about 3.4dp at 56dp. Each arc is shifted by half of it away
        // from the center.
        val gap = size.toPx() * 0.06f

        // left arc: open to the right
        drawArc(
            color = Teal,
            startAngle = 55f,
            sweepAngle = 250f,
            useCenter = false,
            topLeft = Offset(cx - r * 2f - gap / 2f, cy - r),
            size = Size(r * 2f, r * 2f),
            style = stroke,
        )
        // right arc: open to the left
        drawArc(
            color = Teal,
            startAngle = -125f,
            sweepAngle = 250f,
            useCenter = false,
            topLeft = Offset(cx + gap / 2f, cy - r),
            size = Size(r * 2f, r * 2f),
            style = stroke,
        )
        // dot at the center
        drawCircle(color = Teal, radius = stroke.width * 0.55f, center = Offset(cx, cy))
    }
}
