// Stand-in for the host API (fleet.protocol.code.snippets): the segments of a snippet placed in a
// document.
package fleet.protocol.code.snippets

import fleet.api.SourceRange

class PlacementSnippet {
  /** The range of one placeholder; segments with the same [index] are edited together. */
  data class Segment(val index: Int, val textRange: SourceRange)
}
