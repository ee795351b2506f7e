// The console global of Node.js.

var console = {
  /** @param {...*} data */
  log: function (data) {},
  /** @param {...*} data */
  info: function (data) {},
  /** @param {...*} data */
  warn: function (data) {},
  /** @param {...*} data */
  error: function (data) {},
  /** @param {...*} data */
  debug: function (data) {},
  /** @param {*} obj */
  dir: function (obj) {},
  /** @param {string} [label] */
  time: function (label) {},
  /** @param {string} [label] */
  timeEnd: function (label) {},
  /** @param {...*} data */
  trace: function (data) {}
};
