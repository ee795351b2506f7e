/*
 * Checks JavaScript, TypeScript and ActionScript reference expressions for unresolved names,
 * getter/setter mismatches and assignments to constants, and builds the quick fixes offered with
 * each problem. checkRefExpression handles plain references and checkCallReferences handles call
 * and new targets. Both multi-resolve the reference and then either take the unresolved path or
 * run further checks on the resolved elements. The unresolved path gathers typo,
 * create-from-usage, visibility and rename fixes and passes them to reportUnresolvedReference.
 * Every diagnostic goes through the one reporter held by the instance, and protected hooks with
 * empty or constant bodies let subclasses add fixes, change messages or stop result processing.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.ecmascript6.JSInsertThisFix;
import com.intellij.lang.javascript.findUsages.JSReadWriteAccessDetector;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.inspections.JSAccessibilityCheckInspection;
import com.intellij.lang.javascript.inspections.JSCheckFunctionSignaturesInspection;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCallLikeExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptMergedTypeImplicitElement;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil;
import com.intellij.lang.javascript.psi.util.AnalysisUtils;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSProjectUtil;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.lang.javascript.validation.fixes.FixAndIntentionAction;
import com.intellij.lang.javascript.validation.fixes.FixPropertyNameTypoQuickFix;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.EditDistance;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The reporter is the only instance state; every problem found by the checks below is sent through
 * it, so the checker itself keeps nothing between calls.
 */
public class JSReferenceChecker {
  @NotNull
  protected final JSReferenceInspectionProblemReporter myReporter;

  public JSReferenceChecker(@NotNull final JSReferenceInspectionProblemReporter reporter) {
    myReporter = reporter;
  }

  /**
   * Entry point for a non-call reference: reports it as unresolved when no resolve result is
   * valid, reports a missing getter or setter for read-write use, and then always runs the
   * const-assignment check while the reference is still checkable.
   */
  protected void checkRefExpression(@NotNull final JSReferenceExpression node) {
    // The name arguments inside an XML attribute value is returned from before any checking, so it
    // is never reported there.
    if (JSSymbolUtil.isAccurateReferenceExpressionName(node, "arguments") &&
        PsiTreeUtil.getParentOfType(node, XmlAttributeValue.class) != null) {
      return;
    }

    if (node.shouldCheckReferences()) {
      // A reference that is the method expression of a call or new is left alone here;
      // checkCallReferences is the method in this class that gives such references call-specific
      // messages and fixes.
      if (node.getParent() instanceof JSCallLikeExpression && ((JSCallLikeExpression)node.getParent()).getMethodExpression() == node) {
        return;
      }

      final ResolveResult[] resolveResults = node.multiResolve(false);
      boolean hasValidResult = false;

      // Every valid result sets the flag, but processExpressionResolveResult may end the loop
      // early; the base hook returns true, so the base checker processes only the first valid
      // result.
      for (final ResolveResult r : resolveResults) {
        if (r.isValidResult()) {
          hasValidResult = true;
          if (processExpressionResolveResult(node, r.getElement())) break;
        }
      }

      // With no valid result the unresolved path runs; otherwise accessor pairing is checked only
      // for read-write uses such as x++ or x += 1, and never for self references.
      if (!hasValidResult) {
        registerQuickFixesForUnresolvedRef(node, resolveResults);
      } else if (!JSResolveUtil.isSelfReference(node) &&
                 JSReadWriteAccessDetector.ourInstance.getExpressionAccess(node) == ReadWriteAccessDetector.Access.ReadWrite) {
        // Trace for obj.p++ resolving only to a getter: seenRead becomes true and seenWrite stays
        // false, so a missing-write-property error is reported. A plain property, variable or
        // definition counts as both read and write and ends the loop at once.
        boolean seenRead = false;
        boolean seenWrite = false;
        for (ResolveResult r : resolveResults) {
          final PsiElement element = r.getElement();
          if (element instanceof JSFunction && ((JSFunction)element).isGetProperty() ||
              element instanceof JSProperty && ((JSProperty)element).isGetProperty()) {
            seenRead = true;
          }
          else if (element instanceof JSFunction && ((JSFunction)element).isSetProperty() ||
                   element instanceof JSProperty && ((JSProperty)element).isSetProperty()) {
            seenWrite = true;
          }
          else if (element instanceof JSProperty || element instanceof JSVariable || element instanceof JSDefinitionExpression) {
            seenRead = seenWrite = true;
            break;
          }
        }

        // When no result is an accessor or plain value, for example only ordinary functions, both
        // flags stay false and nothing is reported.
        if (seenRead || seenWrite) {
          if (!seenRead) {
            myReporter.reportUnresolvedFunctionError(node.getReferenceNameElement(), null,
                                                     JSBundle.message("javascript.missing.read.property"), null);
          }

          if (!seenWrite) {
            myReporter.reportUnresolvedFunctionError(node.getReferenceNameElement(), null,
                                                     JSBundle.message("javascript.missing.write.property"), null);
          }
        }
      }

      // Runs after the unresolved or accessor reporting, whether or not the reference resolved.
      checkReadWriteAccess(node);
    }
  }

  /**
   * Hook called for each valid resolve result of a checked reference; returning true stops the
   * loop over results, and the base version always stops after the first.
   */
  protected boolean processExpressionResolveResult(@Nullable JSExpression expression, @Nullable PsiElement resolved) {
    return true;
  }

