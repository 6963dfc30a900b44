/*
 * Defines an exception that carries only a message string and no cause.
 */
package fleet.workspace.relsp

/**
 * Only the message reaches Exception, so any underlying cause is dropped.
 */
class LspConfigurationException(msg: String) : Exception(msg)
