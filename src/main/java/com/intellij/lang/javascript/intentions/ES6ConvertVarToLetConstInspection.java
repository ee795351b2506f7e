/*
 * Reports the `var` keyword of each ES6-compatible variable statement that is neither exported nor
 * declared, and offers quick fixes that turn it into `let` or `const`. In batch runs it registers
 * one fix that chooses the variant itself and honours the conservative option. On the fly it
 * registers a `let` fix, plus a `const` fix when the statement can be const. The static helpers
 * walk the PSI tree with one shared notion of a block-like statement to find same-named
 * declarations and a variable's enclosing blocks and function.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSForStatement;
import com.intellij.lang.javascript.psi.JSIfStatement;
import com.intellij.lang.javascript.psi.JSLoopStatement;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.util.JSTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ConvertVarToLetConstInspection extends JSInspection implements ES6CoolRefactoring {
  /**
   * Defaults to true outside unit test mode and false in tests; the options panel binds its
   * checkbox to this field by its name.
   */
  public boolean myConservativeOption = !ApplicationManager.getApplication().isUnitTestMode();
  /**
   * Takes effect only in unit test mode, where it makes an on-the-fly run register the batch fix.
   */
  public boolean myEmulateBatch = false;
  /**
   * Takes effect only in unit test mode, where it makes checkHighlightLevel report true whatever
   * the profile level is.
   */
  public boolean myEmulateDoNotShow = false;

  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(ProblemsHolder holder, LocalInspectionToolSession session) {
    PsiElementVisitor visitor = new JSElementVisitor() {
      @Override
      public void visitJSVarStatement(JSVarStatement node) {
        if (!ES6CoolRefactoring.isEs6Compatible(node)) return;
        ASTNode varNode = node.getNode().findChildByType(JSTokenTypes.VAR_KEYWORD);
        // `let` and `const` statements have no VAR_KEYWORD child, so only `var` statements get
        // past this check.
        if (varNode == null || !isAvailableForStatement(node)) return;
        // A batch run is any non-on-the-fly pass, or an on-the-fly pass in tests with
        // myEmulateBatch set.
        boolean isBatch = !holder.isOnTheFly() || (myEmulateBatch && ApplicationManager.getApplication().isUnitTestMode());

        if (isBatch) {
          ES6ConvertVarToLetConstQuickFix fix =
            new ES6ConvertVarToLetConstQuickFix(node).setInBatch(true).setConservative(myConservativeOption);
          holder.registerProblem(varNode.getPsi(),
                                 JSBundle.message("js.convert.var.to.let.or.const.inspection.text"),
                                 fix);
        }
        else {
          // This is true when the inspection runs at information level, and each fix gets it
          // through setForceFix.
          final boolean asIntention = checkHighlightLevel(node);
          LocalQuickFix[] fixes;
          // When canBeConst fails, only the fix forced to false is offered; otherwise the fix
          // forced to true is listed first and that one second.
          if (!ES6ConvertVarToLetConstQuickFix.canBeConst(node, true, false)) {
            fixes = new LocalQuickFix[]{
              new ES6ConvertVarToLetConstQuickFix(node).forceVariant(false).setForceFix(asIntention)};
          }
          else {
            fixes = new LocalQuickFix[]{
              new ES6ConvertVarToLetConstQuickFix(node).forceVariant(true).setForceFix(asIntention),
              new ES6ConvertVarToLetConstQuickFix(node).forceVariant(false).setForceFix(asIntention),
            };
          }
          holder.registerProblem(varNode.getPsi(),
                                 JSBundle.message("js.convert.var.to.let.or.const.inspection.text"),
                                 fixes);
        }
      }
    };
    return visitor;
  }

  /**
   * A statement without an attribute list qualifies; one carrying an `export` or `declare`
   * modifier is skipped.
   */
  private static boolean isAvailableForStatement(@NotNull JSVarStatement node) {
    JSAttributeList list = node.getAttributeList();
    if (list == null) return true;
    return !list.hasModifier(JSAttributeList.ModifierType.EXPORT) &&
           !list.hasModifier(JSAttributeList.ModifierType.DECLARE);
  }

  private boolean checkHighlightLevel(@NotNull JSVarStatement node) {
    if (myEmulateDoNotShow && ApplicationManager.getApplication().isUnitTestMode()) return true;
    return InspectionProjectProfileManager.isInformationLevel(getShortName(), node);
  }

  @Nullable
  public JComponent createOptionsPanel() {
    return createSingleCheckboxOptionsPanelWithHint(
      JSBundle.message("js.convert.var.to.let.or.const.inspection.conservative.option"),
      JSBundle.message("js.convert.var.to.let.or.const.inspection.conservative.option"),
      "myConservativeOption"
    );
  }

  @SuppressWarnings("DialogTitleCapitalization")
  @Nls
  @NotNull
  @Override
  public String getDisplayName() {
    return JSBundle.message("js.convert.var.to.let.or.const.inspection.text");
  }

  /**
   * Membership is tested by isAssignableFrom, so subclasses and implementations of these types
   * count as block-like too.
   */
  private static final Set<Class> ourBlockLikeTypes = new HashSet<>();
  static {
    Collections.addAll(
      ourBlockLikeTypes,
      JSBlockStatement.class, JSIfStatement.class, JSForInStatement.class, JSLoopStatement.class, JSSwitchStatement.class
    );
  }

  /**
   * The element must first be a JSStatement, so a non-statement that implements one of the listed
   * types is still rejected.
   */
  private static boolean isBlockLike(@NotNull PsiElement element) {
    Class clazz = element.getClass();
    if (!JSStatement.class.isAssignableFrom(clazz)) return false;

    for (Class aClass : ourBlockLikeTypes) {
      if (aClass.isAssignableFrom(clazz)) return true;
    }
    return false;
  }

  /**
   * Returns the same-named `var` declarations inside the scope element, and a flag that is false
   * when some other same-named declaration sits in a conflicting block. For example, if the
   * variable has no block scope and a `let` of the same name lies directly in the function body,
   * getBlockScope returns the scope element for it, which is in the set, so the flag is false.
   */
  static Pair<List<JSVariable>, Boolean> findDuplicates(@NotNull JSVariable variable,
                                                        @NotNull PsiElement variableScopeElement,
                                                        @Nullable PsiElement variableBlockScope) {
    List<JSVariable> varDuplicates = new ArrayList<>();
    List<JSVariable> letConstDuplicates = new ArrayList<>();

    Ref<Boolean> success = new Ref<>(true);

    // Usages come from the root map and from every per-block map; a map that lacks the name yields
    // null, and flatMap drops it.
    JSTreeUtil.JSScopeNamesUsages usages = JSTreeUtil.getScopeNamesUsages((CompositeElement)variableScopeElement.getNode());
    Stream.concat(
      Stream.of(usages.rootUsages.get(variable.getName())),
      usages.blockUsages.values().stream().map(it -> it.get(variable.getName()))
    )
      .flatMap(it -> it != null ? it.getElements().stream() : Stream.empty())
      .forEach((CompositeElement compositeElement) -> {
        PsiElement element  = compositeElement.getPsi();
        if (!PsiTreeUtil.isAncestor(variableScopeElement, element, false)) return;
        if (!(element instanceof JSVariable) || element == variable) return;
        // A declaration whose parent has no `var` keyword counts as a let/const duplicate; one
        // whose parent is null falls to the var list.
        if (element.getParent() != null && element.getParent().getNode().findChildByType(JSTokenTypes.VAR_KEYWORD) == null) {
          letConstDuplicates.add(((JSVariable)element));
        } else {
          varDuplicates.add(((JSVariable)element));
        }
      });

    // Finding possible scopes for "var" without "var"/let/const duplicates inside
    if (!letConstDuplicates.isEmpty()) {
      boolean conflicting = false;
      Set<PsiElement> varDuplicatesBlocks = new HashSet<>();
      // The variable's own block seeds the set, or the whole scope element when no block scope was
      // passed in.
      if (variableBlockScope == null) {
        varDuplicatesBlocks.add(variableScopeElement);
      } else {
        varDuplicatesBlocks.add(variableBlockScope);
      }
      for (JSVariable duplicate : varDuplicates) {
        varDuplicatesBlocks.add(getBlockScope(duplicate, variableScopeElement));
      }

      for (JSVariable letConst : letConstDuplicates) {
        PsiElement block = getBlockScope(letConst, variableScopeElement);
        // A let/const in the same block as the variable or a var duplicate conflicts, and so does
        // one whose block encloses any of those blocks; a found conflict is never cleared by later
        // items.
        if (varDuplicatesBlocks.contains(block)) {
          conflicting = true;
          break;
        }
        for (PsiElement duplicatesBlock : varDuplicatesBlocks) {
          if (PsiTreeUtil.isAncestor(block, duplicatesBlock, false)) {
            conflicting = true;
            break;
          }
        }
      }
      success.set(!conflicting);
    }

    return Pair.create(varDuplicates, success.get());
  }

  /**
   * Climbs from the parent and returns the first block-like ancestor, or stopParent if it comes
   * first; it returns null when neither is met before the root.
   */
  static PsiElement getBlockScope(PsiElement element, PsiElement stopParent) {
    PsiElement current = element.getParent();
    while (current != null && !isBlockLike(current) && current != stopParent) {
      current = current.getParent();
    }
    return current;
  }

  /**
   * Result of getScopeInformation; wrappingBlockParent differs from blockParent only for a
   * variable declared in a for or for-in header.
   */
  static class ScopeInfo {
    boolean isEmbedded;
    boolean topLevel = false;
    PsiElement blockParent = null;
    PsiElement wrappingBlockParent = null;
    JSNamedElement functionParent = null;
  }

  /**
   * Climbs from the parent until both a scope owner and a block-like statement are found, or a
   * file or embedded content ends the walk and marks it top level. While blockParent is still
   * null, each scope owner passed replaces functionParent, and a scope owner is never taken as
   * blockParent.
   */
  static ScopeInfo getScopeInformation(PsiElement element) {
    ScopeInfo scope = new ScopeInfo();
    PsiElement current = element.getParent();
    while (current != null && (scope.functionParent == null || scope.blockParent == null)) {
      if (JSUtils.isScopeOwner(current)) {
        scope.functionParent = (JSNamedElement)current;
      }
      else if (scope.blockParent == null && isBlockLike(current)) {
        PsiElement forDeclaration;
        if (scope.wrappingBlockParent == null) {
          // For `for (var i = 0; ...)`, the loop becomes i's wrappingBlockParent but not its
          // blockParent; the walk moves up without the top-level check, and the next block-like
          // ancestor becomes blockParent.
          if (current instanceof JSForInStatement && (forDeclaration = ((JSForInStatement)current).getDeclarationStatement()) != null ||
              current instanceof JSForStatement && (forDeclaration = ((JSForStatement)current).getVarDeclaration()) != null
            ) {
            scope.wrappingBlockParent = current;
            //noinspection VariableNotUsedInsideIf
            if (PsiTreeUtil.isAncestor(forDeclaration, element, false)) {
              current = current.getParent();
              continue;
            }
          }
        }
        scope.blockParent = current;
      }
      // Because of short-circuit evaluation, isEmbedded is only assigned when current is not a
      // PsiFile, so it stays false when the walk ends at a file.
      if (current instanceof PsiFile || (scope.isEmbedded = current instanceof JSEmbeddedContent)) {
        scope.topLevel = true;
        break;
      }
      current = current.getParent();
    }
    // Without a for-header declaration, the wrapping block is the same as the block parent, and
    // both may be null.
    if (scope.wrappingBlockParent == null) scope.wrappingBlockParent = scope.blockParent;
    return scope;
  }
}