  /**
   * Collects fixes for an unresolved plain reference and reports it. Create-from-usage fixes are
   * considered only when no result failed for insufficient visibility and the qualifier allows
   * creating members. A non-null preferred fix from the hook replaces the whole create-from-usage
   * set.
   */
  protected void registerQuickFixesForUnresolvedRef(final JSReferenceExpression node, final ResolveResult[] resolveResults) {
    final PsiElement nameIdentifier = node.getReferenceNameElement();
    if (nameIdentifier == null) return;

    final List<LocalQuickFix> fixes = new LinkedList<LocalQuickFix>();
    boolean inTypeContext = JSResolveUtil.isExprInTypeContext(node);
    final JSExpression qualifier = node.getQualifier();
    // The visibility lookup comes first, so a member that exists but is not visible gets
    // visibility fixes instead of create fixes.
    boolean canHaveCreateFromUsage = findInsufficientVisibilityResult(resolveResults) == null && canHaveCreateFromUsage(qualifier);

    if (canHaveCreateFromUsage) {
      ContainerUtil.addIfNotNull(fixes, getPreferredQuickFixForUnresolvedRef(nameIdentifier));
      if (fixes.isEmpty()) {
        PsiFile containingFile = node.getContainingFile();
        boolean ecma = containingFile.getLanguage() == JavaScriptSupportLoader.ECMA_SCRIPT_L4;
        ProblemHighlightType highlightType = getUnresolvedReferenceHighlightType(node);
        // A null highlight type means the reference is not reported at all; LIKE_UNKNOWN_SYMBOL is
        // dropped only in ActionScript files. This early return sits inside the empty-fixes
        // branch, so a reference that got a preferred fix is still reported.
        boolean reportProblem = (!ecma || highlightType != ProblemHighlightType.LIKE_UNKNOWN_SYMBOL) && highlightType != null;

        if (!reportProblem) {
          return;
        }

        // The returned flag can switch the message to the type-name form when type-creation fixes
        // were offered.
        inTypeContext = addCreateFromUsageFixes(node, resolveResults, fixes, inTypeContext, ecma);
      }
    }
    // The escalate-visibility fix is added only when a result failed for visibility, while the
    // rename fix is always appended after it.
    addEscalateVisibilityFix(resolveResults, node, fixes);
    fixes.add(renameReferenceFix());
    // Message choice: an unqualified name in a type context gets the type-name message, any other
    // unqualified name gets the variable-or-type message, and a qualified name gets the
    // variable-name message; each takes the reference name as its argument.
    Ref<String> message = Ref.create(JSBundle.message(node.getQualifier() == null ?
                                                      inTypeContext ? "javascript.unresolved.type.name.message" :
                                                      "javascript.unresolved.variable.or.type.name.message" :
                                                      "javascript.unresolved.variable.name.message", node.getReferenceName()));
    // Subclasses may replace the message through the Ref before it is reported; the base hook
    // leaves it unchanged.
    modifyUnresolvedErrorMessage(message, resolveResults, qualifier, node, inTypeContext);
    reportUnresolvedReference(resolveResults, node, fixes, message, false);
  }

  protected void modifyUnresolvedErrorMessage(@NotNull Ref<? super String> message,
                                              @NotNull ResolveResult[] results,
                                              @Nullable JSExpression qualifier,
                                              @NotNull JSReferenceExpression node,
                                              boolean inTypeContext) {
  }

  /**
   * Hook that lets subclasses suppress the create-variable, create-parameter and create-constant
   * fixes; the base checker always allows them.
   */
  protected boolean suggestCreateVarFromUsage(JSReferenceExpression node) {
    return true;
  }

  /**
   * Hook for a single fix that replaces every create-from-usage fix; the base returns null, so the
   * normal fixes are built.
   */
  @Nullable
  protected LocalQuickFix getPreferredQuickFixForUnresolvedRef(final PsiElement nameIdentifier) {
    return null;
  }

  /**
   * Returns ERROR for an unqualified assignment target in ECMAScript 5 code, such as an undeclared
   * x in x = 1. It returns null when the qualifier's type is a map type, so dynamic keys are not
   * flagged, and LIKE_UNKNOWN_SYMBOL in every other case. Both callers in this class that build
   * fixes treat null as do not report.
   */
  @Nullable
  public ProblemHighlightType getUnresolvedReferenceHighlightType(@NotNull JSReferenceExpression node) {
    final JSExpression qualifier = node.getQualifier();
    if (qualifier == null && node.getParent() instanceof JSDefinitionExpression && JSResolveUtil.isEcmaScript5(node)) {
      return ProblemHighlightType.ERROR;
    }
    if (qualifier != null) {
      JSType type = JSResolveUtil.getExpressionJSType(qualifier);
      if (type != null && JSTypeUtils.isMapType(type)) {
        return null;
      }
    }
    return ProblemHighlightType.LIKE_UNKNOWN_SYMBOL;
  }

