// Stand-in for the host API (fleet.plugins.smartMode.backendPluginDescriptor): what the host asks
// of a backend it runs.
package fleet.plugins.smartMode.backendPluginDescriptor

class BackendRequirements
