/*
 * Works out the namespace that owns a JavaScript element, meaning the type or object its `this`
 * and members belong to. It walks up from the element to the nearest enclosing non-arrow function
 * or class, then reads how that function is bound: as an assignment target, an object literal
 * property, the body of a `new`, an `.apply`/`.bind` call or an anonymous default export.
 * `resolveContext` makes a one-off resolver and runs `_resolveContext` to fill the shared fields.
 * `getQualifierAsNamespace` then turns those fields into a `JSNamespace`. A forced type, from
 * JSDoc, a framework handler or a locally evaluated namespace, overrides the derived name.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.documentation.JSDocumentationProcessor;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionProperty;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiQualifiedReference;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Instances exist only inside resolveContext, one per call; the private helpers mutate the fields
 * in sequence, so an instance is not meant to be reused.
 */
public class JSContextResolver {
  private JSContextResolver() {
  }

  /**
   * Element whose name becomes the owner's qualified name: a reference, literal, variable or other
   * expression; null makes getQualifierAsString fall back to parentContainer's qualified name.
   */
  private PsiElement qualifyingExpression;
  /**
   * Nearest enclosing non-arrow function or class, later redirected to an outer function, a
   * property or the enclosing class as binding patterns are recognised.
   */
  private JSNamedElement parentContainer;
  /**
   * Once set it is returned as-is by getQualifierAsNamespace; updateContextTypeFromComment fills
   * it only while it is still null, so the first value found wins.
   */
  private JSNamespace forcedContextType;
  /**
   * Stays null until a binding pattern decides it; getJSContext reads null as INSTANCE.
   */
  @Nullable private JSContext typeContext;
  /**
   * Cleared only when the function is assigned to a member of `this`, and passed through to
   * createNamespace.
   */
  private boolean isDeclaration = true;

  @Nullable
  public static JSNamespace resolveContext(@NotNull final PsiElement element) {
    JSContextResolver resolver = new JSContextResolver();

    // Must run before getQualifierAsNamespace, which only reads the fields this call fills.
    resolver._resolveContext(element);
    return resolver.getQualifierAsNamespace(element);
  }