  /**
   * Adds create-from-usage fixes in a fixed order and returns inTypeContext, which is set to true
   * when type-creation fixes were offered. Typo fixes always come first, then exactly one of three
   * branches: reference-list member, type context with no results, or value context.
   */
  protected boolean addCreateFromUsageFixes(final JSReferenceExpression node, final ResolveResult[] resolveResults, final List<LocalQuickFix> fixes,
                                            boolean inTypeContext, final boolean ecma) {
    final JSExpression qualifier = node.getQualifier();
    final String referencedName = node.getReferenceName();
    final PsiElement parent = node.getParent();
    final PsiFile containingFile = node.getContainingFile();
    DialectOptionHolder dialect = DialectDetector.dialectOfElement(containingFile);

    boolean supportsClasses = JSClassUtils.canHaveClasses(parent);
    // Typo suggestions come only from the qualifier's type, so unqualified names never get them.
    Set<String> potentialTypos = getPotentialTypos(qualifier, referencedName);
    for (String typo : potentialTypos) {
      fixes.add(new FixPropertyNameTypoQuickFix(node, typo));
    }

    JSClass contextClass = supportsClasses ? JSResolveUtil.getClassOfContext(node):null;
    // Inside an extends or implements list only an unqualified name within a class gets a fix. It
    // becomes a create-interface fix when the context class is an interface or the list is an
    // implements list, and a create-class fix otherwise.
    if (parent instanceof JSReferenceListMember) {
      if (supportsClasses && contextClass != null && qualifier == null) {
        boolean isInterface = contextClass.isInterface() ||
                              parent.getParent().getNode().getElementType() == JSStubElementTypes.IMPLEMENTS_LIST;

        fixes.add(createClassOrInterfaceFix(node, isInterface));
      }
    }
    else if (inTypeContext && supportsClasses && resolveResults.length == 0) {
      fixes.add(createClassOrInterfaceFix(node, true));
      fixes.add(createClassOrInterfaceFix(node, false));
      if (qualifier instanceof JSReferenceExpression) {
        PsiElement element = ((JSReferenceExpression)qualifier).resolve();
        if (element instanceof TypeScriptEnum) {
          fixes.add(createJSVariableIntentionAction(referencedName, true, false, false));
        }
      }
      inTypeContext = true;
    }
    else {

      // contextClass is null whenever classes are unsupported, so an unqualified name counts as a
      // field only inside a class; any qualified name always counts as a field.
      boolean isField = qualifier != null || (ecma || supportsClasses) && contextClass != null;

      // Function fixes apply outside type contexts when the name is a call argument in a
      // non-TypeScript or unknown dialect, when a function type is expected at this place, or when
      // the name is used as a decorator.
      if (!inTypeContext &&
          ((parent instanceof JSArgumentList && (dialect == null || !dialect.isTypeScript)) ||
           isFunctionExpectedType(node)
           || parent instanceof ES6Decorator

          )) {
        // An ActionScript call argument gets one create-function-from-argument fix; every other
        // case gets the general function fixes.
        if (parent instanceof JSArgumentList && ecma) {
          fixes.add(JSFixFactory.getInstance().createJSFunctionFromArgumentIntentionAction(referencedName, qualifier, true));
        } else {
          addFunctionFixes(node, fixes, referencedName, dialect, qualifier);
        }
      }

      // Variable-style fixes are skipped for decorators and type contexts, and whenever the
      // suggestCreateVarFromUsage hook declines.
      if  (!inTypeContext &&
           !(parent instanceof ES6Decorator) &&
           suggestCreateVarFromUsage(node)
          ) {

        final boolean isTypeScriptModule = isTypeScriptModule(qualifier);

        fixes.add(createJSVariableIntentionAction(referencedName, isField, false, isTypeScriptModule));

        if (qualifier != null && referencedName != null) {
          addSurroundWithTypeGuardFix(qualifier, fixes, referencedName);
        }
        // An unqualified name inside a class gets a local variable fix in addition to the field
        // fix added just above.
        if (isField && qualifier == null) {
          fixes.add(createJSVariableIntentionAction(referencedName, false, false, false));
        }
        // Only unqualified names can become parameters, and addCreateParameterFix adds the fix
        // only when the reference sits inside a function.
        if (qualifier == null) {
          addCreateParameterFix(parent, fixes, referencedName);
        }
        // In ActionScript a name that is only read also gets a create-constant fix, which takes
        // the same field and module flags as the variable fix.
        if (ecma && JSReadWriteAccessDetector.ourInstance.getExpressionAccess(node) == ReadWriteAccessDetector.Access.Read) {
          fixes.add(createJSVariableIntentionAction(referencedName, isField, true, isTypeScriptModule));
        }
      }
    }
    return inTypeContext;
  }

  /**
   * Collects the property names of the qualifier's type that equal the referenced name ignoring
   * case or are within edit distance 1. For example, colr on a type with color is suggested
   * because one insertion turns it into color. Names of length 1 on either side are skipped, and
   * only property signatures are compared. The LinkedHashSet keeps member order and drops
   * duplicates, and an unknown qualifier type yields an empty set.
   */
  @NotNull
  private static Set<String> getPotentialTypos(JSExpression qualifier, String referencedName) {
    if (qualifier != null && referencedName != null) {
      JSType type = JSResolveUtil.getExpressionJSType(qualifier);
      if (type == null) return Collections.emptySet();
      Set<String> allProperties = new LinkedHashSet<String>();
      for (JSRecordType.TypeMember member : type.asRecordType().getTypeMembers()) {
        if (!(member instanceof JSRecordType.PropertySignature)) continue;
        String memberName = ((JSRecordType.PropertySignature)member).getMemberName();
        if (memberName.length() == 1 || referencedName.length() == 1) continue;
        if (memberName.equalsIgnoreCase(referencedName) || EditDistance.optimalAlignment(memberName, referencedName, false) <= 1) {
          allProperties.add(memberName);
        }
      }
      return allProperties;
    }
    return Collections.emptySet();
  }

  /**
   * True only for a TypeScript qualifier reference that resolves to a TypeScript module; the
   * result is passed as the module-scope flag to create fixes.
   */
  private static boolean isTypeScriptModule(final JSExpression qualifier) {
    return qualifier instanceof JSReferenceExpression &&
           DialectDetector.isTypeScript(qualifier) &&
           ((JSReferenceExpression)qualifier).resolve() instanceof TypeScriptModule;
  }

  /**
   * Hook for a fix that wraps the qualified use in a type guard; the base adds nothing.
   */
  protected void addSurroundWithTypeGuardFix(@NotNull JSExpression qualifier, @NotNull List<LocalQuickFix> fixes, @NotNull String name) {
  }

