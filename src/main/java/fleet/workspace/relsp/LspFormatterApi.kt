/*
 * Formats a document through the language server and turns the returned text edits into one
 * operation tagged with the document timestamp the client last sent. Indent settings are chosen
 * per call: a per-document override, else a media-type fallback, else the generic fallback.
 * Overrides live in a map guarded by a coroutine mutex, while the fallback is swapped whole
 * through a volatile field. The server's capabilities decide between whole-document and range
 * formatting, and a timestamp mismatch stops formatting before any request is sent.
 */
package fleet.workspace.relsp

import andel.operation.Operation
import andel.operation.plus
import andel.text.TextRange
import andel.text.replaceOperation
import andel.text.textLines
import fleet.api.FileDescriptor
import fleet.api.Location
import fleet.api.workspace.document.VersionedOperation
import fleet.common.document.mediaType
import fleet.common.document.timestamp
import fleet.common.document.validate
import fleet.protocol.code.formatter.ExternalFormattingTool
import fleet.protocol.code.formatter.FormatterApi
import fleet.protocol.code.formatter.FormattingFallbackSettings
import fleet.protocol.code.formatter.FormattingSettings
import fleet.util.UID
import fleet.workspace.relsp.api.LspFormatterMiddleware
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.eclipse.lsp4j.DocumentFormattingParams
import org.eclipse.lsp4j.DocumentRangeFormattingParams
import org.eclipse.lsp4j.FormattingOptions
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

class LspFormatterApi(
  private val lspClient: LspLanguageClient,
  private val lspFormatterMiddleware: LspFormatterMiddleware,
) : FormatterApi {

  /**
   * Replaced as a whole by setGlobalSettings and read without a lock; until then every document
   * gets 4-space indentation with spaces.
   */
  @Volatile
  private var formattingFallbackSettings = FormattingFallbackSettings(FormattingSettings(4, useSpaces = true), emptyMap())
  /**
   * Per-document overrides that win over both fallback levels; every read and write goes through
   * the mutex below.
   */
  private val documentSpecificSettings = mutableMapOf<UID, FormattingSettings>()
  private val documentSpecificSettingsMutex = Mutex()


  /**
   * Format a document
   */
  override suspend fun reformatDocument(
    fileDescriptor: FileDescriptor,
    locations: List<TextRange>,
    externalFormattingTools: List<ExternalFormattingTool>
  ): VersionedOperation? {
    // The descriptor must also be a Location; when no document matches, or the client tracks no
    // state for it, the result is null.
    val document = lspClient.lookupApplicableDocument(fileDescriptor as Location)
    val docState = document?.let { lspClient.docStates.currentStates[it.uid] }
    return if (document != null && docState != null) {
      val documentTimestamp = docState.documentTimestamp
      val text = document.text
      val uri = document.uri()

      // Precedence example: with no override and a media-type entry of 2, indentSize is 2; with
      // neither, the generic settings apply.
      val fileSpecificSettings = documentSpecificSettingsMutex.withLock { documentSpecificSettings[document.uid] }
      val formattingSettings =
        fileSpecificSettings ?:
        formattingFallbackSettings.mediaTypeSettings[document.mediaType] ?:
        formattingFallbackSettings.genericSettings

      val formattingOptions = FormattingOptions(formattingSettings.indentSize, formattingSettings.useSpaces)
      // The server's edits refer to the text it last received, so a newer local text would make
      // the offsets wrong; null is returned instead.
      if (documentTimestamp != document.timestamp) {
        logger.debug { "Formatting will not be performed because the timestamp of the document is different from the last timestamp known to the LSP client" }
        null
      }
      else {
        // Only the first location is sent as a range; with no locations, or no range support, the
        // whole document is formatted.
        val response = if (!lspClient.config.supportsRangeFormatting() || locations.isEmpty()) {
          val params = DocumentFormattingParams(TextDocumentIdentifier(uri), formattingOptions)
          val request = LspRequest.formatting(params)
          val response =  lspClient.sendRequest(request)
          // A failed request is reported to the middleware and yields a null response, which later
          // becomes an empty operation.
          response.exceptionOrNull()?.let {
            lspFormatterMiddleware.onResponseError("formatting", (it as ResponseErrorException).responseError)
          }
          response.getOrNull()
        } else {
          val lines = text.view().textLines()

          val start = locations[0].start
          val end = locations[0].end

          // Offsets become line and column positions because the protocol addresses text by
          // position, not by offset.
          val startColPos = lines.offsetToColumnPosition(start)
          val endColPos = lines.offsetToColumnPosition(end)

          val range = Range(startColPos.toLsp(), endColPos.toLsp())
          val params = DocumentRangeFormattingParams(TextDocumentIdentifier(uri), formattingOptions, range)
          val request = LspRequest.rangeFormatting(params)
          lspClient.sendRequest(request).getOrNull()
        }

        // Each edit's positions are mapped back to offsets in the same text the request was built
        // from.
        val operations = response?.mapNotNull { textEdit ->
          val replacement = textEdit.newText
          val start = textEdit.range.start.toOffset(text)
          val end = textEdit.range.end.toOffset(text)
          text.view().replaceOperation(start.toInt(), end.toInt(), replacement, false)
        }

        validate(fileDescriptor)

        // An empty edit list or a null response both give Operation.empty(); two edits give first
        // + second.
        val operation = operations?.takeIf { it.isNotEmpty() }?.reduce { acc, customTextOperation ->
          acc + customTextOperation
        } ?: Operation.empty()

        VersionedOperation(documentTimestamp, operation)
      }
    } else null
  }

  @Deprecated(message = "Use `formatDocument` overload with tools")
  override suspend fun formatDocument(
    fileDescriptor: FileDescriptor,
    locations: List<TextRange>
  ): VersionedOperation? {
    // Delegates with no external tools.
    return reformatDocument(fileDescriptor, locations, emptyList())
  }

  override suspend fun setGlobalSettings(formattingFallbackSettings: FormattingFallbackSettings) {
    this.formattingFallbackSettings = formattingFallbackSettings
  }

  override suspend fun setFileSpecificSettings(documentUID: UID, settings: FormattingSettings?) {
    documentSpecificSettingsMutex.withLock {
      // Returning null from compute removes the entry, so passing null settings drops the
      // override.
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

  override suspend fun optimizeImports(fileDescriptor: FileDescriptor): VersionedOperation? {
    // Always null: import optimization is not offered here.
    return null
  }

  override suspend fun canFormat(fileDescriptor: FileDescriptor): Boolean {
    // Null server capabilities, and capabilities given as false, count as no support.
    return if (lspClient.serverCapabilities?.documentRangeFormattingProvider.isEnabled()
               || lspClient.serverCapabilities?.documentFormattingProvider.isEnabled()) {
      true
    }
    else {
      logger.debug { "Formatting will not be performed because documentRangeFormattingProvider and documentFormattingProvider server capabilities are disabled" }
      false
    }
  }
}
