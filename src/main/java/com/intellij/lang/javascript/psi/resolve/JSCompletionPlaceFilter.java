/*
 * Picks which resolved elements code completion may offer at a given PSI place. forPlace looks at
 * the place in a fixed order: a reference inside a reference-list member, then an unqualified
 * reference, a qualified reference, a JSDoc tag value and a literal. It returns a filter, which
 * callers query per candidate through isAcceptable, isPartialResult and isLoweredPriority.
 * Stateless filters are shared singletons in Holder. Filters that depend on the place are
 * anonymous instances that capture the class name, variable name, import name or context kind read
 * from that place.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCompileTimeType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeofType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSPackage;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTagValue;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.typescript.psi.TypeScriptEntityName;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The base filter accepts every element and marks none as partial or lowered, so each subclass
 * overrides only the checks it needs.
 */
public abstract class JSCompletionPlaceFilter {

  public boolean isAcceptable(@NotNull JSPsiElementBase element) {
    return true;
  }

  /**
   * Returns true if references matching this filter may be misplaced relatively to actual use place.
   */
  boolean isPartialResult(@NotNull JSPsiElementBase element) {
    return false;
  }

  /**
   * Returns true if element should listed at the end of the list
   */
  @SuppressWarnings("WeakerAccess")
  boolean isLoweredPriority(@NotNull JSPsiElementBase element) {
    return false;
  }

  /**
   * True only for TypeScript compile-time types, which are meaningless where a runtime value is
   * expected, so expression contexts reject them.
   */
  private static boolean isTypeScriptTypeOnlyContext(@NotNull JSPsiElementBase element) {
    return element instanceof TypeScriptCompileTimeType;
  }

  /**
   * Elements that can only be values, never types. An enum field is a JSVariable but returns
   * false, so it stays available in type positions. Functions and fields return true, and every
   * other element returns false.
   */
  private static boolean isStrictlyNonTypeUsage(@NotNull JSPsiElementBase element) {
    if (element instanceof JSVariable ) {
      return !(element instanceof TypeScriptEnumField);
    } else if (element instanceof JSFunction) {
      return true;
    } else if (element instanceof JSField) {
      return true;
    }
    return false;
  }

  public static JSCompletionPlaceFilter forPlace(@NotNull PsiElement place) {
    final boolean isActionScript = DialectDetector.isActionScript(place);

    // A reference written inside a reference list such as an extends clause.
    if (place instanceof JSReferenceExpression && place.getParent() instanceof JSReferenceListMember) {
      final PsiElement parent = place.getParent().getParent();

      // For an extends list owned by a class, the filter depends on whether the owner is an
      // interface. The owner's own name is excluded so a class is never offered as its own
      // supertype.
      if (JSElementTypes.EXTENDS_LISTS.contains(parent.getNode().getElementType())) {
        final PsiElement possibleJSClass = parent.getParent();

        if (possibleJSClass instanceof JSClass) {
          final String className = ((JSClass)possibleJSClass).getName();
          return new JSCompletionPlaceFilter() {
            @Override
            public boolean isAcceptable(@NotNull JSPsiElementBase element) {
              return !skipSameClass(element) && (((JSClass) possibleJSClass).isInterface() ? Holder.INTERFACE_FILTER.isAcceptable(element) : Holder.CLASS_FILTER.isAcceptable(element));
            }

            private boolean skipSameClass(@NotNull JSPsiElementBase element) {
              // An anonymous class has a null name, so nothing is excluded.
              if (className == null) return false;

              if (element instanceof JSClass) {
                return className.equals(element.getName());
              }
              return false;
            }
          };
        }
      }

      // Reference lists whose element type is not in EXTENDS_LISTS, or that have no JSClass owner,
      // fall back to offering interfaces and non-class elements.
      return Holder.INTERFACE_FILTER;
    }
    else if (place instanceof JSReferenceExpression && ((JSReferenceExpression)place).getQualifier() == null) {
      // Constructor-name positions after new are checked before any type-context logic, so they
      // get the dialect-specific new-expression filter.
      if (ResolveProcessor.completeConstructorName(place)) {
        return isActionScript ? Holder.AS_NEW_EXPRESSION_FILTER : Holder.JS_NEW_EXPRESSION_FILTER;
      }

      if (TypeScriptPsiUtil.isTsIndexerType(place)) {
        return Holder.TS_INDEXER_TYPE_FILTER;
      }

      // Computed once and captured by the anonymous filter below, where it gates isPartialResult.
      boolean strictTypeContext = JSResolveUtil.isExprInTypeContext((JSReferenceExpression)place);

      // ActionScript narrows in three steps: strict type context gives classes and packages only,
      // a possible type place adds free functions and variables, and anything else gives all
      // elements.
      if (isActionScript) {
        if (strictTypeContext) return Holder.AS_STRICT_TYPE_CONTEXT;
        if (JSResolveUtil.isInPlaceWhereTypeCanBeDuringCompletion(place)) return Holder.AS_TYPE_CONTEXT;
        return Holder.ANY;
      } else {
        // Names of the let/const variable or import being declared at the place. Any variable or
        // import with the same name is skipped, e.g. while typing the initializer of let x, no
        // variable named x is offered.
        final JSVariable variable = getOwnLetOrConstVariableDeclaration(place);
        final TypeScriptImportStatement importStatement = getOwnImportStatement(place);

        final String varName = variable == null ? null : variable.getName();
        final String importName = importStatement == null ? null : importStatement.getName();

        final ContextKind contextKind = getContextKind(place);

        return new JSTypeContextFilter() {
          @Override
          public boolean isAcceptable(@NotNull JSPsiElementBase element) {
            // In a type position, pure values are dropped. In an expression, compile-time types
            // are dropped. The ambiguous kind drops neither.
            if (contextKind == ContextKind.TypeDeclaration && isStrictlyNonTypeUsage(element)) return false;
            if (contextKind == ContextKind.Expression && isTypeScriptTypeOnlyContext(element)) return false;

            return !skipSameVariable(element) && !skipSameImport(element);
          }

          private boolean skipSameImport(@NotNull JSPsiElementBase element) {
            if (element instanceof TypeScriptImportStatement) {
              if (importName == null) return false;

              TypeScriptImportStatement statement = (TypeScriptImportStatement)element;
              return importName.equals(statement.getName());
            }

            return false;
          }

          private boolean skipSameVariable(@NotNull JSPsiElementBase element) {
            if (element instanceof JSVariable) {
              if (varName == null) return false;

              JSVariable var = (JSVariable)element;
              return varName.equals(var.getName());
            }

            return false;
          }

          @Override
          public boolean isPartialResult(@NotNull JSPsiElementBase element) {
            // Partial only in a strict type context, and then only if the base type-context filter
            // also reports it.
            return strictTypeContext && super.isPartialResult(element);
          }
        };
      }
    }
    else if (place instanceof JSReferenceExpression && ((JSReferenceExpression)place).getQualifier() != null) {
      // Qualified references get only the type-versus-expression check and no same-name exclusion.
      final ContextKind contextKind = getContextKind(place);
      return new JSCompletionPlaceFilter() {
        @Override
        public boolean isAcceptable(@NotNull JSPsiElementBase element) {
          if (contextKind == ContextKind.TypeDeclaration && isStrictlyNonTypeUsage(element)) return false;
          if (contextKind == ContextKind.Expression && isTypeScriptTypeOnlyContext(element)) return false;

          return true;
        }
      };
    }
    else if (place instanceof JSDocTagValue) {
      // JSDoc tag values name types, so they use the dialect's type-context filter.
      return isActionScript ? Holder.AS_TYPE_CONTEXT : JSTypeContextFilter.JS_TYPE_CONTEXT;
    }
    else if (place instanceof JSLiteralExpression) {
      return Holder.LITERAL_VALUE_FILTER;
    }
    else {
      return Holder.ANY;
    }
  }