  /**
   * Builds fixes for an unresolved call or new target. For new with a non-reference qualifier it
   * returns without adding any fix, not even rename. A dialect without classes gets two
   * create-function fixes that differ only in their second argument. Any other dialect, including
   * an unknown one, gets a create-class fix carrying the new's arguments and expected type.
   */
  protected void addCreateFromUsageFixesForCall(@NotNull final JSReferenceExpression methodExpression,
                                                final boolean isNewExpression,
                                                final @NotNull ResolveResult[] resolveResults,
                                                @NotNull final List<LocalQuickFix> quickFixes) {
    String refName = methodExpression.getReferenceName();
    DialectOptionHolder dialect = DialectDetector.dialectOfElement(methodExpression);

    final JSExpression qualifier = methodExpression.getQualifier();
    // Computed once so that every create-function fix for an await call is made async.
    final boolean isAsync = isAsyncContext(methodExpression);

    if (isNewExpression) {
      if (qualifier != null && !(qualifier instanceof JSReferenceExpression)) return;

       if (dialect != null && !dialect.hasFeature(JSLanguageFeature.CLASSES)) {
         final boolean isModuleScope = isTypeScriptModule(qualifier);
         quickFixes.add(JSFixFactory.getInstance().createJSFunctionIntentionAction(refName, true, isModuleScope, isAsync));
         quickFixes.add(JSFixFactory.getInstance().createJSFunctionIntentionAction(refName, false, isModuleScope, isAsync));
      }
      else {
        final JSNewExpression newExpression = ObjectUtils.tryCast(methodExpression.getParent(), JSNewExpression.class);
        if (newExpression != null) {
          // The fix is added only when the method expression is directly the callee of a new
          // expression; otherwise the new branch adds nothing.
          quickFixes.add(createClassFromNewFix(methodExpression, newExpression.getArgumentList(),
                                               JSDialectSpecificHandlersFactory.findExpectedType(newExpression)));
        }
      }
    } else {
      addFunctionFixes(methodExpression, quickFixes, refName, dialect, qualifier);
    }

    // Inside an ES6 class body, an unqualified call to a name the class declares as a function
    // also gets an insert-this fix; for example foo() becomes this.foo().
    if (JSClassUtils.isES6ClassImplementation(methodExpression) && !isNewExpression && isPossibleMethodCallWithoutThis(methodExpression)) {
      quickFixes.add(new JSInsertThisFix(methodExpression));
    }

    // The rename fix is always last in the list for calls that reach this point.
    quickFixes.add(renameReferenceFix());
  }

  /**
   * Qualified names get one create-function fix with the first flag set, then any type-guard fix.
   * Unqualified names get up to three fixes depending on class context and dialect, and
   * ActionScript never gets the variant with the first flag cleared.
   */
  protected void addFunctionFixes(@NotNull final JSReferenceExpression node,
                                  @NotNull List<LocalQuickFix> quickFixes,
                                  @Nullable String refName,
                                  DialectOptionHolder dialect, JSExpression qualifier) {
    final boolean isAsync = isAsyncContext(node);

    if (qualifier != null) {
      quickFixes.add(JSFixFactory.getInstance().createJSFunctionIntentionAction(refName, true, isTypeScriptModule(qualifier), isAsync));
      if (refName != null) {
        addSurroundWithTypeGuardFix(qualifier, quickFixes, refName);
      }
    } else {
      // The search for a decorator stops at the enclosing class, so only a decorator inside that
      // class blocks the class-member fix.
      if (JSResolveUtil.getClassOfContext(node) != null &&
          PsiTreeUtil.getParentOfType(node, ES6Decorator.class, true, JSClass.class) == null) {
        quickFixes.add(JSFixFactory.getInstance().createJSFunctionIntentionAction(refName, true, false, isAsync));
      }
      // A null dialect is treated like pre-ES6 plain JavaScript here.
      if (dialect == null || (dialect.isJavaScript() && !dialect.isECMA6)) {
        quickFixes.add(JSFixFactory.getInstance().createJSFunctionIntentionAction(refName, true, false, isAsync));
      }
      if (dialect == null || !dialect.isECMA4) quickFixes.add(JSFixFactory.getInstance().createJSFunctionIntentionAction(refName, false, false, isAsync));
    }
  }

  /**
   * True only when the reference is the callee of a call that is the operand of await: await foo()
   * gives true, while await foo gives false because the reference's parent is then the prefix
   * expression.
   */
  private static boolean isAsyncContext(final JSReferenceExpression node) {
    // show "create method" intentions with async, if expression looks like await method() call
    JSCallExpression callExpression = ObjectUtils.tryCast(node.getParent(), JSCallExpression.class);
    if (callExpression == null) return false;
    final JSPrefixExpression expression = ObjectUtils.tryCast(callExpression.getParent(), JSPrefixExpression.class);
    return expression != null && expression.getOperationSign() == JSTokenTypes.AWAIT_KEYWORD;
  }

  /**
   * Overridable point through which every create-variable fix of this class is made, apart from
   * the static import/export fixes.
   */
  protected LocalQuickFix createJSVariableIntentionAction(final String referencedName, boolean isField, boolean isConstant, boolean isModuleScope) {
    return JSFixFactory.getInstance().createJSVariableIntentionAction(referencedName, isField, isConstant, isModuleScope);
  }

