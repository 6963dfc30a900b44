// Stand-in for the host API (fleet.rpc): the marker of remote APIs, typed by their metadata.
package fleet.rpc

interface RemoteApi<M>