  @Nullable
  private static TypeScriptImportStatement getOwnImportStatement(@NotNull PsiElement place) {
    TypeScriptImportStatement importStatement = null;

    if (place instanceof TypeScriptEntityName && place.getParent() instanceof TypeScriptImportStatement) {
      importStatement = (TypeScriptImportStatement)place.getParent();
    }
    return importStatement;
  }

  private enum ContextKind {
    TypeDeclaration,
    Expression,
    TypeDeclarationOrExpression
  }

  /**
   * A type-declaration parent means a type position, except a typeof type, whose operand is a
   * value. A preceding < token can start either type arguments or a comparison, so it yields the
   * ambiguous kind. Everything else is an expression.
   */
  private static ContextKind getContextKind(@NotNull PsiElement place) {
    PsiElement parent = place.getParent();
    if (parent instanceof JSTypeDeclaration && !(parent instanceof TypeScriptTypeofType)) {
      return ContextKind.TypeDeclaration;
    }

    PsiElement prevSibling = place.getPrevSibling();
    if (prevSibling != null && prevSibling.getNode().getElementType() == JSTokenTypes.LT) {
      return ContextKind.TypeDeclarationOrExpression;
    }

    return ContextKind.Expression;
  }

  @Nullable
  private static JSVariable getOwnLetOrConstVariableDeclaration(@NotNull PsiElement place) {
    // Searches from the place itself upward and stops at the nearest enclosing function, so a
    // variable declared outside that function is not found.
    final PsiElement parent = place instanceof JSVariable ? place : PsiTreeUtil.getParentOfType(place, JSVariable.class, false, JSFunction.class);
    if (parent == null) return null;

    final JSVarStatement varStatement = ((JSVariable)parent).getStatement();
    if (varStatement == null) return null;

    final JSVarStatement.VarKeyword varKeyword = varStatement.getVarKeyword();
    // var declarations return null, so only let and const names are excluded from completion.
    return varKeyword == JSVarStatement.VarKeyword.LET || varKeyword == JSVarStatement.VarKeyword.CONST ? (JSVariable)parent : null;
  }

