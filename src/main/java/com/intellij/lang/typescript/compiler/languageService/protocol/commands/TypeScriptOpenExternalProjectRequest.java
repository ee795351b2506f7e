/*
 * Builds an "openExternalProject" request for one tsconfig path. The constructor fills Args with
 * that path twice: as the project name and as the only root file. It sends an empty options map.
 * Args and ExternalFile are the shapes that go to the server.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import com.intellij.lang.javascript.service.protocol.LocalFilePath;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Opens the project of a tsconfig file with a name the server doesn't look for by itself.
 */
public class TypeScriptOpenExternalProjectRequest extends TypeScriptCommandWithArguments<TypeScriptOpenExternalProjectRequest.Args> {
  public TypeScriptOpenExternalProjectRequest(@NotNull String configPath) {
    super("openExternalProject", new Args());
    arguments.projectFileName = LocalFilePath.create(configPath);
    // The root file list holds just the config path, and singletonList makes it a fixed
    // one-element list that cannot be added to later.
    arguments.rootFiles = Collections.singletonList(new ExternalFile(configPath));
  }

  public static class Args implements JSLanguageServiceObject {
    public LocalFilePath projectFileName;
    public List<ExternalFile> rootFiles;
    public Map<String, Object> options = Collections.emptyMap();
  }

  public static class ExternalFile {
    public final LocalFilePath fileName;

    ExternalFile(@NotNull String path) {
      fileName = LocalFilePath.create(path);
    }
  }
}
