'use strict';

// Preloaded with "--require" into the Node.js process that runs Jest when its input is a pipe from the run's
// console rather than a terminal. Jest's watch mode listens to the keys it is given only where the input can be
// put into raw mode, as a terminal can; a pipe passes each key on as it comes anyway, so it gets a raw mode that
// changes nothing, and the keys typed in the console reach Jest.

if (!process.stdin.isTTY && typeof process.stdin.setRawMode !== 'function') {
  process.stdin.setRawMode = function () {
    return process.stdin;
  };
}
