package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceInitialState;
import com.intellij.lang.javascript.service.protocol.LocalFilePath;

/**
 * The state the TypeScript service process starts with: where the TypeScript server is, how the projects are
 * configured, and the compiler options given in the settings.
 */
public class TypeScriptServiceInitialStateObject extends JSLanguageServiceInitialState {
  /**
   * Every field is null or false until the creator sets it; the arrays may be null.
   */
  public LocalFilePath serverFolderPath;
  public boolean isUseSingleInferredProject;
  public LocalFilePath defaultConfig;
  public LocalFilePath[] pluginProbeLocations;
  public boolean hasManualParams;
  public LocalFilePath[] commandLineArguments;
  public LocalFilePath projectPath;
  public LocalFilePath outPath;
  public LocalFilePath mainFilePath;
}