  /**
   * Final reporting step for unresolved references. The first resolve result's problem key, if it
   * has one, replaces the message and selects fixes. A JSDoc private or protected key leads to an
   * accessibility error, an import-needed key lowers the highlight to INFORMATION, and any other
   * key uses getUnresolvedReferenceHighlightType.
   */
  protected void reportUnresolvedReference(final @NotNull ResolveResult[] resolveResults,
                                           final @NotNull JSReferenceExpression referenceExpression,
                                           final @NotNull List<LocalQuickFix> quickFixes,
                                           final @NotNull Ref<String> message,
                                           final boolean isFunction) {
    final PsiElement place = referenceExpression.getReferenceNameElement();
    if (place == null) {
      return;
    }

    boolean jsSymbolNotAccessible = false;
    boolean jsSymbolToImport = false;

    // Only the first result is examined, and only when it is a JSResolveResult; later results
    // never change the message or the fixes.
    if (resolveResults.length > 0 && resolveResults[0] instanceof JSResolveResult) {
      if (isFunction) {
        // For calls the visibility fix is added here, because the call path builds no fix list
        // beforehand the way registerQuickFixesForUnresolvedRef does.
        addEscalateVisibilityFix(resolveResults, referenceExpression, quickFixes);
      }

      final String resolveProblemKey = ((JSResolveResult)resolveResults[0]).getResolveProblemKey();
      jsSymbolNotAccessible = resolveProblemKey == "javascript.jsdoc.private.member.is.not.accessible.message" ||
                              resolveProblemKey == "javascript.jsdoc.protected.member.is.not.accessible.message";
      jsSymbolToImport = resolveProblemKey == "javascript.element.need.to.be.imported";

      if (resolveProblemKey != null) {
        message.set(JSBundle.message(resolveProblemKey));
      }

      PsiElement element = resolveResults[0].getElement();

      // A JSDoc visibility problem on a named element gets a fix that raises its JSDoc visibility
      // to the level that getEscalatedJSDocVisibility computes for this reference.
      if (jsSymbolNotAccessible && element instanceof JSQualifiedNamedElement) {
        final JSAttributeList.AccessType newVisibility = JSVisibilityUtil.getEscalatedJSDocVisibility(
          (JSQualifiedNamedElement)element,
          referenceExpression
        );
        quickFixes.add(new JSAccessibilityCheckInspection.SetJSDocElementVisibilityFix(element, newVisibility));
      }

      addFixesForDistinctResolveProblem(referenceExpression, quickFixes, resolveProblemKey, element);
    }

    // Offers inserting await when nothing resolved, the qualifier is inside an async function, its
    // type is exactly a promise-like generic, and the single type argument has a property with
    // this name. For example, in an async function, load().name where load returns a promise of a
    // type with a name property.
    if (resolveResults.length == 0) {
      String referenceName = referenceExpression.getReferenceName();
      JSExpression qualifier = referenceExpression.getQualifier();
      if (qualifier != null && referenceName != null) {
        final JSFunction parentFunction = PsiTreeUtil.getParentOfType(qualifier, JSFunction.class);
        if (parentFunction != null && JSPsiImplUtils.hasModifier(parentFunction, JSAttributeList.ModifierType.ASYNC)) {
          final JSType qualifierType = JSResolveUtil.getExpressionJSType(qualifier);
          if (qualifierType instanceof JSGenericTypeImpl && JSTypeUtils.isExactlyPromiseLikeType(qualifierType)) {
            final JSType innerType = JSTypeUtils.getSingleGenericArgTypeFromGenericType((JSGenericTypeImpl)qualifierType, (t) -> true, false);
            final JSRecordType.PropertySignature signature = innerType == null ? null : innerType.asRecordType().findPropertySignature(referenceName);
            if (signature != null) {
              quickFixes.add(JSFixFactory.getInstance().createInsertAwaitFix(qualifier, false));
            }
          }
        }
      }
    }

    // Extension providers add their fixes after all the built-in ones, so their fixes come last in
    // the list.
    for (JSUnresolvedReferenceQuickFixProvider provider : JSUnresolvedReferenceQuickFixProvider.EP_NAME.getExtensionList()) {
      provider.addFixes(referenceExpression, quickFixes);
    }

    if (jsSymbolNotAccessible) {
      myReporter.reportAccessibilityError(place,  null, message.get(), quickFixes);
    } else {
      final ProblemHighlightType type =
        jsSymbolToImport ? ProblemHighlightType.INFORMATION : getUnresolvedReferenceHighlightType(referenceExpression);
      if (isFunction) {
        // An unresolved function is not reported here when reportIncompleteAsArgumentTypesMismatch
        // returns a non-null value for these results.
        if (JSCheckFunctionSignaturesInspection.reportIncompleteAsArgumentTypesMismatch(resolveResults) == null) {
          myReporter.reportUnresolvedFunctionError(place,  type, message.get(), quickFixes);
        }
      } else {
        myReporter.reportUnresolvedVariableError(place,  type, message.get(), quickFixes);
      }
    }
  }

  /**
   * True when this reference is unresolved with ERROR highlighting, or when any reference
   * qualifier to its left in a chain such as a.b.c is, found by recursing leftwards through the
   * qualifiers.
   */
  protected boolean isErrorReported(@NotNull JSReferenceExpression ref) {
    ResolveResult[] results = ref.multiResolve(false);
    boolean hasValidResult = Arrays.stream(results).anyMatch(ResolveResult::isValidResult);
    if (!hasValidResult && getUnresolvedReferenceHighlightType(ref) == ProblemHighlightType.ERROR) {
      return true;
    }
    final JSExpression qualifier = ref.getQualifier();
    if (qualifier instanceof JSReferenceExpression && isErrorReported((JSReferenceExpression)qualifier)) {
      return true;
    }
    return false;
  }

  /**
   * Hook for fixes tied to a specific resolve problem key of the first result; the base adds
   * nothing.
   */
  protected void addFixesForDistinctResolveProblem(final JSReferenceExpression node,
                                                 final List<LocalQuickFix> fixes,
                                                 final String resolveProblemKey,
                                                 final PsiElement element) {
  }

