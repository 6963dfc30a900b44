package example

import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class FeaturesTest {
  /**
   * In util.h, struct point spans 3:8-3:13 and add spans 5:5-5:8, with the doc comment that the
   * completion and hover tests look for. main.c calls add and mul and uses a local total and a
   * struct point p.
   */
  private val sources = arrayOf(
    "util.h" to "#ifndef UTIL_H\n#define UTIL_H\nstruct point { int x; int y; };\n/** Adds two numbers. */\nint add(int a, int b);\nint mul(int a, int b);\n#endif\n",
    "main.c" to "#include \"util.h\"\n\nint main(void) {\n  int total = add(1, 2);\n  struct point p = {1, 2};\n  total = total + mul(p.x, p.y);\n  return total + p.x;\n}\n",
    "notes.txt" to "notes\n",
  )

  /** The host on the sources with clangd and main.c open; no server serves notes.txt (the host waits for it in vain). */
  private fun withSources(generation: String, vararg files: Pair<String, String>, block: suspend Session.() -> Unit) =
    withHost("--generation", generation, "--project", "${project(*sources, *files)}", *clangd) { run("open main.c"); block() }

  /** The index of the completion item printed as [item]. */
  private fun List<String>.item(item: String): Int = indexOfFirst { it.substringAfter(": ") == item }.also { assertTrue(it >= 0, "$item in $this") }

  @ParameterizedTest
  @ValueSource(strings = ["relsp", "lsp"])
  fun `completion gives items with their prefix, snippet and include edit, their documentation, and inserts them`(generation: String) {
    val source = "#include \"util.h\"\nint use(struct point p) {\n  int s = ad;\n  s = p.;\n  return FP_ZER;\n}\n"
    withSources(generation, "c.c" to source) {
      run("open c.c")
      // Until clangd has parsed the file, it completes the file's words.
      eventually { assertEquals(listOf("item 0:  y text=y prefix=0", "item 1:  x text=x prefix=0"), run("complete c.c:4:9")) }
      val add = run("complete c.c:3:13").item(" add(int a, int b) snippet=add(\${1:int a}, \${2:int b}) prefix=2")
      assertTrue(run("item-doc $add c.c").single().endsWith("Adds two numbers.</p></body></html>"))
      // The snippet is inserted with its placeholders as plain text, as the final text check
      // shows.
      assertEquals(listOf("applied: 1 file(s) changed, 0 renamed", "insertion: null"), run("insert $add c.c:3:13"))
      // The FP_ZERO item carries an additional edit that adds #include <math.h>, and insert
      // applies that edit with the item.
      run("insert ${eventually { run("complete c.c:5:16").item("•FP_ZERO text=FP_ZERO prefix=6 +edit #include <math.h>") }} c.c:5:16")
      assertEquals(source.replace("\nint use", "\n#include <math.h>\nint use").replace("ad;", "add(int a, int b);").replace("FP_ZER", "FP_ZERO"), run("text c.c").single())
      // drop(1) removes the line printed by open, since the completion on notes.txt prints
      // nothing.
      assertEquals(emptyList(), run("open notes.txt", "complete notes.txt:1:1").drop(1))
    }
  }

  @ParameterizedTest
  @ValueSource(strings = ["relsp", "lsp"])
  fun `navigation finds definitions, type definitions and usages, and nothing on whitespace`(generation: String) {
    withSources(generation) {
      assertEquals(listOf("definition util.h:5:5-5:8 "), run("definition main.c:4:16"))
      assertEquals(listOf("definition main.c:4:7-4:12 "), run("definition main.c:6:12"))
      // At the declaration itself the caret is already inside the target.
      assertEquals(emptyList(), run("definition main.c:4:8", "definition main.c:4:1", "typedef main.c:4:1"))
      assertEquals(listOf("type definition util.h:3:8-3:13"), run("typedef main.c:7:18"))
      // The declaration at 4:7 itself is not listed among these usages.
      assertEquals(listOf("target total", "usage main.c:6:3-6:8 total = total + mul(p.x, p.y);", "usage main.c:6:11-6:16 total = total + mul(p.x, p.y);",
                          "usage main.c:7:10-7:15 return total + p.x;"), run("usages main.c:4:8"))
      // Whitespace still gets one target, named <unnamed>, and no usages.
      assertEquals(listOf("target <unnamed>"), run("usages main.c:4:1"))
    }
  }

  @ParameterizedTest
  @ValueSource(strings = ["relsp", "lsp"])
  fun `symbols are found in the workspace by query and in a document`(generation: String) {
    withSources(generation) {
      eventually { assertTrue(run("symbols add").contains("symbol add util.h:5:5-5:8")) }
      assertTrue(run("symbols point").contains("symbol point util.h:3:8-3:13"))
      assertEquals(emptyList(), run("symbols zzqqxx"))
      assertEquals(listOf("symbol main int (void) main.c:3:1-8:2"), run("docsymbols main.c"))
    }
  }

  @ParameterizedTest
  @ValueSource(strings = ["relsp", "lsp"])
  fun `formatting formats the whole document, also for a range the configuration does not format alone`(generation: String) {
    val messy = "int  f( int a ){\nreturn a+1 ;}\nint g(int b)  {  return   b*2; }\n"
    withSources(generation, "a.c" to messy, "b.c" to messy) {
      run("open a.c", "open b.c")
      assertEquals(listOf("can format: true"), run("canformat a.c"))
      val formatted = "int f(int a) { return a + 1; }\nint g(int b) { return b * 2; }\n"
      assertEquals(listOf("applied: 1 file(s) changed, 0 renamed", formatted), run("format a.c", "text a.c"))
      assertEquals(listOf("applied: 1 file(s) changed, 0 renamed", formatted), run("format b.c:3:1-3:10", "text b.c"))
      assertEquals(listOf("no formatting"), run("open notes.txt", "format notes.txt").drop(1))
    }
  }

  @ParameterizedTest
  @ValueSource(strings = ["relsp", "lsp"])
  fun `rename lists the target and its usages, and the host applies the renaming`(generation: String) {
    withSources(generation) {
      assertEquals(listOf("no rename targets"), run("rename main.c:4:1"))
      assertEquals(listOf("target main.c:5:16-5:17 p", "usage main.c:5:16-5:17", "usage main.c:6:23-6:24", "usage main.c:6:28-6:29", "usage main.c:7:18-7:19"),
                   run("rename main.c:5:16"))
      assertEquals("target main.c:4:7-4:12 total", run("rename main.c:4:8 sum").first())
      // All four occurrences of total, the declaration included, are renamed.
      assertTrue(run("text main.c").single().contains("int sum = add(1, 2);\n  struct point p = {1, 2};\n  sum = sum + mul(p.x, p.y);\n  return sum + p.x;"))
    }
  }

  @ParameterizedTest
  @ValueSource(strings = ["relsp", "lsp"])
  fun `null replies mean no rename target, no renamed usages and no references`(generation: String) {
    val dir = project(*sources)
    val range = """{"start": {"line": 3, "character": 6}, "end": {"line": 3, "character": 11}}"""
    val total = """{"uri": "${dir.resolve("main.c").toUri()}", "range": $range}"""
    // Each pair is a prepareRename reply and the expected rename output. A null reply gives no
    // target. A range gives the target total, and because textDocument/rename has no scripted
    // reply, the host reports an edit that changes no file.
    for ((prepareRename, renamed) in listOf("null" to listOf("no rename targets"), range to listOf("target main.c:4:7-4:12 total", "applied: 0 file(s) changed, 0 renamed"))) {
      val server = ScriptedServer("""{"capabilities": {"textDocumentSync": 1, "renameProvider": {"prepareProvider": true}, "definitionProvider": true, "implementationProvider": true, "referencesProvider": true},
        "responses": {"textDocument/definition": [$total], "textDocument/implementation": [$total], "textDocument/prepareRename": $prepareRename}}""")
      withHost("--generation", generation, "--project", "$dir", *server.arguments) {
        run("open main.c")
        assertEquals(renamed, run("rename main.c:4:8 sum"))
        // references has no scripted reply, so the target text falls back to <unnamed>. The
        // scripted implementation location becomes a subtype, with its source line as the preview.
        assertEquals(listOf("target <unnamed>", "subtype main.c:4:7-4:12   int total = add(1, 2);"), run("subtypes main.c:4:8"))
      }
    }
  }

  @ParameterizedTest
  @ValueSource(strings = ["relsp", "lsp"])
  fun `extract offers the configured types, finds the expressions and applies clangd's extraction`(generation: String) {
    val files = arrayOf("x.c" to "int scale(int v) {\n  int r = v * 3 + 1;\n  return r;\n}\n", "y.cpp" to "int g(int);\nvoid f(int x) {\n  g(x);\n  g(x * 2);\n}\n")
    // Each --extract maps a code action title to an extract type, and the declaration prefix is
    // given as "int ".
    withHost("--generation", generation, "--project", "${project(*files)}", *clangd, "--extract", "Extract subexpression to variable=variable",
             "--extract", "Extract to function=function", "--declaration-prefix", "int ") {
      run("open x.c", "open y.cpp")
      assertEquals(listOf("extract types: [variable]", "extract types: []"), run("extract-types x.c:2:11", "extract-types x.c:1:17"))
      // A selection with no action of its own gives the enclosing expressions that have one; the first is extracted.
      assertEquals(listOf("expression x.c:2:11-2:16", "expression x.c:2:11-2:20", "extract: Extract subexpression to variable", "applied: 0 file(s) changed, 0 renamed",
                          "executed clangd.applyTweak", "navigate: x.c:2:11-2:16"), run("extract x.c:2:11-2:12 variable"))
      // clangd names the extracted variable placeholder and declares it before the statement it
      // came from.
      assertEquals("int scale(int v) {\n  int placeholder = v * 3;\n  int r = placeholder + 1;\n  return r;\n}\n", run("text x.c").single())
      assertEquals(listOf("expression y.cpp:3:3-4:12", "extract: Extract to function"), run("extract y.cpp:3:3-4:12 function").take(2))
      assertTrue(run("text y.cpp").single().endsWith("void f(int x) { extracted(x); }\n"))
    }
  }

  @ParameterizedTest
  @ValueSource(strings = ["relsp", "lsp"])
  fun `inline variable of a TypeScript file is offered at the variable and applied`(generation: String) {
    withHost("--generation", generation, "--project", "${project("main.ts" to "export function area(width: number): number {\n  const height = width * 2;\n  return width * height;\n}\n", "tsconfig.json" to "{}")}",
             "--server", npmServer("typescript-language-server"), "--arg", "--stdio", "--patterns", "*.ts", "--inline", "Inline variable") {
      run("open main.ts")
      eventually(40) { assertEquals(listOf("can inline: true"), run("can-inline main.ts:2:9")) }
      assertEquals(listOf("can inline: false"), run("can-inline main.ts:1:1"))
      assertEquals(listOf("inline All", "applied: 0 file(s) changed, 0 renamed", "executed _typescript.applyRefactoring"), run("inline main.ts:2:9-2:15"))
      // Every use of height becomes width * 2, and the declaration of height is removed.
      assertEquals("export function area(width: number): number {\n  return width * width * 2;\n}\n", run("text main.ts").single())
    }
  }

  @ParameterizedTest
  @ValueSource(strings = ["relsp", "lsp"])
  fun `hover documentation is rendered from the server's markdown`(generation: String) {
    withSources(generation) {
      val add = run("hover main.c:4:16").single()
      assertTrue(add.contains("<h3>function <code>add</code></h3>") && add.contains("<p>Adds two numbers.</p>"), add)
      assertTrue(run("hover main.c:5:17").single().contains("<p>Type: <code>struct point</code></p>"))
      // At whitespace the hover is null, and notes.txt, which has no server, gives an empty hover.
      // minus removes the line printed by open.
      assertEquals(listOf("hover: null", "hover: "), run("hover main.c:4:1", "open notes.txt", "hover notes.txt:1:1").minus("opened notes.txt"))
    }
  }

  @ParameterizedTest
  @ValueSource(strings = ["relsp", "lsp"])
  fun `parameter info highlights the active parameter, and follows the caret`(generation: String) {
    withSources(generation) {
      val mul = "signature mul(int a, int b) -> int active="
      assertEquals(listOf(mul + "int a", mul + "int b", mul + "int a"),
                   run("signature main.c:6:23", "signature main.c:6:28 main.c:6:23", "signature main.c:6:23 main.c:6:28"))
      assertEquals(emptyList(), run("signature main.c:3:1"))
    }
  }

  @ParameterizedTest
  @ValueSource(strings = ["relsp", "lsp"])
  fun `expression types are the hover text at the range's start`(generation: String) {
    withSources(generation) {
      // The range starts at mul, and the printed text is the hover there, with its parts run
      // together without a space.
      assertTrue(run("type main.c:6:19-6:31").single().startsWith("type 6:19-6:31: function mulprovided by \"util.h\""))
      assertTrue(run("type main.c:5:16-5:17").single().startsWith("type 5:16-5:17: variable pType: struct point"))
      assertEquals(emptyList(), run("type main.c:4:1-4:2"))
    }
    // A server may answer with the legacy list of marked strings instead of markup.
    val server = ScriptedServer("""{"capabilities": {"textDocumentSync": 1, "hoverProvider": true},
      "responses": {"textDocument/hover": {"contents": [{"language": "c", "value": "int total"}, "a local variable"]}}}""")
    withHost("--generation", generation, "--project", "${project(*sources)}", *server.arguments) {
      run("open main.c")
      // The two marked strings are joined with a newline.
      assertEquals(listOf("type 4:7-4:12: int total\na local variable"), run("type main.c:4:7-4:12"))
    }
  }

  @ParameterizedTest
  @ValueSource(strings = ["relsp", "lsp"])
  fun `the subtypes of a C++ class and the overrides of a method are found`(generation: String) {
    val shapes = "struct Shape { virtual int area() = 0; };\nstruct Square : Shape { int area() override { return 4; } };\nstruct Circle : Shape { int area() override { return 3; } };\n"
    withHost("--generation", generation, "--project", "${project("shapes.cpp" to shapes)}", *clangd) {
      run("open shapes.cpp")
      val (square, circle) = shapes.lines().drop(1)
      assertEquals(listOf("target Shape", "subtype shapes.cpp:2:8-2:14 $square", "subtype shapes.cpp:3:8-3:14 $circle"), run("subtypes shapes.cpp:1:8"))
      assertEquals(listOf("target area", "subtype shapes.cpp:2:29-2:33 $square", "subtype shapes.cpp:3:29-3:33 $circle"), run("subtypes shapes.cpp:1:28"))
      // Column 39 is the space after "= 0;", so there is no target name and no subtype.
      assertEquals(listOf("target <unnamed>"), run("subtypes shapes.cpp:1:39"))
    }
  }
}
