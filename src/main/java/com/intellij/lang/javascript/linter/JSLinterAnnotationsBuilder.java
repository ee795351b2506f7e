/*
 * Turns one linter run's result into editor annotations for a PSI file. The constructor captures
 * the file, result, holder and fixes, and the chained setters adjust tab width, highlighting
 * granularity and the default file-level icon; they must be called before apply(), which reads
 * those fields. apply() handles the file-level error first: in batch mode it becomes an ordinary
 * annotation with its own fixes, otherwise an editor notification. It then builds one annotation
 * per error, with problem group and standard fixes, through createAnnotation, which uses
 * calculateAnnotationRange to turn a line and column into document offsets and drops suppressed or
 * out-of-range errors.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.daemon.impl.SeverityRegistrar;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.InspectionProfileEntry;
import com.intellij.codeInspection.InspectionSuppressor;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.annotation.ProblemGroup;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.javascript.linter.JSLinterWithInspectionExternalAnnotator.HighlightingGranularity;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Function;
import com.intellij.util.io.URLUtil;
import com.intellij.xml.util.XmlStringUtil;

import java.text.MessageFormat;
import java.util.List;
import java.util.regex.Matcher;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLinterAnnotationsBuilder {
  @NotNull private final PsiFile myFile;
  @NotNull private final JSLinterAnnotationResult myResult;
  @NotNull private final AnnotationHolder myHolder;
  @NotNull private final HighlightDisplayKey myKey;
  @NotNull private final UntypedJSLinterConfigurable myConfigurable;
  @NotNull private final String myPrefix;
  /**
   * A width of 1 or less makes calcErrorStartOffsetInDocument treat the column as a plain
   * character offset.
   */
  private int myTabSize = 1;
  /**
   * With the default none, an error becomes a one-character range at its offset, or at the line
   * end when it has no column.
   */
  @NotNull private HighlightingGranularity myHighlightingGranularity;

  @NotNull private final Class<? extends JSLinterInspection> myInspectionClass;
  @NotNull private final JSLinterStandardFixes myStandardFixes;
  @Nullable private Icon myDefaultFileLevelErrorIcon;

  public JSLinterAnnotationsBuilder(@NotNull PsiFile file,
                                    @NotNull JSLinterAnnotationResult annotationResult,
                                    @NotNull AnnotationHolder holder,
                                    @NotNull UntypedJSLinterConfigurable configurable,
                                    @NotNull String errorPrefix,
                                    @NotNull Class<? extends JSLinterInspection> inspectionClass,
                                    @NotNull JSLinterStandardFixes fixes) {
    myFile = file;
    myResult = annotationResult;
    myHolder = holder;
    // The key derived from the inspection class is used both for suppression checks and for
    // registering each error's fixes.
    myKey = JSLinterInspection.getHighlightDisplayKeyByClass(inspectionClass);
    myConfigurable = configurable;
    myPrefix = errorPrefix;
    myInspectionClass = inspectionClass;
    myStandardFixes = fixes;
    myHighlightingGranularity = HighlightingGranularity.none;
  }

  @NotNull
  public JSLinterAnnotationsBuilder setTabSize(int tabSize) {
    myTabSize = tabSize;
    return this;
  }

  public void apply() {
    Document document = PsiDocumentManager.getInstance(myFile.getProject()).getDocument(myFile);
    // Without a document nothing is annotated, and the file-level notification is neither set nor
    // cleared.
    if (document == null) return;

    final InspectionProjectProfileManager inspectionProjectProfileManager = InspectionProjectProfileManager.getInstance(myFile.getProject());
    final SeverityRegistrar severityRegistrar = inspectionProjectProfileManager.getSeverityRegistrar();
    final EditorColorsScheme colorsScheme = myResult.getColorsScheme();
    Function<HighlightSeverity, TextAttributes> severityTextAttributesProvider = severity -> {
      return JSLinterUtil.getTextAttributes(colorsScheme, severityRegistrar, severity);
    };
    // The errors pass through JSLinterUtil.limitErrorsAtTheSamePosition with a limit of 10 before
    // annotations are built.
    List<JSLinterError> limitedErrors = JSLinterUtil.limitErrorsAtTheSamePosition(myResult.getErrors(), 10);
    if (myHolder.isBatchMode()) {
      if (myResult.hasFileLevelInfo()) {
        JSLinterFileLevelAnnotation fileLevelError = myResult.getFileLevelError();
        final JSLinterError globalLinterError = new JSLinterError(1, 1, fileLevelError.getMessage(), null, fileLevelError.getSeverity());
        final Annotation annotation = createAnnotation(document, globalLinterError, severityTextAttributesProvider);
        if (annotation != null) {
          // These fixes come from the file-level error itself and are registered without the
          // inspection key, unlike the per-error fixes below.
          fileLevelError.getFixes()
            .createListForError(myResult.getConfigFile(), myConfigurable, globalLinterError)
            .forEach(error -> annotation.registerFix(error));
        }
      }
    }
    else {
      // Outside batch mode the file-level error goes to an editor notification instead of an
      // annotation.
      createFileLevelAnnotations();
    }
    for (JSLinterError linterError : limitedErrors) {
      Annotation annotation = createAnnotation(document, linterError, severityTextAttributesProvider);
      if (annotation == null) continue;

      Function<JSLinterErrorBase, ProblemGroup> getProblemGroup = myStandardFixes.getProblemGroup();
      // The problem-group function is optional; when it is absent or returns null, the annotation
      // keeps no group.
      ProblemGroup problemGroup = getProblemGroup != null ? getProblemGroup.fun(linterError) : null;
      if (problemGroup != null) {
        annotation.setProblemGroup(problemGroup);
      }
      List<IntentionAction> list = myStandardFixes.createListForError(myResult.getConfigFile(), myConfigurable, linterError);
      list.forEach(action -> annotation.registerFix(action, null, myKey));
    }
  }

  private void createFileLevelAnnotations() {
    JSLinterFileLevelAnnotation error = myResult.getFileLevelError();
    if (error != null) {
      // The prefix is applied to the result's own error object, not only to the copy below.
      error.prefix(myPrefix);
      if (error.getIcon() == null) {
        error.withIcon(myDefaultFileLevelErrorIcon);
      }

      // Settings and config-editing fixes are switched off, so the notification offers only the
      // fixes the error itself supplies.
      JSLinterStandardFixes fixes =
        new JSLinterStandardFixes().setShowEditSettings(false).setOtherFixes(error.getFixes().createList(myResult.getConfigFile(), myConfigurable)).setEditConfig(false);
      JSLinterFileLevelAnnotation copy = new JSLinterFileLevelAnnotation(error.getIcon(), error.getMessage(), error.getSeverity(), fixes);
      if (error.getShortMessage() != null) {
        copy.setShortMessage(error.getShortMessage());
      }
      JSLinterEditorNotifications.setNotification(myFile.getProject(), myInspectionClass, myFile.getVirtualFile(), copy);
    }
    else {
      // With no file-level error the notification for this file and inspection is cleared, so a
      // banner from an earlier run does not linger.
      JSLinterEditorNotifications.clearNotification(myFile.getProject(), myInspectionClass, myFile.getVirtualFile());
    }
  }

  @Nullable
  private Annotation createAnnotation(@NotNull Document document,
                                      @NotNull JSLinterError linterError,
                                      @NotNull Function<HighlightSeverity, TextAttributes> severityTextAttributesProvider) {
    int errorLine = linterError.getLine();
    int errorColumn = linterError.getColumn();
    // The line is a zero-based index checked against the document's line count; anything outside
    // gives no annotation.
    if (errorLine < 0 || errorLine >= document.getLineCount()) return null;
    TextRange range = calculateAnnotationRange(document, errorLine, errorColumn);
    if (range == null) return null;

    String escapedDescription = XmlStringUtil.escapeString(linterError.getDescription());
    // Only the first line of the escaped description goes into the short message, e.g. "Bad
    // indent\nexpected 2" gives "Bad indent"; the tooltip keeps it all.
    String firstLine = StringUtil.notNullize(ArrayUtil.getFirstElement(StringUtil.splitByLines(escapedDescription)));
    String message = myPrefix + firstLine;

    final String code = linterError.getCode();
    if (code != null) {
      // The linter's rule code is appended, e.g. "Missing semicolon (semi)".
      message += " (" + code + ")";
    }
    HighlightSeverity severity =
      JSLinterInspection.getSeverityForError(linterError.getLinterSeverity(), myFile, myInspectionClass);
    TextAttributes severityTextAttributes = severityTextAttributesProvider.fun(severity);
    Annotation annotation = JSLinterUtil.createAnnotation(myHolder, severity, severityTextAttributes, range, message);
    annotation.setTooltip(getTooltip(myPrefix, escapedDescription, linterError.getCode()));
    // Marks the annotation as after the line end when the range starts at the line's end offset,
    // as for a column of -1 without line granularity.
    annotation.setAfterEndOfLine(range.getStartOffset() == document.getLineEndOffset(errorLine));
    return annotation;
  }

  /**
   * The description arrives already XML-escaped, so links are inserted after escaping and their
   * markup stays intact.
   */
  private static String getTooltip(String prefix, String description, @Nullable String code) {

    StringBuilder tooltip = new StringBuilder();
    tooltip.append("<html>")
      .append(prefix);

    String html = addLinksForUrls(description);
    // A multi-line description goes in a pre block after a line break, which keeps its line breaks
    // and indentation in the tooltip.
    if (StringUtil.contains(description, "\n")) {
      tooltip.append("<br>").append("<pre>").append(html).append("</pre>");
    }
    else {
      tooltip.append(html);
    }

    if (code != null) {
      // The code follows the description directly, with no space before the parenthesis.
      tooltip.append("(").append(code).append(")");
    }

    tooltip.append("</html>");
    return tooltip.toString();
  }

  private TextRange calculateAnnotationRange(@NotNull Document document,
                                             int errorLine,
                                             int errorColumn) {
    final int endLineOffset = document.getLineEndOffset(errorLine);
    final int startLineOffset = document.getLineStartOffset(errorLine);

    int errorLineStartOffset;
    // A column of -1 means the linter gave no column; line granularity then starts at the line
    // start, other modes at its end.
    if (errorColumn == -1) {
      errorLineStartOffset = HighlightingGranularity.line == myHighlightingGranularity ? startLineOffset : endLineOffset;
    }
    else {
      errorLineStartOffset = calcErrorStartOffsetInDocument(document, startLineOffset, endLineOffset, errorColumn, myTabSize);
      // Clamps to the last character so an offset at the very end still hits an element and keeps
      // a one-character range within the text; in an empty document this gives -1.
      errorLineStartOffset = Math.min(errorLineStartOffset, document.getTextLength() - 1);
    }

    if (errorLineStartOffset == -1) {
      return null;
    }

    final PsiElement element = myFile.findElementAt(errorLineStartOffset);
    if (element != null && element.isValid()) {
      for (InspectionSuppressor suppressor : InspectionProfileEntry.getSuppressors(element)) {
        // Any suppressor that reports the inspection's ID as suppressed for this element drops the
        // error entirely.
        if (suppressor.isSuppressedFor(element, myKey.getID())) {
          return null; // highlighting is suppressed
        }
      }
    }

    if (HighlightingGranularity.line.equals(myHighlightingGranularity)) {
      return new TextRange(startLineOffset, endLineOffset);
    }
    if (HighlightingGranularity.element.equals(myHighlightingGranularity) && element != null && element.isValid()) {
      // For an injection host, or an element whose parent is one, the injected element at the
      // offset is sought only when the offset lies past the element's start; its range is mapped
      // back to host coordinates.
      if ((element instanceof PsiLanguageInjectionHost || element.getParent() instanceof PsiLanguageInjectionHost) &&
          errorLineStartOffset > element.getTextRange().getStartOffset()) {
        InjectedLanguageManager injectedLanguageManager = InjectedLanguageManager.getInstance(element.getProject());
        PsiElement injected = injectedLanguageManager.findInjectedElementAt(myFile, errorLineStartOffset);
        if (injected != null) {
          return injectedLanguageManager.injectedToHost(injected, injected.getTextRange());
        }
      }

      if (element instanceof PsiWhiteSpace) {
        // white space may span several lines; start the range no earlier than the error line, e.g. unexpected indent
        TextRange range = element.getTextRange();
        final int startOffset = Math.max(startLineOffset, range.getStartOffset());
        return new TextRange(startOffset, range.getEndOffset());
      }
      else {
        return element.getTextRange();
      }
    }
    else {
      // Reached for none granularity, or element granularity when no valid element was found at
      // the offset.
      return new TextRange(errorLineStartOffset, errorLineStartOffset + 1);
    }
  }

  /**
   * The result always lies between lineStartOffset and lineEndOffset.
   */
  private static int calcErrorStartOffsetInDocument(@NotNull Document document, int lineStartOffset, int lineEndOffset, int errorColumn, int tabSize) {
    if (tabSize <= 1) {
      if (errorColumn < 0) {
        return lineStartOffset;
      }
      // Plain mode clamps to the line end, e.g. line start 100, end 110, column 15 gives 110.
      if (lineStartOffset + errorColumn <= lineEndOffset) {
        return lineStartOffset + errorColumn;
      }
      else {
        return lineEndOffset;
      }
    }
    else {
      CharSequence docText = document.getCharsSequence();
      int offset = lineStartOffset;
      int col = 0;
      // Tabs count as tabSize visual columns, so with tabSize 4 and text "\tx", column 5 advances
      // past the tab (column 4) and the x (column 5), giving lineStartOffset + 2; a column inside
      // a tab lands just after it.
      while (offset < lineEndOffset && col < errorColumn) {
        col += docText.charAt(offset) == '\t' ? tabSize : 1;
        offset++;
      }
      return offset;
    }
  }

  public JSLinterAnnotationsBuilder setDefaultFileLevelErrorIcon(@Nullable Icon icon) {
    myDefaultFileLevelErrorIcon = icon;
    return this;
  }

  public JSLinterAnnotationsBuilder setHighlightingGranularity(@NotNull HighlightingGranularity highlightingGranularity) {
    myHighlightingGranularity = highlightingGranularity;
    return this;
  }
  
  private static String addLinksForUrls(@NotNull final String message) {
    // Text that cannot contain a URL is returned as is, skipping the regex scan.
    if (!URLUtil.canContainUrl(message)) {
      return message;
    }
    final StringBuilder sb = new StringBuilder();
    final Matcher m = URLUtil.URL_PATTERN.matcher(message);
    int prev = 0;
    String href;
    while (m.find()) {
      // Each match becomes an anchor whose href and visible text are both the matched URL; the
      // text between matches is copied unchanged.
      href = MessageFormat.format("<a href=\"{0}\">{0}</a>", m.group());
      sb.append(message, prev, m.start()).append(href);
      prev = m.end();
    }
    if (prev < message.length()) {
      sb.append(message, prev, message.length());
    }
    return sb.toString();
  }
}
