// Stand-in for androidx.tv:tv-material, which no registry here serves: Border and the
// ClickableSurfaceDefaults shape / border / colors that this app calls, with the values they
// return for the unfocused and the focused state of a surface.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

class Border(val border: BorderStroke, val shape: Shape = RectangleShape)

class ClickableSurfaceShape(val shape: Shape, val focusedShape: Shape)

class ClickableSurfaceBorder(val border: Border?, val focusedBorder: Border?)

class ClickableSurfaceColors(val containerColor: Color, val focusedContainerColor: Color)

/**
 * Unlike tv-material, these builders keep only the unfocused and focused states, and colors takes
 * no content colors; tv-material also takes pressed and disabled states.
 */
object ClickableSurfaceDefaults {
    fun shape(shape: Shape = RoundedCornerShape(8.dp), focusedShape: Shape = shape) =
        ClickableSurfaceShape(shape, focusedShape)

    fun border(border: Border? = null, focusedBorder: Border? = border) =
        ClickableSurfaceBorder(border, focusedBorder)

    fun colors(containerColor: Color = Color.Transparent, focusedContainerColor: Color = containerColor) =
        ClickableSurfaceColors(containerColor, focusedContainerColor)
}
