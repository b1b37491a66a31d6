/*
 * Runs the offscreen renderer as a separate JVM with the test's own classpath and reads back the
 * PNG files it writes. It runs apart because the renderer exits when done, which would end the
 * test JVM. Everything it needs travels as -D properties: the back end URL, the output directory,
 * the token file and branch, and which app and sections to draw. Each image is checked for its
 * expected size and for more than a few colours, and a second venue render with branch 99 must
 * differ from branch 1's.
 */
package az.noqta.desktop.qa

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.s
import az.noqta.stubs.BackendStub
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The offscreen renderer, run as its own program (it exits when done), against the stand-in. */
class HeadlessTest {
    private val stub = BackendStub.shared()
    /**
     * A fresh directory, so listFiles sees only this run's images and single() finds exactly one
     * per prefix.
     */
    private val out: File = Files.createTempDirectory("qa").toFile()

    private fun render(vararg props: String) {
        // The same Java installation the tests run on.
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(listOf(java, "-cp", System.getProperty("java.class.path"), "-Dnq.backend=${stub.url}",
            "-Duser.home=${System.getProperty("user.home")}", "-Dqa.out=$out", "-Dqa.wait=2", *props, "az.noqta.desktop.qa.HeadlessKt"))
            .redirectErrorStream(true).start()
        // Output is read to the end before waitFor so a full pipe cannot stall the child; on a
        // non-zero exit the log becomes the failure message.
        val log = p.inputStream.bufferedReader().readText()
        assertEquals(0, p.waitFor(), log)
    }

    @Test fun `one biznes and one terminal section are rendered into PNG files of the set size that are not blank`() {
        // The owner's token is written to a file and only the file's path is passed to the
        // renderer.
        val token = runBlocking { Api.post("mapi/login", mapOf("phone" to "501112233", "password" to "owner123")) }.json.obj().s("token")
        val tokenFile = File(out, "token").apply { writeText(token) }
        render("-Dqa.sections=venue", "-Dqa.token=$tokenFile", "-Dqa.branch=1")
        render("-Dqa.app=terminal", "-Dqa.sections=pin-narrow,cdisp")
        // Each output name prefix with its expected width and height.
        for ((prefix, w, h) in listOf(Triple("biznes-venue-", 1440, 900), Triple("terminal-pin-narrow-", 600, 900), Triple("terminal-cdisp-", 1920, 1080))) {
            val img = ImageIO.read(out.listFiles()!!.single { it.name.startsWith(prefix) })
            assertEquals(w to h, img.width to img.height)
            // Every fifth pixel both ways: 1440 by 900 gives 288 by 180, or 51,840 samples, and
            // more than 8 distinct colours counts as not blank.
            val colours = (0 until w step 5).flatMap { x -> (0 until h step 5).map { y -> img.getRGB(x, y) } }.toSet()
            assertTrue(colours.size > 8, prefix)
        }
        // An owner's branch is the one picked: branch 1's venue is not the page of a branch that does not exist.
        fun venue() = out.listFiles()!!.single { it.name.startsWith("biznes-venue-") }
        // The file is deleted after reading so the branch 99 render leaves the only file with this
        // prefix.
        val one = venue().readBytes().also { venue().delete() }
        render("-Dqa.sections=venue", "-Dqa.token=$tokenFile", "-Dqa.branch=99")
        assertTrue(!one.contentEquals(venue().readBytes()))
    }
}
