package fleet.workspace.relsp

import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.Diagnostic

/**
 * A diagnostic sent with the code actions that fix it. Gson fills it from the publish*WithFixes
 * notifications, so it keeps the no-arg constructor.
 */
class DiagnosticWithFixes : Diagnostic() {
  var codeActions: List<CodeAction>? = null
}