  @SuppressWarnings({"unchecked"})
  private void _resolveContext(PsiElement context) {
    // Arrow functions are skipped because they share `this` with the surrounding function.
    parentContainer = PsiTreeUtil.getParentOfType(context, JSFunction.class, JSClass.class);
    while (parentContainer instanceof JSFunction && ((JSFunction)parentContainer).isArrowFunction()) {
      parentContainer = PsiTreeUtil.getParentOfType(parentContainer, JSFunction.class, JSClass.class);
    }
    if (parentContainer instanceof JSFunctionExpression || parentContainer instanceof JSFunctionProperty) {
      boolean changedFunctionScope = false;
      while(parentContainer instanceof JSFunctionExpression || parentContainer instanceof JSFunctionProperty) {
        // For a function expression the binding is seen on its syntactic parent; a
        // method-shorthand property is itself that binding node.
        PsiElement parentContainerParent = parentContainer instanceof JSFunctionExpression ? parentContainer.getParent() : parentContainer;
        updateContextTypeFromComment(parentContainer);
        updateContextTypeFromComment(parentContainerParent);

        // Case `x.y = function(){}`: context starts as UNKNOWN and the assigned name is the
        // provisional qualifier.
        if (parentContainerParent instanceof JSAssignmentExpression) {
          updateJSContext( JSContext.UNKNOWN );
          final JSExpression loperand = ((JSAssignmentExpression) parentContainerParent).getLOperand();
          final JSElement functionExpressionName =
            loperand instanceof JSDefinitionExpression ? ((JSDefinitionExpression)loperand).getExpression():null;

          this.qualifyingExpression = functionExpressionName;

          if (functionExpressionName instanceof JSReferenceExpression) {
            JSExpression functionExpressionNameQualifier =
              ((JSReferenceExpression)functionExpressionName).getQualifier();

            // Case `this.m = function(){}` inside another function: the owner is that outer
            // function, so the loop continues with it, provided it is itself a function expression
            // or property.
            if (functionExpressionNameQualifier instanceof JSThisExpression) {
              parentContainer = PsiTreeUtil.getParentOfType(functionExpressionName, JSFunction.class);
              qualifyingExpression = null;
              changedFunctionScope = true;
              isDeclaration = false;
              continue;
            } else if (functionExpressionNameQualifier instanceof JSReferenceExpression) {
              String functionExpressionNameQualifierText = ((JSReferenceExpression)functionExpressionNameQualifier).getReferenceName();
              // Case `A.prototype.m = function(){}`: owner is `A`, members are instance members.
              if ("prototype".equals(functionExpressionNameQualifierText)) {
                qualifyingExpression = ((JSReferenceExpression)functionExpressionNameQualifier).getQualifier();
                updateJSContext(JSContext.INSTANCE);
                break;
              }

              // For `ns.helper = function(){}` the qualifier becomes `ns`; an upper-case name such
              // as `ns.Widget`, or an explicit export reference, keeps the full assigned name.
              // Skipped after a `this.m` step, so the full name is kept there.
              if (!changedFunctionScope) {
                final String referencedName = ((JSReferenceExpression)functionExpressionName).getReferenceName();
                final boolean looksLikeConstructor = !StringUtil.isEmpty(referencedName) && Character.isUpperCase(referencedName.charAt(0));
                if (!looksLikeConstructor &&
                    !JSSymbolUtil.isExplicitExportReference((JSReferenceExpression)functionExpressionName)) {
                  qualifyingExpression = functionExpressionNameQualifier;
                }
              }
            }
          }
          break;
        } else if (parentContainerParent instanceof JSProperty) {
          parentContainer = (JSNamedElement)parentContainerParent;
          proceedFromProperty((JSProperty)parentContainerParent);
          break;
        } else if (parentContainerParent instanceof JSNewExpression) {
          // Case `new function(){}`: static context, named after the enclosing variable or
          // assignment target; an argument list found first leaves the qualifier unset.
          updateJSContext( JSContext.STATIC );
          final JSElement element = PsiTreeUtil.getParentOfType(parentContainerParent, JSVariable.class, JSAssignmentExpression.class, JSArgumentList.class);
          if (element instanceof JSVariable) {
            qualifyingExpression = element;
          } else if (element instanceof JSAssignmentExpression) {
            JSExpression operand = ((JSAssignmentExpression)element).getLOperand();
            if (operand instanceof JSDefinitionExpression) {
              qualifyingExpression = ((JSDefinitionExpression)operand).getExpression();
            }
          }
          break;
        }  else if (parentContainerParent instanceof JSReferenceExpression) {
          // Handles `f.apply(obj)` and `f.bind(this)`; otherwise the walk resumes from the next
          // enclosing function.
          if (processRefExpr((JSReferenceExpression)parentContainerParent)) break;
          parentContainer = PsiTreeUtil.getParentOfType(parentContainerParent, JSFunction.class);
        } else if (parentContainerParent instanceof JSParenthesizedExpression) {
          // A parenthesized function such as `(function(){}).apply(x)` is matched on the reference
          // above the parentheses; whether it matched or not, the loop stops.
          final PsiElement parentContainerGrandParent = JSPsiImplUtils.getNonParenthesizeParent(parentContainerParent);
          if (parentContainerGrandParent instanceof JSReferenceExpression) {
            processRefExpr((JSReferenceExpression)parentContainerGrandParent);
          }
          break;
        } else if (parentContainerParent instanceof ES6ExportDefaultAssignment && parentContainer.getName() == null) {
          final JSQualifiedNameImpl qName = JSQualifiedNameImpl.create("\"default\"", null);
          this.forcedContextType = JSNamedTypeFactory.createNamespace(qName, JSContext.UNKNOWN, parentContainerParent, true);
          break;
        } else {
          break;
        }
      }
    } else if (parentContainer == null){
      JSProperty property = PsiTreeUtil.getNonStrictParentOfType(context, JSProperty.class);

      if (property == null) {
        if (context instanceof JSVarStatement) {
          JSVariable[] variables = ((JSVarStatement)context).getVariables();
          if (variables.length != 0) {
            proceedFromProperty(variables[0]);
          }
        }
      } else {
        proceedFromProperty(property);
      }
    }

    // A qualifier ending in `.prototype` is reduced to its owner with instance context; otherwise
    // a locally evaluated namespace, merged with typeContext, becomes the forced type.
    if (qualifyingExpression instanceof JSExpression) {
      if (qualifyingExpression instanceof JSReferenceExpression &&
                 "prototype".equals(((JSReferenceExpression)qualifyingExpression).getReferenceName())
        ) {
        qualifyingExpression = ((JSReferenceExpression)qualifyingExpression).getQualifier();
        updateJSContext(JSContext.INSTANCE);
      } else {
            JSNamespace ns = qualifyingExpression instanceof JSReferenceExpression ?
                                      JSSymbolUtil.evaluateNamespaceLocally((JSReferenceExpression)qualifyingExpression) :
                                      JSSymbolUtil.evaluateNamespaceLocally((JSExpression)qualifyingExpression);

          if (ns != null) {
            if (typeContext != null && ns instanceof JSNamedType) {
              ns = ((JSNamedType)ns).copyWithJSContext(JSTypeUtils.combineJSContexts(
                ns.getJSContext(),
                typeContext
                ));
            }
            forcedContextType = (JSNamespace)ns.copyWithStrict(false);
          }
      }
    }

    // Binding site of the container, or the file when there is no container.
    PsiElement parentContainerParent = parentContainer != null ? parentContainer.getParent():context.getContainingFile();

    if (parentContainerParent instanceof JSFile) {
      PsiElement fileContext = parentContainerParent.getContext();

      if (parentContainer == null || fileContext == null || !JavaScriptSupportLoader.isBindowsFile(fileContext)) {
        // Do not provide resolve into file level declarations for *.bindows files
        parentContainerParent = JSResolveUtil.getClassReferenceForXmlFromContext(parentContainerParent);
      }
    }

    // A function declared directly in a class takes that class as container, and its own static or
    // instance context replaces typeContext.
    if (parentContainerParent instanceof JSClass) {
      if (parentContainer instanceof JSElementBase) {
        typeContext = ((JSElementBase)parentContainer).getJSContext();
      }
      parentContainer = (JSClass)parentContainerParent;
    }

    // Last JSDoc lookups; they only take effect if nothing has forced the type yet.
    updateContextTypeFromComment(context);
    updateContextTypeFromComment(parentContainer);
    updateContextTypeFromComment(qualifyingExpression);
  }

