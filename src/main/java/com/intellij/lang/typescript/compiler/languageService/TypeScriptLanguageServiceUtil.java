package com.intellij.lang.typescript.compiler.languageService;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer;
import com.intellij.lang.javascript.service.protocol.LocalFilePath;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings.TypeScriptCompilerVersionType;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptFileLocationRequestArgs;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptResponseCommon;
import com.intellij.lang.typescript.compiler.ui.TypeScriptNodePackageWrapper;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.lang.typescript.compiler.languageService.TypeScriptServerServiceImpl.BODY_FIELD;

/**
 * What the TypeScript language service is used for in a project, where its server comes from, and how the
 * positions and answers of its protocol map to the editor.
 */
public final class TypeScriptLanguageServiceUtil {
  /**
   * Files the service compiles and reports errors for by themselves: TypeScript files.
   */
  public static final Condition<VirtualFile> ACCEPTABLE_TS_FILE =
    file -> file != null && TypeScriptCompilerSettings.acceptFileType(file.getFileType());

  /**
   * Files the service can be told about at all: valid files of the local file system, the server reads them
   * by their paths.
   */
  public static final Condition<VirtualFile> IS_VALID_FILE_FOR_SERVICE =
    file -> file != null && file.isValid() && !file.isDirectory() && file.isInLocalFileSystem();

  private static final String LIB_DIRECTORY = "lib";

  private TypeScriptLanguageServiceUtil() {
  }

  /**
   * A project the service may run for: an open one, not the template project of the new ones.
   */
  public static boolean checkProject(@NotNull Project project) {
    // The default project only holds the settings for new projects, so the service never runs for
    // it.
    return !project.isDefault() && !project.isDisposed();
  }

  public static boolean isServiceEnabled(@NotNull Project project) {
    // The project is checked before its settings are read.
    return checkProject(project) && TypeScriptCompilerSettings.getSettings(project).useService();
  }

  public static boolean useServiceCompletion(@NotNull Project project) {
    return isServiceEnabled(project) && TypeScriptCompilerSettings.getSettings(project).isUseServiceCompletion();
  }

  /**
   * The parameter info asks the service when it is on for parameter info and one of the services takes the file.
   */
  public static boolean useServiceParameterInfo(@NotNull Project project, @Nullable VirtualFile file) {
    // All the cheap checks run before the service of the file is looked up.
    if (file == null || !isServiceEnabled(project) || !TypeScriptCompilerSettings.getSettings(project).isUseServiceParameterInfo()) {
      return false;
    }
    return TypeScriptCompilerService.getServiceForFile(project, file) != null;
  }

  public static boolean shouldUseMainFile(@NotNull TypeScriptCompilerSettings settings) {
    return settings.useMainFile();
  }

  /**
   * The interpreter the service process runs with: the one chosen in the TypeScript settings, else the one of the
   * project; null when it cannot be used.
   */
  @Nullable
  public static NodeJsInterpreter getNodeInterpreter(@NotNull Project project) {
    if (project.isDisposed()) {
      return null;
    }
    String refName = TypeScriptCompilerSettings.getSettings(project).getNodeInterpreterRefName();
    // A blank or all-spaces name falls back to the project interpreter.
    NodeJsInterpreter interpreter = StringUtil.isEmptyOrSpaces(refName)
                                    ? NodeJsInterpreterManager.getInstance(project).getInterpreter()
                                    : NodeJsInterpreterRef.create(refName).resolve(project);
    // Null when the interpreter is missing or cannot be used.
    return JSLanguageServiceUtil.getInterpreterIfValid(interpreter);
  }

