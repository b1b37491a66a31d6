package az.noqta.desktop.qa

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.I18n
import az.noqta.desktop.core.Session
import az.noqta.desktop.core.obj
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.NoqtaTheme
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.jetbrains.skia.EncodedImageFormat

// QA mode: render each requested section offscreen, save it as a PNG under qa.out, and exit.
// Everything is configured through -D system properties.
fun main(args: Array<String>) { // args unused: everything is passed via -D system properties
    System.setProperty("java.awt.headless", "true")
    val sections = (System.getProperty("qa.sections") ?: "overview")
        .split(",").map { it.trim() }.filter { it.isNotEmpty() }
    val out = File(System.getProperty("qa.out") ?: "build/qa"); out.mkdirs()
    // qa.wait is read in whole seconds. A non-numeric value throws here, before any rendering
    // starts.
    val wait = (System.getProperty("qa.wait") ?: "6").toLong()
    System.getProperty("qa.lang")?.let { I18n.language = it }
    System.getProperty("qa.theme")?.let { NQ.themePref = it }

    // qa.app=terminal renders the terminal sections with a fixture config and exits.
    if (System.getProperty("qa.app") == "terminal") {
        renderTerminal(sections, out, wait)
        // The terminal path exits here and never reads the token or calls the API.
        System.exit(0)
    }

    val token = File(System.getProperty("qa.token") ?: "tools/qa/.qa_token").readText().trim()
    Api.token = token
    val me = runBlocking { Api.get("mapi/me") }
    // The token is added to the /me payload before parsing so the resulting session carries it. A
    // null parse aborts the run and reports the API error.
    val s0 = AppState.parseIdentity(obj(me.json).also { it.addProperty("token", token) })
        ?: error("token rejected: " + me.error)
    // qa.branch picks which branch an owner token acts on
    val qaBranch = System.getProperty("qa.branch")?.toIntOrNull()
    // The branch title falls back to an empty string and the business fields to null when
    // branch-list has no row with the requested id. The branch id is still set.
    val s = if (s0.isOwner && qaBranch != null) {
        val bl = runBlocking { Api.get("mapi/branch-list") }.json
        val row = az.noqta.desktop.core.objs(bl).firstOrNull { az.noqta.desktop.core.i(it, "id") == qaBranch }
        s0.copy(selectedBranchId = qaBranch, selectedBranchTitle = row?.let { az.noqta.desktop.core.s(it, "title") } ?: "",
            selectedBranchType = row?.let { az.noqta.desktop.core.sn(it, "business_type") },
            selectedBranchKind = row?.let { az.noqta.desktop.core.sn(it, "shop_kind") })
    } else if (s0.isOwner) {
        // owner without qa.branch: act on a fixture branch
        s0.copy(selectedBranchId = 1, selectedBranchTitle = "QaSampleBistro")
    } else s0
    // Shop flags must reach I18n before any section composes so the translated labels match the
    // session's business type.
    I18n.setShop(s.isShop, s.isClothing)
    // The cache scope includes uid and branch, so QA runs for different accounts or branches do
    // not share offline data.
    az.noqta.desktop.core.OfflineCache.scope = "qa-${s.uid}-${s.branch}"
    // The token is re-assigned from the session chosen above, which for owners is a copy of the
    // parsed identity.
    Api.token = s.token

    for (sec in sections) {
        ImageComposeScene(1440, 900, Density(1f), Dispatchers.Unconfined) {
            NoqtaTheme(HeadlessMainClosure3x1(sec, s))
        }.use { scene ->
            val start = System.nanoTime()
            var nanos = 0L
            // virtual clock advanced so entry animations/launched effects settle, plus a real wait
            // for the async section loads to land before capturing.
            while (System.nanoTime() - start < wait * 1_000_000_000L) {
                // Each pass advances the scene clock by 16 ms, about one 60 fps frame, and sleeps
                // 50 ms of real time. A 6-second wait therefore gives roughly 120 frames, about
                // 1.9 s of virtual time.
                scene.render(nanos); nanos += 16_000_000L; Thread.sleep(50)
            }
            // This final render at the accumulated clock is the frame that gets saved, so the loop
            // must finish before capture.
            val img = scene.render(nanos)
            val app = System.getProperty("qa.app") ?: "biznes"
            // The file name is built as app-section-language, plus "-dark" for the dark theme, so
            // runs with different qa.lang or qa.theme values do not overwrite each other.
            val f = File(out, "$app-$sec-${I18n.lang}${if (NQ.themePref == "dark") "-dark" else ""}.png")
            f.writeBytes(img.encodeToData(EncodedImageFormat.PNG)!!.bytes)
            println(f.absolutePath)
        }
    }
    System.exit(0)
}

