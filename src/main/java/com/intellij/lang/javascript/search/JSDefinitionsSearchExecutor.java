/*
 * Answers definition searches for elements of JavaScript and its dialects by sending each found
 * target to the consumer; execute and query both run doExecute. For a class it reports inheritors,
 * adds implementations for interfaces and TypeScript classes, and adds namespace-based overrides
 * in JavaScript. For an overridable member it reports overriding members, plus implementing
 * members when the containing class allows them. TypeScript type members also match same-named
 * TypeScript properties whose name reference resolves to them. ActionScript static variables with
 * an initializer lead to listener functions passed alongside them to addEventListener.
 */
package com.intellij.lang.javascript.search;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClass;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSSymbolIndex2;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopeUtil;
import com.intellij.psi.search.searches.DefinitionsScopedSearch;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.util.AbstractQuery;
import com.intellij.util.InstanceofQuery;
import com.intellij.util.Processor;
import com.intellij.util.Query;
import com.intellij.util.QueryExecutor;

import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

public class JSDefinitionsSearchExecutor implements QueryExecutor<PsiElement, DefinitionsScopedSearch.SearchParameters>{

  @Override
  public boolean execute(@NotNull final DefinitionsScopedSearch.SearchParameters parameters, @NotNull final Processor<? super PsiElement> consumer) {
    // The search walks PSI and indexes, so it runs under a read action; results reach the consumer
    // while the search runs.
    return ReadAction.compute(() -> doExecute(parameters.getElement(), consumer));
  }

  @NotNull
  public static <T extends PsiElement> Query<T> query(@NotNull final PsiElement sourceElement, @NotNull Class<? extends T> elementClass) {
    // Wraps doExecute as a lazy query whose results are filtered to elementClass; unlike execute,
    // this path takes no read action of its own.
    return new InstanceofQuery<PsiElement, T>(new AbstractQuery<PsiElement>() {

      protected boolean processResults(@NotNull Processor<? super PsiElement> consumer) {
        return doExecute(sourceElement, consumer);
      }
    }, elementClass);
  }

  private static boolean doExecute(@NotNull final PsiElement sourceElement, @NotNull final Processor<? super PsiElement> consumer) {
    // Elements outside the JavaScript language family produce no results.
    if (!isJSDerivedLanguage(sourceElement)) {
      return true;
    }
    // At most one of the three branches below runs, but the TypeScript and ActionScript checks
    // after them run independently, so one element can feed the consumer from several sources.
    if (sourceElement instanceof PsiNamedElement) {
      if (sourceElement instanceof JSClass) {
        final JSClass clazz = (JSClass)sourceElement;
        Processor<JSClass> delegatingProcessor = new Processor<JSClass>() {
          public boolean process(JSClass element) {
            // XML-backed classes are reported as they are, other classes by their navigation
            // element.
            final PsiElement e = element instanceof XmlBackedJSClass? element : element.getNavigationElement();
            return consumer.process(e);
          }
        };
        JSClassSearch.searchClassInheritors(clazz, true).forEach(delegatingProcessor);
        // Implementations are searched for interfaces, and for every TypeScript class, since
        // TypeScript lets a class be named in an implements clause.
        if (clazz.isInterface() || DialectDetector.isTypeScript(clazz)) {
          JSClassSearch.searchInterfaceImplementations(clazz, true).forEach(delegatingProcessor);
        }
        if (DialectDetector.isJavaScript(clazz)) {
          findJSImplementations(clazz, consumer);
        }
      }
      else if (sourceElement instanceof JSPsiElementBase && sourceElement instanceof JSAttributeListOwner &&
          JSInheritanceUtil.canBeSuperMember((JSAttributeListOwner)sourceElement)) {
        // Reached for members that can be overridden; overriding members are always searched,
        // implementing ones only under the check below.
        final JSPsiElementBase baseMember = (JSPsiElementBase)sourceElement;
        Processor<JSPsiElementBase> delegatingProcessor = new Processor<JSPsiElementBase>() {
          public boolean process(JSPsiElementBase element) {
            return consumer.process(element.getNavigationElement());
          }
        };
        JSMembersSearch.searchOverridingMembers(baseMember, true).forEach(delegatingProcessor);

        final JSClass parent = JSUtils.getMemberContainingClass(sourceElement);

        // A member with no containing class, or one whose class JSClassUtils does not allow to be
        // implemented, gets no implementing-member search.
        if (parent != null && JSClassUtils.isAllowImplementation(parent, sourceElement)) {
          JSMembersSearch.searchImplementingMembers(baseMember, true).forEach(delegatingProcessor);
        }
        if (DialectDetector.isJavaScript(sourceElement)) {
          findJSImplementations((JSPsiElementBase)sourceElement, consumer);
        }
      }else if ((!(sourceElement instanceof JSFunction) || ((JSFunction)sourceElement).isConstructor()) &&
                 sourceElement instanceof JSPsiElementBase && DialectDetector.isJavaScript(sourceElement) &&
                 JSUtils.getMemberContainingClass(sourceElement) == null
              ) {
        // Covers JavaScript elements outside any class that are not functions or are constructors,
        // so a plain function outside a class gets no search here.
        findJSImplementations((JSPsiElementBase)sourceElement , consumer);
      }
    }
    // Runs regardless of the branches above, so a TypeScript type member can get both
    // member-search results and matching properties.
    if (sourceElement instanceof TypeScriptTypeMember) {
      processAnonymousImplementations((TypeScriptTypeMember)sourceElement, consumer);
    }
    if (DialectDetector.isActionScript(sourceElement) && isStaticVariableWithInitializer(sourceElement)) {
      // Each reference to the variable that is the first argument of an addEventListener call
      // leads to the function given as the second argument.
      ReferencesSearch.search(sourceElement).forEach(new Processor<PsiReference>() {
        @Override
        public boolean process(PsiReference psiReference) {
          PsiElement elt = psiReference.getElement();
          PsiElement parent = elt.getParent();
          if (parent instanceof JSArgumentList) {
            PsiElement grandParent = parent.getParent();
            if (grandParent instanceof JSCallExpression) {
              JSExpression methodExpression = ((JSCallExpression)grandParent).getMethodExpression();
              if (methodExpression instanceof JSReferenceExpression) {
                if ("addEventListener".equals(((JSReferenceExpression)methodExpression).getReferenceName())) {
                  JSExpression[] arguments = ((JSArgumentList)parent).getArguments();
                  // The reference must be the event argument itself, not the listener, and a
                  // second argument must exist.
                  if (arguments[0] == elt && arguments.length > 1) {
                    PsiElement argument = arguments[1];
                    if (argument instanceof JSReferenceExpression) {
                      // A named listener is resolved to its function, while an argument that is
                      // already a JSFunction passes the next check directly; anything else is
                      // skipped.
                      PsiElement resolve = ((JSReferenceExpression)argument).resolve();
                      if (resolve instanceof JSFunction) {
                        argument = resolve;
                      }
                    }
                    if (argument instanceof JSFunction) {
                      // Returning the consumer's result lets it stop the reference search early.
                      return consumer.process(argument);
                    }
                  }
                }
              }
            }
          }
          return true;
        }
      });
    }
    return true;
  }