  /**
   * Checks the method expression of a call or new. When it resolves, an unqualified name resolving
   * to a single variable whose computed value is an object or array literal is reported as an
   * invalid invocation target, for example var o = {}; o();. Otherwise unresolved reporting runs.
   */
  protected void checkCallReferences(final JSReferenceExpression methodExpression,
                                     final boolean isNewExpression) {
    final ResolveResult[] resolveResults = methodExpression.multiResolve(false);

    boolean noCompleteResolve = true;

    // Same early-stop rule as in checkRefExpression: the base hook ends the loop at the first
    // valid result.
    for (final ResolveResult r : resolveResults) {
      if (r.isValidResult()) {
        noCompleteResolve = false;
        if (processExpressionResolveResult(methodExpression, r.getElement())) break;
      }
    }
    // The resolved branch needs at least one result and at least one valid result; an empty array
    // or all-invalid results take the unresolved branch.
    if (!(resolveResults.length == 0 || noCompleteResolve)) {
      if (resolveResults.length == 1 && resolveResults[0].getElement() instanceof JSVariable && methodExpression.getQualifier() == null) {
        final JSElement expression = JSSymbolUtil.calcRefExprValue(methodExpression);

        if (expression instanceof JSObjectLiteralExpression || expression instanceof JSArrayLiteralExpression) {
          myReporter.reportUnresolvedFunctionError(methodExpression.getReferenceNameElement(), ProblemHighlightType.ERROR,
                                                   JSBundle.message("javascript.invalid.invokation.target"), null);
        }
      }
    }
    else {
      final JSExpression qualifier = methodExpression.getQualifier();
      final List<LocalQuickFix> quickFixes = new LinkedList<LocalQuickFix>();

      DialectOptionHolder dialect = DialectDetector.dialectOfElement(methodExpression);
      boolean simpleJs = dialect != null && dialect.isJavaScript();
      ProblemHighlightType unresolvedRefHighlightType = getUnresolvedReferenceHighlightType(methodExpression);
      // A null highlight type is never reported; LIKE_UNKNOWN_SYMBOL is dropped only in
      // ActionScript, and an unknown dialect is reported.
      final boolean reportProblem = unresolvedRefHighlightType != null &&
                                    (dialect == null ||
                                     !dialect.isECMA4 ||
                                     unresolvedRefHighlightType != ProblemHighlightType.LIKE_UNKNOWN_SYMBOL);
      // In plain JavaScript, a visibility failure does not block create fixes; in other dialects
      // it does.
      final boolean canCreateFromUsage =
        canHaveCreateFromUsage(qualifier) && (simpleJs || findInsufficientVisibilityResult(resolveResults) == null);

      if (reportProblem && canCreateFromUsage) {
        addCreateFromUsageFixesForCall(methodExpression, isNewExpression, resolveResults, quickFixes);
      }

      if (reportProblem) {
        Ref<String> message = createUnresolvedCallReferenceMessage(methodExpression, isNewExpression);
        reportUnresolvedReference(resolveResults, methodExpression, quickFixes, message, true);
      }
    }
  }

  /**
   * A new expression gets the type-name message and a call gets the function-name message, each
   * filled with the referenced name.
   */
  protected Ref<String> createUnresolvedCallReferenceMessage(final JSReferenceExpression methodExpression,
                                                             final boolean isNewExpression) {
    String refName = methodExpression.getReferencedName();
    return Ref.create(JSBundle.message(isNewExpression ? "javascript.unresolved.type.name.message" : "javascript.unresolved.function.name.message", refName));
  }

  /**
   * The argument is cast to JSNewExpression, so callers must pass one. When the constructed
   * reference's first result is a constructor function or a class, the whole expression is
   * reported as not evaluating to a function, with highlighting taken from that reference.
   */
  protected void checkNewExpressionInsideCallReferences(JSExpression methodExpression) {
    final JSExpression methodExpr = ((JSNewExpression)methodExpression).getMethodExpression();

    if (methodExpr instanceof JSReferenceExpression) {
      final ResolveResult[] results = ((JSReferenceExpression)methodExpr).multiResolve(false);

      PsiElement elt;
      if (results.length > 0 &&
          ((elt = results[0].getElement()) instanceof JSFunction && ((JSFunction)elt).isConstructor() ||
           elt instanceof JSClass
          )) {
        myReporter.reportUnresolvedFunctionError(
          methodExpression,
          getUnresolvedReferenceHighlightType((JSReferenceExpression)methodExpr),
          JSBundle.message("javascript.term.does.not.evaluate.to.function"), null
        );
      }
    }
  }

  /**
   * Pure reads and self references are skipped, so the const check runs only for write and
   * read-write uses.
   */
  protected void checkReadWriteAccess(@NotNull final JSReferenceExpression node) {
    if (JSResolveUtil.isSelfReference(node)) return;
    final ReadWriteAccessDetector.Access expressionAccess = JSReadWriteAccessDetector.ourInstance.getExpressionAccess(node);
    if (expressionAccess == ReadWriteAccessDetector.Access.Read) return;
    checkAssignmentToConst(node);
  }

  /**
   * Reports a write to a constant. When plain resolve fails in TypeScript, the first multi-resolve
   * result is used only if it is valid and a merged-type implicit element; any other first result
   * ends the check. With no results at all, resolved stays null and isConst returns false.
   */
  protected void checkAssignmentToConst(@NotNull final JSReferenceExpression lExpr) {
    PsiElement resolved = lExpr.resolve();
    if (resolved == null && DialectDetector.isTypeScript(lExpr)) {
      for (ResolveResult result : lExpr.multiResolve(false)) {
        if (!result.isValidResult()) {
          return;
        }
        PsiElement element = result.getElement();
        if (!(element instanceof TypeScriptMergedTypeImplicitElement)) {
          return;
        }
        resolved = element;
        break;
      }
    }

    if (!isConst(lExpr, resolved)) return;
    // Constness is checked first; the exemptions in isConstAssignable only matter for constants.
    if (isConstAssignable(lExpr, resolved)) return;
    PsiElement place = lExpr.getReferenceNameElement();
    // Falls back to the whole expression when there is no name element to highlight.
    if (place == null) place = lExpr;
    reportAssignToConst(place);
  }

  /**
   * Overridable; the base reports a generic error through the reporter's unresolved-variable
   * channel with no fixes.
   */
  protected void reportAssignToConst(final PsiElement place) {
    myReporter.reportUnresolvedVariableError(place, ProblemHighlightType.GENERIC_ERROR,
                                             JSBundle.message("javascript.validation.message.assignment.to.const"), null);
  }

