/*
 * Turns a language server's formatting replies into editor operations for the editor's formatter
 * interface. reformatDocument finds the document and checks that its timestamp matches the last
 * one the LSP client knows. It then picks indentation settings, sends either a whole-document or a
 * range formatting request, and folds the returned text edits into one operation tagged with that
 * timestamp. Per-document settings live in a map guarded by a mutex, while the fallback settings
 * sit in a volatile field that setGlobalSettings replaces. canFormat reports whether the server
 * advertises either formatting capability.
 */
package fleet.workspace.lsp

import andel.operation.Operation
import andel.operation.plus
import andel.text.TextRange
import andel.text.replaceOperation
import andel.text.textLines
import fleet.api.FileDescriptor
import fleet.api.workspace.document.VersionedOperation
import fleet.common.document.mediaType
import fleet.common.document.timestamp
import fleet.common.document.validate
import fleet.protocol.code.formatter.ExternalFormattingTool
import fleet.protocol.code.formatter.FormatterApi
import fleet.protocol.code.formatter.FormattingFallbackSettings
import fleet.protocol.code.formatter.FormattingSettings
import fleet.util.UID
import fleet.util.logging.logger
import fleet.workspace.relsp.api.LspFormatterMiddleware
import fleet.workspace.relsp.isEnabled
import fleet.workspace.relsp.toLsp
import fleet.workspace.relsp.toOffset
import fleet.workspace.relsp.uri
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.eclipse.lsp4j.DocumentFormattingParams
import org.eclipse.lsp4j.DocumentRangeFormattingParams
import org.eclipse.lsp4j.FormattingOptions
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentIdentifier

private val logger = logger<LspFormatterApi>()

class LspFormatterApi(
  private val lspClient: LspLanguageClient,
  private val lspFormatterMiddleware: LspFormatterMiddleware,
) : FormatterApi {
  // Volatile so a replacement made by setGlobalSettings is seen by concurrent reformatDocument
  // calls without taking a lock; the default is four-space indentation with no media-type
  // overrides.
  @Volatile
  private var formattingFallbackSettings: FormattingFallbackSettings = FormattingFallbackSettings(
    FormattingSettings(
      indentSize = 4,
      useSpaces = true
    ),
    emptyMap()
  )
  // Keyed by document uid; reads and writes go through the mutex below because suspend callers may
  // reach this plain map concurrently.
  private val documentSpecificSettings: MutableMap<UID, FormattingSettings?> = mutableMapOf()
  private val documentSpecificSettingsMutex: Mutex = Mutex()
  override suspend fun reformatDocument(
    fileDescriptor: FileDescriptor,
    locations: List<TextRange>,
    externalFormattingTools: List<ExternalFormattingTool>,
  ): VersionedOperation? {
    val doc = lspClient.lookupApplicableDocument(fileDescriptor) ?: return null
    // Returns null if no applicable document exists or the LSP client holds no state for it.
    val lastTimestamp = lspClient.documentState(doc.uid)?.documentTimestamp ?: return null

    val documentValue = doc.text
    val lspUri = doc.uri()
    val fileSpecificSettings = documentSpecificSettingsMutex.withLock {
      documentSpecificSettings[doc.uid]
    }
    // File-specific settings win; otherwise the entry for the document's media type is used, and
    // only if that is missing do the generic settings apply.
    val settings =
      fileSpecificSettings
      ?: formattingFallbackSettings.mediaTypeSettings.get(doc.mediaType)
      ?: formattingFallbackSettings.genericSettings

    val formattingOptions = FormattingOptions(settings.indentSize, settings.useSpaces)
    val currentTimestamp = doc.timestamp

    // The server computes its edits against the version it last received, so a mismatched
    // timestamp would make the edit offsets land in the wrong places.
    if (lastTimestamp != currentTimestamp) {
      logger.debug { "Formatting will not be performed because the timestamp of the document is different from the last timestamp known to the LSP client" }
      return null
    }

    val edits = when {//todo support more granular range locations
      // The whole document is formatted when the server lacks range formatting or no locations
      // were given; otherwise only the first location is sent.
      !lspClient.config.supportsRangeFormatting() || locations.isEmpty() -> {
        val request = lspClient.newRequest()
        request.formatting(
          DocumentFormattingParams(TextDocumentIdentifier(lspUri), formattingOptions),
          lspFormatterMiddleware::onResponseError
        )
      }
      else -> {
        // LSP ranges use line and column positions, so the start and end offsets of the first
        // location are converted here.
        val start = documentValue.view().textLines().offsetToColumnPosition(locations[0].start)
        val end = documentValue.view().textLines().offsetToColumnPosition(locations[0].end)
        val request = lspClient.newRequest()
        request.rangeFormatting(
          DocumentRangeFormattingParams(
            TextDocumentIdentifier(lspUri),
            formattingOptions,
            Range(start.toLsp(), end.toLsp())
          )
        )
      }
    }
    // Each edit's LSP positions are turned back into offsets in the same document text and then
    // into a replace operation; a null reply leaves operation null.
    val operation =
      edits?.mapNotNull { edit ->
        val replacement = edit.newText
        val startOffset = edit.range.start.toOffset(documentValue)
        val endOffset = edit.range.end.toOffset(documentValue)
        documentValue.view().replaceOperation(startOffset.toInt(), endOffset.toInt(), replacement!!, false)
      }

    fileDescriptor.validate()
    // lastTimestamp equals the checked document timestamp, and the per-edit operations are joined
    // with plus into one; a null or empty list gives an empty operation.
    return VersionedOperation(
      lastTimestamp,
      operation = if (operation.isNullOrEmpty()) Operation.empty() else operation.reduce { acc, element -> acc.plus(element) }
    )
  }

  @Deprecated("Use `formatDocument` overload with tools")
  override suspend fun formatDocument(
    fileDescriptor: FileDescriptor,
    locations: List<TextRange>,
  ): VersionedOperation? {
    // Delegates with no external formatting tools.
    return reformatDocument(fileDescriptor, locations, emptyList())
  }

  override suspend fun setGlobalSettings(formattingFallbackSettings: FormattingFallbackSettings) {
    this.formattingFallbackSettings = formattingFallbackSettings
  }

  override suspend fun setFileSpecificSettings(
    documentUID: UID,
    settings: FormattingSettings?,
  ) {
    documentSpecificSettingsMutex.withLock {
      // a null result removes the entry for this document
      documentSpecificSettings.compute(documentUID) { _, _ ->
        settings
      }
    }
  }

  override suspend fun cleanAllFileSpecificSettings() {
    documentSpecificSettingsMutex.withLock {
      documentSpecificSettings.clear()
    }
  }

  // Import optimization is not offered here, so this always returns null.
  override suspend fun optimizeImports(fileDescriptor: FileDescriptor) = null

  override suspend fun canFormat(fileDescriptor: FileDescriptor): Boolean {
    // False only when both range and whole-document formatting are absent or false, including when
    // no capabilities are known.
    if (!lspClient.serverCapabilities?.documentRangeFormattingProvider.isEnabled()) {
      if (!lspClient.serverCapabilities?.documentFormattingProvider.isEnabled()) {
        logger.debug { "Formatting will not be performed because documentRangeFormattingProvider and documentFormattingProvider server capabilities are disabled" }
        return false
      }
    }
    return true
  }
}
