// Stand-in for the host API (fleet.api.codeinsight): diffs over files and documents, icons and
// usage presentations.
package fleet.api.codeinsight

import andel.operation.Operation
import fleet.api.FileAddress
import fleet.api.Location
import fleet.api.workspace.document.VersionedOperation
import fleet.util.UID

/** Edits over files and open documents, applied as one change. */
data class GlobalDiff(
  val addedFiles: Map<FileAddress, String>,
  val removedFiles: Map<FileAddress, String>,
  val renamedFiles: Map<FileAddress, FileAddress>,
  val changedFiles: Map<FileAddress, Operation>,
  val changedDocuments: Map<UID, VersionedOperation>,
) {
  companion object {
    val Empty: GlobalDiff = GlobalDiff(emptyMap(), emptyMap(), emptyMap(), emptyMap(), emptyMap())
    @get:JvmName("emptyDiff")
    val empty: GlobalDiff get() = Empty
  }
}

sealed class ProtocolIcon {
  data class Id(val id: String) : ProtocolIcon()

  /** A color swatch, as hex digits. */
  data class Color(val hex: String) : ProtocolIcon()
}

object StandardProtocolIcons {
  val Class = ProtocolIcon.Id("class")
  val Method = ProtocolIcon.Id("method")
  val Function = ProtocolIcon.Id("function")
  val Parameter = ProtocolIcon.Id("parameter")
  val Variable = ProtocolIcon.Id("variable")
  val Interface = ProtocolIcon.Id("interface")
  val Field = ProtocolIcon.Id("field")
  val Constant = ProtocolIcon.Id("constant")
  val Enum = ProtocolIcon.Id("enum")
  val Record = ProtocolIcon.Id("record")
  val JavaModule = ProtocolIcon.Id("module")
  val Property = ProtocolIcon.Id("property")
}

data class UsagesTargetPresentation(val content: String, val contentInfo: String?, val sourcePosition: Location)
