/*
 * Evaluates a webpack configuration file in a Node.js process and turns the printed resolve and
 * output sections into a WebPackConfig. loadConfig picks an interpreter, then run builds a command
 * line that evaluates a generated script with -e and executes it. loadConfig then cuts the JSON
 * that follows the marker line and parses it with a Gson that maps strings from interpreter paths
 * to local paths. Failures raise a warning through the shared notifier and yield an empty
 * StampedConfig stamped -1.
 */
package com.intellij.lang.javascript.buildTools.webpack

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessOutput
import com.intellij.javascript.nodejs.NodeCommandLineUtil
import com.intellij.javascript.nodejs.NodeJSSettingsManager
import com.intellij.javascript.nodejs.interpreter.NodeCommandLineConfigurator
import com.intellij.javascript.nodejs.interpreter.NodeInterpreterUtil
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreterManager
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.PathUtil
import com.intellij.webcore.util.JsonUtil
import java.io.File
import java.lang.reflect.Type
import kotlin.text.Charsets

class WebPackExecutor {
  /**
   * The script prints this line just before the JSON, so loadConfig can skip anything the config
   * itself writes to stdout.
   */
  private val MARKER = "!!!" + ApplicationNamesInfo.getInstance().fullProductName + " webpack loader!!!"
  internal val notifier = WebPackNotifier()
  val logger = Logger.getInstance("#com.intellij.lang.javascript.buildTools.webpack.WebPackExecutor")

  fun run(project: Project,
          interpreter: NodeJsInterpreter,
          path: String): ProcessOutput? {
    val commandLine = GeneralCommandLine()
    commandLine.withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.CONSOLE)
    // UTF-8 is used so the printed JSON is decoded with the charset Node writes.
    commandLine.withCharset(Charsets.UTF_8)
    val environment = commandLine.environment
    // Configs that read process.env see development, which matches the {development: true}
    // argument passed to function configs in the script.
    environment["NODE_ENV"] = "development"
    // Relative requires inside the config are resolved from the nearest package root found by
    // getWorkingDir.
    commandLine.workDirectory = File(getWorkingDir(project, path))
    commandLine.addParameter("-e")

    var loader = ""
    // Example: webpack.config.babel.js gets a babel register hook, trying @babel/register before
    // babel-register, and webpack.config.ts gets ts-node. Any other file gets no loader.
    if (path.contains(".babel.")) {
      loader = """try {
  require('@babel/register');
} catch (e) {
  require('babel-register');
}"""
    }
    else if (path.endsWith(".ts")) {
      loader = "require('ts-node/register');"
    }

