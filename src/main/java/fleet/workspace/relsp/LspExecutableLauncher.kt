package fleet.workspace.relsp

import fleet.api.exec.Process
import fleet.common.topology.Fsdaemon
import kotlinx.coroutines.CoroutineScope

/**
 * The return type is nullable, so callers must handle a null instead of a result from [body].
 */
interface LspExecutableLauncher {
    /**
     * Launches the LSP executable, applies the given [body], and returns the result.
     *
     * @param fsdaemon The fsd instance to use for launching the LSP executable
     * @param body The code to apply to the LSP executable
     * @return The result of applying [body] to the LSP executable
     */
    suspend fun <T> launch(fsdaemon: Fsdaemon, progressReporter: LspProgressReporter, body: suspend CoroutineScope.(Process) -> T): T?
}
