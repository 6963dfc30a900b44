package example

import andel.operation.Operation
import andel.text.Text
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.entity
import fleet.common.document.locationFileAddress
import fleet.api.FileAddress
import fleet.api.FileDescriptor
import fleet.api.ProjectRoot
import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus
import fleet.api.ProjectRootsHookApi
import fleet.api.ProjectStatusUpdate
import fleet.api.SourcePosition
import fleet.api.fromNioPath
import fleet.api.ProtocolPath
import fleet.api.topology.ApiKey
import fleet.api.topology.fqn
import fleet.api.workspace.document.MediaType
import fleet.common.document.DocumentEntity
import fleet.common.document.DocumentFileEntity
import fleet.common.document.edit
import fleet.common.document.editors
import fleet.common.document.move
import fleet.common.document.openDocument
import fleet.common.document.openEditor
import fleet.common.document.save
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.topology.RegisteredApi
import fleet.common.topology.Topology
import com.jetbrains.rhizomedb.EntityTypes
import com.jetbrains.rhizomedb.impl.EntityTypeProvider
import fleet.kernel.Durable
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.plugins.smartMode.backendPluginDescriptor.BackendRequirements
import fleet.plugins.smartMode.workspace.api.BackendControllerContribution
import fleet.plugins.smartMode.workspace.api.ProjectConfiguratorContribution
import fleet.rpc.RemoteApi
import fleet.util.UID
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.name
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/** The media type the host gives a file, by its extension. */
fun mediaTypeOf(path: Path): MediaType = MediaType(
  when (path.extension) {
    "c", "h" -> "text/x-c"
    "cpp", "cc", "hpp" -> "text/x-c++"
    "ts" -> "text/typescript"
    "css" -> "text/css"
    else -> "text/plain"
  })

/**
 * The host's part, and no more: it boots the stand-in host, loads one plug-in's contributions, runs
 * the backend the plug-in registered, opens the project's roots through the ProjectRootsHookApi the
 * backend serves, and edits documents as a user of the host would.
 */
class ExampleHost(val projectDir: Path, cachesDir: Path?, plugin: ContributionScope.(PluginScope) -> Unit) {
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  val host = Topology.startHost(cachesDir)
  private val contributions = ContributionScope().apply { plugin(PluginScope(scope)) }.contributions.onEach { contribution ->
    (contribution as? EntityTypeProvider)?.getEntityTypes()?.forEach(EntityTypes::register)
  }
  val configurator = contributions.filterIsInstance<ProjectConfiguratorContribution>().single()
  private val backend = contributions.filterIsInstance<BackendControllerContribution>().single()
  private val stopSignal = CompletableDeferred<Unit>()
  private var backendJob: Job? = null

  /** The latest statuses the hook reported, by root. */
  val statuses = MutableStateFlow<Map<ProjectRootId, ProjectRootStatus>>(emptyMap())
  var roots: List<ProjectRoot> = emptyList()
    private set

  /** Runs the backend until [stop]; the backend ends when the signal it was given returns. */
  fun start() {
    backendJob = scope.launch {
      with(backend.controller) { runBackend(host.hostId, BackendRequirements()) { stopSignal.await() } }
    }
  }

  fun address(path: Path): FileAddress = FileAddress(host.hostId, ProtocolPath.fromNioPath(projectDir.resolve(path)))

  /** The roots of the project: the directories the plug-in's configurator finds for its file patterns. */
  suspend fun discoverRoots(): List<FileAddress> {
    val patterns = configurator.configurator.getProjectFilePatterns().filterNotNull()
    val matches = Files.walk(projectDir).use { files ->
      files.filter { file -> Files.isRegularFile(file) && patterns.any { it.matches(file.name) } }.map { address(it) }.toList()
    }.toSet()
    val workspaceRoot = change {
      new(SharedWorkspaceRootEntity) { this[SharedWorkspaceRootEntity.FileAddressAttr] = address(projectDir) }
    }
    @Suppress("DEPRECATION")
    return configurator.configurator.discoverProjectDirectories(matches, workspaceRoot)
  }

