'use strict';

// Loaded with "--tasks" next to the Gruntfile and run by its name, the task below prints on one line, as JSON,
// the tasks that the Gruntfile and the plug-ins it loads have registered:
//   {"aliasTasks": [{"name", "info", "filePath", "dependencies": ["clean", "concat:dist"]}],
//    "coreTasks": [{"name", "info", "filePath", "multi", "targets": ["dist"]}]}
// An alias task runs no code of its own but queues the tasks it names, which are learnt by calling it while
// grunt.task.parseArgs stops it there; a task that is not an alias is stopped before its code runs, when grunt
// writes the header that a task that is not an alias gets in the normal log.

var FETCHER_TASK_NAME = '_intellij_grunt_tasks_fetcher';

module.exports = function (grunt) {
  grunt.registerTask(FETCHER_TASK_NAME, 'Prints the tasks of the Gruntfile as JSON.', function () {
    var aliasTasks = [];
    var coreTasks = [];
    Object.keys(grunt.task._tasks).forEach(function (name) {
      if (name === FETCHER_TASK_NAME) return;
      var task = grunt.task._tasks[name];
      var filePath = task.meta ? task.meta.filepath : null;
      var dependencies = task.multi ? null : aliasDependencies(grunt, task);
      if (dependencies) {
        aliasTasks.push({name: name, info: task.info, filePath: filePath, dependencies: dependencies});
      }
      else {
        coreTasks.push({name: name, info: task.info, filePath: filePath, multi: !!task.multi, targets: task.multi ? targets(grunt, name) : []});
      }
    });
    process.stdout.write(JSON.stringify({aliasTasks: aliasTasks, coreTasks: coreTasks}) + '\n');
  });
};

/** The tasks that an alias task queues, or null for a task that is not an alias. */
function aliasDependencies(grunt, task) {
  var stop = {};
  var queued = null;
  var logHeader = grunt.log.header;
  var verboseHeader = grunt.verbose.header;
  var parseArgs = grunt.task.parseArgs;
  grunt.log.header = function () {
    throw stop;
  };
  grunt.verbose.header = function () {
    return grunt.verbose;
  };
  grunt.task.parseArgs = function (args) {
    queued = parseArgs.call(grunt.task, args).map(String);
    throw stop;
  };
  try {
    task.fn.call({name: task.name, nameArgs: task.name, args: [], flags: {}});
  }
  catch (e) {
    if (e !== stop) throw e;
  }
  finally {
    grunt.log.header = logHeader;
    grunt.verbose.header = verboseHeader;
    grunt.task.parseArgs = parseArgs;
  }
  return queued;
}

/** The targets of a multi task: the keys of its configuration but "options" and those starting with "_", as grunt runs them. */
function targets(grunt, name) {
  return Object.keys(grunt.config.getRaw(name) || {}).filter(function (target) {
    return !/^_|^options$/.test(target);
  });
}
