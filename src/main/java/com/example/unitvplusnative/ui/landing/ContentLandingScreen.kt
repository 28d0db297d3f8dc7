/*
 * Builds a TV landing screen for one content type. It asks VodViewModel to load that type and
 * picks up to 15 featured items, preferring items whose category name matches keywords for the
 * type. It shows one large featured item beside two side items and a row of platform tiles that
 * hand a search term and category id to onEnter. A timed effect moves the featured window forward
 * by three items. Focus requesters live in the caller's map, keyed by item id, and are created
 * lazily; focused ids are reported through onItemFocused.
 */
package com.example.unitvplusnative.ui.landing

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.example.unitvplusnative.R
import com.example.unitvplusnative.models.VodItem
import com.example.unitvplusnative.ui.components.TouchFriendlyTvSurface
import com.example.unitvplusnative.ui.vod.VodViewModel
import kotlinx.coroutines.delay

private val BgPrimary = Color(0xFF00B8B4)
/**
 * Fill shown in place of a poster when an item has none.
 */
private val BgCard = Color(0xFF161E29)
/**
 * Colour of the 3 dp border drawn around whichever tile has focus.
 */
private val Accent = Color(0xFF8EE000)

/**
 * One platform shortcut tile. search becomes the category passed to onEnter, or null when blank;
 * vodType and initialCategoryId are passed through as they are.
 */
data class PlatformAsset(
    val id: String,
    val drawableRes: Int,
    val search: String,
    val vodType: String? = null,
    val initialCategoryId: String? = null
)

/**
 * Tiles used for "movie" and for any type that the platform selection below does not name.
 */
val moviesPlatforms = listOf(
    PlatformAsset("genre", R.drawable.landing_filmes_genero, "", initialCategoryId = "__genres__"),
    PlatformAsset("lancamentos", R.drawable.landing_filmes_lancamentos, "lançamento"),
    PlatformAsset("favoritos", R.drawable.landing_filmes_favoritos, "", initialCategoryId = "favorites"),
    PlatformAsset("todos", R.drawable.landing_todos2x, "")
)

val seriesPlatforms = listOf(
    PlatformAsset("apple", R.drawable.landing_series_apple, "Apple"),
    PlatformAsset("globo", R.drawable.landing_series_globo, "Globo"),
    PlatformAsset("netflix", R.drawable.landing_series_netflix, "Netflix"),
    PlatformAsset("favoritos", R.drawable.landing_filmes_favoritos, "", initialCategoryId = "favorites"),
    PlatformAsset("todos", R.drawable.landing_todos2x, "")
)

val kidsPlatforms = listOf(
    PlatformAsset("favoritos", R.drawable.landing_filmes_favoritos, "", initialCategoryId = "favorites"),
    PlatformAsset("todos", R.drawable.landing_kids_todos, ""),
    PlatformAsset("mais", R.drawable.landing_kids_mais, "")
)

val animePlatforms = listOf(
    PlatformAsset("favoritos", R.drawable.landing_filmes_favoritos, "", initialCategoryId = "favorites"),
    PlatformAsset("todos", R.drawable.landing_animes_todos, ""),
    PlatformAsset("mais", R.drawable.landing_animes_mais, "")
)

