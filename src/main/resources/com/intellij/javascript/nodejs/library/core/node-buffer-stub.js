// The Buffer global of Node.js.

/**
 * A fixed-length sequence of bytes.
 * @constructor
 * @extends Uint8Array
 */
function Buffer() {}
/**
 * @param {*} value a string, array, buffer or array buffer
 * @param {string} [encoding]
 * @return {Buffer}
 */
Buffer.from = function (value, encoding) {};
/**
 * @param {number} size
 * @param {*} [fill]
 * @return {Buffer}
 */
Buffer.alloc = function (size, fill) {};
/**
 * @param {*} obj
 * @return {boolean}
 */
Buffer.isBuffer = function (obj) {};
/**
 * @param {Array<Buffer>} list
 * @param {number} [totalLength]
 * @return {Buffer}
 */
Buffer.concat = function (list, totalLength) {};
/**
 * @param {string} [encoding]
 * @param {number} [start]
 * @param {number} [end]
 * @return {string}
 */
Buffer.prototype.toString = function (encoding, start, end) {};
