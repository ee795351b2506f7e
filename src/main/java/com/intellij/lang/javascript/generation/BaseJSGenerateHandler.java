package com.intellij.lang.javascript.generation;

import com.intellij.ide.util.MemberChooser;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.validation.fixes.BaseCreateMembersFix;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Generates members into the class or object literal at the caret: it collects the candidates,
 * lets the user choose among them (unless told not to) and hands the chosen ones to the fix that
 * writes the code.
 */
public abstract class BaseJSGenerateHandler {
  /**
   * Not final: the setter may change it after construction. Unit tests skip the dialog regardless.
   */
  protected boolean mySkipMemberChooserDialog;
  @NotNull private final ElementsToSelect myElementsToSelect;

  /**
   * By default the chooser is shown, and every candidate is taken when it is skipped.
   */
  protected BaseJSGenerateHandler() {
    this(false, ElementsToSelect.ALL);
  }

  protected BaseJSGenerateHandler(boolean skipMemberChooserDialog, @NotNull ElementsToSelect elementsToSelect) {
    mySkipMemberChooserDialog = skipMemberChooserDialog;
    myElementsToSelect = elementsToSelect;
  }

  public void setSkipMemberChooserDialog(boolean skipMemberChooserDialog) {
    mySkipMemberChooserDialog = skipMemberChooserDialog;
  }

  /**
   * False because invoke may show a dialog; it opens its own write command only around the fix.
   */
  public boolean startInWriteAction() {
    return false;
  }

  /**
   * The bundle key of the chooser title.
   */
  protected abstract String getTitleKey();

  /**
   * The fix that writes the members chosen for the class or object literal.
   */
  protected abstract BaseCreateMembersFix createFix(PsiElement jsClass);

  /**
   * Adds the members that may be generated for the class or object literal.
   */
  protected void collectCandidates(PsiElement clazz, Collection<JSChooserElementNode> candidates) {
  }

  /**
   * The message shown when there is nothing to choose; null when an empty choice is fine.
   */
  @Nullable
  protected String getNoCandidatesMessage() {
    return null;
  }

  /**
   * An extra control shown in the chooser, read by {@link #createFix} once the chooser is closed.
   */
  @Nullable
  protected JComponent getOptionsComponent(PsiElement jsClass, Collection<JSChooserElementNode> candidates) {
    return null;
  }

  protected boolean isValidForTarget(PsiElement target) {
    return target instanceof JSClass || target instanceof JSObjectLiteralExpression;
  }

  /**
   * Whether the fix runs when nothing is chosen or there is nothing to choose.
   */
  protected boolean canHaveEmptySelectedElements() {
    return false;
  }

  /**
   * The id of the productivity feature the generation counts as, if any.
   */
  @Nullable
  protected String getProductivityFeatureId() {
    return null;
  }

  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    final PsiElement target = findClassOrObjectLiteral(file, editor, e -> true);
    // With the caret outside any class or object literal, or in one this handler rejects, nothing
    // happens.
    if (target == null || !isValidForTarget(target)) return;

    final List<JSChooserElementNode> candidates = new ArrayList<>();
    collectCandidates(target, candidates);

    Collection<JSChooserElementNode> selected;
    if (candidates.isEmpty()) {
      // Empty and not allowed: show the message, if any, outside unit tests, where a dialog can't
      // be shown, then stop without changes.
      if (!canHaveEmptySelectedElements()) {
        final String message = getNoCandidatesMessage();
        if (message != null && !ApplicationManager.getApplication().isUnitTestMode()) {
          Messages.showInfoMessage(project, message, JSBundle.message(getTitleKey()));
        }
        return;
      }
      // An empty result is allowed here, so the fix runs with nothing selected.
      selected = candidates;
    }
    else if (mySkipMemberChooserDialog || ApplicationManager.getApplication().isUnitTestMode()) {
      selected = myElementsToSelect == ElementsToSelect.ALL ? candidates : new ArrayList<>();
    }
    else {
      // Built before the chooser so it is displayed in it; createFix reads it after the chooser is
      // closed.
      final JComponent options = getOptionsComponent(target, candidates);
      final JSMemberChooser chooser = new JSMemberChooser(candidates, canHaveEmptySelectedElements(), project, options);
      chooser.setTitle(JSBundle.message(getTitleKey()));
      chooser.show();
      // Cancelling stops without changes.
      if (chooser.getExitCode() != MemberChooser.OK_EXIT_CODE) return;
      selected = chooser.getSelectedElements();
      if (selected == null) return;
    }
    // Also catches a chooser left empty while empty choices are not allowed.
    if (selected.isEmpty() && !canHaveEmptySelectedElements()) return;

