/*
 * Drives MainActivity end to end under Robolectric. launch installs cameras, optionally grants
 * CAMERA, starts the activity and gives its TextureView a surface. run then advances the main
 * looper, which carries camera frames, and the Compose clock, which carries screen effects,
 * together in 100 ms steps. The tests read the screen's texts through semantics nodes and check
 * several behaviors: the permission request, the camera menu, a picked camera that survives pause
 * and resume, automatic measurement of every camera, closing cameras on destroy, and sharing
 * results.
 */
package com.zennolor.jp.hikariid.hikariid_measurement

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.StandInCamera
import standin.installCameras
import standin.showPreview
import standin.standInPhone
import standin.streamingSessions

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    /**
     * The rule is empty because ActivityScenario launches the activity; the rule only finds its
     * compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun close() = scenario.close()

    private fun launch(cameras: Array<StandInCamera> = standInPhone(), grant: Boolean = true): ActivityScenario<MainActivity> {
        installCameras(app, *cameras)
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Robolectric gives a TextureView no hardware layer, so showPreview supplies the surface
        // and calls the listener that starts the preview.
        scenario.onActivity { showPreview(it) }
        run(1000)
        return scenario
    }

    // Lets the camera's frames (looper clock) and the screen's effects (Compose clock) run together.
    private fun run(ms: Long) {
        // Whole 100 ms steps only: run(1000) takes 10 steps, and anything under 100 ms takes none
        // before waitForIdle.
        repeat((ms / 100).toInt()) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            compose.mainClock.advanceTimeBy(100)
        }
        compose.waitForIdle()
    }

    /**
     * Matches by substring in the unmerged tree and joins each node's text parts into one string.
     */
    private fun texts(text: String) = compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true)
        .fetchSemanticsNodes().map { node -> node.config[SemanticsProperties.Text].joinToString() }

    private fun assertOverlay(scanTime: String) {
        // Exactly one overlay node must exist, in the form "scantimeMS AVG =<time> (<n> frames)".
        val overlay = texts("scantimeMS AVG =").single()
        assertTrue(overlay, Regex("scantimeMS AVG =$scanTime \\(\\d+ frames\\)").matches(overlay))
    }

    private fun pick(camera: String) {
        // The camera menu opens from the single editable text field. The item is then clicked
        // through its semantics action.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText)).performClick()
        compose.onNodeWithText(camera).performSemanticsAction(SemanticsActions.OnClick)
        run(1000)
    }

    @Test
    fun launchWithoutPermissionAsksForCamera() {
        launch(grant = false).onActivity {
            assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(it).lastRequestedPermission.requestedPermissions.toList())
        }
        // Without the permission, the screen still composes its controls.
        compose.onNodeWithText("Auto Measure All Cameras").assertExists()
    }

    @Test
    fun menuListsEachLogicalCameraThenItsPhysicalCamerasAndDefaultCameraOpens() {
        launch()
        // The default back logical camera "0" streams 10,000,000 ns, shown as 10.000 ms.
        assertOverlay("10.000")
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText)).performClick()
        // Titles and detail lines are paired in order, so a logical camera must be followed
        // directly by its physical cameras. The FOV figures fit 2·atan(sensor width / (2 ×
        // focal)), for example 2·atan(6.4 / 8.8) ≈ 72.1° and 2·atan(5.6 / 10.8) ≈ 54.8°.
        assertEquals(
            listOf(
                "Logical 0(Back)", "Orientation: 90° | Focal: 4.4mm | FOV: 72.1°",
                "Logical 0(Back) / Physical: 2", "Orientation: 90° | Focal: 5.4mm | FOV: 54.8°",
                "Logical 0(Back) / Physical: 3", "Orientation: 90° | Focal: 2.2mm | FOV: 84.5°",
                "Logical 1(Front)", "Orientation: 270° | Focal: 3.0mm | FOV: 67.4°"
            ),
            texts("Logical").zip(texts("Orientation")).flatMap { it.toList() }
        )
    }

    @Test
    fun pickedCameraOpensAndComesBackAfterPauseAndResume() {
        val scenario = launch()
        pick("Logical 1(Front)")
        assertOverlay("20.000")
        pick("Logical 0(Back) / Physical: 2")
        // 12.500 is physical camera "2"'s own skew, not the logical 10.000, so the output must
        // really be bound to that physical camera.
        assertOverlay("12.500")
        // As on a phone, a stopped screen doesn't recompose before it resumes.
        compose.mainClock.autoAdvance = false
        scenario.moveToState(Lifecycle.State.CREATED)
        // A stop and resume; the same physical camera must reopen and measure again.
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.mainClock.autoAdvance = true
        run(1000)
        assertOverlay("12.500")
    }

    @Test
    fun autoMeasureListsEachCameraAndFlagsTheSilentOne() {
        val phone = standInPhone()
        // The front camera sends frames without a skew, so it never gets a figure.
        launch(arrayOf(phone[0], phone[1].copy(skewNs = null)))
        compose.onNodeWithText("Auto Measure All Cameras").performClick()
        run(1000)
        compose.onNodeWithText("Measuring...").assertExists()
        run(24000)
        // One line per camera, logical before physical. The camera with no skew reads "Could not
        // measure" and triggers the failure notice checked below.
        assertEquals(
            listOf(
                "Logical 0 (Back) | Orientation: 90° | Focal: 4.4mm | FOV: 72.1°: scantimeMS:10.000",
                "Logical 0 (Back) / Physical: 2 | Orientation: 90° | Focal: 5.4mm | FOV: 54.8°: scantimeMS:12.500",
                "Logical 0 (Back) / Physical: 3 | Orientation: 90° | Focal: 2.2mm | FOV: 84.5°: scantimeMS:8.000",
                "Logical 1 (Front) | Orientation: 270° | Focal: 3.0mm | FOV: 67.4°: Could not measure"
            ),
            texts("Logical")
        )
        compose.onNodeWithText("One or more measurements failed.").assertExists()
        compose.onNodeWithText("Auto Measure All Cameras").assertExists()
    }

    @Test
    fun leavingDuringAutoMeasureClosesTheCameraItOpened() {
        val scenario = launch()
        compose.onNodeWithText("Auto Measure All Cameras").performClick()
        run(500)
        // A pick replaces the preview's manager; the measurement goes on with the one it started with.
        pick("Logical 1(Front)")
        run(5000)
        // After destroy, no capture session may still be streaming, including the one the
        // measurement opened.
        scenario.moveToState(Lifecycle.State.DESTROYED)
        run(100)
        assertEquals(emptySet<Any>(), streamingSessions)
    }

    @Test
    fun shareCopiesAndSendsTheResults() {
        // Only the front camera is installed, so the results have a single line.
        val scenario = launch(arrayOf(standInPhone()[1]))
        compose.onNodeWithText("Auto Measure All Cameras").performClick()
        run(7000)
        compose.onNodeWithText("Share Results").performClick()
        // The same text must reach both the clipboard and the share intent.
        val text = "pattern: robolectric\nLogical 1 (Front) | Orientation: 270° | Focal: 3.0mm | FOV: 67.4°: scantimeMS:20.000\n"
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        assertEquals(text, clipboard.primaryClip!!.getItemAt(0).text)
        scenario.onActivity {
            // Sharing goes through a chooser that wraps a plain-text ACTION_SEND.
            val chooser = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertEquals("text/plain", send.type)
            assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT))
        }
    }
}