  /** The hook the backend serves, once it is registered: relsp serves it at `id@host`, lsp at `id`. */
  suspend fun hook(): ProjectRootsHookApi = withTimeout(30.seconds) {
    fun RegisteredApi.isHook() = fqn == ProjectRootsHookApi.fqn && endpointId in setOf(configurator.description, "${configurator.description}@${host.hostId}")
    Topology.apis.first { apis -> apis.values.any { it.isHook() } }.values.first { it.isHook() }.implementation as ProjectRootsHookApi
  }

  /** Opens [directories] as roots of [projectType] (by default the configurator's), and follows their statuses. */
  suspend fun openRoots(directories: List<FileAddress>, projectType: (FileAddress) -> String = { configurator.description }): List<ProjectRoot> {
    val hook = hook()
    if (roots.isEmpty()) {
      scope.launch { hook.getProjectRootStatuses().collect { update: ProjectStatusUpdate -> statuses.value = update.statuses } }
    }
    roots = directories.map { directory ->
      roots.find { it.fileAddress == directory && it.projectType == projectType(directory) } ?: ProjectRoot(ProjectRootId(UID.random()), directory, projectType(directory))
    }
    change {
      for (root in roots) {
        if (entity(SharedProjectRootEntity.IdAttr, root.id) == null) {
          new(SharedProjectRootEntity) { this[SharedProjectRootEntity.IdAttr] = root.id; this[Durable.Id] = UID.random() }
        }
      }
    }
    hook.openProjectRoots(roots)
    return roots
  }

  /** Waits until every root has a status other than Opening, and gives them. */
  suspend fun awaitSettled(timeoutSeconds: Int = 60): Map<ProjectRootId, ProjectRootStatus>? = withTimeoutOrNull(timeoutSeconds.seconds) {
    statuses.first { current -> roots.all { root -> current[root.id].let { it != null && it != ProjectRootStatus.Opening } } }
  }

  /** The implementation of [key] that a Ready root serves. */
  fun <A : RemoteApi<*>> api(key: ApiKey<A>): A? =
    statuses.value.values.filterIsInstance<ProjectRootStatus.Ready>().firstNotNullOfOrNull { it.apis[key.fqn] }?.let { Topology.api(it) }

  fun document(path: Path): DocumentEntity? = entity(DocumentFileEntity.fileAddressAttr, address(path))?.document

  fun requireDocument(path: Path): DocumentEntity = document(path) ?: error("$path is not open")

  /**
   * Opens the file in a document and an editor, as when a user opens it, and waits a while for a
   * running server to serve it: the host learns which APIs serve a document from its status.
   */
  suspend fun open(path: Path): DocumentEntity = document(path) ?: change {
    val file = projectDir.resolve(path)
    openDocument(address(path), Text.fromString(Files.readString(file)), mediaTypeOf(file)).also { openEditor(it) }
  }.also { document ->
    if (statuses.value.values.any { it is ProjectRootStatus.Ready }) withTimeoutOrNull(10.seconds) {
      while (hook().getDocumentStatuses().initial.none { it.id == document.uid }) delay(50)
    }
  }

  /** Replaces the text between [from] and [to] by [text]. */
  suspend fun edit(path: Path, from: Long, to: Long, text: String) {
    val document = requireDocument(path)
    change { edit(document, Operation.replaceAt(from, document.text.view().string(from.toInt(), to.toInt()), text, document.text.charCount)) }
  }

  suspend fun save(path: Path) = requireDocument(path).let { change { save(it) } }

  suspend fun close(path: Path) = requireDocument(path).let { document -> change { document.editors.forEach { delete(it) }; delete(document) } }

  /** Moves the file to [target], and its document with it. */
  suspend fun move(path: Path, target: Path) {
    val document = requireDocument(path)
    Files.move(projectDir.resolve(path), projectDir.resolve(target))
    change { move(document, address(target), mediaTypeOf(target)) }
  }

  fun position(path: Path, offset: Long): SourcePosition = SourcePosition(FileDescriptor.Document(requireDocument(path).uid), offset)

  /** Ends the backend: its signal returns, and the backend stops the server; then the host's documents close. */
  suspend fun stop() {
    stopSignal.complete(Unit)
    withTimeoutOrNull(30.seconds) { backendJob?.join() }
    scope.cancel()
    change {
      DbContext.current().all(DocumentEntity::class).filter { it.locationFileAddress?.hostId == host.hostId }
        .forEach { document -> document.editors.forEach { delete(it) }; delete(document) }
    }
  }
}
