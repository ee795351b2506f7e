/*
 * Turns fields that a JavaScript constructor creates implicitly through `this.x = ...` assignments
 * into explicit class field declarations. The base class supplies the location check, the
 * selection dialog and the candidate list. This subclass narrows the candidates to implicit fields
 * assigned in the constructor body, and then doInvoke inserts one declaration per chosen item
 * after a running anchor. The checkbox is shared state between getOptionControls and doInvoke.
 * When the dialog created it, its selection decides whether simple initializers move into the
 * declaration; otherwise a stored project property, defaulting to TRUE, decides.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.index.JSLocalTypeEvaluator;
import com.intellij.lang.javascript.inspections.NewLineEraser;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.NonFocusableCheckBox;
import com.intellij.util.containers.ContainerUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSExplicifyFieldsIntention extends JSInitializeFieldsIntentionBase {
  /**
   * Key under which the move-to-initializer choice is stored in PropertiesComponent, read back in
   * doInvoke and reported by MyCheckBox.getKey.
   */
  private static final String MOVE_TO_INITIALIZER = "JSExplicifyFields.moveToInitializer";
  /**
   * Stays null until getOptionControls builds the dialog controls; doInvoke reads null as "no
   * dialog was shown" and falls back to the stored property.
   */
  private JCheckBox myCheckBox = null;

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getFamilyName() {
    return "Declare explicit class fields";
  }

  @Override
  protected String getSingleText() {
    return "Declare explicit class field";
  }

  @Override
  protected String getDialogTitle() {
    return "Select Fields to Declare Explicitly";
  }

  @Override
  protected ImplicitFields includeImplicitFields(PsiElement element) {
    // Only fields that are not yet declared are offered, since declaring an already explicit field
    // would duplicate it.
    return ImplicitFields.ONLY_IMPLICIT;
  }

  @Override
  protected boolean isPassingDialect(DialectOptionHolder dialect) {
    return dialect.isJavaScript();
  }

  @Override
  protected boolean isPassingLocation(@NotNull PsiElement element, JSFunction constructor, JSParameterList parameterList) {
    // Besides positions the base accepts, the caret inside a reference qualified by `this`, for
    // example on `foo` in `this.foo`, also makes the intention available.
    if (super.isPassingLocation(element, constructor, parameterList)) return true;
    final JSReferenceExpression ref = PsiTreeUtil.getParentOfType(element, JSReferenceExpression.class);
    return ref != null && ref.getQualifier() instanceof JSThisExpression;
  }

  /**
   * Walks the constructor without descending into nested functions. It keeps `this.name`
   * references that are the target of a definition, resolves each one, and returns the resolved
   * named elements whose names appear in usedNames.
   */
  @Override
  @NotNull
  protected List<? extends PsiElement> collectNamedElements(JSFunction constructor, Set<String> usedNames) {
    //noinspection ConstantConditions
    return SyntaxTraverser.psiTraverser(constructor).forceIgnore(e -> e instanceof JSFunction)
                          .filter(JSReferenceExpression.class)
                          .filter(e -> e.getQualifier() instanceof JSThisExpression && e.getParent() instanceof JSDefinitionExpression)
                          .map(e -> e.resolve())
                          .filter(r -> r instanceof JSNamedElement && usedNames.contains(((JSNamedElement)r).getName()))
                          .toList();
  }

  @Override
  @Nullable
  protected JComponent[] getOptionControls() {
    // Builds a new checkbox on each call and keeps it in myCheckBox so doInvoke can read the
    // user's choice.
    return new JComponent [] { myCheckBox = new MyCheckBox()};
  }

  @Override
  protected void doInvoke(final Project project, final JSFunction constructor, final List<JSNamedElement> items) {
    // place is the anchor after which the next member is inserted. It is replaced by each new
    // member, so the declarations come out in item order.
    PsiElement place = computeClassAnchor(constructor);
    final String semicolon = JSCodeStyleSettings.getSemicolon(constructor);
    JSLanguageDialect dialect = DialectDetector.languageDialectOfElement(constructor);
    for (JSNamedElement item : items) {
      String fieldText = item.getName();
      // A type annotation is added only when the dialect supports types and the element's type is
      // known and not `any`; if the type text is `number`, the field `count` becomes `count:
      // number`.
      if (dialect != null && dialect.getOptionHolder().hasFeature(JSLanguageFeature.TYPES)) {
        // add type if possible
        JSType type = JSTypeUtils.getTypeOfElement(item);
        if (type != null && !JSTypeUtils.isAnyType(type)) {
          String text = type.getTypeText(JSType.TypeTextFormat.CODE);
          fieldText += ": " + text;
        }
      }
      // For `this.x = 1;` the definition's parent is the assignment and the grandparent is the
      // statement that may be moved or removed.
      PsiElement statementToRemove = item.getParent().getParent();
      boolean removeInitializerWithFieldExpression = false;
      // A checkbox from the dialog takes priority; without one, the stored property decides, and
      // an unset property counts as TRUE.
      boolean moveToInitializer = myCheckBox != null && myCheckBox.isSelected() ||
                                  myCheckBox == null && TRUE.equals(
                                    PropertiesComponent.getInstance(project).getValue(MOVE_TO_INITIALIZER, TRUE));
      if (moveToInitializer && item instanceof JSDefinitionExpression) {
        final JSExpression initializer = ((JSDefinitionExpression)item).getInitializer();
        // The initializer is moved only when local type evaluation yields a type. For `this.x = 5`
        // the declaration becomes `x = 5;` and the original assignment is marked for removal;
        // otherwise the assignment stays in the constructor.
        JSType type = initializer == null ? null : JSLocalTypeEvaluator.evaluateTypeLocally(initializer, true, false, false);
        if (type != null) {
          fieldText += " = " + initializer.getText();
          removeInitializerWithFieldExpression = true;
        }
      }
      fieldText += semicolon;

      // addClassMember returns the inserted member, which becomes the anchor for the next item.
      place = addClassMember(project, place, dialect, fieldText);

      if (statementToRemove instanceof JSStatement) {
        // Comments attached to the original statement are moved onto the new declaration; the same
        // one-element set is passed as both target sets.
        CommentsMover mover = new CommentsMover((JSSourceElement)statementToRemove);

        HashSet<PsiElement> anchor = ContainerUtil.newHashSet(place);
        mover.move(anchor, anchor);
      }
      // Only statements whose value now lives in the field initializer are deleted; the others
      // keep doing the assignment at run time.
      if (removeInitializerWithFieldExpression) {
        removeStatement(statementToRemove);
      }
    }
  }

  private static void removeStatement(PsiElement statementToRemove) {
    // The eraser is built while the statement is still in the tree and is run after the deletion.
    NewLineEraser eraser = new NewLineEraser(statementToRemove);
    statementToRemove.delete();
    eraser.process();
  }

  /**
   * Dialog option that is stored by key as a TRUE/FALSE string and restored through init.
   */
  private static class MyCheckBox extends NonFocusableCheckBox implements OptionComponent {

    private MyCheckBox() {
      super("Move simple expressions to field initializer");
    }

    @Override
    @NotNull
    public String getKey() {
      return MOVE_TO_INITIALIZER;
    }

    @Override
    @NotNull
    public String getValue() {
      return isSelected() ? TRUE : FALSE;
    }

    @Override
    @NotNull
    public String getDefaultValue() {
      return TRUE;
    }

    @Override
    public void init(String value) {
      // Only the exact TRUE string selects the box; any other stored value leaves it unchecked.
      setSelected(TRUE.equals(value));
    }
  }
}
