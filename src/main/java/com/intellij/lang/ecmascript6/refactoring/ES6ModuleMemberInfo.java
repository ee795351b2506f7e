/*
 * Turns top-level module declarations into checkable members for a refactoring dialog and works
 * out which sibling elements travel with each member. getModuleMembers walks the module's direct
 * children, unwraps each through getMember, keeps only elements that can be exported, and
 * pre-checks those found in the selection. findMovedRange starts from the member's top-level
 * statement, takes its leading comment as the start, and extends forward over following
 * assignments into the member's namespace. MovedElementRange holds the resulting bounds and lists
 * the siblings between them.
 */
package com.intellij.lang.ecmascript6.refactoring;

import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.presentable.JSNamedElementPresenter;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.classMembers.MemberInfoBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ModuleMemberInfo extends MemberInfoBase<JSQualifiedNamedElement> {

  public ES6ModuleMemberInfo(@NotNull final JSQualifiedNamedElement member) {
    super(member);
    displayName = new JSNamedElementPresenter(member).getShortName();
  }

  public static ES6ModuleMemberInfo create(@NotNull JSQualifiedNamedElement element) {
    return new ES6ModuleMemberInfo(element);
  }

  @NotNull
  public static List<ES6ModuleMemberInfo> getModuleMembers(@NotNull PsiElement module, @NotNull Collection<JSQualifiedNamedElement> selectedElements) {
    ArrayList<ES6ModuleMemberInfo> result = new ArrayList<ES6ModuleMemberInfo>();
    // Only direct children are scanned, so declarations nested inside functions or blocks are
    // never offered, and the result keeps source order.
    for (PsiElement element : module.getChildren()) {
      final JSQualifiedNamedElement candidate = getMember(element);
      if (candidate == null) continue;
      if (!ES6PsiUtil.isElementCanBeExported(candidate)) continue;

      final ES6ModuleMemberInfo el = create(candidate);
      // Membership is tested against the unwrapped element, so the selection must hold the
      // variable or default-exported element itself, not the statement around it.
      if (selectedElements.contains(candidate)) {
        el.setChecked(true);
      }
      result.add(el);
    }
    return result;
  }

  @Nullable
  public static JSQualifiedNamedElement getMember(@NotNull PsiElement element) {
    PsiElement candidate = element;
    if (element instanceof JSVarStatement) {
      JSVariable[] variables = ((JSVarStatement)element).getVariables();
      // A var statement declaring two or more variables, or none, yields no member at all.
      if (variables.length != 1) return null;
      candidate = variables[0];
    }
    // Tested on the original element: the wrapped element of an export default is returned only
    // when it is a qualified named element, otherwise null.
    if (element instanceof ES6ExportDefaultAssignment) {
      final JSElement defaultElement = ((ES6ExportDefaultAssignment)element).getStubSafeElement();
      return defaultElement instanceof JSQualifiedNamedElement ? (JSQualifiedNamedElement)defaultElement : null;
    }
    return candidate instanceof JSQualifiedNamedElement ? (JSQualifiedNamedElement)candidate : null;
  }

  @NotNull
  public static PsiElement getTopLevelDeclaration(@NotNull JSQualifiedNamedElement element) {
    final PsiElement parent = element.getParent();
    // The reverse of getMember: a variable or default-exported element is mapped back to its
    // enclosing statement so the whole statement is moved.
    return parent instanceof ES6ExportDefaultAssignment || parent instanceof JSVarStatement ? parent : element;
  }

  @NotNull
  public static MovedElementRange findMovedRange(@NotNull JSQualifiedNamedElement element) {
    final PsiElement topLevelDeclaration = getTopLevelDeclaration(element);
    final PsiElement first = JSPsiImplUtils.findLeadingCommentOrSelf(topLevelDeclaration);
    PsiElement last = topLevelDeclaration;
    // Example: for class Foo followed by Foo.bar = 1; and Foo.baz = 2;, last advances to each
    // assignment in turn and stops at the first sibling that is not an assignment into Foo, or at
    // none.
    while (true) {
      final PsiElement nextCandidate = PsiTreeUtil.skipWhitespacesAndCommentsForward(last);
      if (isTargetPropertyDefinition(nextCandidate, element)) {
        last = nextCandidate;
      } else {
        break;
      }
    }

    return new MovedElementRange(element, first, last);
  }

  private static boolean isTargetPropertyDefinition(@Nullable PsiElement candidate, @NotNull JSQualifiedNamedElement target) {
    if (!(candidate instanceof JSExpressionStatement)) return false;

    JSExpression expression = ((JSExpressionStatement)candidate).getExpression();
    if (!(expression instanceof JSAssignmentExpression)) return false;

    final JSDefinitionExpression definitionExpression = ((JSAssignmentExpression)expression).getDefinitionExpression();
    if (definitionExpression == null) return false;

    final JSQualifiedName namespace = definitionExpression.getNamespace();
    // A plain assignment such as Foo = 1 has no namespace here and is not taken into the range.
    if (namespace == null) return false;

    final List<String> components = namespace.toComponents();
    // Only the first component is compared, so a.b.c = x also counts as a property definition of a
    // member named a.
    return components.size() > 0 && StringUtil.equals(components.get(0), target.getName());
  }

  /**
   * Bounds of a moved member among its siblings: first may be a leading comment and last a
   * trailing property assignment, while main stays the member itself.
   */
  public static class MovedElementRange {
    @NotNull
    public final JSQualifiedNamedElement main;
    @NotNull
    public final PsiElement first;
    @NotNull
    public final PsiElement last;

    public MovedElementRange(@NotNull JSQualifiedNamedElement main, @NotNull PsiElement first, @NotNull PsiElement last) {
      this.main = main;
      this.first = first;
      this.last = last;
    }

    @NotNull
    public List<PsiElement> getElements() {
      // Walks siblings forward from first towards last.
      return JSPsiImplUtils.getSiblingsForward(first, last);
    }
  }
}
