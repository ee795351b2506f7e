/*
 * Per-project file listing: each project name comes with file entries that flag whether the file
 * is open and whether it is external.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands.response;

public class TypeScriptIDEGetProjectsInfoResponse {
  public IDEGetProjectsInfo[] body;

  public static class IDEGetProjectsInfo {
    public String projectName;
    public IDEGetProjectsFileInfo[] fileInfos;
  }

  public static class IDEGetProjectsFileInfo {
    public String fileName;
    public boolean isOpen;
    public boolean isExternal;
  }
}
