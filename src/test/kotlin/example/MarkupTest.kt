/*
 * Checks end to end how a host that drives a language server serves editor features: diagnostics,
 * semantic tokens, inlay hints, quick fixes, server commands and edits, highlights, progress,
 * colors and code lenses. Most tests start a host through withHost with a generated project and a
 * server (clangd, an npm server, or a ScriptedServer whose JSON script sets capabilities,
 * responses, delays and messages to send). They then issue text commands through run and assert on
 * the printed lines. Positions in those lines read as one-based line:column with an exclusive end,
 * while the LSP JSON in the scripts is zero-based. Checks on server results sit inside eventually
 * blocks.
 */
package example

import fleet.api.ProtocolPath
import fleet.api.fromNioPath
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.Pattern
import fleet.workspace.relsp.ReportingOptions
import fleet.workspace.relsp.api.lspServer
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MarkupTest {
  private val broken = "#include <stdio.h>\n\nint main(void) {\n  int count = 1;\n  count = count + 2;\n  pritnf(\"%d\\n\", count);\n  return 0\n}\n"

  /**
   * Each parameterized test runs once for "relsp" and once for "lsp", and the value goes to
   * withHost as --generation.
   */
  @ParameterizedTest
  @ValueSource(strings = ["relsp", "lsp"])
  fun `diagnostics, semantic tokens and inlay hints are served as markup, and follow the edits`(generation: String) = logged("fleet.workspace") { logged ->
    withHost("--generation", generation, "--project", "${project("compile_flags.txt" to "-xc\n", "a.c" to broken, *cProject.filter { it.first.startsWith("util") }.toTypedArray())}", *clangd) {
      run("open a.c", "subscribe a.c")
      eventually {
        run("markup a.c")
        assertTrue(output.any { "ERROR 8:1-8:2 Expected ';' after return statement" in it })
        assertTrue(output.any { " token 4:7-4:12 variable [declaration, definition, functionScope]" in it })
      }
      eventually { assertTrue(output.contains("daemon a.c: UPDATE")) }

      run("edit a.c:7:11-7:11 ;")
      val second = mutableListOf<String>()
      // second keeps the lines of every markup run made here, so the check below covers all of
      // them, not only the last.
      eventually { second += run("markup a.c"); assertTrue(second.any { it.startsWith("  removed") }) }
      assertTrue(second.none { "Expected ';'" in it })
      // A new subscription fetches the markup again: the tokens come from a delta on the first ones.
      run("subscribe a.c")
      eventually {
        second += run("markup a.c")
        assertTrue(second.any { " token 4:7-4:12 " in it } && logged.any { "Sending request 'textDocument/semanticTokens/full/delta" in it })
      }
      assertTrue(run("dump a.c").single().contains("Diagnostics(genId="))
    }
  }

  @ParameterizedTest
  @ValueSource(strings = ["relsp", "lsp"])
  fun `inlay hints show the parameter names of a call`(generation: String) {
    withHost("--generation", generation, "--project", "${project(*cProject)}", *clangd) {
      run("open main.c", "subscribe main.c")
      eventually {
        run("markup main.c")
        // Each line is trimmed and its first word dropped before comparing; the start and end of
        // every hint are equal, so each sits at a point.
        assertEquals(listOf("inlay PARAMETER 4:19-4:19 a", "inlay PARAMETER 4:22-4:22 b", "inlay TYPE 5:21-5:21 .x=", "inlay TYPE 5:24-5:24 .y="), output.filter { "inlay" in it }.map { it.trim().substringAfter(' ') })
      }
    }
  }

  @ParameterizedTest
  @ValueSource(strings = ["relsp", "lsp"])
  fun `quick fixes on a diagnostic's range are listed and applied to the document`(generation: String) {
    withHost("--generation", generation, "--project", "${project("compile_flags.txt" to "-xc\n", "a.c" to broken)}", *clangd) {
      run("open a.c", "subscribe a.c")
      eventually { run("markup a.c"); assertTrue(output.any { "Expected ';'" in it }) }
      // The queried range is exactly the range of the missing-semicolon error.
      assertEquals(listOf("fix 0: insert ';'"), run("quickfixes a.c:8:1-8:2"))
      run("applyfix 0")
      assertTrue(run("text a.c").single().contains("return 0;"))
    }
    // A command without arguments, alone or in a code action, is a fix that runs it with none.
    val server = ScriptedServer("""{"capabilities": {"textDocumentSync": 1, "codeActionProvider": true}, "responses": {"textDocument/codeAction":
      [{"title": "Organize", "command": {"title": "Organize", "command": "organize"}}, {"title": "Tidy", "command": "tidy"}]}}""")
    withHost("--generation", generation, "--project", "${project(*cProject)}", *server.arguments) {
      run("open main.c")
      assertEquals(listOf("fix 0: Organize", "fix 1: Tidy"), run("quickfixes main.c:4:7-4:12"))
      run("applyfix 0", "applyfix 1")
      // The commands must arrive in the order the fixes were applied.
      eventually { assertEquals(listOf("organize", "tidy"), server.received("workspace/executeCommand").map { it.getAsJsonObject("params").get("command").asString }) }
    }
  }

  @ParameterizedTest
  @ValueSource(strings = ["relsp", "lsp"])
  fun `a server command runs for the user, and the edit the server asks for is applied`(generation: String) {
    withHost("--generation", generation, "--project", "${project("compile_flags.txt" to "-xc\n", "a.c" to broken)}", *clangd) {
      run("open a.c")
      // eventually hands back the value of its block, here the listed fixes.
      val fixes = eventually { run("quickfixes a.c:5:11-5:20").also { assertTrue(it.any { "Extract subexpression to variable" in it }) } }
      // The fix is chosen by title, not by a fixed index.
      run("applyfix ${fixes.indexOfFirst { "Extract subexpression" in it }}")
      // In "  count = count + 2;" the range 5:11-5:20 covers "count + 2", which the extraction
      // moves into a new variable.
      eventually { assertTrue(run("text a.c").single().contains("int placeholder = count + 2;")) }
    }
  }

  @ParameterizedTest
  @ValueSource(strings = ["relsp", "lsp"])
  fun `an edit the server asks for outside a user's command is refused`(generation: String) {
    // Right after initialization, the script sends the client a workspace/applyEdit request with
    // id 5 that no user command asked for.
    val server = ScriptedServer("""{"onInitialized": [{"id": 5, "method": "workspace/applyEdit", "params": {"edit": {"changes": {}}}}]}""")
    withHost("--generation", generation, "--project", "${project(*cProject)}", *server.arguments) {
      // The client's only response must report the edit as not applied.
      eventually { assertEquals("""{"applied":false}""", server.messages().singleOrNull { it.has("result") }?.get("result")?.toString()) }
    }
  }

  @ParameterizedTest
  @ValueSource(strings = ["relsp", "lsp"])
  fun `diagnostics the server publishes with their fixes carry them as quick fixes`(generation: String) {
    val fix = """{"title": "Use sum", "edit": {"changes": {"${'$'}uri": [{"range": {"start": {"line": 3, "character": 6}, "end": {"line": 3, "character": 11}}, "newText": "sum"}]}}}"""
    val server = ScriptedServer("""{"capabilities": {"textDocumentSync": 2}, "onOpen": [{"method": "textDocument/publishDiagnosticsWithFixes",
      "params": {"uri": "${'$'}uri", "version": 1, "diagnostics": [{"range": {"start": {"line": 3, "character": 6}, "end": {"line": 3, "character": 11}},
      "severity": 2, "message": "Name it sum", "codeActions": [$fix]}]}}]}""")
    withHost("--generation", generation, "--project", "${project(*cProject)}", *server.arguments) {
      run("open main.c", "subscribe main.c")
      // LSP severity 2 is a warning, and the fix title follows the message in brackets.
      eventually { run("markup main.c"); assertTrue(output.any { it.endsWith("WARNING 4:7-4:12 Name it sum [fix: Use sum]") }) }
    }
  }

  /**
   * This is the only test that builds its server with the lspServer DSL instead of command-line
   * arguments, so it can switch on linearizeWritesAndHighlighting.
   */
  @Test
  fun `with writes linearized, an edit cancels the code lens fetch in flight and fetches again`() {
    // The script holds back every codeLens response by 1500, so the first fetch is still pending
    // when the edit comes.
    val server = ScriptedServer("""{"capabilities": {"textDocumentSync": 2, "codeLensProvider": {}}, "delays": {"textDocument/codeLens": 1500}}""")
    withHost(project(*cProject), null, { pluginScope ->
      lspServer(pluginScope) {
        label = server.label
        configuratorId = ConfiguratorId(label)
        projectFilePatterns = listOf(Pattern("*.c"))
        configure {
          id = server.label
          configureClient {
            documentSelector = { _, _ -> ReportingOptions("c") }
            workspaceConfiguration = { com.google.gson.JsonNull.INSTANCE }
            experimental { linearizeWritesAndHighlighting = { true } }
          }
          runLsp { _, _ ->
            executable {
              command = ProtocolPath.fromNioPath(resolveCommand("node"))
              args = server.nodeArguments
            }
          }
        }
      }
    }) {
      run("open main.c", "subscribe main.c")
      eventually { assertEquals(1, server.received("textDocument/codeLens").size) }
      run("edit main.c:1:1-1:1 //")
      // The edit must lead to a second codeLens request.
      eventually { assertEquals(2, server.received("textDocument/codeLens").size) }
    }
  }

  @ParameterizedTest
  @ValueSource(strings = ["relsp", "lsp"])
  fun `identifier highlights tell reads from writes`(generation: String) {
    withHost("--generation", generation, "--project", "${project("compile_flags.txt" to "-xc\n", "a.c" to broken)}", *clangd) {
      run("open a.c")
      eventually {
        assertEquals(listOf("highlight TEXT a.c:4:7-4:12", "highlight WRITE a.c:5:3-5:8", "highlight READ a.c:5:11-5:16", "highlight READ a.c:6:18-6:23"),
                     run("highlights a.c:4:7"))
      }
    }
  }

  @ParameterizedTest
  @ValueSource(strings = ["relsp", "lsp"])
  fun `the daemon reports indexing while the server's progress runs`(generation: String) {
    // The script opens progress token "t" with a begin report and never sends its end, so the
    // progress stays running.
    val server = ScriptedServer("""{"onInitialized": [
      {"id": 1, "method": "window/workDoneProgress/create", "params": {"token": "t"}},
      {"method": "${'$'}/progress", "params": {"token": "t", "value": {"kind": "begin", "title": "Indexing"}}}],
      "capabilities": {"textDocumentSync": 2}}""")
    withHost("--generation", generation, "--project", "${project(*cProject)}", *server.arguments) {
      run("open main.c")
      eventually { assertTrue(run("progress 300").isNotEmpty()) }
      run("subscribe main.c")
      // Either the indexing report or an UPDATE among the last three lines is accepted.
      eventually { assertTrue(output.contains("daemon main.c: INDEXING") || output.takeLast(3).contains("daemon main.c: UPDATE")) }
      // While the progress runs, the first markup line must say the markup is not finished.
      assertTrue(run("markup main.c").first().endsWith("finished=false"))
    }
  }

  @ParameterizedTest
  @ValueSource(strings = ["relsp", "lsp"])
  fun `colors of a stylesheet are served as color hints`(generation: String) {
    // In "  color: #ff0000;" the color spans columns 10 to 16, hence 2:10-2:17; the hint prints it
    // as ff0000ff, red with full alpha.
    withHost("--generation", generation, "--project", "${project("style.css" to "body {\n  color: #ff0000;\n}\n")}", "--server", npmServer("vscode-css-language-server"), "--arg", "--stdio",
             "--patterns", "*.css", "--settings", """{"css": {"validate": true}}""") {
      run("open style.css", "subscribe style.css")
      eventually { run("markup style.css"); assertTrue(output.any { it.endsWith("inlay COLOR 2:10-2:17 ff0000ff") }) }
    }
  }

  @ParameterizedTest
  @ValueSource(strings = ["relsp", "lsp"])
  fun `code lenses of a TypeScript file become highlights and run tasks at their line`(generation: String) {
    val source = "export function greet(name: string): string {\n  return name;\n}\n\nconsole.log(greet(\"a\"), greet(\"b\"));\n"
    withHost("--generation", generation, "--project", "${project("main.ts" to source, "tsconfig.json" to "{}")}", "--server", npmServer("typescript-language-server"), "--arg", "--stdio",
             "--patterns", "*.ts", "--settings", """{"typescript": {"referencesCodeLens": {"enabled": true}}}""") {
      run("open main.ts", "subscribe main.ts")
      eventually(40) { run("markup main.ts"); assertTrue(output.any { it.endsWith("inlay TYPE 1:17-1:17 2 references") }) }
      // The task position 0:16 is the zero-based form of 1:17.
      assertEquals(listOf("task editor.action.showReferences@0:16: 2 references (lsp-code-lens)", "run task: 2 references lsp-code-lens in ${host.projectDir}"),
                   run("runtasks main.ts:1:1"))
    }
  }
}
