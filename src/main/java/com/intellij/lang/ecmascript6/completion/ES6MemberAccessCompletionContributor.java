/*
 * Offers completion items that qualify class members with this., this.#, this[...] or the class
 * name when an unqualified name is typed inside a class method, a lambda within one, or a field
 * initializer. fillCompletionVariants finds the enclosing function or field and its class, and
 * collects candidates by name. They come either from the class hierarchy through
 * addMembersFromHierarchy or from the declared type of an explicit this parameter.
 * createLookupElement then turns each candidate into a qualified item. Members with computed names
 * are kept in a separate map, together with an optional import action that runs after insertion.
 */
package com.intellij.lang.ecmascript6.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.completion.JSInsertHandler;
import com.intellij.lang.javascript.completion.JSLookupPriority;
import com.intellij.lang.javascript.completion.JSLookupUtilImpl;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.JSNamesValidation;
import com.intellij.lang.typescript.completion.ItemWithAction;
import com.intellij.lang.typescript.completion.TypeScriptSmartCompletionContributor;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6MemberAccessCompletionContributor extends CompletionContributor
{
  /**
   * Acts only on a reference with no qualifier outside a strict type context. It adds nothing when
   * there is neither an enclosing function nor a field, when there is no containing class, when
   * the class is ActionScript, or when the reference is a shorthand property.
   */
  @Override
  public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    final PsiElement parent = parameters.getPosition().getParent();
    if (parent instanceof JSReferenceExpression) {
      if (((JSReferenceExpression)parent).getQualifier() == null && !JSResolveUtil.isExprInStrictTypeContext((JSReferenceExpression)parent)) {
        JSPsiElementBase parentFunction = JSPsiImplUtils.getParentFunctionThroughLambdas(parent);

        final String ownerPropertyName;
        // Outside any function the reference may still sit in a field initializer. The field then
        // supplies the class and the static or instance context, and its name is kept so that
        // createLookupElement never offers the field inside its own initializer.
        if (parentFunction == null) {
          JSField field = PsiTreeUtil.getParentOfType(parent, JSField.class);
          if (field != null) {
            ownerPropertyName = field.getName();
          } else {
            return;
          }
          parentFunction = field;
        } else {
          ownerPropertyName = null;
        }

        JSClass<?> containingClass = JSUtils.getMemberContainingClass(parentFunction);
        if (containingClass == null || DialectDetector.isActionScript(containingClass)) return;

        final PsiElement context = parent.getParent();
        // In a shorthand property such as { foo } a qualified form cannot replace the name, so
        // nothing is offered.
        if(context instanceof ES6Property && ((ES6Property)context).isShorthanded()) return;

        JSContext jsContext = parentFunction.getJSContext();
        // Keyed by member name, so each name yields at most one item; specialForCompletion is
        // keyed by the computed name text and also holds the import action.
        final HashMap<String, JSPsiElementBase> forCompletion = new HashMap<>();
        final HashMap<String, Pair<JSPsiElementBase, Runnable>> specialForCompletion = new HashMap<>();
        Map<JSClass, JSTypeSubstitutor> processed = new HashMap<>();

        // With an explicit this parameter, that parameter's type supplies the members instead of
        // the hierarchy. Only properties whose source is a single PSI element are added.
        if (!JSResolveUtil.ownerHasExplicitThisParameter((JSExpression)parent)) {
          addMembersFromHierarchy(containingClass, context, jsContext, forCompletion, specialForCompletion, processed);
        } else {
          JSFunction thisScope = JSPsiImplUtils.getParentFunctionThroughLambdas(parent);
          if (thisScope != null) {
            JSType type = TypeScriptPsiUtil.getThisParameterType(thisScope);
            if (type != null) {
              JSRecordType recordType = type.asRecordType();
              for (JSRecordType.PropertySignature member : recordType.getProperties()) {
                PsiElement singleElement = member.getMemberSource().getSingleElement();
                if (singleElement instanceof JSPsiElementBase) {
                  forCompletion.put(member.getMemberName(), (JSPsiElementBase)singleElement);
                }
              }
            }
          }
        }

        forCompletion.values().forEach(el -> {
          LookupElement element = createLookupElement(containingClass, el, jsContext, ownerPropertyName, JSUtils.isPrivateSharpItem(el), false, null, null);
          if (element != null) {
            result.consume(element);
          }
        });
        specialForCompletion.forEach((key, value) -> {
          // Computed-name items skip escaping, and they use the map key as their name when the
          // element has none.
          LookupElement element = createLookupElement(containingClass, value.first, jsContext, ownerPropertyName, JSUtils.isPrivateSharpItem(value.first), true, key, value.second);
          if (element != null) {
            result.consume(element);
          }
        });
      }
    }
  }

  /**
   * Fills the maps in place while walking the containing class and its hierarchy. A name is only
   * added when it is absent, so the first declaration visited for a name wins.
   */
  private static void addMembersFromHierarchy(JSClass<?> containingClass, PsiElement context, JSContext jsContext, HashMap<String, JSPsiElementBase> forCompletion,
                                              HashMap<String, Pair<JSPsiElementBase, Runnable>> specialForCompletion, Map<JSClass, JSTypeSubstitutor> processed) {
    GlobalSearchScope resolveScope = JSResolveUtil.getResolveScope(context);

    TypeScriptUtil.JSClassHierarchyProcessor processor = (aClass, typeSubstitutor, fromImplements) -> {
      for (JSElement element : aClass.getMembers()) {
        if (!(element instanceof JSPsiElementBase)) continue;
        final JSAttributeList.AccessType type = ((JSPsiElementBase)element).getAccessType();
        // Private members count only from the containing class itself. In a static context,
        // instance members and parameters are left out.
        if (type == JSAttributeList.AccessType.PRIVATE && !aClass.isEquivalentTo(containingClass) ||
            (jsContext == JSContext.STATIC &&
             (((JSPsiElementBase)element).getJSContext() == JSContext.INSTANCE || element instanceof JSParameter))) {
          continue;
        }

        String name = element.getName();
        if (!StringUtil.isEmpty(name)) {
          if (!forCompletion.containsKey(name)) forCompletion.put(name, (JSPsiElementBase)element);
        } else if (element instanceof JSComputedPropertyNameOwner) {
          ItemWithAction specialNameForCompletion = TypeScriptSmartCompletionContributor.getSpecialItemForCompletion((JSComputedPropertyNameOwner)element, context);
          if (specialNameForCompletion != null && !specialForCompletion.containsKey(specialNameForCompletion.item)) {
            specialForCompletion.put(specialNameForCompletion.item, Pair
              .create((JSPsiElementBase)element, specialNameForCompletion.importAction));
          }
        }
      }
      // The raw cast lets the implicit prototype property be stored in the map, and the
      // containsKey check adds it only once.
      if( jsContext == JSContext.STATIC && !aClass.isInterface() && !forCompletion.containsKey("prototype")) { // .js inheritance. autocomplete < class Derived < Base > .prototype. >
        ((HashMap)forCompletion).put("prototype", JSClassUtils.getImplicitPrototypeProperty(aClass));
      }

      // JS namespaces with the class's qualified name contribute extra members.
      if (jsContext == JSContext.INSTANCE && DialectDetector.isJavaScript(aClass)) {
        final String qualifiedName = aClass.getQualifiedName();
        if(qualifiedName != null) {
          Collection<JSPsiElementBase> members = JSClassResolver.getInstance().findNamespaceMembers(qualifiedName, resolveScope);
          for (JSPsiElementBase member : members) {
            String memberName = member.getName();
            // Namespace members never replace a class member already collected under the same
            // name.
            if (!"constructor".equals(memberName) && !"prototype".equals(memberName)) {
              forCompletion.putIfAbsent(memberName, member);
            }
          }
        }
      }
      processed.put(aClass, typeSubstitutor);
      return true;
    };
    JSClassUtils.processClassesInHierarchy(containingClass, true, processor);
  }

  /**
   * Returns null for the field being initialized, for a static member of an unnamed class, and for
   * a member named constructor reached through this.
   */
  @Nullable
  private static LookupElement createLookupElement(@NotNull JSClass<?> containingClass,
                                                   @NotNull JSPsiElementBase el,
                                                   JSContext ownContext,
                                                   String ownerPropertyName,
                                                   boolean isSharpAccessItem,
                                                   boolean noEscaping,
                                                   @Nullable String altName,
                                                   @Nullable Runnable postProcess) {
    String name = el.getName();
    if (name == null) name = altName;
    assert name != null;

    if (ownerPropertyName != null && ownerPropertyName.equals(name)) return null;

    String qualifier;
    boolean needThis = true;
    boolean hasExoticName = false;
    boolean hasBrackets = false;
    // Names that are not plain identifiers need bracket access. Unless noEscaping is set, they are
    // escaped with the code style's quote character, and a result that already starts with '['
    // gets no extra separator or closing bracket.
    if (!JSNamesValidation.isUnqualifiedType(name)) {
      if (!noEscaping) name = JSSymbolUtil.handleSpecialPropertyNames(name, JSCodeStyleSettings.getQuoteChar(containingClass));
      hasExoticName = true;
      if (name.length() > 0 && name.charAt(0) == '[') hasBrackets = true;
    }

    // Static members are qualified by the class name when the enclosing member is not static or
    // when completing inside a field initializer. For example, a static count read from an
    // instance method of class Foo gives Foo.count.
    if (el.getJSContext() == JSContext.STATIC && (ownContext != JSContext.STATIC || ownerPropertyName != null)) {
      String jsClassName = containingClass.getName();
      if (jsClassName == null) return null;
      qualifier = jsClassName;
    } else {
      qualifier = "this";
      needThis = !name.equals("constructor");
    }

    // Examples: foo gives this.foo, a private sharp item gives this.#foo, and an exotic name not
    // yet bracketed gives this[name].
    if (!hasBrackets) {
      qualifier = qualifier + (isSharpAccessItem ? ".#" : (hasExoticName ? "[" : "."));
    }
    boolean needClosingBracket = hasExoticName && !hasBrackets;

    if (!needThis) return null;
    // The bare name is added as an extra lookup string, so typing foo still matches this.foo.
    LookupElementBuilder baseElementWithThis = JSLookupUtilImpl.createLookupElement(el, qualifier + name + (needClosingBracket ? "]" : ""));

    return PrioritizedLookupElement.withPriority(
      baseElementWithThis.withInsertHandler((handleInsert, item) -> {
        JSInsertHandler.insertBracesIfNeeded(handleInsert, el, null);
        if (postProcess != null) postProcess.run();
      }).withLookupString(name),
      JSLookupPriority.RELEVANT_SMARTNESS_PRIORITY.getPriorityValue());
  }
}
