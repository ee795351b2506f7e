package com.intellij.lang.javascript.intentions.destructuring;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.names.JSNameSuggestionsUtil;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCatchBlock;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringShorthandedProperty;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSPostfixExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.containers.MultiMap;

import gnu.trove.TDoubleArrayList;

import kotlin.Triple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the intentions that turn a variable into a destructuring pattern, so that its properties
 * (or indexed items) become variables of their own:
 * <pre>
 *   const point = getPoint();            const {x, y} = getPoint();
 *   draw(point.x, point.y);        =>    draw(x, y);
 * </pre>
 * It is possible only when every use of the variable reads a named property, or every use reads an
 * item at a constant index.
 */
public abstract class JSDestructuringPropagationIntentionBase extends JSStatementDestructuringIntentionBase {
  /**
   * What the uses of a variable allow it to become.
   */
  protected enum Kind {
    /**
     * Some use needs the variable as a whole.
     */
    None,
    /**
     * Every use reads a named property: an object pattern.
     */
    Object,
    /**
     * Every use reads an item at a constant index: an array pattern.
     */
    Array
  }

  /**
   * The text of the intention.
   */
  @NotNull
  protected abstract String getDescription();

  /**
   * Whether the intention applies at the element under the caret.
   */
  protected abstract boolean isAvailableOnElement(@NotNull PsiElement element, Project project, Editor editor);

  @NotNull
  @Override
  public String getFamilyName() {
    return getDescription();
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    return super.isAvailable(project, editor, element) && isAvailableOnElement(element, project, editor);
  }

  @Override
  protected void appendDestructuringInitializer(TDoubleArrayList indices,
                                                List<String> leftHandSides,
                                                List<Triple<String, String, String>> propertyData,
                                                StringBuilder destructuringString) {
    // Only the indices and left-hand sides are used; propertyData is ignored here.
    appendDestructuringArrayInitializer(indices, leftHandSides, destructuringString);
  }

  @Nullable
  @Override
  protected JSExpression checkValidExpressionInValue(@Nullable JSExpression initializer) {
    return checkValidIndexerExpressionInValue(initializer);
  }

  /**
   * A named local variable or parameter that may be replaced by a pattern: not a class field and
   * not already a part of a pattern.
   */
  protected static boolean isAcceptableVariable(@Nullable PsiElement element) {
    // Fields and variables that are already part of a pattern cannot be turned into a pattern.
    if (!(element instanceof JSVariable) || element instanceof JSField || element instanceof JSDestructuringShorthandedProperty) return false;
    final JSVariable variable = (JSVariable)element;
    if (variable.getName() == null || variable.getNameIdentifier() == null) return false;
    // A variable that is not a parameter needs a statement to be replaced in.
    return variable instanceof JSParameter || variable.getStatement() != null;
  }

  /**
   * Sorts the uses into the map by the property name or index they read, and tells which pattern
   * they allow. With showHint, the reason it is not possible is shown in the editor.
   */
  @NotNull
  protected static Kind validateRefs(@NotNull Collection<PsiReference> references,
                                     @NotNull MultiMap<String, JSExpression> accessesByKey,
                                     @Nullable Project project,
                                     @Nullable Editor editor,
                                     boolean showHint,
                                     @NotNull PsiElement context) {
    // The kind stays null until the first use is seen; a variable with no uses ends up as None.
    Kind kind = null;
    for (PsiReference reference : references) {
      final PsiElement usage = reference.getElement();
      final PsiElement parent = usage.getParent();
      Kind usageKind = Kind.None;
      String key = null;
      // The variable must be the qualifier, as in "point.x"; in "obj.point" it is not.
      if (parent instanceof JSReferenceExpression && ((JSReferenceExpression)parent).getQualifier() == usage) {
        key = ((JSReferenceExpression)parent).getReferenceName();
        final PsiElement grandParent = parent.getParent();
        // A method called on the variable needs it as the receiver; a constructor called with new does not.
        final boolean isCallee = grandParent instanceof JSCallExpression && !(grandParent instanceof JSNewExpression) &&
                                 ((JSCallExpression)grandParent).getMethodExpression() == parent;
        // "point.move()" needs point as the receiver and gives None, while "new point.Ctor()" is
        // still a plain read.
        usageKind = key != null && !isCallee ? Kind.Object : Kind.None;
      }
      else if (parent instanceof JSIndexedPropertyAccessExpression && ((JSIndexedPropertyAccessExpression)parent).getQualifier() == usage) {
        final JSExpression index = ((JSIndexedPropertyAccessExpression)parent).getIndexExpression();
        // Only a literal index gives a key, namely its text, for example "0" from "arr[0]".
        if (isValidIndexer((JSIndexedPropertyAccessExpression)parent) && index instanceof JSLiteralExpression) {
          key = index.getText();
          usageKind = Kind.Array;
        }
      }
      // Writing through a use, as in "point.x = 1", needs the object itself.
      if (usageKind != Kind.None && isWritten((JSExpression)parent)) usageKind = Kind.None;
      // One use that blocks destructuring, or a mix of property and index reads, makes the whole
      // variable None.
      if (usageKind == Kind.None || kind != null && kind != usageKind) {
        if (showHint && project != null && editor != null) {
          // The hint names only the first use that blocks destructuring.
          CommonRefactoringUtil.showErrorHint(project, editor, "The variable is used as a whole at " + usage.getText(), "Destructuring", null);
        }
        // When None is returned, the map may already hold the uses that came before the blocking
        // one.
        return Kind.None;
      }
      kind = usageKind;
      // Uses are grouped by key, so each property or index gets one variable however often it is
      // read.
      accessesByKey.putValue(key, (JSExpression)parent);
    }
    // No references means nothing to destructure.
    return kind != null ? kind : Kind.None;
  }

