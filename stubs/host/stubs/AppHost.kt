// Stand-in for the Android TV device: Robolectric hosts the app here. This starts the provider
// stand-in, launches MainActivity as a launcher would, and prints the texts that the landing
// shows. Run it with the README's start command.
package stubs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.example.unitvplusnative.MainActivity
import com.example.unitvplusnative.data.ProviderSettings
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        ProviderStandIn().use { provider ->
            ProviderSettings.baseUrl = provider.baseUrl
            ActivityScenario.launch(MainActivity::class.java).use {
                // The spinner has no text: texts appear once the catalogue has loaded.
                compose.waitUntil(10_000) { texts().isNotEmpty() }
                println("The landing shows:")
                texts().forEach { println("  $it") }
            }
        }
    }

    private fun texts() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        .fetchSemanticsNodes()
        .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
}