    final BaseCreateMembersFix fix = createFix(target);
    // Keeps the selection order and drops repeats where two nodes stand for the same element.
    final Set<PsiElement> elements = new LinkedHashSet<>(ContainerUtil.map(selected, JSChooserElementNode::getPsiElement));
    //noinspection unchecked
    fix.addElementsToProcessFrom(elements);
    // Only the code writing runs in a write command, which makes it one undoable step on the file.
    WriteCommandAction.writeCommandAction(project, file).run(() -> fix.invoke(project, editor, file));
  }

  /**
   * The class or object literal around the caret that passes the condition.
   */
  @Nullable
  public static PsiElement findClassOrObjectLiteral(@NotNull PsiFile file, @NotNull Editor editor, @NotNull Condition<? super PsiElement> condition) {
    final int offset = editor.getCaretModel().getOffset();
    PsiElement element = file.findElementAt(offset);
    // At the end of the file there may be no element at the caret offset, so the character before
    // it is tried.
    if (element == null && offset > 0) element = file.findElementAt(offset - 1);
    // Walks up to the file; the innermost match wins, and the condition lets a caller skip it for
    // an outer one.
    while (element != null && !(element instanceof PsiFile)) {
      if ((element instanceof JSClass || element instanceof JSObjectLiteralExpression) && condition.value(element)) {
        return element;
      }
      element = element.getParent();
    }
    return null;
  }

  /**
   * Adds the fields of the class as candidates, filtered by the flags.
   *
   * @param skipWithGetter           skip fields that already have a getter
   * @param skipWithSetter           skip fields that already have a setter
   * @param skipStatic               skip static fields
   * @param skipInitialized          skip fields that have an initializer
   * @param skipConst                skip constant fields
   * @param includeSuperClassFields  add the fields of the superclasses too
   * @param skipParameterProperties  skip fields declared as constructor parameters
   */
  protected static void collectJSVariables(PsiElement clazz,
                                           Collection<JSChooserElementNode> candidates,
                                           boolean skipWithGetter,
                                           boolean skipWithSetter,
                                           boolean skipStatic,
                                           boolean skipInitialized,
                                           boolean skipConst,
                                           boolean includeSuperClassFields,
                                           boolean skipParameterProperties) {
    // Object literals get no field candidates.
    if (!(clazz instanceof JSClass)) return;
    final JSClass jsClass = (JSClass)clazz;
    final List<JSField> fields = new ArrayList<>();
    ContainerUtil.addAll(fields, jsClass.getFields());
    if (includeSuperClassFields) {
      // Own fields come first, then those of each superclass in the order getSuperClasses gives.
      for (JSClass superClass : jsClass.getSuperClasses()) {
        ContainerUtil.addAll(fields, superClass.getFields());
      }
    }
    for (JSField field : fields) {
      final String name = field.getName();
      // A field without a name is skipped; the accessor checks below need it.
      if (name == null) continue;
      final JSAttributeList attributeList = field.getAttributeList();
      // A field without an attribute list counts as not static.
      if (skipStatic && attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.STATIC)) continue;
      if (skipInitialized && field.getInitializer() != null) continue;
      if (skipConst && field.isConst()) continue;
      // A parameter property is either the parameter itself or an element declared in a parameter
      // list.
      if (skipParameterProperties && (field instanceof JSParameter || field.getParent() instanceof JSParameterList)) continue;
      if (skipWithGetter && jsClass.findFunctionByNameAndKind(name, JSFunction.FunctionKind.GETTER) != null) continue;
      if (skipWithSetter && jsClass.findFunctionByNameAndKind(name, JSFunction.FunctionKind.SETTER) != null) continue;
      candidates.add(new JSNamedElementNode(field));
    }
  }

  private static class JSMemberChooser extends MemberChooser<JSChooserElementNode> {
    JSMemberChooser(@NotNull List<JSChooserElementNode> candidates, boolean allowEmptySelection, @NotNull Project project,
                    @Nullable JComponent options) {
      super(candidates.toArray(new JSChooserElementNode[0]), allowEmptySelection, true, project);
      // Must be set before init(), which builds the dialog contents.
      if (options != null) myOptionControls = new JComponent[]{options};
      init();
    }
  }
}
