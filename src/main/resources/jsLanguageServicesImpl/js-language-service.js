'use strict';
// The start point of the language service processes of the plug-in. The IDE runs it in the project's folder as
//   node js-language-service.js -id=<session id> -debug-name=<service name>
// and talks to it through stdin and stdout, one JSON object a line:
// - the script prints "<session id> ready" first;
// - the first line it reads is the initial state of the service: the script loads the plug-in named there
//   (pluginName, pluginPath) and prints {"success": true, "message": {"version": ...}}, or
//   {"success": false, "error": ..., "stack": ...} when the plug-in cannot start;
// - every line after that is a request {"seq": ..., "command": ..., "arguments": ...}: the plug-in answers it, and
//   the answer is printed as one line that names the request by its seq. What the plug-in prints by itself (its
//   events) goes out as it comes.
const readline = require('readline');

const sessionId = argument('-id=');
let plugin = null;

function argument(prefix) {
  const arg = process.argv.find(value => value.startsWith(prefix));
  return arg === undefined ? '' : arg.substring(prefix.length);
}

function write(message) {
  process.stdout.write(JSON.stringify(message) + '\n');
}

function start(state) {
  try {
    plugin = require(state.pluginPath).create(state, write);
    write({success: true, message: {version: plugin.version}});
  }
  catch (e) {
    write({success: false, error: 'Cannot start the ' + state.pluginName + ' service: ' + e.message, stack: e.stack});
  }
}

// The plug-in gives the answer (success, body, message), or nothing for a request that is not answered.
function answer(request) {
  let response;
  try {
    response = plugin.onMessage(request);
  }
  catch (e) {
    response = {success: false, message: e.message + '\n' + e.stack};
  }
  if (response) {
    write(Object.assign({seq: request.seq, request_seq: request.seq, type: 'response', command: request.command}, response));
  }
}

const input = readline.createInterface({input: process.stdin});
input.on('line', line => {
  if (line.trim() === '') return;
  const message = JSON.parse(line);
  if (plugin === null) {
    start(message);
  }
  else {
    answer(message);
  }
});
input.on('close', () => process.exit(0));

process.stdout.write(sessionId + ' ready\n');
