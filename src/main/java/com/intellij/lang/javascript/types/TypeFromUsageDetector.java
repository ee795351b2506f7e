/*
 * Infers the type of a JavaScript or ActionScript declaration from how its value is produced. An
 * initialized variable or field takes its initializer's type, and a function takes a type built
 * from its returns, its yields or its arrow body. For functions, getFunctionType walks the body
 * and records each distinct value type, resolving it to a class where it can, and
 * detectTypeFromUsage runs it twice: once for yields in generators or returns otherwise, and once
 * for returns only. getReturnTypeInContext then wraps the result for async and generator
 * functions, and calcCommonType picks one shared ancestor when every return resolves to a class.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSRecursiveElementVisitor;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSYieldExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSAsyncReturnType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGeneratorReturnType;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSLiteralType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTupleType;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.util.Processor;

import gnu.trove.THashSet;
import gnu.trove.TObjectHashingStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeFromUsageDetector {

  private TypeFromUsageDetector() {
  }

  /**
   * Returns null when the element is neither an initializer owner with an initializer nor a
   * function; an owner whose initializer is null falls through to the function check.
   */
  @Nullable
  public static JSType detectTypeFromUsage(@NotNull final PsiElement parent) {

    if (parent instanceof JSInitializerOwner) {
      JSExpression expression = ((JSInitializerOwner)parent).getInitializer();
      if (expression != null) {
        // ActionScript takes the initializer's resolved type as is, while other dialects take a
        // typeof-based type with widening, sourced from the declaring element.
        if (DialectDetector.isActionScript(parent)) {
          return JSResolveUtil.getExpressionJSType(expression);
        } else {
          return JSTypeofTypeImpl.typeOfTypeWithWidening(expression, JSTypeSourceFactory.createTypeSource(parent, true));
        }
      }
    }

    if (!(parent instanceof JSFunction)) return null;
    final JSFunction function = (JSFunction)parent;

    // The second call gathers only return statements, which give a generator's final return value
    // type.
    final JSType functionType = getFunctionType(function, false);
    final JSType generatorReturn = getFunctionType(function, true);
    return getReturnTypeInContext(functionType, generatorReturn, function);
  }

  /**
   * Apply generator/async context to a return type
   *
   * @return decorated return type, or null in async non-generator functions if {@code functionType} is null
   */
  @Nullable
  @Contract("!null, _, _ -> !null")
  public static JSType getReturnTypeInContext(@Nullable JSType functionType, @Nullable JSType generatorReturn, @NotNull JSFunction function) {
    boolean isGenerator = ES6PsiUtil.isGeneratorContext(function);
    boolean isAsync = ES6PsiUtil.isAsyncContext(function);
    // An async generator is always wrapped, even when both types are null, and a plain generator
    // is wrapped unless its type already passes isValidGeneratorReturn, so a non-null functionType
    // always gives a non-null result, as the contract states.
    if (isAsync && !isGenerator) {
      if (functionType == null) return null;
      return new JSAsyncReturnType(JSTypeSourceFactory.createTypeSource(function, true), functionType);
    }
    else if (isAsync) {
      return new JSGeneratorReturnType(JSTypeSourceFactory.createTypeSource(function, true), functionType, generatorReturn, true);
    }
    else if (isGenerator && (functionType == null || !isValidGeneratorReturn(functionType.substitute()))) {
      return new JSGeneratorReturnType(JSTypeSourceFactory.createTypeSource(function, true), functionType, generatorReturn, false);
    }
    return functionType;
  }

  /**
   * A generator's inferred type stands alone only if it is iterable and is not a string, array,
   * tuple, record or generic array, so a generator yielding such values still gets wrapped.
   */
  private static boolean isValidGeneratorReturn(@NotNull final JSType functionType) {
    final JSType iterableComponentType = JSTypeUtils.getIterableComponentType(functionType);
    if (iterableComponentType == null) return false;
    //noinspection RedundantIfStatement
    if (functionType instanceof JSStringType
        || functionType instanceof JSArrayType
        || functionType instanceof JSTupleType
        || functionType instanceof JSRecordType
        || functionType instanceof JSGenericTypeImpl && JSArrayType.isGenericArray((JSGenericTypeImpl)functionType)
            ) {
      return false;
    }
    return true;
  }

  @Nullable
  private static JSType getFunctionType(@NotNull final JSFunction parent, boolean forGeneratorReturnOnly) {
    // An arrow function with an expression body returns that expression's type directly, so
    // forGeneratorReturnOnly has no effect there.
    final JSExpression arrowFunctionReturnExpression = JSPsiImplUtils.tryGetArrowFunctionReturnExpression(parent);
    if (arrowFunctionReturnExpression != null) {
      return JSResolveUtil.getExpressionJSType(arrowFunctionReturnExpression);
    }

    final JSBlockStatement body = parent.getBlock();
    if (body == null) return null;

    // Types are deduplicated by their simple type text, so two distinct type objects that print
    // the same count once and are looked up once.
    final Set<JSType> usedTypes = new THashSet<>(4, new TObjectHashingStrategy<JSType>() {
      @Override
      public int computeHashCode(JSType object) {
        return object.getTypeText(JSType.TypeTextFormat.SIMPLE).hashCode();
      }

      @Override
      public boolean equals(JSType o1, JSType o2) {
        return o1.getTypeText(JSType.TypeTextFormat.SIMPLE).equals(o2.getTypeText(JSType.TypeTextFormat.SIMPLE));
      }
    });
    final List<JSClass> classesList = new ArrayList<>();
    final Ref<Boolean> hasUnresolvedTypes = new Ref<>();
    final Ref<Boolean> hasValuelessReturns = new Ref<>();

    final boolean[] isGenerator = { parent.isGenerator() };

    body.acceptChildren(new JSRecursiveElementVisitor() {

      @Override
      public void visitJSReturnStatement(@NotNull JSReturnStatement node) {
        super.visitJSReturnStatement(node);
        // super runs first so yields nested in the returned expression are still visited; in a
        // generator's first pass the return itself is skipped because yields supply the type.
        if (isGenerator[0] && !forGeneratorReturnOnly) return;
        tryAddTypeFromExpression(node.getExpression());
      }

      private void tryAddTypeFromExpression(@Nullable JSExpression expression) {
        if (expression != null) {
          JSType jsType = JSResolveUtil.getExpressionJSType(expression);
          // Literal types are widened before deduplication, so returning "a" and "b" leaves a
          // single entry.
          if (jsType instanceof JSLiteralType) jsType = JSTypeUtils.widenLiteralTypes(jsType);
          if (jsType == null) return;
          if (!usedTypes.add(jsType)) return;
          String type = jsType.getTypeText();

          // A class found by name from the function is kept for calcCommonType; any other lookup
          // result marks the collection as having unresolved types.
          PsiElement psiElement = JSResolveUtil.findType(type, parent, true);
          if (psiElement instanceof JSClass) {
            classesList.add((JSClass)psiElement);
          }
          else {
            hasUnresolvedTypes.set(true);
          }
        }
        else {
          // A bare return or bare yield carries no value and only sets this flag.
          hasValuelessReturns.set(true);
        }
      }

      @Override
      public void visitJSYieldExpression(JSYieldExpression statement) {
        super.visitJSYieldExpression(statement);
        if (isGenerator[0] && !forGeneratorReturnOnly) tryAddTypeFromExpression(statement.getExpression());
      }

      // These empty overrides stop the walk at nested function expressions and declarations, so
      // their returns and yields do not count toward this function.
      @Override
      public void visitJSFunctionExpression(@NotNull JSFunctionExpression node) {
      }

      @Override
      public void visitJSFunctionDeclaration(@NotNull JSFunction node) {
      }
    });

    // Reached when no value type was recorded, including a body with no returns or only bare ones.
    if (classesList.isEmpty() && hasUnresolvedTypes.get() == null) {
      // TODO return widened literal type if returns contain single literal type (other than true/false)
      if (parent.isGenerator()) return null; // any generator has void return type by default
      final JSTypeSource source = JSTypeSourceFactory.createTypeSource(parent, false);
      return JSNamedTypeFactory.createType("void", source, JSTypeContext.INSTANCE);
    }

    // Every recorded type resolved to a class and no return was bare: use their common ancestor.
    if (!classesList.isEmpty() && hasUnresolvedTypes.get() == null && hasValuelessReturns.get() == null) {
      return calcCommonType(classesList);
    }
    else if (hasUnresolvedTypes.get() != null && usedTypes.size() > 0) {
      if (usedTypes.size() == 1) {
        return usedTypes.iterator().next();
      }
      final JSTypeSource source = JSTypeSourceFactory.createTypeSource(parent, false);
      return new JSCompositeTypeImpl(source, new ArrayList<>(usedTypes));
    }
    else if (DialectDetector.isActionScript(parent)) {
      return JSAnyType.get(parent, false);
    }
    else {
      return null;
    }
  }

  @NotNull
  private static JSType calcCommonType(@NotNull final List<JSClass> aClasses) {
    if (aClasses.size() == 0) {
      return JSAnyType.get(null, false);
    }

    // The first class seeds the candidate, and its name plus the names of its non-Object ancestors
    // form the set every other class is matched against.
    final Ref<JSClass> classRef = new Ref<>(aClasses.get(0));
    final Set<String> descendantClasses = new THashSet<>();

    processNontrivialAncestors(aClasses.get(0), ancestor -> {
      descendantClasses.add(ancestor.getQualifiedName());
      return true;
    }, new THashSet<>());

    for (final JSClass clazz : aClasses.subList(1, aClasses.size())) {
      if (classRef.get().equals(clazz)) continue;
      final Set<JSClass> visitedClasses = new THashSet<>();
      // The walk stops at the first class, starting with clazz itself, whose name is in that set
      // and makes it the candidate. E.g. with B and C both extending A, the set is {B, A}; C
      // misses, A matches, so the result is A.
      final boolean res = processNontrivialAncestors(clazz, ancestor -> {
        String qName = ancestor.getQualifiedName();
        if (descendantClasses.contains(qName)) {
          classRef.set(ancestor);
          return false;
        }
        return true;
      }, visitedClasses);
      // A walk that finished without a match means no shared ancestor below Object, so the
      // candidate is cleared and the result becomes any. Each class is matched against the first
      // class's set, so the candidate ends as the match for the last class walked.
      if (res) {
        classRef.set(null);
        break;
      }
    }
    @Nullable JSClass aClass = classRef.get();
    final String qualifiedName = aClass != null ? aClass.getQualifiedName() : null;
    // Both the any type and the named type are sourced from the first class.
    return qualifiedName == null ? JSAnyType.get(aClasses.get(0), false)
                                 : JSNamedTypeFactory.createType(qualifiedName,
                                                                 JSTypeSourceFactory.createTypeSource(aClasses.get(0), true),
                                                          JSTypeContext.INSTANCE);
  }

  // processes the class and its ancestors, stopping at Object
  private static boolean processNontrivialAncestors(final JSClass aClass,
                                                    final Processor<? super JSClass> processor,
                                                    final Set<? super JSClass> visited) {
    // The visited set stops cycles and repeated diamonds; reaching a visited class skips it and
    // the walk goes on.
    if (!visited.add(aClass)) {
      return true;
    }
    // A false from the processor ends the whole walk and propagates out as false, which callers
    // read as a match; true means every reachable ancestor was offered.
    if (!processor.process(aClass)) return false;
    for (JSClass superClazz : aClass.getSupers()) {
      // An Object entry breaks out of the list, so any supers listed after it are not walked.
      if ("Object".equals(superClazz.getQualifiedName())) break;
      if (!processor.process(superClazz)) return false;
      if (!processNontrivialAncestors(superClazz, processor, visited)) {
        return false;
      }
    }
    for (JSClass superClazz : aClass.getImplementedInterfaces()) {
      if ("Object".equals(superClazz.getQualifiedName())) break;
      // Interfaces are marked visited by the recursive call, which then walks their ancestors.
      if (!processor.process(superClazz)) return false;
      if (!processNontrivialAncestors(superClazz, processor, visited)) {
        return false;
      }
    }
    return true;
  }
}
