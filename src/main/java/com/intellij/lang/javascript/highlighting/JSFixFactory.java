/*
 * Declares an abstract factory of quick fixes, intention actions and related helpers for
 * JavaScript and TypeScript code. Callers get the concrete implementation through getInstance and
 * then call one creation method per fix. Apart from getInstance, removeASTNodeFix's two-argument
 * overload is the only concrete method; it fills in defaults and delegates to the abstract
 * four-argument form. Several methods take a @PropertyKey string, which must be a key in the
 * messages.JavaScriptBundle resource bundle rather than literal display text.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.codeInspection.SuppressQuickFix;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSuppressionHolder;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.validation.fixes.FixAndIntentionAction;
import com.intellij.lang.typescript.psi.TypeScriptReferencePathValidator;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.psi.PsiElement;
import com.ixretro.inspectjs.InspectionJSFix;

import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

public abstract class JSFixFactory {

  public abstract LocalQuickFix createImplementMembersFix(JSExpression element, boolean annotate);

  public abstract LocalQuickFix createWrapWithGenericTypeFix(@NotNull String wrapper, @NotNull TypeScriptType type);

  /**
   * Returns a FixWithComponent rather than a plain fix, so the caller can also obtain a Swing
   * component from the result.
   */
  public abstract FixWithComponent disableSmartCastFix();

  /**
   * Resolves the service registered for this class through ServiceManager, so callers receive
   * whichever concrete subclass the platform provides.
   */
  public static JSFixFactory getInstance() {
    return ServiceManager.getService(JSFixFactory.class);
  }

  /**
   * The description is a resource bundle key, not display text; the result can act both as a local
   * quick fix and as an intention on a PSI element.
   */
  public abstract LocalQuickFixAndIntentionActionOnPsiElement changeTypeFix(JSNamedElement refElement,
                                                                            String name,
                                                                            @PropertyKey(resourceBundle = "messages.JavaScriptBundle") String description);

  public abstract LocalQuickFix createInheritanceFix(final JSClass jsClass, final PsiElement extendList);

  public abstract LocalQuickFix jsInsertCastFix(final String typeName, final JSExpression expression);

  public abstract LocalQuickFix jsInsertPrimitiveWrapperFix(final String wrapperName, final JSExpression expression);

  public abstract LocalQuickFixAndIntentionActionOnPsiElement removeUnusedAssignmentFix(final PsiElement expression, boolean operand);

  public LocalQuickFixAndIntentionActionOnPsiElement removeASTNodeFix(final String text, @NotNull final PsiElement element) {
    return removeASTNodeFix(text, false, element, element);
  }

  public abstract LocalQuickFixAndIntentionActionOnPsiElement removeASTNodeFix(@NotNull @PropertyKey(resourceBundle = "messages.JavaScriptBundle") String text,
                                                                               boolean file,
                                                                               @NotNull PsiElement context,
                                                                               @NotNull PsiElement element);

  public abstract LocalQuickFix renameReferenceFix();

  public abstract LocalQuickFix createJSVariableIntentionAction(String name, boolean isConst, boolean isDuplicate, boolean alwaysLocal);

  public abstract LocalQuickFix createJSParameterIntentionAction(String name);

  public abstract LocalQuickFix createJSFunctionIntentionAction(String name, boolean isAlreadyFunction, boolean fromThisQ, boolean createGetter);

  public abstract LocalQuickFix createJSFunctionFromArgumentIntentionAction(final String name, final JSExpression argument, boolean isStatic);

  /**
   * The argument list and expected return type are nullable, so implementations must handle a call
   * with neither available.
   */
  public abstract LocalQuickFix createClassOrInterfaceFix(PsiElement element, boolean createClass, @Nullable JSArgumentList argList,
                                                          @Nullable JSType expectedReturnType);

  /**
   * Only superMethod may be null; method is always required.
   */
  public abstract IntentionAction addSuperInvocationFix(final JSFunction method, @Nullable final JSFunction superMethod);

  /**
   * This overload takes an explicit parameter map, which must not be null, and an optional return
   * type; the overload below takes only a nullable argument list.
   */
  public abstract LocalQuickFix changeSignatureFix(final JSFunction method, @NotNull Map<String, String> parameterList,
                                                   @Nullable String returnType);

  public abstract LocalQuickFix changeSignatureFix(final JSFunction method, @Nullable JSArgumentList argList);

  public abstract LocalQuickFix createArgumentStubsFix(@NotNull final JSCallExpression method);

  public abstract LocalQuickFix changeSignatureWithDelegationUpdateFix(final JSFunction childMethod,
                                                                       @NotNull final JSFunction parentMethod,
                                                                       @NotNull JSCallExpression callExpression);

  public abstract LocalQuickFix makeMethodStaticFix();

  /**
   * Receives an existing FixAndIntentionAction plus type, name and text strings, and returns a
   * FixAndIntentionAction.
   */
  public abstract FixAndIntentionAction assignParameterToFieldAction(final FixAndIntentionAction fix, final String type,
                                                                     final String name, final String text);

  public abstract LocalQuickFix downloadLibraryQuickFix();

  public abstract LocalQuickFix jsMoveToScopeStartIntentionAction(boolean isLet);

  public abstract FixAndIntentionAction removeElementLocalQuickFix(String message);

  /**
   * Returns nothing, so any fixes it produces can reach the caller only through the fixes list
   * passed in.
   */
  public abstract void addFixesForFields(final JSFunction function, final PsiElement element,
                                         final String overrideStatusPresentableText, final List<LocalQuickFix> fixes);

  public abstract LocalQuickFix typeScriptImplementMembersFix(JSClass jsClass, boolean annotate);

  public abstract LocalQuickFix typeScriptImplementMembersAbstractFix(JSClass jsClass);

  /**
   * Combines the element, target type and TypeGuardSurroundKind with an optional fully qualified
   * guard method name and two boolean switches; guardMethodFqn is the only argument that may be
   * null.
   */
  public abstract LocalQuickFix createInsertTypeGuardFix(@NotNull final PsiElement element, @NotNull final JSType type,
                                                         @NotNull final TypeGuardSurroundKind surroundKind,
                                                         @Nullable final String guardMethodFqn, final boolean useNullCheck,
                                                         boolean distributeIntoParentheses);

  /**
   * Returns InspectionJSFix rather than LocalQuickFix, unlike renameReferenceFix.
   */
  public abstract InspectionJSFix renameFix();

  @NotNull
  public abstract List<LocalQuickFix> typeScriptAddImportStatementFix(final String unqualifiedName, @NotNull final PsiElement element);

  public abstract FixAndIntentionAction replaceImplementsKeywordByExtendsFix(JSReferenceList list);

  @NotNull
  public abstract List<LocalQuickFix> typeScriptConfigFixes(JSElement reference, PsiElement errorHolder);

  @NotNull
  public abstract TypeScriptReferencePathValidator typeScriptReferencePathValidator();

  /**
   * Both the new access level and the message are nullable; what a null access level means is left
   * to the implementation.
   */
  public abstract LocalQuickFixAndIntentionActionOnPsiElement createChangeVisibilityFix(@NotNull JSAttributeListOwner method,
                                                                                        @Nullable JSAttributeList.AccessType newAccessLevel,
                                                                                        @Nullable String message);

  public abstract LocalQuickFixAndIntentionActionOnPsiElement createAddRemoveSharpFix(@NotNull final JSReferenceExpression reference,
                                                                                      final boolean add);

  public abstract LocalQuickFixAndIntentionActionOnPsiElement insertModifier(@NotNull JSAttributeListOwner owner,
                                                                             @NotNull JSAttributeList.ModifierType modifier);

  /**
   * Produces a SuppressQuickFix tied to an inspection's HighlightDisplayKey and to a
   * JSSuppressionHolder subclass.
   */
  public abstract SuppressQuickFix suppressByCommentFix(final HighlightDisplayKey key, final Class<? extends JSSuppressionHolder> aClass);

  public abstract LocalQuickFix createConstructorFix(@NotNull JSCallExpression expr, @NotNull JSClass jsClass);

  public abstract LocalQuickFix insertUseStrict(@NotNull JSExecutionScope scope);

  /**
   * Methods arrive in a map keyed by JSMethodToImplement.MethodKey, so each key appears at most
   * once.
   */
  @NotNull
  public abstract LocalQuickFix implementJSDocMethodsFix(@NotNull String className,
                                                         @NotNull Map<JSMethodToImplement.MethodKey, JSMethodToImplement> methods);

  @NotNull
  public abstract LocalQuickFix removeInitializerFix();

  @NotNull
  public abstract LocalQuickFix changeConstructorAccessRightsFix(@NotNull JSFunction constructor,
                                                                 @NotNull JSAttributeList.AccessType accessType);

  @NotNull
  public abstract LocalQuickFixAndIntentionActionOnPsiElement createMakeFunctionAsyncFix(@NotNull JSFunction function);

  public abstract LocalQuickFix createForEachToForOfFix();

  @NotNull
  public abstract LocalQuickFixAndIntentionActionOnPsiElement createInitializeParameterFix(JSParameterListElement element,
                                                                                           String text);

  public abstract LocalQuickFix createJoinDeclarationAndAssignmentFix(JSVariable var, JSReferenceExpression ref);

  public abstract LocalQuickFix createInsertAwaitFix(JSExpression reference, boolean asyncExecutionScope);

  /**
   * Abstract intention action that also exposes a Swing JComponent; disableSmartCastFix is the
   * factory method declared to return it.
   */
  public abstract static class FixWithComponent implements IntentionAction {
    public abstract JComponent getComponent();
  }
}
