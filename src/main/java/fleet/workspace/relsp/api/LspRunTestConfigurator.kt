package fleet.workspace.relsp.api

import org.eclipse.lsp4j.services.LanguageServer

/**
 * Both callbacks receive the same TestProcessHandle type, and implementations must expose each as
 * a settable property.
 */
interface LspRunTestConfigurator {

  /**
   * Creates the message handler used for the given test process.
   */
  var messageHandlerFactory: (TestProcessHandle) -> LanguageServer

  /**
   * Test body, run with the handle of the test process.
   */
  var testBody: suspend (TestProcessHandle) -> Unit
}
