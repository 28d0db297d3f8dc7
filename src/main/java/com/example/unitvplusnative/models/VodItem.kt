package com.example.unitvplusnative.models

/**
 * A film or a series of the provider's catalogue. [streamUrl] is where a film plays; a series has
 * none.
 */
data class VodItem(
    val id: Int?,
    val title: String,
    val poster: String?,
    val categoryId: String?,
    val rating: Double,
    val streamUrl: String?
)