  /**
   * True when the access is assigned to or incremented, which a variable of the pattern cannot
   * stand for.
   */
  private static boolean isWritten(@NotNull JSExpression access) {
    final PsiElement parent = access.getParent();
    // This covers the access being the target of a definition.
    if (parent instanceof JSDefinitionExpression) return true;
    if (parent instanceof JSAssignmentExpression && ((JSAssignmentExpression)parent).getLOperand() == access) return true;
    if (parent instanceof JSPrefixExpression) {
      final Object sign = ((JSPrefixExpression)parent).getOperationSign();
      // Delete also counts, since it removes the property from the object.
      return sign == JSTokenTypes.PLUSPLUS || sign == JSTokenTypes.MINUSMINUS || sign == JSTokenTypes.DELETE_KEYWORD;
    }
    // Every postfix operator here is an increment or a decrement.
    return parent instanceof JSPostfixExpression;
  }

  /**
   * Replaces the variable by a pattern for the properties (or items) its uses read, and the uses by
   * the variables of the pattern.
   */
  protected void invokeForVariable(@NotNull Project project, Editor editor, @NotNull JSVariable variable) {
    final Collection<PsiReference> references =
      ReferencesSearch.search(variable, variable.getUseScope().intersectWith(GlobalSearchScope.fileScope(variable.getContainingFile()))).findAll();
    final MultiMap<String, JSExpression> accesses = MultiMap.create();
    final Kind kind = validateRefs(references, accesses, project, editor, true, variable);
    // On None the code is left unchanged; the hint has already been shown.
    if (kind == Kind.None) return;

    final Set<String> usedNames = new HashSet<>();
    final Map<String, String> newNames = new TreeMap<>();
    final StringBuilder pattern = new StringBuilder();
    if (kind == Kind.Object) {
      pattern.append('{');
      for (String key : accesses.keySet()) {
        // Each new name is unique against the names chosen before it, so a key whose name had to
        // change is written as "key: name", as in "{x, y: y1}".
        final String name = JSNameSuggestionsUtil.ensureUniqueVariableName(key, variable, usedNames, false);
        usedNames.add(name);
        newNames.put(key, name);
        if (pattern.length() > 1) pattern.append(", ");
        pattern.append(key.equals(name) ? key : key + ": " + name);
      }
      pattern.append('}');
    }
    else {
      final List<Integer> indices = new ArrayList<>();
      for (String key : accesses.keySet()) indices.add(Integer.parseInt(key));
      // Sorting is numeric, which fixes the positions of the holes.
      indices.sort(null);
      // Positions up to the highest index are written and unused ones stay empty: indices 0 and 2
      // give "[n0, , n2]", and index 1 alone gives "[, n1]".
      final int last = indices.isEmpty() ? -1 : indices.get(indices.size() - 1);
      pattern.append('[');
      for (int i = 0; i <= last; i++) {
        if (i > 0) pattern.append(", ");
        if (!indices.contains(i)) continue;
        final String name = JSNameSuggestionsUtil.ensureUniqueVariableName(JSNameSuggestionsUtil.generateOrdinal(i), variable, usedNames, false);
        usedNames.add(name);
        newNames.put(String.valueOf(i), name);
        pattern.append(name);
      }
      pattern.append(']');
    }

    final StringBuilder tail = new StringBuilder();
    // The type and initializer follow the pattern, as in "{x, y}: Point = getPoint()".
    appendTypeAndInitializer(variable, tail);
    // The parent is taken now, before the uses are replaced inside the write action.
    final PsiElement parent = variable.getParent();
    runInWriteAction(() -> {
      // The uses are replaced first and the variable last, all inside one write action.
      for (Map.Entry<String, Collection<JSExpression>> entry : accesses.entrySet()) {
        final String name = newNames.get(entry.getKey());
        for (JSExpression access : entry.getValue()) {
          // An access that is no longer valid is skipped.
          if (access.isValid()) access.replace(JSPsiElementFactory.createJSExpression(name, access));
        }
      }
      // The flags tell the factory whether to parse the text as a catch parameter, a parameter or
      // a variable.
      replaceWithDestructuring(variable, parent, JSPsiElementFactory.createParameterOrVariableItem(
        pattern + tail.toString(), parent, parent instanceof JSCatchBlock, variable instanceof JSParameter));
    });
  }

  /**
   * Appends the declared type and the initializer of the variable, as they follow its name.
   */
  protected static void appendTypeAndInitializer(@NotNull JSVariable variable, @NotNull StringBuilder builder) {
    final PsiElement typeElement = variable.getTypeElement();
    if (typeElement != null) builder.append(": ").append(typeElement.getText());
    final JSExpression initializer = variable.getInitializer();
    if (initializer != null) builder.append(" = ").append(initializer.getText());
  }

  /**
   * Puts the pattern in place of the variable.
   */
  protected static void replaceWithDestructuring(@NotNull JSVariable variable, @Nullable PsiElement parent, @NotNull PsiElement destructuring) {
    // If the parent is no longer valid, the variable is left as it is.
    if (parent != null && !parent.isValid()) return;
    variable.replace(destructuring);
  }
}
