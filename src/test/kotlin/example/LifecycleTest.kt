/*
 * Tests a language server's lifecycle under the example host: startup, a missing command, extra
 * roots, crashes, setting-driven restarts, shutdown, document sync, progress and server-initiated
 * messages. ScriptedServer appends every message it receives to a JSONL log, and received() reads
 * that log back to see the server's side. The host's side comes from output and run. Waits for
 * asynchronous effects go through eventually. Checks that something does not happen wait a fixed
 * delay and then assert once.
 */
package example

import fleet.api.ProjectRootStatus
import fleet.workspace.relsp.MAX_LSP_RESTARTS
import java.nio.file.Files
import kotlin.test.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay

class LifecycleTest {
  /**
   * run() filters out status lines, so tests search the whole output list for this Ready prefix
   * instead.
   */
  private val ready = "status .: Ready(15 APIs"

  @ParameterizedTest
  @ValueSource(strings = ["relsp", "lsp"])
  fun `the server starts with the configuration's initialize params and the root becomes Ready with its APIs`(generation: String) {
    val server = ScriptedServer("""{"capabilities": {}}""")
    val dir = project(*cProject)
    // The JSON given to --init-options reaches the server as initializationOptions, which is
    // checked a few lines below.
    withHost("--generation", generation, "--project", "$dir", *server.arguments, "--init-options", """{"fallbackFlags": ["-std=c11"]}""") {
      eventually { assertTrue(output.any { it.startsWith(ready) }) }
      // The first status printed is Opening, before the root turns Ready.
      assertEquals("status .: Opening", output.first { it.startsWith("status") })
      val params = server.received("initialize").single().getAsJsonObject("params")
      assertEquals(dir.toUri().toString(), params.getAsJsonArray("workspaceFolders")[0].asJsonObject.get("uri").asString)
      assertTrue(params.getAsJsonObject("capabilities").getAsJsonObject("window").get("workDoneProgress").asBoolean)
      assertEquals("-std=c11", params.getAsJsonObject("initializationOptions").getAsJsonArray("fallbackFlags")[0].asString)
      eventually { assertEquals(1, server.received("initialized").size) }
    }
  }

  @ParameterizedTest
  @ValueSource(strings = ["relsp", "lsp"])
  fun `a server command that does not exist fails the root with a smart-mode problem and is not restarted`(generation: String) {
    withHost("--generation", generation, "--project", "${project(*cProject)}", "--server", "/no/such/server", "--label", "missing") {
      eventually { assertTrue(output.any { it.startsWith("status .: Failed") }) }
      eventually { assertTrue(run("problems").single().let { it.startsWith("problem Error LSP (missing): ") && "Cannot run program" in it }) }
      // After two seconds the single root is still Failed, so nothing restarted the server.
      delay(2000)
      assertTrue(host.statuses.value.values.single() is ProjectRootStatus.Failed)
    }
  }

  @ParameterizedTest
  @ValueSource(strings = ["relsp", "lsp"])
  fun `other roots restart the server with them, roots of another type are Ignored and served roots stay Ready`(generation: String) {
    val server = ScriptedServer("""{"capabilities": {}}""")
    // The sub directory gets its own C file, so it can be declared as a second root.
    withHost("--generation", generation, "--project", "${project(*cProject, "sub/other.c" to "int other;\n")}", *server.arguments) {
      eventually { assertTrue(output.any { it.startsWith(ready) }) }
      run("roots . other=sub")
      eventually { assertTrue(output.contains("status sub: Ignored")) }
      // Waits 1.5 seconds, then checks that declaring a root of another type neither disturbed
      // root . nor caused a second initialize.
      delay(1500)
      assertTrue(run("status").first().startsWith("root .: Ready(15 APIs"))
      assertEquals(1, server.received("initialize").size)

      // As a root of the same type, sub makes the host start a new server. That server's
      // initialize lists both folders, and the old server receives shutdown.
      run("roots . sub")
      eventually { assertTrue(run("status").all { it.contains("Ready") }) }
      val initialize = server.received("initialize")
      assertEquals(2, initialize.size)
      assertEquals(2, initialize[1].getAsJsonObject("params").getAsJsonArray("workspaceFolders").size())
      eventually { assertEquals(1, server.received("shutdown").size) }
    }
  }

