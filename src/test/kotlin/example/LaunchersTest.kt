/*
 * Runs the example host against a downloaded server archive and against a server that lives in the
 * test's own process, checking how servers are started, restarted and stopped. The download tests
 * build a tar.gz with serverArchive and pass its digest from sha256 as --sha256. withHost then
 * starts the host, and each test polls the command output with eventually until the expected
 * status or markup appears. The in-process test contributes its plug-in through lspServer. A test
 * block there creates one InProcessServer per start, and the number of servers created so far
 * decides how the test ends each one.
 */
package example

import fleet.api.ExitStatus
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.Pattern
import fleet.workspace.relsp.ReportingOptions
import fleet.workspace.relsp.api.TestProcessHandle
import fleet.workspace.relsp.api.lspServer
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletableFuture.completedFuture
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

/**
 * Most tests run once per generation, relsp and lsp, against a fresh temporary project built from
 * cProject.
 */
class LaunchersTest {
  /** A tar.gz archive in a new temporary directory, holding bin/server, a script that starts clangd-19. */
  private fun serverArchive(): Path = Files.createTempDirectory("lsp-test-archive").let { dir ->
    dir.resolve("bin").also { Files.createDirectories(it) }.resolve("server").writeText("#!/bin/sh\nexec clangd-19 \"$@\"\n")
    // --mode=a+x marks every archived entry executable, so bin/server can be run once extracted;
    // waitFor blocks until tar has finished writing the archive.
    ProcessBuilder("tar", "czf", "server.tar.gz", "--mode=a+x", "bin").directory(dir.toFile()).start().waitFor()
    dir.resolve("server.tar.gz")
  }