/**
 * Screen for one content type. Loading, the featured list and favourite counts come from
 * viewModel.state. Item focus requesters are only remembered across recompositions when the caller
 * passes a map that it keeps.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ContentLandingScreen(
    type: String,
    onEnter: (category: String?, vodType: String?, initialCategoryId: String?) -> Unit,
    onItemClick: (VodItem) -> Unit = {},
    viewModel: VodViewModel = viewModel(),
    activeTabFocusRequester: FocusRequester? = null,
    itemFocusRequesters: MutableMap<String, FocusRequester> = mutableMapOf(),
    onItemFocused: (String) -> Unit = {},
    isModalOpen: Boolean = false,
) {
    // Every change to the view model state recomposes the screen, and the featured list is rebuilt
    // when items or categories change.
    val state by viewModel.state.collectAsState()

    // Keyed on type, so loading runs again only when the content type changes, not on every
    // recomposition.
    LaunchedEffect(type) {
        viewModel.loadData(type)
    }

    // Keywords are all lowercase because they are compared against lowercased category names. They
    // are substrings, so "anime" also matches a name such as "Animes HD".
    val categoryKeywords = when (type) {
        "animes" -> listOf("anime", "crunchyroll", "funimation", "manga", "shonen", "pluto")
        "anime" -> listOf("anime", "crunchyroll", "funimation", "manga", "shonen", "pluto")
        "series" -> listOf("netflix")
        "kids"  -> listOf("kids", "infantil", "desenho", "disney", "nick", "cartoon", "pluto")
        else    -> listOf("lançamento", "lancamento", "novo", "new", "estreia", "recentes", "lançamentos", "lancamentos", "2024", "2025", "2026", "2027")
    }

    // Keyed only on items and categories, so the shuffle is kept across recompositions and the
    // order changes only when new data arrives.
    val featured = remember(state.items, state.categories) {
        // Ids of every category whose name contains at least one keyword for this type.
        val categoryIds = state.categories
            .filter { cat -> categoryKeywords.any { cat.name.lowercase().contains(it) } }
            .map { it.id }
            .toSet()
        // An item's categoryId may carry a prefix. For "vod_12", the text after the first
        // underscore gives "12", which is also checked. An id with no underscore is checked
        // unchanged.
        val filtered = state.items.filter { item ->
            val cid = item.categoryId
            categoryIds.contains(cid) ||
                    (cid != null && categoryIds.contains(cid.substringAfter("_")))
        }
        // If no item matches, every item is used instead, so the screen is never empty while data
        // exists. The list is then shuffled and cut to at most 15 items.
        filtered.ifEmpty { state.items }.shuffled().take(15)
    }

    // A new featured list starts again at its first item.
    var featIdx by remember(featured) { mutableIntStateOf(0) }
    // At least 1, so the modulo in the side-item lookup never divides by zero on an empty list.
    val maxIdx = maxOf(1, featured.size)
    // Number of page dots: one per group of three items, from 1 to 6. For example, 15 items give 5
    // dots, 20 items are capped at 6, and 2 items give 1, which hides the dots.
    val featMax = minOf(
        maxOf(1, featured.size / 3),
        6
    )

    // featIdx moves in steps of three, so the group number picks the active dot. For example,
    // featIdx 9 gives group 3, and with 5 dots dot 3 is lit.
    val currentFeatIdx = (featIdx / 3) % featMax
    // getOrNull keeps an empty list from throwing. main is then null, which gives the placeholder
    // background and an empty title.
    val main = featured.getOrNull(featIdx)
    // The two items after main, wrapping to the start. With 2 items and featIdx 0 this gives items
    // 1 and 0. With 1 item, main is repeated in both slots.
    val side = listOfNotNull(
        featured.getOrNull((featIdx + 1) % maxIdx),
        featured.getOrNull((featIdx + 2) % maxIdx)
    )

    // Picks the shortcut tiles for the type. Kids and anime get their own favourites, "all" and
    // "more" tiles.
    val platforms = when (type) {
        "series" -> seriesPlatforms
        "kids"   -> kidsPlatforms
        "anime"  -> animePlatforms
        "movie" -> moviesPlatforms
        else     -> moviesPlatforms
    }

    // Advances the featured item by three every 5 seconds unless a modal is open.
    LaunchedEffect(featured.size, isModalOpen) {
        // With fewer than three items there is no second group, so nothing rotates.
        if (featured.size < 3) return@LaunchedEffect
        // Rounds the size down to a multiple of three so featIdx stays in 0, 3, 6, …. For example,
        // 14 items give 12, so featIdx cycles 0, 3, 6, 9, 0 and main always exists.
        val end = featured.size - (featured.size % 3)
        delay(5000L)
        while (true) {
            // isModalOpen is a key of this effect, so toggling it restarts the effect and its
            // 5-second wait. While a modal is open the loop keeps running but changes nothing.
            if (!isModalOpen) {
                featIdx = (featIdx + 3) % end
            }
            delay(5000L)
        }
    }

    // The spinner is shown only while nothing can be displayed. A reload with items already
    // present keeps the current content on screen.
    if (state.isLoadingItems && featured.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize().background(Color(0xFF0B0E14)), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = Color.White)
        }
        return
    }

    // Not loading and still nothing to feature means the view model returned no items at all.
    if (!state.isLoadingItems && featured.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize().background(Color(0xFF0B0E14)), contentAlignment = Alignment.Center) {
            Text("Nenhum conteúdo disponível no momento", color = Color.White)
        }
        return
    }

    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0B0E14))
            .padding(start = 24.dp, end = 24.dp, top = 16.dp, bottom = 16.dp)
            .then(
                if (activeTabFocusRequester != null)
                    Modifier.focusProperties {
                        // Moving focus up out of the screen goes to the active tab's requester.
                        // Every other direction keeps the default focus search.
                        exit = { direction ->
                            if (direction == FocusDirection.Up) activeTabFocusRequester else FocusRequester.Default
                        }
                    }
                else Modifier
            ),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // --- LEFT COLUMN: featured item and platform shortcuts ---
        Column(
            modifier = Modifier
                .weight(0.46f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Falls back to "featured" when main or its id is null, so the key is never empty.
            val mainId = main?.id?.toString() ?: "featured"
            // The requester is added after composition commits, and the map is not observable
            // state. So reqMain is null on the first pass and the focusRequester modifier is
            // attached only on a later recomposition.
            SideEffect {
                if (mainId.isNotEmpty() && itemFocusRequesters[mainId] == null) {
                    itemFocusRequesters[mainId] = FocusRequester()
                }
            }
            
            // Read separately from the SideEffect so that a missing requester simply leaves the
            // focusRequester modifier off instead of failing.
            val reqMain = itemFocusRequesters[mainId]
            TouchFriendlyTvSurface(
                onClick = { main?.let { onItemClick(it) } },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .then(if (reqMain != null) Modifier.focusRequester(reqMain) else Modifier)
                    .onFocusChanged { if (it.isFocused) onItemFocused(mainId) },
                shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(14.dp)),
                border = ClickableSurfaceDefaults.border(focusedBorder = Border(BorderStroke(3.dp, Accent), shape = RoundedCornerShape(14.dp)))
            ) {
                Box(modifier = Modifier.fillMaxSize()) {
                    // The poster is loaded whenever it is non-null. A null poster gets the plain
                    // card fill.
                    if (main?.poster != null) {
                        AsyncImage(model = main.poster, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    } else {
                        Box(modifier = Modifier.fillMaxSize().background(BgCard))
                    }
                    // Darkens the lower part of the poster so the white title at the bottom stays
                    // readable.
                    Box(
                        modifier = Modifier.fillMaxSize().background(
                            Brush.verticalGradient(
                                0f to Color.Transparent,
                                0.3f to Color.Transparent,
                                0.6f to Color.Black.copy(alpha = 0.35f),
                                1f to Color.Black.copy(alpha = 0.88f)
                            )
                        )
                    )
                    Row(
                        modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(16.dp),
                        verticalAlignment = Alignment.Bottom,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(text = main?.title ?: "", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                        // Dots appear only when there are at least six items, which gives two or
                        // more groups. The active dot is wider and yellow.
                        if (featMax > 1) {
                            Row(
                                modifier = Modifier.padding(start = 8.dp, bottom = 4.dp),
                                verticalAlignment = Alignment.Top,
                                horizontalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                for (i in 0 until featMax) {
                                    val isActive = i == currentFeatIdx
                                    Box(modifier = Modifier.width(if (isActive) 18.dp else 5.dp).height(5.dp).clip(RoundedCornerShape(2.5.dp)).background(if (isActive) Color(0xFFFFD600) else Color.White.copy(alpha = 0.35f)))
                                }
                            }
                        }
                    }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each tile takes an equal share of the row's width, so the tiles shrink as the
                // list gets longer.
                for (p in platforms) {
                    TouchFriendlyTvSurface(
                        onClick = { onEnter(p.search.ifBlank { null }, p.vodType, p.initialCategoryId) },
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(if (platforms.size == 2) 2.2f else 1f),
                        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(14.dp)),
                        border = ClickableSurfaceDefaults.border(focusedBorder = Border(BorderStroke(3.dp, Accent), shape = RoundedCornerShape(14.dp)))
                    ) {
                        Image(
                            painter = painterResource(id = p.drawableRes),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                        // Only the favourites tile shows a badge. Its count comes from the
                        // category with id "favorites", or 0 when that category is missing or has
                        // no count.
                        if (p.initialCategoryId == "favorites") {
                            val favCount = state.categories.find { it.id == "favorites" }?.count ?: 0
                            Box(modifier = Modifier.fillMaxSize().padding(8.dp), contentAlignment = Alignment.BottomEnd) {
                                Box(modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(Color(0xFFE74C3C)).padding(horizontal = 6.dp, vertical = 2.dp)) {
                                    Text(text = favCount.toString(), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                }
            }
        }

        // --- RIGHT ROW: side items ---
        Row(
            modifier = Modifier
                .weight(0.54f)
                .fillMaxHeight(),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // With no side items, two empty cards keep the right half's layout instead of leaving
            // it blank.
            if (side.isEmpty()) {
                for (i in 0 until 2) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(12.dp))
                            .background(BgCard)
                    )
                }
            } else {
                for (item in side) {
                    // An item without an id gets an empty key, so no requester is created for it.
                    // onItemFocused still reports an empty string when it gains focus.
                    val itemId = item.id?.toString() ?: ""
                    // Same lazy creation as for the main tile: the requester is usable from the
                    // next recomposition onward.
                    SideEffect {
                        if (itemId.isNotEmpty() && itemFocusRequesters[itemId] == null) {
                            itemFocusRequesters[itemId] = FocusRequester()
                        }
                    }
                    val reqSide = itemFocusRequesters[itemId]
                    
                    TouchFriendlyTvSurface(
                        onClick = { onItemClick(item) },
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .then(if (reqSide != null) Modifier.focusRequester(reqSide) else Modifier)
                            .onFocusChanged { if (it.isFocused) onItemFocused(itemId) },
                        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(12.dp)),
                        border = ClickableSurfaceDefaults.border(focusedBorder = Border(BorderStroke(3.dp, Accent), shape = RoundedCornerShape(12.dp)))
                    ) {
                        Box(modifier = Modifier.fillMaxSize()) {
                            // Unlike the main tile, a blank poster string is also treated as
                            // missing here.
                            if (!item.poster.isNullOrBlank()) {
                                AsyncImage(model = item.poster, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            } else {
                                Box(modifier = Modifier.fillMaxSize().background(BgCard))
                            }
                            Box(
                                modifier = Modifier.fillMaxSize().background(
                                    Brush.verticalGradient(
                                        0f to Color.Transparent,
                                        0.55f to Color.Black.copy(alpha = 0.06f),
                                        1f to Color.Black.copy(alpha = 0.8f)
                                    )
                                )
                            )
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(10.dp)
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(Color.Black.copy(alpha = 0.6f))
                                    .padding(horizontal = 7.dp, vertical = 2.dp)
                            ) {
                                // Ratings of zero or below show "0.0". Others are rounded to one
                                // decimal, so 8.0 shows "8.0". String.format uses the default
                                // locale, so the decimal separator follows the device language.
                                Text(text = if (item.rating > 0.0) String.format("%.1f", item.rating) else "0.0", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                            // Drawn after the gradient so the title sits on its darkest part, at
                            // the bottom left.
                            Text(text = item.title, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.align(Alignment.BottomStart).padding(horizontal = 12.dp, vertical = 10.dp))
                        }
                    }
                }
            }
        }
    }
}
