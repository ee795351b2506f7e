// Globals that every Node.js module sees.

/** @type {string} the absolute path of the current module file */
var __filename;
/** @type {string} the directory of the current module file */
var __dirname;
/** @type {Object} the current module */
var module = {exports: {}, id: "", filename: "", loaded: false, children: [], paths: []};
/** @type {Object} shortcut to module.exports */
var exports = module.exports;

/**
 * Loads a module by name or path.
 * @param {string} id
 * @return {*}
 */
function require(id) {}
/**
 * @param {string} request
 * @return {string} the resolved file name
 */
require.resolve = function (request) {};
/** @type {Object} loaded modules by file name */
require.cache = {};

/** @type {Object} the global namespace object */
var global;
/** @type {Object} the current process */
var process;
