/*
 * Carries diagnostics with their fixes for one document URI, plus an optional version that
 * defaults to null.
 */
package fleet.workspace.relsp

class PublishDiagnosticsWithFixesParams(val uri: String, val diagnostics: List<DiagnosticWithFixes>, val version: Int?) {
  constructor(uri: String, diagnostics: List<DiagnosticWithFixes>) : this(uri, diagnostics, null)
  constructor() : this("", ArrayList())
}
