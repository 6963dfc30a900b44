// Stand-in for the host API (andel.editor): text helpers used by the editor.
package andel.editor

import andel.text.Text
import andel.text.TextRange
import andel.text.charSequence

fun Text.substring(range: TextRange): String = view().charSequence(range.start, range.end).toString()
