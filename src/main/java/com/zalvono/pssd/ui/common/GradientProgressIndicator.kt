package com.zalvono.pssd.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.progressSemantics
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R

@Preview
@Composable
fun ProgressPreview() {
    GradientProgressIndicator(
        progress = 0.25f,
        modifier = Modifier.size(90.dp),
        gradientStart = colorResource(R.color.backup_circle_start),
        gradientEnd = colorResource(R.color.backup_circle_end),
        bgColor = colorResource(R.color.backup_circle_bg_main),
        strokeWidth = 4.dp
    )
}

/**
 * Draws a full background ring, then the gradient arc on top. The arc sweeps progress * 360
 * degrees, so 0.25 gives 90°.
 */
@Composable
fun GradientProgressIndicator(
    progress: Float,
    modifier: Modifier = Modifier,
    gradientStart: Color,
    gradientEnd: Color,
    bgColor: Color,
    strokeWidth: Dp
) {
    val density = LocalDensity.current
    // The dp width is converted to pixels with the current density. Round caps make the arc ends
    // extend by half the stroke width.
    val stroke = with(density) {
        Stroke(width = strokeWidth.toPx(), cap = StrokeCap.Round)
    }
    Canvas(modifier.progressSemantics(progress)) {
        // In drawArc, 0° points to 3 o'clock and angles grow clockwise, so 270° starts both arcs
        // at 12 o'clock.
        val bgStart = 270f
        drawDeterminateCircularIndicator(
            bgStart,
            360f,
            color = bgColor,
            stroke = stroke
        )
        drawCircularIndicator(bgStart, progress * 360, gradientStart, gradientEnd, stroke = stroke)
    }
}

private fun DrawScope.drawDeterminateCircularIndicator(
    startAngle: Float,
    sweep: Float,
    color: Color,
    stroke: Stroke
) {
    drawCircularIndicator(startAngle, sweep, color, stroke)
}

private fun DrawScope.drawCircularIndicator(
    startAngle: Float,
    sweep: Float,
    color: Color,
    stroke: Stroke
) {
    // To draw this circle we need a rect with edges that line up with the midpoint of the stroke.
    // To do this we need to remove half the stroke width from the total diameter for both sides.
    val diameterOffset = stroke.width / 2
    // Only size.width is used for both sides, so the canvas must be square. Example: width 90px
    // and stroke 4px give offset 2 and an 86px arc.
    val arcDimen = size.width - 2 * diameterOffset

    drawArc(
        color = color,
        startAngle = startAngle,
        sweepAngle = sweep,
        useCenter = false,
        topLeft = Offset(diameterOffset, diameterOffset),
        size = Size(arcDimen, arcDimen),
        style = stroke
    )
}

private fun DrawScope.drawCircularIndicator(
    startAngle: Float,
    sweep: Float,
    gradientStart: Color,
    gradientEnd: Color,
    stroke: Stroke
) {
    // To draw this circle we need a rect with edges that line up with the midpoint of the stroke.
    // To do this we need to remove half the stroke width from the total diameter for both sides.
    val diameterOffset = stroke.width / 2
    val arcDimension = size.width - 2 * diameterOffset

    //draw main arc
    rotate(-90f, pivot = this.center) {
        // The rotation of -90° moves the sweep gradient's 0° stop to 12 o'clock. The +90 on
        // startAngle cancels the rotation for the arc itself, and the arc begins 3° past bgStart.
        val startGradientOffset = 0f
        // Gradient stops are fractions of a full turn, so the end colour lands where the arc ends.
        // A 90° sweep puts the end colour at 0.25.
        val endGradientOffset = sweep / 360f
        val colorStops = arrayOf(startGradientOffset to gradientStart, endGradientOffset to gradientEnd)
        drawArc(
            brush = Brush.sweepGradient(colorStops = *colorStops),
            startAngle = startAngle + 90f + 3f,
            sweepAngle = sweep,
            useCenter = false,
            topLeft = Offset(diameterOffset, diameterOffset),
            size = Size(arcDimension, arcDimension),
            style = stroke
        )
    }
}