  /**
   * The directory with the server files (tsserver.js) of the typescript package the settings choose: the one
   * given in the settings, or the one the project depends on. Null when the bundled server is to be used.
   */
  @Nullable
  public static String getActualLibDirectory(@NotNull Project project, @NotNull TypeScriptCompilerSettings settings) {
    TypeScriptCompilerVersionType type = settings.getVersionType();
    // The bundled server needs no directory.
    if (type == TypeScriptCompilerVersionType.EMBEDDED) {
      return null;
    }
    String packageDirectory;
    if (type == TypeScriptCompilerVersionType.SERVICE_DIRECTORY) {
      packageDirectory = settings.getTypeScriptServiceDirectory();
    }
    else {
      NodePackage detected = TypeScriptNodePackageWrapper.createDescriptor(project, settings)
        .findFirstDirectDependencyPackage(project, getNodeInterpreter(project), null);
      // A package with an empty path counts as no package.
      packageDirectory = detected.isEmptyPath() ? null : detected.getSystemDependentPath();
    }
    if (StringUtil.isEmptyOrSpaces(packageDirectory)) {
      return null;
    }
    String defaultDirectory = settings.getDefaultTypeScriptServiceDirectory();
    // A package that is the default directory is served by the bundled server, so null is returned
    // here too.
    if (FileUtil.pathsEqual(packageDirectory, defaultDirectory)) {
      return null;
    }
    // Still null when neither the directory nor its "lib" subdirectory holds a server file.
    return findServerDirectory(packageDirectory);
  }

  @Nullable
  private static String findServerDirectory(@NotNull String directory) {
    File dir = new File(directory);
    // The directory itself is checked first, then its "lib", e.g. ".../typescript" gives
    // ".../typescript/lib".
    if (containsServerFile(dir)) {
      return dir.getPath();
    }
    File lib = new File(dir, LIB_DIRECTORY);
    if (containsServerFile(lib)) {
      return lib.getPath();
    }
    return null;
  }

  private static boolean containsServerFile(@NotNull File dir) {
    for (String name : TypeScriptCompilerSettings.TYPESCRIPT_SERVICE_FILES) {
      // Any one of the server file names is enough.
      if (new File(dir, name).isFile()) {
        return true;
      }
    }
    return false;
  }

  /**
   * The version the server reports, as shown next to the name of the service: "v3.1.6 " gives "3.1.6".
   */
  @NotNull
  public static String getNormalizedVersionString(@Nullable String version) {
    String result = StringUtil.notNullize(version).trim();
    // The "v" or "V" is removed only when a digit follows: "V2.0" gives "2.0", while "v" and
    // "version" stay as they are.
    if (result.length() > 1 && (result.charAt(0) == 'v' || result.charAt(0) == 'V') && Character.isDigit(result.charAt(1))) {
      result = result.substring(1);
    }
    return result;
  }

  /**
   * Sets the file and the place of the offset in the arguments: the protocol counts lines and offsets in a line
   * from one.
   */
  public static void fillFilePosition(@NotNull TypeScriptFileLocationRequestArgs args,
                                      @NotNull VirtualFile file,
                                      @NotNull Document document,
                                      int offset) {
    // The offset is clamped into [0, text length], so an out-of-range offset maps to the first or
    // last place instead of failing.
    int safeOffset = Math.max(0, Math.min(offset, document.getTextLength()));
    int line = document.getLineNumber(safeOffset);
    args.file = LocalFilePath.create(JSLanguageServiceUtil.normalizeNameAndPath(file));
    args.line = line + 1;
    args.offset = safeOffset - document.getLineStartOffset(line) + 1;
  }

  /**
   * The body of the answer read as the given class; null when the answer has none.
   */
  @Nullable
  public static <T> T deserialize(@NotNull Gson gson, @Nullable JSLanguageServiceAnswer answer, @NotNull Class<T> resultClass) {
    if (answer == null) {
      return null;
    }
    JsonElement body = answer.getElement().get(BODY_FIELD);
    if (body == null || body.isJsonNull()) {
      return null;
    }
    return gson.fromJson(body, resultClass);
  }

  /**
   * The element (or the range) of the file between two places the server gives, which count from one.
   */
  @Nullable
  public static JSLanguageServiceUtil.PsiElementInfo getPsiElementInfo(@Nullable PsiFile file,
                                                                       @NotNull Document document,
                                                                       @Nullable TypeScriptResponseCommon.Location start,
                                                                       @Nullable TypeScriptResponseCommon.Location end) {
    if (start == null) {
      return null;
    }
    // When there is no end, -1 is passed for both the end line and the end column.
    int endLine = end == null ? -1 : end.line - 1;
    int endColumn = end == null ? -1 : end.offset - 1;
    return JSLanguageServiceUtil.getElementInfo(file, document, start.line - 1, start.offset - 1, endLine, endColumn);
  }
}
