'use strict';
// The TypeScript service of the plug-in, loaded by js-language-service.js: a session of the TypeScript server of the
// typescript package whose lib folder the initial state names (serverFolderPath). The session answers the requests
// of the server protocol that the IDE sends (open, change, close, reload, reloadProjects, semanticDiagnosticsSync
// and the other diagnostics, geterrForProject, completions, completionEntryDetails, quickinfo, getCodeFixes,
// getSupportedCodeFixes, openExternalProject, ...) and sends its events (configFileDiag, semanticDiag,
// requestCompleted, ...). The requests that only the IDE sends are answered here:
// - ideCompile compiles a file, or the project of a tsconfig file, and writes the output files;
// - ideGetProjectsInfo lists the projects of the session with their files.
const fs = require('fs');
const path = require('path');

exports.create = function (state, emit) {
  const ts = require(path.join(state.serverFolderPath, 'tsserverlibrary.js'));

  const logger = {
    close() {},
    hasLevel: () => false,
    loggingEnabled: () => false,
    perftrc() {},
    info() {},
    startGroup() {},
    endGroup() {},
    msg(text, type) {
      if (type === ts.server.Msg.Err) process.stderr.write(text + '\n');
    },
    getLogFileName: () => undefined
  };

  // The answers to the requests are printed by the start point; what the session sends by itself (its events, the
  // answer to a request it doesn't know) goes out here.
  class IdeSession extends ts.server.Session {
    send(message) {
      emit(message);
    }
  }

  const session = new IdeSession({
    host: Object.assign({}, ts.sys, {setTimeout, clearTimeout, setImmediate, clearImmediate}),
    cancellationToken: ts.server.nullCancellationToken,
    useSingleInferredProject: state.isUseSingleInferredProject,
    useInferredProjectPerProjectRoot: false,
    typingsInstaller: ts.server.nullTypingsInstaller,
    byteLength: Buffer.byteLength,
    hrtime: process.hrtime,
    logger: logger,
    canUseEvents: true,
    pluginProbeLocations: state.pluginProbeLocations || []
  });
  const projectService = session.projectService;
  // the compiler options of the settings, for the files without a tsconfig file
  if (state.commandLineArguments) {
    projectService.setCompilerOptionsForInferredProjects(ts.parseCommandLine(state.commandLineArguments).options);
  }

  // Compiles the file, or without one the project of the tsconfig file, and writes the output files; a file of a
  // project without compileOnSave only when forced. The answer gives the files written (generatedFiles), the files
  // compiled (processedFiles) and, when asked, their errors by file (infos).
  session.addProtocolHandler('ideCompile', request => {
    const args = request.arguments;
    const file = args.file && ts.server.toNormalizedPath(args.file);
    const config = args.projectFileName && ts.server.toNormalizedPath(args.projectFileName);
    return inProject(file, config, project => {
      const program = project.getLanguageService().getProgram();
      const sourceFile = file && program.getSourceFile(file);
      const generatedFiles = [];
      let diagnostics = ts.getPreEmitDiagnostics(program, sourceFile);
      if (args.force || project.compileOnSaveEnabled) {
        const result = program.emit(sourceFile, (name, text, writeByteOrderMark) => {
          fs.mkdirSync(path.dirname(name), {recursive: true});
          ts.sys.writeFile(name, text, writeByteOrderMark);
          generatedFiles.push(name);
        });
        diagnostics = diagnostics.concat(result.diagnostics);
      }
      const body = {generatedFiles: generatedFiles, processedFiles: file ? [file] : program.getRootFileNames()};
      if (args.includeErrors) {
        body.infos = errorsByFile(diagnostics, file || config);
      }
      return {response: body, responseRequired: true};
    });
  });

  session.addProtocolHandler('ideGetProjectsInfo', () => {
    const projects = [];
    projectService.externalProjects.forEach(project => projects.push(project));
    projectService.configuredProjects.forEach(project => projects.push(project));
    projectService.inferredProjects.forEach(project => projects.push(project));
    const body = projects.map(project => ({
      projectName: project.getProjectName(),
      fileInfos: project.getFileNames().map(fileName => {
        const info = project.getScriptInfoForNormalizedPath(fileName);
        return {
          fileName: fileName,
          isOpen: info !== undefined && info.isScriptOpen(),
          isExternal: !fileName.startsWith(project.getCurrentDirectory())
        };
      })
    }));
    return {response: body, responseRequired: true};
  });

  // Runs the action with the project of the file, else of the tsconfig file. A file that no project has is opened,
  // and a tsconfig file whose project is not there is opened as an external project, for the time of the action.
  function inProject(file, config, action) {
    if (file) {
      const openHere = projectService.getDefaultProjectForFile(file, false) === undefined;
      if (openHere) projectService.openClientFile(file);
      try {
        return action(projectService.getDefaultProjectForFile(file, true));
      }
      finally {
        if (openHere) projectService.closeClientFile(file);
      }
    }
    const openHere = projectService.findProject(config) === undefined;
    if (openHere) projectService.openExternalProject({projectFileName: config, rootFiles: [{fileName: config}], options: {}});
    try {
      return action(projectService.findProject(config));
    }
    finally {
      if (openHere) projectService.closeExternalProject(config);
    }
  }

  // The diagnostics in the form of the server protocol (places count from one), by file; the ones of no file
  // (of the options) go to the given file.
  function errorsByFile(diagnostics, otherFile) {
    const byFile = new Map();
    for (const diagnostic of diagnostics) {
      const file = diagnostic.file ? diagnostic.file.fileName : otherFile;
      if (!byFile.has(file)) byFile.set(file, []);
      byFile.get(file).push({
        start: diagnostic.file && location(diagnostic.file, diagnostic.start),
        end: diagnostic.file && location(diagnostic.file, diagnostic.start + diagnostic.length),
        text: ts.flattenDiagnosticMessageText(diagnostic.messageText, '\n'),
        code: diagnostic.code,
        category: ts.diagnosticCategoryName(diagnostic),
        source: diagnostic.source
      });
    }
    return Array.from(byFile, ([file, fileDiagnostics]) => ({file: file, diagnostics: fileDiagnostics}));
  }

  function location(sourceFile, position) {
    const place = sourceFile.getLineAndCharacterOfPosition(position);
    return {line: place.line + 1, offset: place.character + 1};
  }

  return {
    version: ts.version,
    // The answer to the request as the server gives it, nothing for a request the server doesn't answer.
    onMessage(request) {
      const result = session.executeCommand(request);
      if (result.response) {
        return {success: true, body: result.response};
      }
      if (result.responseRequired) {
        return {success: false, message: 'No content available.'};
      }
      return undefined;
    }
  };
};
