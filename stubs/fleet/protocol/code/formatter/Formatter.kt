// Stand-in for the host API (fleet.protocol.code.formatter): the formatter API and its settings.
package fleet.protocol.code.formatter

import andel.text.TextRange
import fleet.api.FileDescriptor
import fleet.api.topology.ApiKey
import fleet.api.workspace.document.MediaType
import fleet.api.workspace.document.VersionedOperation
import fleet.rpc.RemoteApi
import fleet.util.UID

interface FormatterApi : RemoteApi<Unit> {
  /** The edit that formats [locations] of the file, or all of it when they are empty. */
  suspend fun reformatDocument(
    fileDescriptor: FileDescriptor,
    locations: List<TextRange>,
    externalFormattingTools: List<ExternalFormattingTool>,
  ): VersionedOperation?

  @Deprecated(message = "Use `formatDocument` overload with tools")
  suspend fun formatDocument(fileDescriptor: FileDescriptor, locations: List<TextRange>): VersionedOperation?

  suspend fun setGlobalSettings(formattingFallbackSettings: FormattingFallbackSettings)

  /** Settings for one document that override the global ones; null drops them. */
  suspend fun setFileSpecificSettings(documentUID: UID, settings: FormattingSettings?)

  suspend fun cleanAllFileSpecificSettings()

  suspend fun optimizeImports(fileDescriptor: FileDescriptor): VersionedOperation?

  suspend fun canFormat(fileDescriptor: FileDescriptor): Boolean

  companion object : ApiKey<FormatterApi>("fleet.protocol.code.formatter.FormatterApi")
}

data class FormattingSettings(val indentSize: Int, val useSpaces: Boolean)

/** The settings of each media type, and [genericSettings] for the others. */
data class FormattingFallbackSettings(val genericSettings: FormattingSettings, val mediaTypeSettings: Map<MediaType, FormattingSettings>)

class ExternalFormattingTool
