package com.example.unitvplusnative.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.example.unitvplusnative.models.VodItem

/**
 * VOD list item with sequential number prefix.
 * Delegates UI to [NumberedCard]; click delegates to [onItemClick].
 */
@Composable
fun LazyItemScope.NumberedVodItem(
    index: Int,
    items: List<VodItem>,
    onItemClick: (VodItem) -> Unit
) {
    val item = items[index]
    // Keyed on the callback and item so recomposition reuses the same lambda.
    val onClick = remember(onItemClick, item) { { onItemClick(item) } }
    
    // Shown numbers start at one, so index 0 displays 1.
    NumberedCard(
        index + 1,
        item,
        onClick
    )
}
