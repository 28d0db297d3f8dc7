/*
 * Draws one row of the numbered film list inside a TouchFriendlyTvSurface that passes taps and
 * click keys to onClick. The row holds a fixed-width position number, then a poster or an empty
 * slot of the same size, then a title of up to two lines.
 */
package com.example.unitvplusnative.ui.dashboard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.example.unitvplusnative.models.VodItem
import com.example.unitvplusnative.ui.components.TouchFriendlyTvSurface

/**
 * A list card: the item's position [number], its poster and its title.
 */
@Composable
fun NumberedCard(number: Int, item: VodItem, onClick: () -> Unit) {
    // One shape is used for the surface's clip and background in both states and for the focused
    // border, so the border follows the rounded corners.
    val shape = RoundedCornerShape(12.dp)
    TouchFriendlyTvSurface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 6.dp),
        shape = ClickableSurfaceDefaults.shape(shape),
        border = ClickableSurfaceDefaults.border(focusedBorder = Border(BorderStroke(3.dp, Color(0xFF8EE000)), shape = shape)),
        colors = ClickableSurfaceDefaults.colors(containerColor = Color(0xFF161E29), focusedContainerColor = Color(0xFF223044))
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The fixed width keeps posters and titles lined up from row to row, whatever number
            // of digits the number has, as long as it fits.
            Text(text = number.toString(), color = Color(0xFF8EE000), fontSize = 40.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(64.dp))
            val posterModifier = Modifier.width(72.dp).height(108.dp).clip(RoundedCornerShape(8.dp))
            // A null or blank poster gets a plain box of the same size instead, so rows without a
            // poster keep the same height and layout.
            if (!item.poster.isNullOrBlank()) {
                // Crop fills the 72 by 108 dp slot and cuts off whatever part of the image falls
                // outside that aspect ratio.
                AsyncImage(model = item.poster, contentDescription = null, modifier = posterModifier, contentScale = ContentScale.Crop)
            } else {
                Box(modifier = posterModifier.background(Color(0xFF0B0E14)))
            }
            Text(text = item.title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
