'use strict';

// The results processor that Jest before 20 is given with "--testResultsProcessor": once all test files have run,
// it prints the results of each as the reporter of later Jest versions does, and hands Jest its results back.

var reporter = require('./jest-intellij-reporter.js');

module.exports = function (results) {
  var rootDir = results.config ? results.config.rootDir : undefined;
  (results.testResults || []).forEach(function (testResult) {
    process.stdout.write(reporter.consoleOutput(testResult) + reporter.testFileMessages(rootDir, testResult));
  });
  return results;
};
