/*
 * Draws the header of a standings table in grey bold text: a fixed-width position column, a team
 * column that takes the remaining width, and six fixed 40 dp stat columns.
 */
package com.example.unitvplusnative.ui.games

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text

/**
 * Header row of a football standings table: position, team, then points, games, wins, draws,
 * losses and goal difference.
 */
@Composable
fun StandingsHeader() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF161E29))
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        HeaderCell("#", Modifier.width(32.dp))
        // Weight 1f gives the team column all the width left after the seven fixed columns, and it
        // is the only label aligned to the start.
        HeaderCell("Time", Modifier.weight(1f), TextAlign.Start)
        for (column in listOf("P", "J", "V", "E", "D", "SG")) {
            HeaderCell(column, Modifier.width(40.dp))
        }
    }
}

/**
 * One header label, centred unless told otherwise, whose width comes from the caller's modifier.
 */
@Composable
private fun HeaderCell(text: String, modifier: Modifier, align: TextAlign = TextAlign.Center) {
    Text(text = text, modifier = modifier, color = Color.Gray, fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = align)
}
