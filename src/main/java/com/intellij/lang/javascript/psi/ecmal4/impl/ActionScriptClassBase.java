/*
 * Base PSI implementation for ActionScript classes on top of JSClassBase. When it looks up
 * children of a stub, it also brings in the children of included files. It keeps a volatile
 * three-state flag that records whether any field or instance accessor carries attributes that
 * imply event dispatching, and uses that flag to report IEventDispatcher as implicitly declared.
 * The field and function update hooks fill the flag while initFields and initFunctions run, and
 * clearCachesSync resets it to UNSURE. Resolution is also narrowed: type-context references from
 * another file skip this class, and superclass lookup is bound to the resolve scope of the place.
 */
package com.intellij.lang.javascript.psi.ecmal4.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSIncludeDirective;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.ActionScriptResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.JSQualifiedStub;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.ArrayFactory;
import com.intellij.util.SmartList;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ActionScriptClassBase<StubT extends JSQualifiedStub<?>> extends JSClassBase<StubT> {

  public ActionScriptClassBase(final StubT stub,
                               final IStubElementType<StubT, ?> nodeType) {
    super(stub, nodeType);
  }

  protected ActionScriptClassBase(final ASTNode node) {
    super(node);
  }

  @Override
  @NotNull
  protected <E extends PsiElement> E[] getStubChildrenByType(StubElement<?> stub, ArrayFactory<E> factory, TokenSet types) {
    // Callers must not request include directives themselves, because this method gathers them
    // separately to pull in the children of the included files.
    assert !types.contains(JSStubElementTypes.INCLUDE_DIRECTIVE);

    final List<E> result = ContainerUtil.newArrayList(stub.getChildrenByType(types, factory));
    final JSIncludeDirective[] directives =
      (JSIncludeDirective[])stub.getChildrenByType(JSStubElementTypes.INCLUDE_DIRECTIVE, JSIncludeDirective[]::new);

    // One set is shared across every directive, so processIncludedFiles can recognise files it has
    // already walked.
    Collection<JSFile> visitedFiles = new THashSet<>();
    // The directive type is added to the requested types when walking included files, so their own
    // include directives are seen too.
    final TokenSet allowedTypes = TokenSet.orSet(types, TokenSet.create(JSStubElementTypes.INCLUDE_DIRECTIVE));

    for (JSIncludeDirective directive : directives) {
      PsiFile file = directive.resolveFile();
      // Directives whose target does not resolve to a JavaScript file are skipped.
      if (!(file instanceof JSFile)) continue;

      ActionScriptResolveUtil.processIncludedFiles(allowedTypes, (JSFile)file, result, visitedFiles);
    }

    // The stub's own matching children come first, followed by children from included files in
    // directive order.
    return result.toArray(factory.create(result.size()));
  }

  /**
   * Returns {@code true} if specified class implicitly declares event dispatching,
   * either through its own attributes or through bindable members.
   *
   * @param clazz class to check for event dispatching.
   * @return {@code true} if specified class can dispatch events,
   * {@code false} otherwise.
   */
  static boolean isImplicitlyDeclaringEventDispatcher(JSClass clazz) {
    if (!(clazz instanceof ActionScriptClassBase)) {
      return false;
    }

    if (ActionScriptResolveUtil.isImplicitlyDeclaringEventDispatcher(clazz.getAttributeList())) {
      return true;
    }

    ActionScriptClassBase classBase = (ActionScriptClassBase)clazz;
    // The flag is settled lazily: initFields runs the field hook, and initFunctions runs the
    // function hook only if the fields left it UNSURE.
    if (classBase.myHasBindableMembers == ThreeState.UNSURE) {
      classBase.initFields();
    }
    if (classBase.myHasBindableMembers == ThreeState.UNSURE) {
      classBase.initFunctions();
    }
    // If neither scan found a bindable member, NO is stored so later calls skip both scans until
    // clearCachesSync resets the flag.
    if (classBase.myHasBindableMembers == ThreeState.UNSURE) {
      classBase.myHasBindableMembers = ThreeState.NO;
    }

    return classBase.myHasBindableMembers == ThreeState.YES;
  }

  /**
   * UNSURE until computed, YES once a qualifying field or accessor is seen, NO after both scans
   * find none; volatile makes each write visible to other threads.
   */
  @NotNull
  private volatile ThreeState myHasBindableMembers = ThreeState.UNSURE;

  @Override
  protected void updateStateForField(@NotNull JSField field) {
    // Only an UNSURE flag is updated, so a YES or NO already stored is never overwritten here.
    if (myHasBindableMembers == ThreeState.UNSURE &&
        ActionScriptResolveUtil.isImplicitlyDeclaringEventDispatcher(field.getAttributeList())) {
      myHasBindableMembers = ThreeState.YES;
    }
  }

  @Override
  protected void updateStateForFunction(@NotNull JSFunction function) {
    // Only instance getters and setters count; static accessors, ordinary methods and accessors
    // without an attribute list are ignored.
    if (myHasBindableMembers == ThreeState.UNSURE && JSPsiImplUtils.isGetterOrSetter(function)) {
      final JSAttributeList attrList = function.getAttributeList();
      if (attrList != null && !attrList.hasModifier(JSAttributeList.ModifierType.STATIC) &&
          ActionScriptResolveUtil.isImplicitlyDeclaringEventDispatcher(attrList)) {
        myHasBindableMembers = ThreeState.YES;
      }
    }
  }

  private boolean isImplicitlyDeclared(JSClass implementedInterface) {
    // True only for IEventDispatcher, and only when the class itself or one of its members
    // declares event dispatching.
    return ActionScriptClassBase.isImplicitlyDeclaringEventDispatcher(this) &&
           "flash.events.IEventDispatcher".equals(implementedInterface.getQualifiedName());
  }

  @Override
  @NotNull
  public Collection<JSClass> getImplicitlyDeclaredInterfaces() {
    // The list is created on the first match only, so a class with no match returns the shared
    // empty list.
    List<JSClass> res = null;

    for (JSClass c : getImplementedInterfaces()) {
      if (isImplicitlyDeclared(c)) {
        if (res == null) res = new SmartList<>();
        res.add(c);
      }
    }

    if (res == null) return Collections.emptyList();
    return res;
  }

  @Override
  public JSFunction getConstructor() {
    return findFunctionByName(getName());
  }

  @Override
  protected boolean needProcessClass(@Nullable ResolveProcessor resolveProcessor, @Nullable PsiElement place) {
    // Members are processed only if the base class agrees and this is not a type-context lookup
    // coming from another file.
    return super.needProcessClass(resolveProcessor, place) && !needResolveReferenceInOtherFile(resolveProcessor, place);
  }

  protected boolean needResolveReferenceInOtherFile(final ResolveProcessor resolveProcessor, @Nullable PsiElement element) {
    // Returns true only when the file is ActionScript, the lookup is a named type lookup, and the
    // place is a reference expression in a different file.
    if (DialectDetector.isActionScript(getContainingFile()) && resolveProcessor != null && resolveProcessor.isTypeContext()) {
      String className = resolveProcessor.getName();
      if (className != null && element instanceof JSReferenceExpression) {
        // Original files are compared, so a copy of this file still counts as the same file.
        if (element.getContainingFile().getOriginalFile() != getContainingFile().getOriginalFile()) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  protected JSClass[] getSuperClassesForProcess(@NotNull PsiElement place) {
    GlobalSearchScope scope = JSResolveUtil.getResolveScope(place);
    // Superclasses are looked up under the resolve scope of place rather than the default scope.
    return JSInheritanceUtil.withEnforcedScope(this::getSuperClasses, scope);
  }

  @Override
  protected String getMethodName(@NotNull JSFunction function) {
    // Function names pass through replaceInternalName before being used as method names.
    return ActionScriptResolveUtil.replaceInternalName(function.getName());
  }

  @Override
  protected void clearCachesSync() {
    super.clearCachesSync();

    // Resetting the flag makes the next event-dispatcher check scan fields and functions again
    // after a change.
    myHasBindableMembers = ThreeState.UNSURE;
  }
}
