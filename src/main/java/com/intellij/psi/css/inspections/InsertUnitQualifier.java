/*
 * Quick fix for unitless numbers that lets the user pick a unit from a live template popup. The
 * constructor builds the unit choices from the declaration's property descriptor. applyFix then
 * opens the file at the end of the flagged element and starts a one-variable template that offers
 * those choices, with px as the default text.
 */
package com.intellij.psi.css.inspections;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.TextResult;
import com.intellij.codeInsight.template.impl.ConstantNode;
import com.intellij.codeInspection.LocalQuickFixBase;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.css.CssBundle;
import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.css.CssPropertyDescriptor;
import com.intellij.psi.css.impl.util.completion.LengthUserLookup;
import com.intellij.psi.css.impl.util.completion.PercentageUserLookup;
import com.intellij.psi.css.util.CssSuffixes;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.containers.ContainerUtil;

import org.jetbrains.annotations.NotNull;

class InsertUnitQualifier extends LocalQuickFixBase {
  /**
   * Holds length suffixes and possibly a percent sign; it stays empty when the declaration has no
   * descriptor, so the popup then offers no items.
   */
  private Object[] mySuffixVariants = ArrayUtilRt.EMPTY_OBJECT_ARRAY;

  InsertUnitQualifier(CssDeclaration declaration) {
    super(CssBundle.message("css.inspections.unitless.number.fix.message"));

    CssPropertyDescriptor d = declaration.getDescriptor();
    if (d != null) {
      String[] commonSuffixes = CssSuffixes.LENGTH_SUFFIXES;
      // One slot per length suffix plus one for percent; for example, with both allowed and n
      // length suffixes, the array has n+1 entries and percent goes last at index n.
      int count = (allowsLengths(d) ? commonSuffixes.length : 0) + (allowsPercentages(d) ? 1 : 0);
      mySuffixVariants = new Object[count];
      if (allowsLengths(d)) {
        System.arraycopy(commonSuffixes, 0, mySuffixVariants, 0, commonSuffixes.length);
      }
      if (allowsPercentages(d)) {
        // The last slot belongs to the percent sign; when only percentages are allowed, the array
        // has one entry and this is index 0.
        mySuffixVariants[mySuffixVariants.length - 1] = "%";
      }
    }
  }

  @Override
  public void applyFix(@NotNull final Project project, @NotNull final ProblemDescriptor descriptor) {
    TemplateManager manager = TemplateManager.getInstance(project);
    Template template = manager.createTemplate("", "");

    TextResult defaultValue = new TextResult("px");
    // Entries may already be lookup elements or may be plain strings, which get wrapped; any other
    // type would fail the String cast.
    LookupElement[] lookupItems = ContainerUtil.map(mySuffixVariants, o -> o instanceof LookupElement ? (LookupElement)o :
                                                                           LookupElementBuilder.create((String)o), LookupElement.EMPTY_ARRAY);
    Expression expression = new ConstantNode(defaultValue).withLookupItems(lookupItems);
    template.addVariable("name", expression, expression, true);

    FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);
    PsiElement element = descriptor.getPsiElement();
    PsiFile file = element.getContainingFile();
    if (file == null) return;
    // The caret offset is the element's end, so the template inserts the unit directly after the
    // number.
    OpenFileDescriptor openFileDescriptor = new OpenFileDescriptor(project, file.getVirtualFile(), element.getTextRange().getEndOffset());

    final Editor editor = fileEditorManager.openTextEditor(openFileDescriptor, false);
    if (editor != null) {
      // The template starts inside a write command so that the insertion can change the document
      // and can be undone.
      WriteCommandAction.writeCommandAction(project, descriptor.getPsiElement().getContainingFile()).run(() -> manager.startTemplate(editor, template));
    }
  }

  private static boolean allowsLengths(@NotNull CssPropertyDescriptor descriptor) {
    // A property allows lengths when any of its variants is a length lookup; percentages are
    // detected the same way below.
    return ContainerUtil.findInstance(descriptor.getAllVariants(), LengthUserLookup.class) != null;

  }

  private static boolean allowsPercentages(@NotNull CssPropertyDescriptor descriptor) {
    return ContainerUtil.findInstance(descriptor.getAllVariants(), PercentageUserLookup.class) != null;
  }
}
