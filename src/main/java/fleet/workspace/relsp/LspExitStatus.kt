/*
 * Outcome of a language server run: normal exit or server failure.
 */
package fleet.workspace.relsp

enum class LspExitStatus {
    Ok,
    LspServerFailure
}
