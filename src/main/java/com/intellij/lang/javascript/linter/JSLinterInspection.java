/*
 * Ties a linter to the inspection profile. In the editor the inspection reports nothing and leaves
 * highlighting to the external annotator, while in a batch run the visitor calls that annotator's
 * collectInformation and doAnnotate for each file and turns the result into problems. The static
 * helpers find the profile key of an inspection class, then use it to choose the severity of each
 * linter error and to read or change whether the tool is enabled in the current profile.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.InspectionProfileEntry;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.List;

/**
 * The inspection of a linter: enabling it enables the linter (whose external annotator highlights the files in
 * the editor), and running it as an inspection runs the linter on the files inspected.
 */
public abstract class JSLinterInspection extends LocalInspectionTool {
  /**
   * Whether a problem gets the severity the linter reports, rather than the severity of the inspection.
   */
  public boolean useSeverityFromConfigFile = true;

  /**
   * The annotator used for batch runs; its type arguments are recovered by an unchecked cast in
   * runBatch.
   */
  @NotNull
  protected abstract JSLinterWithInspectionExternalAnnotator<?, ?> getExternalAnnotatorForBatchInspection();

  /**
   * @return the path to the settings page of the linter in the settings dialog
   */
  @NotNull
  protected List<String> getSettingsPath() {
    // The last element is the display name of this inspection.
    return Arrays.asList("Languages & Frameworks", "JavaScript", "Code Quality Tools", getDisplayName());
  }

