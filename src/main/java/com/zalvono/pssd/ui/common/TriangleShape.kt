/*
 * Returns a generic outline from a closed three-point path sized to the bounds Compose passes in.
 * Layout direction and density are unused, so right-to-left layouts get the same triangle.
 */
package com.zalvono.pssd.ui.common

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * Triangle pointing up: apex at the top center, base along the bottom edge.
 */
class TriangleShape: Shape {

    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val trianglePath = Path().apply {
            // For a 100x60 box, the points are apex (50,0), then (100,60), then (0,60).
            moveTo(size.width / 2f, 0f)
            lineTo(size.width, size.height)
            lineTo(0f, size.height)
            close()
        }

        return Outline.Generic(trianglePath)
    }
}
