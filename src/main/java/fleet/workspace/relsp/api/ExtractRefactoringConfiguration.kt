/*
 * Plain settings holder for extract refactorings; inline action names default to an empty set.
 */
package fleet.workspace.relsp.api

data class ExtractRefactoringConfiguration(
    val extractTypes: Map<String, String>,
    val declarationPrefixes: List<String>,
    val inlineActionNames: Set<String> = emptySet(),
)