  @NotNull
  private JSContext getJSContext() {
    return typeContext != null ? typeContext : JSContext.INSTANCE;
  }

  private void updateJSContext(@NotNull JSContext jsContext) {
    // The first call stores the context as given; later calls merge the new context with the one
    // already held.
    typeContext =  (typeContext != null) ? JSTypeUtils.combineJSContexts(jsContext, typeContext) : jsContext;
  }

  private void updateContextTypeFromComment(@Nullable final PsiElement container) {
    if (forcedContextType == null) {
      // Only a namespace-typed JSDoc context is kept; other types are ignored.
      JSType contextType = JSDocumentationUtils.findContextType(container);
      if (contextType instanceof JSNamespace) {
        forcedContextType = (JSNamespace)contextType;
      }
    }
  }

  /**
   * The parameter is the reference whose qualifier is the function, e.g. `f.apply` in
   * `f.apply(obj)`. Returns true when the owner was settled here.
   */
  private boolean processRefExpr(final JSReferenceExpression parentContainerGrandParent) {
    final PsiElement parentContainerGrandSecondParent = parentContainerGrandParent.getParent();
    String referencedName = null;

    // referencedName is assigned only when the parent is a call, so with any other parent it stays
    // null, the bind branch is skipped and the cast on the call below is always valid.
    if (parentContainerGrandSecondParent instanceof JSCallExpression &&
        "apply".equals(referencedName = parentContainerGrandParent.getReferencedName())) {
      final JSArgumentList argumentList = ((JSCallExpression)parentContainerGrandSecondParent).getArgumentList();
      if (argumentList != null) {
        final JSExpression[] args = argumentList.getArguments();

        // Exactly one reference argument: `f.apply(obj)` makes `obj` the static owner.
        if (args.length == 1 && args[0] instanceof JSReferenceExpression) {
          qualifyingExpression = args[0];
          updateJSContext(JSContext.STATIC);
          return true;
        }
      }
    } else if ("bind".equals(referencedName)) {
      final JSArgumentList argumentList = ((JSCallExpression)parentContainerGrandSecondParent).getArgumentList();
      if (argumentList != null) {
        final JSExpression[] args = argumentList.getArguments();

        // `f.bind(this)` runs the function with the surrounding `this`, so resolution restarts
        // from that `this`, reassigning fields such as parentContainer while keeping any earlier
        // typeContext.
        if (args.length == 1 && args[0] instanceof JSThisExpression) {
          _resolveContext(args[0]);
          return true;
        }
      }
    }
    return false;
  }

