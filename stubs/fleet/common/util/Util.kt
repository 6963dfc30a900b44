// Stand-in for the host API (fleet.common.util): the file address of a location.
package fleet.common.util

import fleet.api.FileAddress
import fleet.api.FileDescriptor
import fleet.api.SourcePosition
import fleet.api.SourceRange
import fleet.common.document.DocumentEntity
import fleet.common.document.locationFileAddress
import fleet.kernel.byUidOrNull

private fun FileDescriptor.fileAddress(): FileAddress? = when (this) {
  is FileDescriptor.File -> fileAddress
  is FileDescriptor.Document -> (byUidOrNull(documentId) as DocumentEntity?)?.locationFileAddress
}

fun SourcePosition.getFileAddress(): FileAddress? = file.fileAddress()

fun SourceRange.getFileAddress(): FileAddress? = file.fileAddress()