    // In the script, array configs are merged: the first output and root win, alias objects are
    // combined with later keys winning, and extensions, modules and modulesDirectories are
    // concatenated. printConfig unwraps a default export and calls a function config with
    // {development: true}. It resolves a promise at most once, keeps only resolve and output
    // without resolve.plugins, prints the marker and JSON, then exits 0. The config path is
    // escaped and converted to the interpreter's view of it.
    commandLine.addParameter("""
      $loader
      function mergeConfigs(array){
        result = {};
        for (var i = 0; i < array.length; i++) {
          var obj = array[i];
          result.output = result.output || obj.output;
          if (!result.resolve) {
            result.resolve = obj.resolve;
          } else if (obj.resolve) {
            if (!result.resolve.alias) {
              result.resolve.alias = obj.resolve.alias;
            } else if (obj.resolve.alias) {
              result.resolve.alias = Object.assign(result.resolve.alias, obj.resolve.alias);
            }
            if (!result.resolve.extensions) {
              result.resolve.extensions = obj.resolve.extensions;
            } else if (obj.resolve.extensions) {
              result.resolve.extensions = result.resolve.extensions.concat(obj.resolve.extensions);
            }
            if (!result.resolve.modules) {
              result.resolve.modules = obj.resolve.modules;
            } else if (obj.resolve.modules) {
              result.resolve.modules = result.resolve.modules.concat(obj.resolve.modules);
            }
            if (!result.resolve.modulesDirectories) {
              result.resolve.modulesDirectories = obj.resolve.modulesDirectories;
            } else if (obj.resolve.modulesDirectories) {
              result.resolve.modulesDirectories = result.resolve.modulesDirectories.concat(obj.resolve.modulesDirectories);
            }
            result.resolve.root = result.resolve.root || obj.resolve.root;
          }
        }
        return result;
      }
      var config = require('${StringUtil.escapeStringCharacters(NodeInterpreterUtil.convertLocalPathToRemote(path, interpreter))}');
      function printConfig(config, resolvePromise) {
        if (config.default !== undefined) config = config.default;
        if (typeof(config) === 'function') config = config({development: true});
        if (resolvePromise && typeof Promise !== 'undefined') {
          config = Promise.resolve(config).then(function(value) {
            printConfig(value, false)
          })
          return;
        }
        if (Array.isArray(config)) {
          config = mergeConfigs(config);
        }
        config = {resolve: config.resolve, output: config.output}
        if (config.resolve) config.resolve.plugins = undefined;
        console.log("$MARKER")
        console.log(JSON.stringify(config, null, 1));
        process.exit(0);
      }
      printConfig(config, true)
      """.trimIndent())


