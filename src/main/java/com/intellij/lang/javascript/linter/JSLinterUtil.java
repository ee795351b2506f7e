/*
 * Static helpers shared by JavaScript linter integrations. They locate the top-level package.json,
 * turn linter results into editor annotations with HTML tooltips and severity colors, and drop
 * repeated errors at one position. They also build small Swing pieces, check Node interpreter and
 * package paths, and post log-only notifications about imported code style settings. The class
 * keeps no state beyond a logger and one notification group, and it cannot be instantiated. Path
 * checks chain validateInterpreterAndPackage into validatePackagePath into
 * createLinterPackageError: the first two return null when nothing is wrong, otherwise an
 * annotation explaining what to set or install.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.codeInsight.daemon.impl.HighlightInfoType;
import com.intellij.codeInsight.daemon.impl.SeverityRegistrar;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.ide.util.PsiNavigationSupport;
import com.intellij.javascript.nodejs.NpmInstallQuickFix;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.interpreter.NodeInterpreterUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.lang.Language;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.ui.ColorUtil;
import com.intellij.ui.JBColor;
import com.intellij.util.ui.StartupUiUtil;
import com.intellij.util.ui.SwingHelper;
import com.intellij.util.ui.UIUtil;
import com.intellij.xml.util.XmlStringUtil;

import java.awt.Font;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JEditorPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLinterUtil {

  public static final Logger LOG = Logger.getInstance(JSLinterUtil.class);
  /**
   * A log-only group, so both code style report methods post to the event log without popping a
   * balloon.
   */
  public final static NotificationGroup NOTIFICATION_GROUP = NotificationGroup.logOnlyGroup("Linters");

  private JSLinterUtil() {
  }

  /**
   * Returns null when findDistinctConfigInContentRoots yields no package.json; otherwise the
   * parsed data for the file it found.
   */
  @Nullable
  public static PackageJsonData getTopLevelPackageJsonData(@NotNull Project project) {
    VirtualFile packageJsonFile =
      JSLinterConfigFileUtil.findDistinctConfigInContentRoots(project, Collections.singletonList("package.json"));
    return packageJsonFile != null ? PackageJsonData.getOrCreate(packageJsonFile) : null;
  }

  /**
   * Two paths: with forced attributes the annotation keeps the exact severity and colors and gets
   * no tooltip here. Without them only ERROR becomes an error annotation, and any other severity
   * becomes a warning annotation with an HTML tooltip. Both paths turn off update-on-typing, so
   * editing inside the range does not remove the mark before the next lint run.
   */
  @NotNull
  public static Annotation createAnnotation(@NotNull AnnotationHolder holder,
                                            @NotNull HighlightSeverity severity,
                                            @Nullable TextAttributes forcedTextAttributes,
                                            @NotNull TextRange highlightTextRange,
                                            @NotNull String messageText) {
    if (forcedTextAttributes != null) {
      Annotation annotation = holder.createAnnotation(severity, highlightTextRange, messageText);
      annotation.setEnforcedTextAttributes(forcedTextAttributes);
      annotation.setNeedsUpdateOnTyping(false);
      return annotation;
    }
    Annotation annotation;
    if (severity == HighlightSeverity.ERROR) {
      annotation = holder.createErrorAnnotation(highlightTextRange, messageText);
    } else {
      annotation = holder.createWarningAnnotation(highlightTextRange, messageText);
    }
    annotation.setNeedsUpdateOnTyping(false);
    setTooltipToAnnotation(annotation);
    return annotation;
  }

  /**
   * Escaping comes before the line-break conversion so that the inserted <br/> tags are not
   * escaped themselves; for example "a < b\r\nc" becomes "a &lt; b<br/>c" inside an html wrapper.
   * A null message leaves the tooltip null.
   */
  private static void setTooltipToAnnotation(@NotNull Annotation annotation) {
    String rawMessage = annotation.getMessage();
    String preparedMessage = XmlStringUtil.escapeString(rawMessage);
    preparedMessage = StringUtil.convertLineSeparators(preparedMessage, "\n").replace("\n", "<br/>");
    String tooltipText = rawMessage == null ? null : XmlStringUtil.wrapInHtml(preparedMessage);
    annotation.setTooltip(tooltipText);
  }

  /**
   * The registrar's attributes for the severity win; only when it has none are they read from the
   * color scheme, using the key of the severity's highlight info type.
   */
  @NotNull
  public static TextAttributes getTextAttributes(@Nullable final EditorColorsScheme editorColorsScheme,
                                                 @NotNull final SeverityRegistrar severityRegistrar,
                                                 @NotNull final HighlightSeverity severity) {
    TextAttributes textAttributes = severityRegistrar.getTextAttributesBySeverity(severity);
    if (textAttributes != null) {
      return textAttributes;
    }

    EditorColorsScheme colorsScheme = getColorsScheme(editorColorsScheme);
    HighlightInfoType.HighlightInfoTypeImpl highlightInfoType = severityRegistrar.getHighlightInfoTypeBySeverity(severity);
    TextAttributesKey textAttributesKey = highlightInfoType.getAttributesKey();

    return colorsScheme.getAttributes(textAttributesKey);
  }

  @NotNull
  private static EditorColorsScheme getColorsScheme(@Nullable EditorColorsScheme customScheme) {
    if (customScheme != null) {
      return customScheme;
    }

    return EditorColorsManager.getInstance().getGlobalScheme();
  }

  /**
   * Sorts the caller's list in place, then keeps at most maxErrorsPerElement distinct messages per
   * logical position. An error whose description equals the previous one at the same position is
   * skipped without counting. Because prev is only compared with its neighbour, repeats are caught
   * only when the sort puts them next to each other. Example with a limit of 2 and sorted messages
   * A, A, B, C at one spot: A is kept (count 1), the second A is skipped, B is kept (count 2), and
   * C is dropped (count 3).
   */
  @NotNull
  public static List<JSLinterError> limitErrorsAtTheSamePosition(@NotNull List<? extends JSLinterError> linterErrors, int maxErrorsPerElement) {
    Collections.sort(linterErrors, (o1, o2) -> o1.compareFully(o2));
    JSLinterError prev = null;
    List<JSLinterError> result = new ArrayList<>();
    int limit = 0;
    for (JSLinterError error : linterErrors) {
      if (prev != null && prev.compareLogicalPositionTo(error) == 0) {
        if (prev.getDescription().equals(error.getDescription())) continue;
        // Errors past the limit still become prev, so the count keeps growing until the position
        // changes.
        limit++;
      } else {
        limit = 1;
      }
      if (limit <= maxErrorsPerElement) {
        result.add(error);
      }
      prev = error;
    }

    return result;
  }

  /**
   * The chooser accepts a single file that is not a jar, and the chosen path replaces the whole
   * field text. Completion on typed paths uses the same descriptor.
   */
  @NotNull
  public static TextFieldWithBrowseButton createTextFieldWithBrowseButton(@NotNull Project project, @NotNull String chooserTitle) {
    TextFieldWithBrowseButton result = new TextFieldWithBrowseButton(new JTextField());
    FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor();
    final JTextField textField = (JTextField)result.getChildComponent();
    // Disabled text takes the label's disabled color so a disabled field looks like other disabled
    // labels.
    textField.setDisabledTextColor(UIUtil.getLabelDisabledForeground());
    result.addBrowseFolderListener(chooserTitle, null, project, descriptor, TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT);
    FileChooserFactory.getInstance().installFileCompletion(textField, descriptor, true, project);
    return result;
  }

  @NotNull
  public static JEditorPane createDefaultContent(@NotNull String htmlText) {
    return createHtmlViewer(htmlText, null);
  }

  /**
   * The body HTML is inserted as is, unescaped. The head gets a CSS font rule built from the font
   * and the label foreground, and the label font is used when none is given.
   */
  @NotNull
  public static JEditorPane createHtmlViewer(@NotNull String innerBodyHtml, @Nullable Font fontToUse) {
    if (fontToUse == null) {
      fontToUse = StartupUiUtil.getLabelFont();
    }

    JEditorPane viewer = SwingHelper.createHtmlViewer(true, fontToUse, null, null);

    String html = String.format(
      "<html><head>%s</head><body>%s</body></html>",
      UIUtil.getCssFontDeclaration(fontToUse, UIUtil.getLabelForeground(), null, null),
      innerBodyHtml
    );
    viewer.setText(html);
    return viewer;
  }

  /**
   * Falls back to 12 pixels when the look and feel supplies no radio icon.
   */
  private static int getRadioIconWidth() {
    Icon icon = UIManager.getIcon("RadioButton.icon");
    return icon != null ? icon.getIconWidth() : 12;
  }

  /**
   * Sums left inset, left margin, icon width and icon-text gap, which gives the x offset where the
   * button's text starts, so components placed under it can line up with that text.
   */
  public static int getMarginForRadioButton(@NotNull JRadioButton radioButton) {
    return radioButton.getInsets().left + radioButton.getMargin().left + getRadioIconWidth() + radioButton.getIconTextGap();
  }

  /**
   * Looks the language up by the ID "Vue", so it returns false when no such language is
   * registered.
   */
  public static boolean isVueFile(@NotNull PsiFile file) {
    Language vueLanguage = Language.findLanguageByID("Vue");
    return vueLanguage != null && vueLanguage.equals(file.getLanguage());
  }

  /**
   * True only if the PSI language is HTML and the file name also maps to the HTML file type; a
   * file parsed as HTML but named for another type gives false.
   */
  public static boolean isPureHtmlFile(@NotNull PsiFile file) {
    if (file.getLanguage() == HTMLLanguage.INSTANCE) {
      FileTypeRegistry fileTypeRegistry = FileTypeRegistry.getInstance();
      FileType fileType = fileTypeRegistry.getFileTypeByFileName(file.getName());
      return fileType == HtmlFileType.INSTANCE;
    } else {
      return false;
    }
  }

  /**
   * For a file strictly inside the base directory the result starts with the base directory's
   * name. For example, base "app" and file app/src/a.js give "app/src/a.js" with '/' as separator.
   * Files outside it, or a project without a base dir, give the presentable path with the home
   * prefix shortened.
   */
  @NotNull
  public static String getAbsoluteOrRelativePathToProjectRoot(@NotNull Project project, @NotNull VirtualFile file) {
    VirtualFile baseDir = project.getBaseDir();
    if (baseDir != null && VfsUtilCore.isAncestor(baseDir, file, true)) {
      String relativePath = VfsUtilCore.getRelativePath(file, baseDir, File.separatorChar);
      if (StringUtil.isEmpty(relativePath)) {
        return baseDir.getName();
      }
      return baseDir.getName() + File.separatorChar + relativePath;
    }
    return FileUtil.getLocationRelativeToUserHome(file.getPresentableUrl());
  }

  /**
   * Builds an action only when stderr holds a line break; empty or single-line stderr yields null.
   * The path is computed in a read action, and a disposed project falls back to the full
   * presentable URL instead of the project-relative form.
   */
  @Nullable
  public static IntentionAction createDetailsAction(@NotNull Project project, @NotNull VirtualFile fileToLint,
                                                    @Nullable GeneralCommandLine commandLine, @NotNull ProcessOutput processOutput,
                                                    @Nullable Icon icon) {
    if (!StringUtil.containsLineBreak(processOutput.getStderr())) {
      return null;
    }

    String filePath = ReadAction.compute(() -> {
      if (project.isDisposed()) {
        return fileToLint.getPresentableUrl();
      } else {
        return JSLinterUtil.getAbsoluteOrRelativePathToProjectRoot(project, fileToLint);
      }
    });
    return new JsqtViewProcessOutputAction("Failed to lint " + filePath, icon, commandLine, null, processOutput);
  }

  /**
   * Returns the local file only if it is valid and its directory flag matches isDirectory;
   * otherwise throws ExecutionException with errorMessageKey placed in the text as is.
   */
  @NotNull
  public static VirtualFile checkPath(@NotNull String path, boolean isDirectory, @NotNull String errorMessageKey)
    throws ExecutionException {
    VirtualFile result = createVirtualFileOrNull(path, isDirectory);
    if (result == null) {
      throw new ExecutionException("Please specify correct path to " + errorMessageKey);
    }
    return result;
  }

  @Nullable
  private static VirtualFile createVirtualFileOrNull(@NotNull String path, boolean isDirectory) {
    final VirtualFile file = JSLinterConfigFileUtil.findLocalFileByPath(path);
    // A directory given where a file is expected, or the reverse, counts as missing.
    if (file != null && file.isValid() && isDirectory == file.isDirectory()) {
      return file;
    }
    return null;
  }

  /**
   * The interpreter is checked first and its error, decapitalized, is returned at once. Only a
   * usable interpreter leads on to the package check, where a null package becomes a null path and
   * thus a "specify path" error.
   */
  @Nullable
  public static JSLinterFileLevelAnnotation validateInterpreterAndPackage(@NotNull Project project,
                                                                          @Nullable NodeJsInterpreter interpreter,
                                                                          @Nullable NodePackage nodePackage,
                                                                          @NotNull String nodePackageName,
                                                                          @Nullable VirtualFile virtualFile) {
    String errorMessage = NodeInterpreterUtil.validateAndGetErrorMessage(interpreter);
    if (errorMessage != null) {
      return new JSLinterFileLevelAnnotation(StringUtil.decapitalize(errorMessage));
    }

    String packagePath = nodePackage != null ? nodePackage.getSystemDependentPath() : null;
    return validatePackagePath(project, nodePackageName, packagePath, virtualFile);
  }

  @Nullable
  public static JSLinterFileLevelAnnotation validatePackagePath(@NotNull Project project, @NotNull String nodePackageName,
                                                                @Nullable String packagePath_, @Nullable VirtualFile virtualFile) {
    // A null path becomes an empty string so that File can be built. Only an existing directory
    // passes, which returns null.
    String packagePath = StringUtil.notNullize(packagePath_);
    File packageDir = new File(packagePath);
    return packageDir.exists() && packageDir.isDirectory() ?
           null :
           createLinterPackageError(project, packagePath, nodePackageName, virtualFile);
  }

  /**
   * Never returns null and picks one of three messages. A blank path asks for a path. A package
   * dir whose parent is node_modules and that lies strictly inside the project base path asks for
   * installation, with ERROR severity. Example: base /p and /p/node_modules/eslint give the
   * install message, while /opt/node_modules/eslint gives "specify correctly".
   */
  public static JSLinterFileLevelAnnotation createLinterPackageError(@NotNull Project project, @NotNull String packagePath,
                                                                     @NonNls @NotNull String nodePackageName,
                                                                     @Nullable VirtualFile virtualFile) {
    if (StringUtil.isEmptyOrSpaces(packagePath)) {
      LOG.debug(String.format("Path to package %s is empty", nodePackageName));
      return new JSLinterFileLevelAnnotation(String.format("Please specify path to '%s' package", nodePackageName));
    }
    File packageDir = new File(packagePath);
    if (packageDir.getParentFile() != null && "node_modules".equals(packageDir.getParentFile().getName())) {
      String projectDir = project.getBasePath();
      if (projectDir != null && FileUtil.isAncestor(new File(projectDir), packageDir, true)) {
        LOG.debug(String.format("Package %s is not installed in path %s", nodePackageName, packagePath));
        String fixMessage = String.format("Please install '%s' package", nodePackageName);
        JSLinterFileLevelAnnotation fileLevelAnnotation =
          new JSLinterFileLevelAnnotation(null, fixMessage, HighlightSeverity.ERROR, new JSLinterStandardFixes());
        // The npm install fix is added only when a package.json is found by searching upward from
        // the linted file.
        VirtualFile pJson = virtualFile != null ? PackageJsonUtil.findUpPackageJson(virtualFile) : null;
        if (pJson != null) {
          fileLevelAnnotation.getFixes().setOtherFixes(Collections.singletonList(new NpmInstallQuickFix(project, pJson)));
        }
        return fileLevelAnnotation;
      }
    }
    LOG.debug(String.format("Path to package %s is invalid: %s", nodePackageName, packagePath));
    String presentablePath = String.format("Please specify path to '%s' package correctly", nodePackageName);
    return new JSLinterFileLevelAnnotation(presentablePath);
  }

  /**
   * Returns the document of the top-level host file: for a fragment injected into another file,
   * the original file is mapped to its host, not to the injected fragment. An invalid element or
   * containing file gives null.
   */
  @Nullable
  public static Document getDocumentForElement(@NotNull PsiElement psiElement) {
    if (!psiElement.isValid()) {
      return null;
    }
    PsiFile psiFile = psiElement.getContainingFile();
    if (psiFile != null && psiFile.isValid()) {
      psiFile = InjectedLanguageManager.getInstance(psiFile.getProject()).getTopLevelFile(psiFile.getOriginalFile());
      return PsiDocumentManager.getInstance(psiFile.getProject()).getDocument(psiFile);
    }
    return null;
  }

  public static void reportCodeStyleSettingsAlreadyImported(@NotNull Project project, String linterName) {
    Notification notification = NOTIFICATION_GROUP.createNotification(
      JSBundle.message("javascript.linter.import.nothing.to.import", linterName),
      NotificationType.INFORMATION);
    notification.notify(project);
  }

  /**
   * Appends the applied rules joined by ", " on a second line, with "rule was" for exactly one
   * rule and "rules were" for more; an empty collection leaves only the first line.
   */
  public static void reportCodeStyleSettingsImported(@NotNull Project project,
                                                     @NotNull String linterName,
                                                     @NotNull VirtualFile file,
                                                     @NotNull Collection<String> rules,
                                                     @Nullable Runnable resetAction) {
    String message = JSBundle.message("javascript.linter.import.notification", linterName, file.getName());
    if (!rules.isEmpty()) {
      String rulesText = StringUtil.join(rules, ", ");
      message += "\n" + JSBundle.message("javascript.linter.import.notification.rules.applied",
        rules.size() == 1 ? "rule was" : "rules were",
        rulesText);
    }
    reportCodeStyleSettingsImported(project, message, file, resetAction);
  }

  /**
   * Actions are attached before notify so they show with the message. "Edit" opens the file at
   * offset 0 and does nothing if the file is invalid or the project disposed. "Reset" runs
   * resetAction and then posts a second notification confirming the restore.
   */
  public static void reportCodeStyleSettingsImported(@NotNull Project project,
                                                     @NotNull String message,
                                                     @Nullable VirtualFile file,
                                                     @Nullable Runnable resetAction) {
    Notification notification = NOTIFICATION_GROUP.createNotification(message, NotificationType.INFORMATION);
    if (file != null) {
      notification.addAction(new NotificationAction(String.format("Edit '%s'", file.getName())) {
        @Override
        public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
          if (!file.isValid()) return;
          if (project.isDisposed()) return;

          PsiNavigationSupport.getInstance().createNavigatable(project, file, 0).navigate(true);
        }
      });
    }
    if (resetAction != null) {
      notification.addAction(new NotificationAction(JSBundle.message("javascript.linter.import.notification.reset")) {
        @Override
        public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
          if (project.isDisposed()) return;
          resetAction.run();
          JSLinterUtil.NOTIFICATION_GROUP.createNotification(
            JSBundle.message("javascript.linter.import.notification.restored"),
            NotificationType.INFORMATION
          )
            .notify(project);
        }
      });
    }
    notification.notify(project);
  }

  /**
   * Wraps errorText, unescaped, in a font tag colored with the hex of JBColor.RED, inside html
   * tags.
   */
  @NotNull
  public static String getRedErrorTextHtml(String errorText) {
    return XmlStringUtil.wrapInHtml("<font color='#" + ColorUtil.toHex(JBColor.RED) + "'>" + errorText + "</font>");
  }
}