  /**
   * Variables and implicit elements report their own const flag. A function declaration, but not a
   * function expression or accessor, counts as const only for read-write use: foo += 1 is flagged,
   * while foo = 1 is not. JavaScript definitions and properties count as const when their JSDoc
   * has a const tag, and null or any other element gives false.
   */
  protected boolean isConst(@NotNull final JSReferenceExpression lExpr,
                            final PsiElement resolved) {
    if (resolved instanceof JSVariable) {
      return ((JSVariable)resolved).isConst();
    }
    else if (resolved instanceof JSImplicitElement) {
      return ((JSImplicitElement)resolved).isConst();
    }
    else if (resolved instanceof JSFunction) {
      return !(resolved instanceof JSFunctionExpression) &&
             !JSPsiImplUtils.isGetterOrSetter(((JSFunction)resolved)) &&
             JSReadWriteAccessDetector.ourInstance.getExpressionAccess(lExpr) == ReadWriteAccessDetector.Access.ReadWrite;
    }
    else if ((resolved instanceof JSDefinitionExpression || resolved instanceof JSProperty) && DialectDetector.isJavaScript(resolved)) {
      JSDocComment comment = JSStubBasedPsiTreeUtil.findDocComment(resolved);
      return comment != null && comment.hasConstTag();
    }
    else {
      return false;
    }
  }

