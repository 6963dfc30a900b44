package fleet.workspace.lsp.api

/** Keeps the members of an outer server builder out of reach inside a nested configuration block. */
@DslMarker
@Target(AnnotationTarget.CLASS, AnnotationTarget.PROPERTY, AnnotationTarget.FUNCTION)
annotation class LspHologramDsl

/** Keeps the members of an outer launcher configurator out of reach inside a nested block. */
@DslMarker
@Target(AnnotationTarget.CLASS)
annotation class LspLauncherDsl
