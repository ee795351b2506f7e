/*
 * Plain data holder for one code action: a description plus, per file, a list of text edits. Each
 * edit carries start and end locations and the replacement text.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands.response;

import com.intellij.lang.javascript.service.protocol.LocalFilePath;

public class TypeScriptCodeActionInfo {
  public String description;
  public FileCodeEdits[] changes;

  public static class FileCodeEdits {
    public LocalFilePath fileName;
    public CodeEdit[] textChanges;
  }

  public static class CodeEdit {
    public TypeScriptResponseCommon.Location start;
    public TypeScriptResponseCommon.Location end;
    public String newText;

    @Override
    public String toString() {
      // Builds a multi-line text form. Start and end go through Location.toString, and a null
      // location prints as "null".
      return "{\n" +
             "start:" + start +
             ",\n end:" + end +
             ", newText=\"" + newText + '"' + "\n" +
             '}';
    }
  }
}