  /**
   * Exempts three cases: a readonly parameter written inside its constructor, a write that is the
   * declaration itself as judged by isSameReference, and a this-qualified write whose enclosing
   * execution scope is a constructor function.
   */
  protected boolean isConstAssignable(@NotNull final JSReferenceExpression lExpr, final PsiElement resolved) {
    if (resolved instanceof JSParameter) {
      JSAttributeList list = ((JSParameter)resolved).getAttributeList();
      if (list != null && list.hasModifier(JSAttributeList.ModifierType.READONLY)) {
        JSFunction ctor = PsiTreeUtil.getContextOfType(resolved, JSFunction.class);
        // The search stops at a class boundary, so a constructor of an outer class is never taken
        // for the parameter's constructor.
        while (ctor != null && !ctor.isConstructor()) {
          ctor = PsiTreeUtil.<JSFunction>getContextOfType(ctor, JSFunction.class, true, JSClass.class);
        }

        if (ctor != null && PsiTreeUtil.isContextAncestor(ctor, lExpr, true)) {
          return true;
        }
      }
    }

    if (JSResolveUtil.isSameReference(lExpr, resolved)) {
      return true;
    }

    if (lExpr.getQualifier() instanceof JSThisExpression) {
      final JSExecutionScope contextParent = PsiTreeUtil.getParentOfType(lExpr, JSExecutionScope.class);
      if (JSResolveUtil.isConstructorFunction(contextParent)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns the first invalid JSResolveResult whose problem key is one of the
   * insufficient-visibility keys, or null; valid results and plain ResolveResults are skipped.
   */
  private static JSResolveResult findInsufficientVisibilityResult(final ResolveResult[] resolveResults) {
    for (ResolveResult r : resolveResults) {
      if (!r.isValidResult() && r instanceof JSResolveResult) {
        final String problemKey = ((JSResolveResult)r).getResolveProblemKey();

        if (ArrayUtil.contains(problemKey, JSResolveResult.INSUFFICIENT_VISIBILITY_PROBLEM_KEYS)) {
          return (JSResolveResult)r;
        }
      }
    }

    return null;
  }

  /**
   * Adds visibility fixes for the first result that failed for visibility. Nothing is added when
   * there is no such result, the element has no attribute list, or the element is in a library.
   * The two # member keys each get a change-visibility fix plus an add/remove-# fix and return
   * early.
   */
  private static void addEscalateVisibilityFix(final ResolveResult[] resolveResults,
                                               final JSReferenceExpression refExpr,
                                               final List<LocalQuickFix> fixes) {
    final JSResolveResult result = findInsufficientVisibilityResult(resolveResults);

    if (result != null && result.getElement() instanceof JSAttributeListOwner) {
      final JSAttributeListOwner element = (JSAttributeListOwner)result.getElement();
      final JSAttributeList attributeList = element.getAttributeList();

      if (attributeList == null) {
        return;
      }

      if (JSProjectUtil.isInLibrary(element)) return;

      JSVisibilityUtil.Options options = new JSVisibilityUtil.Options();

      final String key = result.getResolveProblemKey();
      if (key == "javascript.private.member.is.not.accessible.without.sharp.message") {
        fixes.add(JSFixFactory.getInstance().createChangeVisibilityFix(element, JSAttributeList.AccessType.PUBLIC, null));
        fixes.add(JSFixFactory.getInstance().createAddRemoveSharpFix(refExpr, false));
        return;
      }
      else if (key == "javascript.public.member.is.not.accessible.via.sharp.message") {
        fixes.add(JSFixFactory.getInstance().createChangeVisibilityFix(element, JSAttributeList.AccessType.PRIVATE, null));
        fixes.add(JSFixFactory.getInstance().createAddRemoveSharpFix(refExpr, true));
        return;
      }

      // Only the protected key sets ignoreClassInheritance before the escalated access level is
      // computed from the current one.
      options.ignoreClassInheritance = key == "javascript.protected.member.is.not.accessible.message";

      final JSAttributeList.AccessType visibility =
              JSVisibilityUtil.getEscalatedVisibility(element, refExpr, attributeList.getAccessType(), options);
      fixes.add(JSFixFactory.getInstance().createChangeVisibilityFix(element, visibility, null));
      // In the JavaScript family, escalation to protected is paired with a public fix, so both
      // choices are offered.
      if (DialectDetector.isJavaScriptFamily(element) && visibility == JSAttributeList.AccessType.PROTECTED) {
        fixes.add(JSFixFactory.getInstance().createChangeVisibilityFix(element, JSAttributeList.AccessType.PUBLIC, null));
      }
    }

  }

  /**
   * Adds the create-parameter fix only when a function encloses the given element.
   */
  protected static void addCreateParameterFix(final PsiElement parentElement, final List<? super LocalQuickFix> fixes, final String referencedName) {
    if (PsiTreeUtil.getParentOfType(parentElement, JSFunction.class) != null) {
      fixes.add(JSFixFactory.getInstance().createJSParameterIntentionAction(referencedName));
    }
  }

  /**
   * True when the expected type at the reference, reduced by getValuableType, is known, is not a
   * type to which anything is assignable, and contains a function type.
   */
  private static boolean isFunctionExpectedType(@NotNull JSReferenceExpression node) {
    JSType type = JSDialectSpecificHandlersFactory.findExpectedType(node, JSExpectedTypeKind.EXPECTED);
    type = JSTypeUtils.getValuableType(type);
    return type != null && !JSTypeCastUtil.isAlwaysAssignableType(type, node) && JSTypeUtils.hasFunctionType(type, false, node);
  }

  protected static LocalQuickFix createClassOrInterfaceFix(final JSReferenceExpression referenceExpression, final boolean isInterface) {
    return JSFixFactory.getInstance().createClassOrInterfaceFix(referenceExpression, isInterface, null, null);
  }

  /**
   * True for an unqualified call inside a class that declares a function with this name, which is
   * the case where the insert-this fix is offered.
   */
  private static boolean isPossibleMethodCallWithoutThis(@NotNull JSReferenceExpression methodExpression) {
    if (methodExpression.getQualifier() != null) return false;
    final JSClass context = JSResolveUtil.getClassOfContext(methodExpression);
    if (context == null) return false;
    return context.findFunctionByName(methodExpression.getReferenceName()) != null;
  }

  /**
   * Unlike createClassOrInterfaceFix, this passes the new expression's arguments and expected type
   * to the factory.
   */
  private static LocalQuickFix createClassFromNewFix(final JSReferenceExpression referenceExpression,
                                                     final JSArgumentList argumentList,
                                                     final JSType expectedType) {
    return JSFixFactory.getInstance().createClassOrInterfaceFix(referenceExpression, false, argumentList, expectedType);
  }

  private static LocalQuickFix renameReferenceFix() {
    return JSFixFactory.getInstance().renameReferenceFix();
  }

  /**
   * Allows creation when there is no qualifier or it is this, super, a new expression, an
   * ActionScript or TypeScript call, or an LHS expression. A parenthesized as cast such as (x as
   * Foo).bar is allowed before the other tests run.
   */
  private static boolean canHaveCreateFromUsage(final JSExpression qualifier) {
    if (qualifier instanceof JSParenthesizedExpression) {
      final JSExpression innerExpression = ((JSParenthesizedExpression)qualifier).getInnerExpression();
      if (innerExpression instanceof JSBinaryExpression &&
          JSTokenTypes.AS_KEYWORD == ((JSBinaryExpression)innerExpression).getOperationSign()) {
        return true;
      }
    }
    return qualifier == null ||
           qualifier instanceof JSThisExpression ||
           qualifier instanceof JSSuperExpression ||
           qualifier instanceof JSNewExpression ||
           qualifier instanceof JSCallExpression && (DialectDetector.isActionScript(qualifier) || DialectDetector.isTypeScript(qualifier)) ||
           AnalysisUtils.isLHSExpression(qualifier);
  }

  /**
   * Returns create-class, create-interface, create-variable and create-function fixes, in that
   * order, for an unresolved import or export part. It returns an empty array when the target file
   * is missing, has no virtual file, or is a probable library file. The variable and function
   * fixes are cast to FixAndIntentionAction and registered with the part.
   */
  public static LocalQuickFix[] getCreateFixesForUnresolvedRef(final ES6ImportExportDeclarationPart importExportPart) {
    final PsiElement file = ES6PsiUtil.computeFromFileForImportExport(importExportPart);
    if (isInapplicableFile(file)) {
      return LocalQuickFix.EMPTY_ARRAY;
    }

    LocalQuickFix createClassFix = JSFixFactory.getInstance().createClassOrInterfaceFix(importExportPart, false, null, null);
    LocalQuickFix createInterfaceFix = JSFixFactory.getInstance().createClassOrInterfaceFix(importExportPart, true, null, null);

    final FixAndIntentionAction createVariableFix = (FixAndIntentionAction)JSFixFactory.getInstance()
      .createJSVariableIntentionAction(getNameToCreate(importExportPart), true, false, true);
    createVariableFix.registerElementRefForFix(importExportPart, null);

    final FixAndIntentionAction createFunctionFix = (FixAndIntentionAction)JSFixFactory.getInstance()
      .createJSFunctionIntentionAction(getNameToCreate(importExportPart), true, true, false);
    createFunctionFix.registerElementRefForFix(importExportPart, null);

    return new LocalQuickFix[]{createClassFix, createInterfaceFix, createVariableFix, createFunctionFix};
  }

  /**
   * True when there is no target element, no containing file, no virtual file, or the file looks
   * like a library file.
   */
  private static boolean isInapplicableFile(@Nullable final PsiElement file) {
    if (file == null) return true;
    final PsiFile containingFile = file.getContainingFile();
    if (containingFile == null) return true;
    final VirtualFile virtualFile = containingFile.getVirtualFile();
    return virtualFile == null || JSLibraryUtil.isProbableLibraryFile(virtualFile);
  }

  /**
   * A specifier yields its reference name and any other part yields its own name; both the
   * variable and the function fix use this name.
   */
  public static String getNameToCreate(final ES6ImportExportDeclarationPart importExportPart) {
    if (importExportPart instanceof ES6ImportExportSpecifier) {
      return ((ES6ImportExportSpecifier)importExportPart).getReferenceName();
    } else {
      return importExportPart.getName();
    }
  }
}