  /**
   * Hex digest of the whole file, each byte as two lowercase digits (0x0a gives "0a"), so
   * SHA-256's 32 bytes become 64 characters.
   */
  private fun sha256(file: Path) = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)).joinToString("") { "%02x".format(it) }

  @ParameterizedTest
  @ValueSource(strings = ["relsp", "lsp"])
  fun `a downloaded server is checked, extracted under the caches, run, and its extraction reused by the next start`(generation: String) {
    val archive = serverArchive()
    val caches = Files.createTempDirectory("lsp-test-caches")
    val arguments = arrayOf("--generation", generation, "--project", "${project(*cProject)}", "--download", "${archive.toUri()}",
                            "--sha256", sha256(archive), "--exec", "bin/server", "--caches", "$caches")
    withHost(*arguments) {
      eventually { assertTrue(run("status").single().startsWith("root .: Ready(15 APIs")) }
      run("open main.c")
      eventually { assertTrue(run("markup main.c").any { it.contains("function [declaration, definition") }) }
    }
    // Path.endsWith compares whole name elements, and single() fails if the walk finds no
    // extracted bin/server or more than one.
    val extracted = Files.walk(caches.resolve("language_server")).use { files -> files.filter { it.endsWith("bin/server") }.toList() }.single()
    assertTrue(Files.isExecutable(extracted))
    // With the archive gone, the second host over the same caches can only reach Ready by reusing
    // the earlier extraction.
    Files.delete(archive)
    withHost(*arguments) {
      eventually { assertTrue(run("status").single().startsWith("root .: Ready(15 APIs")) }
    }
  }

  @ParameterizedTest
  @ValueSource(strings = ["relsp", "lsp"])
  fun `an archive with a wrong checksum fails the root with a smart-mode problem and is not fetched again`(generation: String) {
    val archive = serverArchive()
    // Catches the fleet.workspace log records at FINER, so the number of download attempts can be
    // counted.
    logged("fleet.workspace") { logged ->
      withHost("--generation", generation, "--project", "${project(*cProject)}", "--download", "${archive.toUri()}", "--sha256", "0".repeat(64),
               "--exec", "bin/server", "--label", "downloaded") {
        eventually { assertTrue(output.any { it.startsWith("status .: Failed") }) }
        eventually { assertTrue(run("problems").any { it.startsWith("problem Error LSP (downloaded)") && it.contains("Checksum mismatch") }) }
        // Gives the host two seconds to try the download again; exactly one download record and
        // one problem afterwards show it did not.
        delay(2000)
        assertEquals(1, logged.count { it == "Downloading LSP server" })
        assertEquals(1, run("problems").size)
      }
    }
  }

  /** An in-process server that answers initialize and shutdown, and quits on exit. */
  class InProcessServer(private val handle: TestProcessHandle, private val received: MutableList<String>) : LanguageServer, TextDocumentService, WorkspaceService {
    /**
     * Completed by the initialized notification; testBody awaits it, so a server is only ended
     * after its handshake has finished.
     */
    val initialized = CompletableDeferred<Unit>()
    override fun initialize(params: InitializeParams): CompletableFuture<InitializeResult> = completedFuture(InitializeResult(ServerCapabilities())).also { received.add("initialize") }
    override fun initialized(params: InitializedParams) { initialized.complete(Unit) }
    override fun shutdown(): CompletableFuture<Any> = completedFuture<Any>(null).also { received.add("shutdown") }
    /**
     * Records exit, then ends the process handle with status 0, which is how a normal shutdown
     * finishes.
     */
    override fun exit() { received.add("exit"); handle.quitWithStatus(ExitStatus.ExitCode(0)) }
    /**
     * This one object serves as language server, text document service and workspace service; its
     * did* handlers accept notifications and ignore them.
     */
    override fun getTextDocumentService() = this
    override fun getWorkspaceService() = this
    override fun didOpen(params: DidOpenTextDocumentParams) {}
    override fun didChange(params: DidChangeTextDocumentParams) {}
    override fun didClose(params: DidCloseTextDocumentParams) {}
    override fun didSave(params: DidSaveTextDocumentParams) {}
    override fun didChangeConfiguration(params: DidChangeConfigurationParams) {}
    override fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) {}
  }

  @Test
  fun `an in-process test server that quits, is terminated or killed is restarted, and is shut down with the backend`() {
    val received = Collections.synchronizedList(mutableListOf<String>())
    val servers = Collections.synchronizedList(mutableListOf<InProcessServer>())
    // Endings are chosen by how many servers exist: the first quits with code 1, the second is
    // terminated and the third killed. getOrNull gives null for the fourth, so that one keeps
    // running.
    val endings = listOf<suspend (TestProcessHandle) -> Unit>({ it.quitWithStatus(ExitStatus.ExitCode(1)) }, { it.terminate() }, { it.kill() })
    withHost(project(*cProject), null, { pluginScope ->
      lspServer(pluginScope) {
        label = "in-process"
        configuratorId = ConfiguratorId(label)
        projectFilePatterns = listOf(Pattern("*.c"))
        configure {
          id = "in-process"
          configureClient {
            documentSelector = { _, _ -> ReportingOptions("c") }
            workspaceConfiguration = { com.google.gson.JsonNull.INSTANCE }
          }
          runLsp { _, _ ->
            test {
              messageHandlerFactory = { handle -> InProcessServer(handle, received).also { servers.add(it) } }
              // servers.size - 1 is the index of the newest server. After the second start, for
              // example, it is 1, which picks terminate.
              testBody = { handle -> endings.getOrNull(servers.size - 1)?.let { end -> servers.last().initialized.await(); end(handle) } }
            }
          }
        }
      }
    }) {
      eventually { assertEquals(4, servers.size) }
      eventually { assertTrue(run("status").single().startsWith("root .: Ready(15 APIs")) }
      // Only the fourth server is still running here, so the list has four initializes and a
      // single shutdown and exit; the first three ended without either.
      host.stop()
      assertEquals(listOf("initialize", "initialize", "initialize", "initialize", "shutdown", "exit"), received.toList())
      // Ending the three servers, and the restarts that followed, leave no problem behind.
      assertEquals(emptyList(), run("problems"))
    }
  }
}
