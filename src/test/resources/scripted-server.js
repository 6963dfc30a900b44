// A language server for tests, run with node: it answers as its script says (after the script's
// `delays` in ms for the method, if any), sends the script's messages after `initialized` (and its
// `onOpen` ones when a document opens, with "$uri" standing for the document's URI), and writes
// every message it receives to the script's log file.
// Usage: node scripted-server.js <script.json>
const fs = require("fs");
const script = JSON.parse(fs.readFileSync(process.argv[2], "utf8"));
const starts = script.startsFile ? Number(fs.existsSync(script.startsFile) ? fs.readFileSync(script.startsFile, "utf8") : 0) + 1 : 1;
if (script.startsFile) fs.writeFileSync(script.startsFile, String(starts));

function send(message) {
  const body = Buffer.from(JSON.stringify(Object.assign({ jsonrpc: "2.0" }, message)), "utf8");
  process.stdout.write(`Content-Length: ${body.length}\r\n\r\n`);
  process.stdout.write(body);
}

function receive(message) {
  fs.appendFileSync(script.log, JSON.stringify(message) + "\n");
  if (message.method === "initialize") {
    send({ id: message.id, result: { capabilities: script.capabilities || {} } });
  } else if (message.method === "initialized") {
    (script.onInitialized || []).forEach(send);
    if (script.crashOnStarts && starts <= script.crashOnStarts) setTimeout(() => process.exit(3), script.crashAfterMs || 300);
  } else if (message.method === "textDocument/didOpen") {
    const uri = message.params.textDocument.uri;
    setTimeout(() => (script.onOpen || []).forEach((m) => send(JSON.parse(JSON.stringify(m).split("$uri").join(uri)))), 200);
  } else if (message.method === "exit") {
    process.exit(0);
  } else if (message.id !== undefined && message.method !== undefined) {
    const result = (script.responses || {})[message.method];
    const reply = () => send({ id: message.id, result: result === undefined ? null : result });
    if ((script.delays || {})[message.method]) setTimeout(reply, script.delays[message.method]); else reply();
  }
}

let buffer = Buffer.alloc(0);
process.stdin.on("data", (chunk) => {
  buffer = Buffer.concat([buffer, chunk]);
  for (;;) {
    const headerEnd = buffer.indexOf("\r\n\r\n");
    if (headerEnd < 0) return;
    const length = Number(/Content-Length: (\d+)/i.exec(buffer.slice(0, headerEnd).toString())[1]);
    if (buffer.length < headerEnd + 4 + length) return;
    receive(JSON.parse(buffer.slice(headerEnd + 4, headerEnd + 4 + length).toString("utf8")));
    buffer = buffer.slice(headerEnd + 4 + length);
  }
});