  private static void findJSImplementations(@NotNull final JSPsiElementBase sourceElement,
                                            @NotNull final Processor<? super PsiElement> consumer) {
    // Every function found by the namespace-based override lookup goes straight to the consumer.
    JSResolveUtil.findOverridingFunctionsByNamespaces(sourceElement).forEach(consumer);
  }

  private static void processAnonymousImplementations(@NotNull final TypeScriptTypeMember element,
                                                      @NotNull final Processor<? super PsiElement> consumer) {
    // The symbol index is queried by name, so an unnamed member has nothing to look up.
    if (StringUtil.isEmpty(element.getName())) return;
    // The member's use scope is converted to a global scope because the stub index needs one.
    final GlobalSearchScope searchScope = GlobalSearchScopeUtil.toGlobalSearchScope(element.getUseScope(), element.getProject());

    // Candidates are collected during the index walk and resolved only after it ends; the set also
    // drops duplicate hits.
    final HashSet<JSProperty> candidates = new HashSet<JSProperty>();
    final Processor<? super JSElement> processor = new Processor<JSElement>() {
      @Override
      public boolean process(JSElement candidate) {
        if (candidate instanceof JSProperty && DialectDetector.isTypeScript(candidate)) {
          candidates.add((JSProperty)candidate);
        }
        return true;
      }
    };
    // Visits every indexed symbol in scope with the member's name; only TypeScript properties are
    // kept.
    StubIndex.getInstance().processElements(JSSymbolIndex2.KEY, element.getName(), element.getProject(), searchScope, JSElement.class, processor);

    for (JSProperty candidate : candidates) {
      final PsiPolyVariantReference reference = candidate.getPropertyNameReference();
      // A matching name is not enough: the property's name reference must resolve to this member,
      // so a same-named property unrelated to it is dropped.
      if (reference != null && reference.isReferenceTo(element)) {
        consumer.process(candidate);
      }
    }
  }

  private static boolean isStaticVariableWithInitializer(PsiElement sourceElement) {
    // True only for a JSVariable that has the static modifier and an initializer.
    return sourceElement instanceof JSVariable && isStatic((JSVariable)sourceElement) &&
           ((JSVariable)sourceElement).hasInitializer();
  }

  private static boolean isStatic(JSVariable sourceElement) {
    JSAttributeList attrList;
    // A variable with no attribute list counts as non-static.
    return (attrList = sourceElement.getAttributeList()) != null && attrList.hasModifier(JSAttributeList.ModifierType.STATIC);
  }

  private static boolean isJSDerivedLanguage(PsiElement sourceElement) {
    // JavaScript and the languages derived from it
    return sourceElement.getLanguage().isKindOf(Language.findInstance(JavascriptLanguage.class));
  }
}
