'use strict';

// The reporter that Jest (20 and later) is given with "--reporters": it prints the results of each test file,
// once Jest has them, as the service messages from which the test tree of the run is built, e.g.
//   ##teamcity[testSuiteStarted name='sum.test.js' locationHint='file:///app/sum.test.js']
//   ##teamcity[testSuiteStarted name='sum' locationHint='suite:///app/sum\.test\.js.sum']
//   ##teamcity[testStarted name='adds' locationHint='test:///app/sum\.test\.js.sum.adds']
//   ##teamcity[testFailed name='adds' message='expect(received).toBe(expected)|n...' details='    at Object.<anonymous> (/app/sum.test.js:4:15)']
//   ##teamcity[testFinished name='adds' duration='3']
//   ##teamcity[testSuiteFinished name='sum']
//   ##teamcity[testSuiteFinished name='sum.test.js']
// The location of a suite or a test is the path of its test file followed by the names of its describe blocks and
// its own name, joined with '.', where a '.' or '\' of a name is escaped with '\'. The test output that Jest
// collects from a test file is printed before its results.

var path = require('path');

function escapeValue(value) {
  return String(value).replace(/[|'\n\r\[\]\u0085\u2028\u2029]/g, function (c) {
    switch (c) {
      case '\n': return '|n';
      case '\r': return '|r';
      case '\u0085': return '|x';
      case '\u2028': return '|l';
      case '\u2029': return '|p';
      default: return '|' + c;
    }
  });
}

function message(name, attributes) {
  var text = '##teamcity[' + name;
  Object.keys(attributes).forEach(function (key) {
    text += ' ' + key + "='" + escapeValue(attributes[key]) + "'";
  });
  return text + ']\n';
}

function joinNames(names) {
  return names.map(function (name) { return name.replace(/[.\\]/g, '\\$&'); }).join('.');
}

function stripColors(text) {
  return text.replace(/\u001b\[[0-9;]*m/g, '');
}

/** Jest's failure text, split where its stack begins: the message above, the frames "    at ..." below. */
function splitFailure(failure) {
  var lines = stripColors(failure).split('\n');
  var stackStart = lines.findIndex(function (line) { return /^\s+at /.test(line); });
  if (stackStart < 0) return {message: lines.join('\n').trim(), details: ''};
  return {message: lines.slice(0, stackStart).join('\n').trim(), details: lines.slice(stackStart).join('\n')};
}

/**
 * The messages of one test file: a suite for the file, one for each describe block, one test for each test of Jest's
 * results (in the order in which they are written), and a failed test when the file could not be run.
 */
function testFileMessages(rootDir, testResult) {
  var filePath = testResult.testFilePath;
  var fileName = path.relative(rootDir || path.dirname(filePath), filePath).split(path.sep).join('/');
  var out = message('testSuiteStarted', {name: fileName, locationHint: 'file://' + filePath});
  var openSuites = [];
  (testResult.testResults || []).forEach(function (test) {
    var titles = test.ancestorTitles || [];
    var same = 0;
    while (same < openSuites.length && same < titles.length && openSuites[same] === titles[same]) same++;
    while (openSuites.length > same) {
      out += message('testSuiteFinished', {name: openSuites.pop()});
    }
    titles.slice(same).forEach(function (title) {
      openSuites.push(title);
      out += message('testSuiteStarted', {name: title, locationHint: 'suite://' + joinNames([filePath].concat(openSuites))});
    });
    out += testMessages(test.title, 'test://' + joinNames([filePath].concat(titles, [test.title])), test);
  });
  while (openSuites.length) {
    out += message('testSuiteFinished', {name: openSuites.pop()});
  }
  var execError = testResult.testExecError;
  if (execError || (testResult.failureMessage && !(testResult.testResults || []).length)) {
    var failure = splitFailure(testResult.failureMessage || execError.stack || execError.message || String(execError));
    out += testMessages('Test suite failed to run', 'file://' + filePath,
                        {status: 'failed', failureMessages: [failure.message + '\n' + failure.details]});
  }
  return out + message('testSuiteFinished', {name: fileName});
}

function testMessages(name, locationHint, test) {
  var out = message('testStarted', {name: name, locationHint: locationHint});
  if (test.status === 'failed') {
    var failure = splitFailure((test.failureMessages || []).join('\n'));
    out += message('testFailed', {name: name, message: failure.message, details: failure.details});
  }
  else if (test.status !== 'passed') {
    // pending, skipped, todo, disabled
    out += message('testIgnored', {name: name, message: test.status});
  }
  var finished = {name: name};
  if (typeof test.duration === 'number') finished.duration = test.duration;
  return out + message('testFinished', finished);
}

function consoleOutput(testResult) {
  return (testResult.console || []).map(function (entry) {
    return entry.message + '\n';
  }).join('');
}

function TestTreeReporter(globalConfig) {
  this._rootDir = globalConfig && globalConfig.rootDir;
}

TestTreeReporter.prototype.onTestResult = function (test, testResult) {
  process.stdout.write(consoleOutput(testResult) + testFileMessages(this._rootDir, testResult));
};

module.exports = TestTreeReporter;
module.exports.testFileMessages = testFileMessages;
module.exports.consoleOutput = consoleOutput;
