/*
 * Robolectric UI tests that sign in as client 9000000001 on MainActivity and check the home screen
 * against the test backend's request log and tables. One test taps a tile and expects a "seen" row
 * for that section. The other adds a release row before sign-in and expects the update button for
 * it.
 */
package ru.pelvovan.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.pelvovan.backend.obj
import ru.pelvovan.backend.str

/** The home screen: tile "new" marks, the update button. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun openingAFreshTileMarksItSeen() {
        rule.signIn("9000000001", "client1").see("Квитанции")
        // Waits until the fresh-marks request is logged, so the tap below comes after that load.
        rule.waitUntil(5_000) { rule.waitForIdle(); "GET home/fresh" in backend.log }
        rule.tap("Квитанции")
        rule.waitUntil(5_000) { rule.waitForIdle(); backend.table("seen").any { it.str("section") == "Квитанции" } }
    }

    @Test
    fun newerReleaseShowsTheUpdateButton() {
        // The row is added before signIn, so it is already stored when the app requests
        // app/release.
        backend.table("releases") += obj("version" to "9.0.0", "size" to 10)
        rule.signIn("9000000001", "client1").see("Обновить до 9.0.0")
        assertTrue("GET app/release" in backend.log)
    }
}
