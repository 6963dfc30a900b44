/*
 * Exception with a message and an optional cause, for a language server connection that failed.
 */
package fleet.workspace.relsp

class LspFailedConnectionException(msg: String, cause: Throwable? = null): Exception(msg, cause)