  /** The restart budget is relsp's: lsp restarts a dead server when the next request needs it. */
  @Test
  fun `a server that keeps crashing is restarted until the restart budget is spent`() {
    // Reserves a unique name, then deletes the file, so the script starts with no file at that
    // path.
    val starts = Files.createTempFile("starts", ".txt").also { Files.delete(it) }
    val server = ScriptedServer("""{"crashOnStarts": 100, "crashAfterMs": 200, "startsFile": "$starts"}""")
    withHost("--generation", "relsp", "--project", "${project(*cProject)}", *server.arguments) {
      // Crashing servers take longer to go through every start, so this wait allows 60 seconds.
      eventually(60) { assertEquals(MAX_LSP_RESTARTS, server.received("initialize").size) }
      // Three seconds later the count is unchanged and no problem is reported, so the spent budget
      // ends the restarts quietly.
      delay(3000)
      assertEquals(MAX_LSP_RESTARTS, server.received("initialize").size)
      assertEquals(emptyList(), run("problems"))
    }
  }

  @ParameterizedTest
  @ValueSource(strings = ["relsp", "lsp"])
  fun `a crashed server is restarted once and serves again`(generation: String) {
    val starts = Files.createTempFile("starts", ".txt").also { Files.delete(it) }
    // crashOnStarts 1 makes the first start crash, so exactly two initializes are expected.
    val server = ScriptedServer("""{"crashOnStarts": 1, "startsFile": "$starts"}""")
    withHost("--generation", generation, "--project", "${project(*cProject)}", *server.arguments) {
      // A request after the crash finds the server running again.
      eventually { run("command noop"); assertEquals(2, server.received("initialize").size) }
      eventually { assertTrue(run("status").single().startsWith("root .: Ready(15 APIs")) }
    }
  }

  @ParameterizedTest
  @ValueSource(strings = ["relsp", "lsp"])
  fun `a change of a setting that requires it restarts the server, the same value again does not`(generation: String) {
    val server = ScriptedServer("""{"capabilities": {}}""")
    // --restart-on names the setting key, one per generation, whose change restarts the server.
    withHost("--generation", generation, "--project", "${project(*cProject)}", *server.arguments, "--restart-on", "restart.$generation") {
      eventually { assertTrue(output.any { it.startsWith(ready) }) }
      run("set restart.$generation 1")
      eventually { assertEquals(2, server.received("initialize").size) }
      eventually { assertTrue(run("status").single().startsWith("root .: Ready(15 APIs")) }
      run("command after-restart")
      // single() shows that only the restarted server got the command, and got it once.
      eventually { assertEquals("after-restart", server.received("workspace/executeCommand").single().getAsJsonObject("params").get("command").asString) }
      // Setting the same value 1 again leaves the initialize count at two after two seconds.
      run("set restart.$generation 1")
      delay(2000)
      assertEquals(2, server.received("initialize").size)
    }
  }

  @ParameterizedTest
  @ValueSource(strings = ["relsp", "lsp"])
  fun `the end of the backend shuts the server down with shutdown and exit, and is no failure`(generation: String) {
    val server = ScriptedServer("""{"capabilities": {}}""")
    withHost("--generation", generation, "--project", "${project(*cProject)}", *server.arguments) {
      eventually { assertTrue(output.any { it.startsWith(ready) }) }
      // Stops the host inside the block; withHost calls stop again in its finally.
      host.stop()
      eventually { assertEquals(listOf("shutdown", "exit"), server.messages().mapNotNull { it.get("method")?.asString }.takeLast(2)) }
      assertEquals(emptyList(), run("problems"))
      assertTrue(host.statuses.value.values.none { it is ProjectRootStatus.Failed })
    }
  }