  /**
   * Shared filter instances; only ANY is exposed outside this class.
   */
  public static class Holder {
    public static final JSCompletionPlaceFilter ANY = new JSCompletionPlaceFilter() {
    };
    private static final JSCompletionPlaceFilter AS_TYPE_CONTEXT = new JSCompletionPlaceFilter() {
      @Override
      public boolean isAcceptable(@NotNull JSPsiElementBase element) {
        // A superset of the strict context: it also allows functions and variables whose context
        // is not a class, i.e. not class members.
        if (AS_STRICT_TYPE_CONTEXT.isAcceptable(element)) return true;
        return !(element.getContext() instanceof JSClass) &&
               (element instanceof JSFunction || element instanceof JSVariable);
      }
    };
    private static final JSCompletionPlaceFilter AS_STRICT_TYPE_CONTEXT = new JSCompletionPlaceFilter() {
      @Override
      public boolean isAcceptable(@NotNull JSPsiElementBase element) {
        // Classes and packages only, minus the one excluded by name.
        return (element instanceof JSClass || element instanceof JSPackage) && !"IArguments".equals(element.getName());
      }

      @Override
      public boolean isPartialResult(@NotNull JSPsiElementBase element) {
        return false;
      }
    };
    private static final JSCompletionPlaceFilter CLASS_FILTER = new JSCompletionPlaceFilter() {
      @Override
      public boolean isAcceptable(@NotNull JSPsiElementBase element) {
        if (element instanceof JSClass) {
          final JSClass clazz = (JSClass)element;
          // Classes that cannot be extended are dropped: interfaces, compile-time types and final
          // classes. Non-class elements pass unchanged.
          if (clazz.isInterface() || clazz instanceof TypeScriptCompileTimeType) return false;
          final JSAttributeList attributeList = clazz.getAttributeList();
          if (attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.FINAL)) return false;
        }
        return true;
      }
    };
    private static final JSCompletionPlaceFilter INTERFACE_FILTER = new JSCompletionPlaceFilter() {
      @Override
      public boolean isAcceptable(@NotNull JSPsiElementBase element) {
        // Non-class elements, interfaces and type aliases pass; concrete classes are rejected.
        return !(element instanceof JSClass) || ((JSClass)element).isInterface() || element instanceof TypeScriptTypeAlias;
      }
    };
    private static final JSCompletionPlaceFilter TS_INDEXER_TYPE_FILTER = new JSCompletionPlaceFilter() {
      @Override
      public boolean isAcceptable(@NotNull JSPsiElementBase element) {
        // An indexer type position offers nothing from resolve.
        return false;
      }
    };

    private static final JSCompletionPlaceFilter AS_NEW_EXPRESSION_FILTER = new JSCompletionPlaceFilter() {
      @Override
      public boolean isAcceptable(@NotNull JSPsiElementBase element) {
        // Reject interfaces and class methods, except constructors and getters returning a Class
        if ((element instanceof JSClass && ((JSClass)element).isInterface()) ||
            (element instanceof JSFunction && element.getParent() instanceof JSClass && !((JSFunction)element).isConstructor() &&
             (!((JSFunction)element).isGetProperty() ||
              !typeCanBePresentInNew(((JSFunction)element).getReturnType())))) {
          return false;
        }
        // A variable after new is offered only if its type is the named type Class.
        if (element instanceof JSVariable && !typeCanBePresentInNew(((JSVariable)element).getJSType())) {
          return false;
        }

        return true;
      }

      private boolean typeCanBePresentInNew(@Nullable JSType type) {
        // An unknown (null) type or the any type is rejected; only a named type called Class
        // passes.
        if (type == null || type instanceof JSAnyType) {
          return false;
        }
        return JSNamedType.isNamedTypeWithName(type, "Class");
      }
    };
    private static final JSCompletionPlaceFilter JS_NEW_EXPRESSION_FILTER = new JSCompletionPlaceFilter() {
      @Override
      public boolean isAcceptable(@NotNull JSPsiElementBase element) {
        // The JavaScript type-context filter minus compile-time types, which cannot be
        // instantiated.
        return JSTypeContextFilter.JS_TYPE_CONTEXT.isAcceptable(element) && !isTypeScriptTypeOnlyContext(element);
      }

      @Override
      boolean isPartialResult(@NotNull JSPsiElementBase element) {
        return JSTypeContextFilter.JS_TYPE_CONTEXT.isPartialResult(element);
      }

      @Override
      boolean isLoweredPriority(@NotNull JSPsiElementBase element) {
        // Classes keep normal priority. Other elements go to the end of the list unless a function
        // item can be derived from them, e.g. a variable with no function item is lowered.
        if (element instanceof JSClass) {
          return false;
        }

        final JSFunctionItem item = JSPsiImplUtils.getPossibleFunctionItem(element);
        return item == null;
      }
    };
    private static final JSCompletionPlaceFilter LITERAL_VALUE_FILTER = new JSCompletionPlaceFilter() {
      @Override
      public boolean isAcceptable(@NotNull JSPsiElementBase element) {
        // The base check accepts everything, so only compile-time types are actually rejected
        // inside literals.
        return super.isAcceptable(element) && !isTypeScriptTypeOnlyContext(element);
      }
    };
  }
}