private fun renderTerminal(sections: List<String>, out: File, wait: Long) {
    val conf = az.noqta.desktop.terminal.TermConf("qa", 1, "QaSampleBistro", 7,
        az.noqta.desktop.core.tr("desk_term_default_name"), "Zal 1", "", 60)
    val branches = listOf(1 to "QaSampleBistro", 2 to "QaSampleBistro — Gənclik")
    for (sec in sections) {
        val dims = when (sec) {
            "pin-narrow", "pin-photo-narrow" -> 600 to 900
            "cdisp-small", "cdisp-qr-small" -> 1024 to 600
            "cdisp-qr-800" -> 800 to 480
            "cdisp-qr-1366" -> 1366 to 768
            "shift-emp-narrow" -> 600 to 1100
            else -> if (sec.startsWith("cdisp")) 1920 to 1080 else 1440 to 900 // customer display = big landscape screen
        }
        // "inside" sections render with a real session
        val sess = AtomicReference<Session?>(null)
        if (sec.startsWith("inside")) {
            val token = File(System.getProperty("qa.token") ?: "tools/qa/.qa_token").readText().trim()
            Api.token = token
            val me = runBlocking { Api.get("mapi/me") }
            val s0 = AppState.parseIdentity(obj(me.json).also { it.addProperty("token", token) })
                ?: error("token rejected: " + me.error)
            sess.set(s0.copy(branchId = 1, branchTitle = "QaSampleBistro", isTerminal = true))
            az.noqta.desktop.core.OfflineCache.scope = "qa-term-${s0.uid}"
            // section name picks the active tab: inside-summary → SUMMARY, otherwise HALL
            System.setProperty("qa.tab", if (sec == "inside-summary") "SUMMARY" else "HALL")
        }
        val scene = ImageComposeScene(dims.first, dims.second, Density(1f), Dispatchers.Unconfined) {
            NoqtaTheme(HeadlessRenderTerminalClosure1x1(sec, conf, branches, sess))
        }
        scene.use {
            val start = System.nanoTime(); var nanos = 0L
            // Fixture-only terminal sections load nothing remotely, so they get a fixed 2 seconds.
            // Only "inside" sections, which use a real session, honour qa.wait.
            val wSec = if (sec.startsWith("inside")) wait else 2L
            while (System.nanoTime() - start < wSec * 1_000_000_000L) { it.render(nanos); nanos += 16_000_000L; Thread.sleep(50) }
            val img = it.render(nanos)
            val f = File(out, "terminal-$sec-${I18n.lang}${if (NQ.themePref == "dark") "-dark" else ""}.png")
            f.writeBytes(img.encodeToData(org.jetbrains.skia.EncodedImageFormat.PNG)!!.bytes)
            println(f.absolutePath)
        }
    }
}

/** The terminal setup form with fixed sample values, as the "setup-form" section draws it. */
@androidx.compose.runtime.Composable
internal fun androidx.compose.foundation.layout.ColumnScope.landlordSetupFormHarness() =
    `ComposableSingletons$HeadlessKt`.`lambda$2065883072`(this)

/** Renders in [block], then closes the scene (ImageComposeScene is not AutoCloseable). */
private inline fun <R> ImageComposeScene.use(block: (ImageComposeScene) -> R): R = try { block(this) } finally { close() }
