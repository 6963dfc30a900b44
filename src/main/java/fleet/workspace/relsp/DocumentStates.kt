/*
 * Keeps every document state in one persistent map inside a MutableStateFlow, so observers of
 * documentStates see whole-map snapshots. Writers go through updateDocumentState, which applies
 * one update function to one entry.
 */
package fleet.workspace.relsp

import fleet.util.UID
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

internal class DocumentStates {
  private val mutableDocumentStates = MutableStateFlow(persistentMapOf<UID, DocumentState>())
  internal val documentStates: StateFlow<PersistentMap<UID, DocumentState>> = mutableDocumentStates.asStateFlow()

  internal val currentStates: Map<UID, DocumentState> get() = mutableDocumentStates.value

  // A null result from the function drops the document's state
  internal fun updateDocumentState(documentId: UID, function: (DocumentState?) -> DocumentState?) {
    // update retries the lambda when another writer changed the map meanwhile, so function may
    // run, and log, more than once.
    mutableDocumentStates.update { documentMap ->
      function(documentMap[documentId])?.let {
        documentMap.put(documentId, it)
      } ?: documentMap.remove(documentId)
    }
  }

  internal fun clear() {
    mutableDocumentStates.value = persistentMapOf()
  }
}