  private void proceedFromProperty(@NotNull JSProperty property) {
    final PsiElement parent = property.getParent();
    if (parent == null) return;

    final String name = property.getName();

    // Accessor inside `Object.defineProperty(target, "p", {get: ..., set: ...})`: the owner is the
    // first argument, `target`. The list holds at least the object literal, so index 0 exists.
    if ("get".equals(name) || "set".equals(name)) {
      final PsiElement argumentList = parent.getParent();

      if (argumentList instanceof JSArgumentList) {
        final PsiElement callExpression = argumentList.getParent();

        if (callExpression instanceof JSCallExpression) {
          final JSExpression methodExpression = ((JSCallExpression)callExpression).getMethodExpression();

          if (methodExpression instanceof JSReferenceExpression &&
              JSSymbolUtil.isAccurateReferenceExpressionName((JSReferenceExpression)methodExpression, "Object", "defineProperty")) {
            qualifyingExpression = ((JSArgumentList)argumentList).getArguments()[0];
            return;
          }
        }
      }
    }

    proceedFromProperty(parent);
  }

  /**
   * Resolves the owner of an object literal or of the element given, in order: framework handlers,
   * then enclosing variable or assignment, then the literal's own namespace.
   */
  private void proceedFromProperty(final PsiElement parentContainerParent) {
    if (parentContainerParent instanceof JSObjectLiteralExpression) {
      // The first handler returning a non-null name decides the forced type, and resolution ends
      // there.
      for(FrameworkIndexingHandler handler: FrameworkIndexingHandler.getIndexingHandlers()) {
          String context = handler.resolveContextFromProperty((JSObjectLiteralExpression) parentContainerParent, false);
          if (context != null) {
            forcedContextType =
              JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromQualifiedName(context), JSContext.UNKNOWN,
                                                 parentContainerParent, true);
            return;
          }
      }
    }

    // Walks up from the element itself; reaching an argument list first sets no qualifier.
    final JSElement element =
      PsiTreeUtil.getNonStrictParentOfType(parentContainerParent, JSVariable.class, JSAssignmentExpression.class, JSArgumentList.class);