    // The command line is adapted to the chosen interpreter before execution, so the same script
    // runs for local and remote interpreters.
    NodeCommandLineConfigurator.find(interpreter).configure(commandLine)
    // The timeout comes from a registry key and defaults to 10000 ms.
    return NodeCommandLineUtil.execute(commandLine, Registry.intValue("webpack.execution.timeout.ms", 10000).toLong())
  }

  /**
   * Walks up to the nearest package.json outside node_modules. For
   * /p/node_modules/x/webpack.config.js, /p/node_modules/x/package.json is skipped and the search
   * restarts from /p/node_modules. Without a match it falls back to the project base path, which
   * must be non-null.
   */
  private fun getWorkingDir(project: Project, path: String): String {
    val webpack = VirtualFileManager.getInstance().findFileByUrl(VfsUtil.pathToUrl(path))
    if (webpack != null) {
      var packageJson: VirtualFile? = PackageJsonUtil.findUpPackageJson(webpack)
      while (packageJson != null && packageJson.path.contains("node_modules")) {
        packageJson = PackageJsonUtil.findUpPackageJson(packageJson.parent.parent)
      }
      if (packageJson != null) {
        return packageJson.parent.path
      }
    }
    return project.basePath!!
  }

  /**
   * The project interpreter is used unless it is not local, in which case the most relevant
   * detected local interpreter replaces it if one exists. The result is returned only when
   * validate reports no problem; otherwise the result is null.
   */
  private fun getInterpreter(project: Project): NodeJsInterpreter? {
    val manager = NodeJsInterpreterManager.getInstance(project)
    var interpreter: NodeJsInterpreter? = manager.interpreter
    if (interpreter !is NodeJsLocalInterpreter) {
      val detected = NodeJsLocalInterpreterManager.getInstance().detectMostRelevant()
      if (detected != null) interpreter = detected
    }
    if (interpreter != null && interpreter.validate(project) == null) return interpreter
    else {
      return null
    }
  }

  /**
   * An empty path returns an empty config without running anything. The caller's timestamp is kept
   * only when parsing succeeds; every failure returns -1.
   */
  fun loadConfig(project: Project, configPath: String, timestamp: Long): StampedConfig {
    if (configPath.isEmpty())
      return StampedConfig(WebPackConfig(), -1, version)
    val interpreter = getInterpreter(project)

    when (interpreter) {
      null -> {
        val s = "Failed to load " + PathUtil.getFileName(configPath)
        // The warning carries an action that opens the Node.js interpreter settings.
        notifier.notify(project, s, MessageType.WARNING, configPath, object : AnAction("Set up Node.js interpreter") {
          override fun actionPerformed(e: AnActionEvent) {
            NodeJSSettingsManager.editSettingsAppropriately(project)
          }
        })
        return StampedConfig(WebPackConfig(), -1, version)
      }
      else -> {
        val output = run(project, interpreter, configPath)
        when {
          // A null output makes this comparison false and also skips the next branch, so it falls
          // through to the final return with no notification.
          output?.exitCode == 0 -> {
            val stdout = output.stdout
            val stdOut = stdout.trim()
            // Example: stdout "log\n<marker>\n{...}" gives the text after the marker, and the +1
            // skips its newline, so parsing starts at "{". Without a marker, the whole trimmed
            // stdout is parsed.
            val lastNewLine = stdOut.lastIndexOf(MARKER)
            val result = if (lastNewLine >= 0) {
              stdOut.substring(lastNewLine + MARKER.length + 1)
            }
            else {
              stdOut
            }
            try {
              val gson = createGson(interpreter)
              // The !! turns a null parse result into an exception that the catch below handles
              // like malformed JSON.
              val config = gson.fromJson<WebPackConfig>(result, WebPackConfig::class.java)!!
              return StampedConfig(config, timestamp, version)
            }
            catch (e: RuntimeException) {
              logger.debug(e.message + "\nstdout: " + output.stdout + "\nstderr: " + output.stderr, e)
              errorNotify(project, configPath, output.stderr)
            }
          }
          // A non-zero exit, including a timeout, is logged with both streams and reported to the
          // user.
          output != null -> {
            logger.warn("failed to evaluate webpack config. exit code: ${output.exitCode}${if (output.isTimeout) ", timed out" else ""}\nstdout: ${output.stdout}\nstderr: ${output.stderr}")
            errorNotify(project, configPath, output.stderr)
          }
        }
      }
    }
    return StampedConfig(WebPackConfig(), -1)
  }

  /**
   * The adapter applies to every string value in the config, not only paths, converting each
   * through the interpreter; a null JSON string stays null.
   */
  private fun createGson(interpreter: NodeJsInterpreter): Gson {
    val gson =
      GsonBuilder()
        .registerTypeAdapter(String::class.java,
                             JsonDeserializer<String?> { json: JsonElement, type: Type?, context: JsonDeserializationContext? ->
                               JsonUtil.getString(json)?.let { NodeInterpreterUtil.convertRemotePathToLocal(it, interpreter) }
                             })
        .create()
    return gson
  }

  /**
   * Returns the text after "Error:" on the first line that contains it. For example, "TypeError: x
   * is not a function" yields " x is not a function". Returns an empty string when no line
   * matches.
   */
  private fun extractErrorDetails(stdErr: String): String {
    val parts = stdErr.split('\n', '\r')
    for (part in parts) {
      val indexOfErrorMessage = part.indexOf("Error:")
      if (indexOfErrorMessage >= 0) {
        return part.substring(indexOfErrorMessage + "Error:".length)
      }
    }
    return ""
  }

  private fun errorNotify(project: Project, configPath: String, stdErr: String) {
    val errorDetails = extractErrorDetails(stdErr)
    // The file name is a link; the notifier's hyperlink listener opens the config file for any
    // link click. Error details are appended only when extractErrorDetails found some.
    val s: String = ("Can't analyse <a href='#'>" + PathUtil.getFileName(configPath) + "</a>: coding assistance will ignore module resolution rules in this file.\n"
      + "Possible reasons: this file is not a valid webpack configuration file or its format is not currently supported by the IDE." + (if (StringUtil.isEmpty(errorDetails))
      ""
    else
      "\nError details: $errorDetails"))
    notifier.notify(project, s, MessageType.WARNING, configPath)
  }

  companion object {
    const val version = 5
  }
}