  @Override
  public JComponent createOptionsPanel() {
    JCheckBox checkBox = new JCheckBox("Use the severity reported by the linter", useSeverityFromConfigFile);
    // getSeverityForError reads this field from the tool instance held by the profile.
    checkBox.addActionListener(e -> useSeverityFromConfigFile = checkBox.isSelected());
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(checkBox, BorderLayout.NORTH);
    return panel;
  }

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    if (isOnTheFly) {
      // in the editor the external annotator of the linter reports the problems
      return PsiElementVisitor.EMPTY_VISITOR;
    }
    return new PsiElementVisitor() {
      @Override
      public void visitFile(@NotNull PsiFile file) {
        // The linter runs once on the whole file, not per element.
        runBatch(file, holder);
      }
    };
  }

  private <S extends JSLinterState, I extends JSLinterInput<S>> void runBatch(@NotNull PsiFile file, @NotNull ProblemsHolder holder) {
    @SuppressWarnings("unchecked")
    JSLinterWithInspectionExternalAnnotator<S, I> annotator =
      (JSLinterWithInspectionExternalAnnotator<S, I>)getExternalAnnotatorForBatchInspection();
    I input = annotator.collectInformation(file);
    JSLinterAnnotationResult result = input != null ? annotator.doAnnotate(input) : null;
    // No input or no result means there is nothing to report.
    if (result == null) {
      return;
    }
    Document document = PsiDocumentManager.getInstance(file.getProject()).getDocument(file);
    // A problem with the whole file is registered on the file itself, even when the file has no
    // document.
    if (result.hasFileLevelInfo()) {
      holder.registerProblem(file, result.getFileLevelError().getMessage(), ProblemHighlightType.GENERIC_ERROR_OR_WARNING);
    }
    // Without a document, lines and columns cannot be turned into offsets.
    if (document == null) {
      return;
    }
    // 10 is passed as the limit for errors reported at the same position.
    for (JSLinterError error : JSLinterUtil.limitErrorsAtTheSamePosition(result.getErrors(), 10)) {
      int line = error.getLine();
      // Lines outside the document are skipped, for example a line past the end of a file edited
      // since the run.
      if (line < 0 || line >= document.getLineCount()) {
        continue;
      }
      int lineStart = document.getLineStartOffset(line);
      int lineEnd = document.getLineEndOffset(line);
      // A negative column means line start; a column past the line is clamped, e.g. start 100, end
      // 120, column 30 gives 120.
      int offset = error.getColumn() < 0 ? lineStart : Math.min(lineStart + error.getColumn(), lineEnd);
      // An offset equal to the text length finds no element, so it is moved to the last character;
      // an empty text uses 0.
      PsiElement element = file.findElementAt(Math.min(offset, Math.max(0, document.getTextLength() - 1)));
      if (element == null) {
        continue;
      }
      String message = error.getCode() != null ? error.getDescription() + " (" + error.getCode() + ")" : error.getDescription();
      HighlightSeverity severity = getSeverityForError(error.getLinterSeverity(), file, getClass());
      // the problem covers the character the linter points at
      int start = Math.max(0, Math.min(offset - element.getTextRange().getStartOffset(), element.getTextLength()));
      // One character long, or empty when the start is already at the element's end.
      int end = Math.min(start + 1, element.getTextLength());
      holder.registerProblem(element, message, toHighlightType(severity), new TextRange(start, end));
    }
  }

  @NotNull
  private static ProblemHighlightType toHighlightType(@NotNull HighlightSeverity severity) {
    // ERROR and above map to ERROR, WARNING up to ERROR to a normal warning, anything below
    // WARNING to a weak warning.
    if (severity.compareTo(HighlightSeverity.ERROR) >= 0) return ProblemHighlightType.ERROR;
    if (severity.compareTo(HighlightSeverity.WARNING) >= 0) return ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
    return ProblemHighlightType.WEAK_WARNING;
  }

  @NotNull
  public static HighlightDisplayKey getHighlightDisplayKeyByClass(@NotNull Class<? extends JSLinterInspection> inspectionClass) {
    String shortName = InspectionProfileEntry.getShortName(inspectionClass.getSimpleName());
    HighlightDisplayKey key = HighlightDisplayKey.find(shortName);
    // The key is looked up by short name; when none is registered, one is made with the short name
    // as both ID and name.
    return key != null ? key : new HighlightDisplayKey(shortName, shortName);
  }

  /**
   * @return the severity a problem of the linter is shown with: the one the linter reports, if it reports one
   * and the inspection is set to use it, otherwise the severity of the inspection
   */
  @NotNull
  public static HighlightSeverity getSeverityForError(@Nullable HighlightSeverity linterSeverity,
                                                      @NotNull PsiFile file,
                                                      @NotNull Class<? extends JSLinterInspection> inspectionClass) {
    HighlightDisplayKey key = getHighlightDisplayKeyByClass(inspectionClass);
    InspectionProfileImpl profile = InspectionProjectProfileManager.getInstance(file.getProject()).getCurrentProfile();
    InspectionProfileEntry tool = profile.getUnwrappedTool(key.getID(), file);
    // If the profile's tool is not a linter inspection, for example null, the linter's severity is
    // used.
    boolean useLinterSeverity = !(tool instanceof JSLinterInspection) || ((JSLinterInspection)tool).useSeverityFromConfigFile;
    if (linterSeverity != null && useLinterSeverity) {
      return linterSeverity;
    }
    // Levels other than ERROR and WEAK_WARNING, custom ones included, fall back to WARNING.
    HighlightDisplayLevel level = profile.getErrorLevel(key, file);
    if (level == HighlightDisplayLevel.ERROR) return HighlightSeverity.ERROR;
    if (level == HighlightDisplayLevel.WEAK_WARNING) return HighlightSeverity.WEAK_WARNING;
    return HighlightSeverity.WARNING;
  }

  public static boolean isToolEnabled(@NotNull Project project,
                                      @NotNull Class<? extends JSLinterInspection> inspectionClass,
                                      @Nullable PsiElement element) {
    HighlightDisplayKey key = getHighlightDisplayKeyByClass(inspectionClass);
    // The enabled state is read from the project's current profile, for the given element's scope.
    return InspectionProjectProfileManager.getInstance(project).getCurrentProfile().isToolEnabled(key, element);
  }

  public static void setToolEnabled(@NotNull Project project, @NotNull Class<? extends JSLinterInspection> inspectionClass, boolean enabled) {
    HighlightDisplayKey key = getHighlightDisplayKeyByClass(inspectionClass);
    // The change is made in the current profile by tool ID.
    InspectionProjectProfileManager.getInstance(project).getCurrentProfile().setToolEnabled(key.getID(), enabled);
  }
}