  @ParameterizedTest
  @ValueSource(strings = ["relsp", "lsp"])
  fun `documents opened, edited, saved, moved and closed in the host are synced to the server`(generation: String) {
    // A change value of 2 is incremental sync in LSP, so edits arrive as ranges instead of whole
    // texts.
    val server = ScriptedServer("""{"capabilities": {"textDocumentSync": {"openClose": true, "change": 2, "save": true}}}""")
    withHost("--generation", generation, "--project", "${project(*cProject)}", *server.arguments) {
      eventually { assertTrue(output.any { it.startsWith(ready) }) }
      run("open main.c", "edit main.c:4:19-4:20 7", "save main.c")
      eventually { assertEquals(1, server.received("textDocument/didSave").size) }
      val opened = server.received("textDocument/didOpen").single().getAsJsonObject("params").getAsJsonObject("textDocument")
      assertEquals(1, opened.get("version").asInt)
      assertTrue(opened.get("text").asString.contains("add(1, 2)"))
      val changed = server.received("textDocument/didChange").single().getAsJsonObject("params")
      assertEquals(2, changed.getAsJsonObject("textDocument").get("version").asInt)
      assertEquals("""[{"range":{"start":{"line":3,"character":18},"end":{"line":3,"character":19}},"text":"7"}]""", changed.getAsJsonArray("contentChanges").toString())
      assertEquals(listOf("document main.c: 15 APIs, roots 1"), run("docs"))

      // Moving closes main.c and opens main2.c, then close ends main2.c, giving two didCloses. The
      // watched-file change types 3 and 1 are LSP's Deleted and Created.
      run("move main.c main2.c", "close main2.c")
      eventually { assertEquals(2, server.received("textDocument/didClose").size) }
      assertTrue(server.received("textDocument/didOpen")[1].toString().contains("main2.c"))
      eventually {
        assertTrue(server.received("workspace/didChangeWatchedFiles").any { changes ->
          changes.getAsJsonObject("params").getAsJsonArray("changes").map { it.asJsonObject.get("type").asInt } == listOf(3, 1)
        })
      }
      eventually { assertTrue(run("docs").isEmpty()) }
    }
  }

  @ParameterizedTest
  @ValueSource(strings = ["relsp", "lsp"])
  fun `the backend reports its info and the server's progress, and cancels it`(generation: String) {
    // ${'$'} writes a literal dollar sign inside the raw string. The script creates the token
    // "indexing" and then begins cancellable progress on it.
    val server = ScriptedServer("""{"onInitialized": [
      {"id": 1, "method": "window/workDoneProgress/create", "params": {"token": "indexing"}},
      {"method": "${'$'}/progress", "params": {"token": "indexing", "value": {"kind": "begin", "title": "Indexing", "cancellable": true, "percentage": 10}}}]}""")
    withHost("--generation", generation, "--project", "${project(*cProject)}", *server.arguments) {
      eventually { assertTrue(output.any { it.startsWith(ready) }) }
      assertEquals(listOf("info: LSP: ${server.label}"), run("info"))
      eventually { assertTrue(run("progress 300").any { it.contains("Indexing") }) }
      run("cancel")
      // Cancelling in the host sends workDoneProgress/cancel carrying the server's token.
      eventually { assertEquals("indexing", server.received("window/workDoneProgress/cancel").single().getAsJsonObject("params").get("token").asString) }
    }
  }

  @ParameterizedTest
  @ValueSource(strings = ["relsp", "lsp"])
  fun `server messages are shown once each, logged, and its requests are answered`(generation: String) {
    val server = ScriptedServer("""{"onInitialized": [
      {"method": "window/showMessage", "params": {"type": 2, "message": "No compilation database"}},
      {"method": "window/showMessage", "params": {"type": 2, "message": "No compilation database"}},
      {"method": "window/showMessage", "params": {"type": 3, "message": "Indexed"}},
      {"method": "window/logMessage", "params": {"type": 4, "message": "server log line"}},
      {"id": 6, "method": "workspace/workspaceFolders"},
      {"id": 7, "method": "workspace/configuration", "params": {"items": [{"section": "css"}, {"section": "none"}]}},
      {"id": 8, "method": "client/registerCapability", "params": {"registrations": [{"id": "r", "method": "workspace/didChangeConfiguration"}]}}]}""")
    val dir = project(*cProject)
    logged("fleet.workspace") { logged ->
      withHost("--generation", generation, "--project", "$dir", *server.arguments, "--settings", """{"css": {"validate": true}}""") {
        // Expects three answers, one each for the server's requests 6, 7 and 8.
        eventually { assertEquals(3, server.messages().count { it.has("id") && it.has("result") }) }
        val responses = server.messages().filter { it.has("result") }.associate { it.get("id").asInt to it.get("result").toString() }
        assertEquals("""[{"uri":"${dir.toUri()}","name":"${dir.fileName}"}]""", responses[6])
        // The css section comes from --settings, and the section "none" has no value, so it is
        // answered with null.
        assertEquals("""[{"validate":true},null]""", responses[7])
        assertEquals("null", responses[8])
        // Sorted, since arrival order is not fixed. The repeated warning appears once; types 2 and
        // 3 are LSP's Warning and Info.
        eventually { assertEquals(listOf("notification INFO: Indexed", "notification WARNING: No compilation database"), run("notifications").sorted()) }
        // window/logMessage text goes to the fleet.workspace log and not to the notifications.
        eventually { assertTrue(logged.any { it.contains("server log line") }) }
      }
    }
  }
}
