// The timer globals of Node.js.

/**
 * @param {Function} callback
 * @param {number} [delay]
 * @param {...*} args
 * @return {Object}
 */
function setTimeout(callback, delay, args) {}
/** @param {Object} timeout */
function clearTimeout(timeout) {}
/**
 * @param {Function} callback
 * @param {number} [delay]
 * @param {...*} args
 * @return {Object}
 */
function setInterval(callback, delay, args) {}
/** @param {Object} timeout */
function clearInterval(timeout) {}
/**
 * @param {Function} callback
 * @param {...*} args
 * @return {Object}
 */
function setImmediate(callback, args) {}
/** @param {Object} immediate */
function clearImmediate(immediate) {}