    if (element instanceof JSVariable) {
      qualifyingExpression = element;
      updateJSContext(JSContext.STATIC);
    } else if (element instanceof JSAssignmentExpression) {
      final JSExpression loperand = ((JSAssignmentExpression) element).getLOperand();
      if (loperand != null) {
        // The left operand is cast to a definition expression without a check.
        qualifyingExpression = ((JSDefinitionExpression)loperand).getExpression();
        updateJSContext(JSContext.STATIC);
      }
    }
    // Fallback only when nothing above set a qualifier, e.g. a literal passed directly as a call
    // argument.
    if (qualifyingExpression == null && parentContainerParent instanceof JSObjectLiteralExpression) {
      final JSNamespace namespace = JSSymbolUtil.findNamespace((JSExpression)parentContainerParent);
      if (namespace != null) {
        qualifyingExpression = namespace.getSource().getSourceElement();
        forcedContextType = (JSNamespace)namespace.copyWithStrict(false);
      }
    }
  }

  @Nullable
  private JSNamespace getQualifierAsNamespace(@NotNull final PsiElement scope) {
    // A forced type wins outright; otherwise a qualified name string is built and wrapped with the
    // collected context.
    if (forcedContextType != null) return forcedContextType;

    final String typeString = getQualifierAsString();
    if (typeString == null) return null;
    final JSQualifiedNameImpl qName = JSQualifiedNameImpl.fromQualifiedName(typeString);

    final JSDocumentationProcessor.MetaDocType[] classMarkers = new JSDocumentationProcessor.MetaDocType[]{
      JSDocumentationProcessor.MetaDocType.CONSTRUCTOR,
      JSDocumentationProcessor.MetaDocType.CLASS,
      JSDocumentationProcessor.MetaDocType.MEMBER_OF,
      JSDocumentationProcessor.MetaDocType.NAME,
      JSDocumentationProcessor.MetaDocType.THIS,
      JSDocumentationProcessor.MetaDocType.ALIAS
    };

    // Counts as explicitly declared when the container has one of these JSDoc class tags, or is a
    // non-XML class whose extends list is null.
    final boolean explicitlyDeclared = JSDocumentationUtils.hasJSDocTag(parentContainer, classMarkers) ||
                                       (parentContainer instanceof JSClass && !(parentContainer instanceof XmlBackedJSClass) && ((JSClass)parentContainer).getExtendsList() == null);
    final PsiElement sourceElement = qualifyingExpression != null ? qualifyingExpression:scope;
    final JSContext jsContext = getJSContext();
    // Local only outside ActionScript, with no qualifier, not explicitly declared, and with a
    // container whose lexical scope is a function, i.e. a function nested in another.
    final boolean isLocal = !DialectDetector.isActionScript(sourceElement) && qualifyingExpression == null && !explicitlyDeclared &&
                            parentContainer != null && JSUseScopeProvider.getLexicalScopeOrFile(parentContainer) instanceof JSFunction;
    // A reference expression is preferred as source; a qualifier of another kind falls back to the
    // container.
    PsiElement source = sourceElement instanceof JSReferenceExpression ? (JSReferenceExpression)sourceElement :
                        qualifyingExpression instanceof JSReferenceExpression ? (JSReferenceExpression)qualifyingExpression : parentContainer;
    return JSNamedTypeFactory.createNamespace(qName, jsContext, source, explicitlyDeclared, isDeclaration, isLocal);
  }

  @Nullable
  private String getQualifierAsString() {
    // Functions in ActionScript use the name "*".
    if (parentContainer instanceof JSFunction && DialectDetector.isActionScript(parentContainer)) return "*";

    if (qualifyingExpression instanceof JSLiteralExpression) {
      // A string literal qualifier gives its unquoted, unescaped value.
      return JSStringUtil.unquoteAndUnescapeStringLiteralValue(qualifyingExpression.getText());
    } else if (qualifyingExpression instanceof JSReferenceExpression) {
      // A local alias is replaced by the namespace it stands for before the reference's own
      // accurate name is tried.
      JSNamespace ns = JSSymbolUtil.replaceLocalVars((JSReferenceExpression)qualifyingExpression);

      if (ns != null && ns.getQualifiedName() != null) return ns.getQualifiedName().getQualifiedName();

      JSQualifiedName name = JSSymbolUtil.getAccurateReferenceName((PsiQualifiedReference)qualifyingExpression);
      return name != null ? name.getQualifiedName() : null;
    } else if (qualifyingExpression instanceof JSNamedElement) {
      return ((JSNamedElement)qualifyingExpression).getName();
    } else if (parentContainer instanceof JSQualifiedNamedElement) {
      final String name = ((JSQualifiedNamedElement)parentContainer).getQualifiedName();
      if (name != null) return name;
    }
    return null;
  }

  @Nullable
  public static String getQualifierOfExprAsString(@NotNull final JSElement expr) {
    if (expr instanceof JSNamedElement) {
      return ((JSNamedElement)expr).getName();
    } else if (expr instanceof JSNewExpression) {
      final PsiElement jsExpressionParent = expr.getParent();
      if (jsExpressionParent instanceof JSVariable) {
        final JSExpression method = ((JSNewExpression)expr).getMethodExpression();

        if (JSSymbolUtil.isAccurateReferenceExpressionName(method, "Class")) {
          return ((JSVariable)jsExpressionParent).getName();
        }
      }
    }

    if (expr instanceof JSReferenceExpression) {
      JSNamespace result = JSSymbolUtil.createNamespaceFromReferenceExpression((JSReferenceExpression)expr, JSContext.UNKNOWN, true);
      JSQualifiedName name = result != null ? result.getQualifiedName():null;

      if (name != null) return name.getQualifiedName();
    }
    if (expr instanceof JSLiteralExpression) {
      return JSStringUtil.unquoteAndUnescapeStringLiteralValue(expr.getText());
    }
    return null;
  }

  @Nullable
  public static PsiElement findContextElement(@NotNull final JSThisExpression thisExpression) {
    PsiElement parentContainer = thisExpression;

    // The do-while starts from the `this` expression's own ancestors and skips arrow functions, as
    // in _resolveContext.
    do {
      parentContainer = PsiTreeUtil.getParentOfType(parentContainer, JSFunction.class, JSClass.class);
    } while (parentContainer instanceof JSFunction && ((JSFunction)parentContainer).isArrowFunction());

    final PsiElement parentContainerParent;
    if (parentContainer != null &&
        (parentContainerParent = parentContainer.getParent()) instanceof JSClass) {
      parentContainer = parentContainerParent;
    }
    return parentContainer;
  }
}
