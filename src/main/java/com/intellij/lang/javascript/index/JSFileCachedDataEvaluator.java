/*
 * Walks a JS file's PSI and records module facts into a JSFileCachedData: whether the file uses
 * ES6 import/export syntax, whether it looks like a CommonJS module, a type alias for what it
 * exports, the paths it imports and a Flow flag. A driver must call startElement and finishElement
 * in matched pairs during a depth-first walk; startElement runs the visitor on the element and
 * finishElement restores the skip state. When a visit method calls setSkipChildren, all
 * descendants of that element are passed over without being visited. Export assignments are
 * resolved to types by recursive local evaluation of the assigned expression, with framework
 * handlers given first chance.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportCall;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.flow.FlowJSAnnotation;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileCachedData;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyCallType;
import com.intellij.lang.javascript.psi.types.evaluable.JSRequireCallExpressionType;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.Stack;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSFileCachedDataEvaluator extends JSElementVisitor {
  @NotNull protected final JSFileCachedData myCachedData;
  /**
   * One entry per element that is currently open between startElement and finishElement, holding
   * whether that element's children must be skipped.
   */
  private final Stack<Boolean> mySkipChildren = new Stack<>();
  /**
   * Set while an element is being visited; a visit method turns it on through setSkipChildren, and
   * startElement then pushes it for the children to read.
   */
  private boolean mySkipCurrentElementChildren;

  public JSFileCachedDataEvaluator(@NotNull JSFileCachedData outCachedData) {
    myCachedData = outCachedData;
  }

  public void setSkipChildren() {
    mySkipCurrentElementChildren = true;
  }

  /**
   * True when the innermost open element asked to skip its children; an empty stack means the walk
   * is at the root and nothing is skipped.
   */
  public boolean isSkipChildren() {
    return !mySkipChildren.isEmpty() && mySkipChildren.peek();
  }

  /**
   * The flag starts as the parent's skip state, so an element under a skipped one is not visited
   * and passes the skip on; e.g. after a class pushes true, each nested element pushes true until
   * the class is finished.
   */
  public void startElement(@NotNull PsiElement element) {
    mySkipCurrentElementChildren = isSkipChildren();
    if (!mySkipCurrentElementChildren) {
      element.accept(this);
    }
    // Pushed after the visit so that a setSkipChildren call made during accept is what the
    // children see.
    mySkipChildren.push(mySkipCurrentElementChildren);
  }

  public void finishElement(@NotNull PsiElement element) {
    // Pops this element's entry, leaving the parent's entry on top for its next child.
    mySkipCurrentElementChildren = mySkipChildren.pop();
  }

  @Override
  public void visitJSFile(final JSFile file) {
    super.visitJSFile(file);
    if (FlowJSAnnotation.findFlowFlagComment(file) != null) {
      myCachedData.setHasFlowFlag(true);
    }
  }

  @Override
  public void visitJSCallExpression(final JSCallExpression node) {
    // Any require call reached by the walk marks the module status; calls inside skipped
    // declarations are never reached.
    if (node.isRequireCall()) {
      myCachedData.applyModuleStatus(getStatusForCommonJSMarker(node));
    }
  }

  @Override
  public void visitJSAssignmentExpression(final JSAssignmentExpression node) {
    JSExpression lOperand = node.getLOperand();
    // Unwraps a definition wrapper so the export check sees the underlying reference expression.
    if (lOperand instanceof JSDefinitionExpression) lOperand = ((JSDefinitionExpression)lOperand).getExpression();

    if (lOperand instanceof JSReferenceExpression) {
      // The assigned reference itself is an export reference, so the right-hand side is also
      // evaluated as a possible alias type for the file's exports.
      if (JSSymbolUtil.isExportReference((JSReferenceExpression)lOperand)) {
        myCachedData.applyModuleStatus(getStatusForCommonJSMarker(node));
        JSExpression rOperand = node.getROperand();
        if (rOperand != null) {
          JSType type = getExportsInnerAliasType(rOperand);
          if (type != null) {
            myCachedData.setExportsInnerAlias(type);
          }
        }
      }
      // Independently of the check above, assigning to a property whose qualifier is an export
      // reference also counts as a CommonJS marker, though no alias type is recorded.
      final JSExpression qualifier = ((JSReferenceExpression)lOperand).getQualifier();

      if ((qualifier instanceof JSReferenceExpression) &&
          JSSymbolUtil.isExportReference((JSReferenceExpression)qualifier)) {
        myCachedData.applyModuleStatus(getStatusForCommonJSMarker(node));
      }
    }
  }

  @NotNull
  private static JSFile.ModuleStatus getStatusForCommonJSMarker(final JSExpression element) {
    // Only the nearest enclosing statement is checked: a statement placed directly in the file
    // gives COMMONJS, while one inside a block or function body, or an expression with no
    // enclosing statement, gives MAYBE_COMMONJS.
    final JSStatement statement = PsiTreeUtil.getParentOfType(element, JSStatement.class);
    // filter commonjs statements more deep than top statement

    final JSFile.ModuleStatus status;

    if (statement != null && statement.getParent() instanceof PsiFile) {
      status = JSFile.ModuleStatus.COMMONJS;
    } else {
      status = JSFile.ModuleStatus.MAYBE_COMMONJS;
    }

    return status;
  }

  @Nullable
  private JSType getExportsInnerAliasType(@NotNull JSExpression expression) {
    // Only a plain reference gets a qualified name for the framework handlers; any other
    // expression goes straight to local evaluation.
    final JSQualifiedName name = expression instanceof JSReferenceExpression ?
                                 JSSymbolUtil.getAccurateReferenceName((JSReferenceExpression)expression) :
                                 null;

    if (name != null) {
      // The first handler returning a non-null type wins and later handlers are not asked.
      for (FrameworkIndexingHandler indexingHandler : FrameworkIndexingHandler.getExtensions(expression)) {
        JSType type = indexingHandler.getExportsInnerAliasType(name, JSTypeSource.EMPTY);
        if (type != null) return type;
      }
    }

    // Passing myCachedData lets the evaluation record when the exported value references an
    // import.
    return getTypeForExportedElement(expression, myCachedData);
  }

  @Nullable
  private static JSType getTypeForExportedElement(@NotNull JSExpression expression,
                                                  @Nullable JSFileCachedData fileCachedDataForExportsInnerAlias) {
    // A definition wrapper with no inner expression yields no type.
    if (expression instanceof JSDefinitionExpression) {
      expression = ((JSDefinitionExpression)expression).getExpression();
      if (expression == null) return null;
    }

    JSCallExpression requireCall = null;
    JSType nsType = null;

    // For a chained assignment each side is evaluated recursively; if both give a type the result
    // is their common type, otherwise whichever side is non-null.
    if (expression instanceof JSAssignmentExpression) {
      final JSExpression lOperand = ((JSAssignmentExpression)expression).getLOperand();
      final JSExpression rOperand = ((JSAssignmentExpression)expression).getROperand();

      final JSType lType = (lOperand != null) ? getTypeForExportedElement(lOperand, fileCachedDataForExportsInnerAlias) : null;
      final JSType rType = (rOperand != null) ? getTypeForExportedElement(rOperand, fileCachedDataForExportsInnerAlias) : null;

      if (lType == null) return rType;
      if (rType == null) return lType;
      return JSCompositeTypeImpl.getCommonType(lType, rType, null, false);
    }
    else if (expression instanceof JSReferenceExpression) {
      JSNamespace namespace = JSSymbolUtil.evaluateNamespaceLocallyAsIs(expression);
      // Only named namespaces are kept here; other namespace results leave nsType null so the
      // general fallback below runs.
      if (namespace instanceof JSNamedType) nsType = namespace;
      final JSElement calcRefExprValue = JSSymbolUtil.calcRefExprValue((JSReferenceExpression)expression);
      // A reference whose local value is a require call is treated as a re-export of that required
      // module.
      if (calcRefExprValue instanceof JSCallExpression && ((JSCallExpression)calcRefExprValue).isRequireCall()) {
        requireCall = (JSCallExpression)calcRefExprValue;
      }
      // Flags the file when the referenced value, for example a variable initialized from a
      // require call, pulls in an import.
      if (fileCachedDataForExportsInnerAlias != null &&
          calcRefExprValue instanceof JSExpression &&
          referencesImport((JSExpression)calcRefExprValue, fileCachedDataForExportsInnerAlias)) {
        fileCachedDataForExportsInnerAlias.setReferencesImportInDefaultExport();
      }
    } else if (expression instanceof JSFunctionExpression) {
      final JSType type = JSLocalTypeEvaluator.evaluateReturnedTypeLocally((JSFunctionExpression)expression);
      // A function expression whose locally evaluated return type is named becomes a function type
      // with no parameters returning that type; any other return type falls through to the
      // namespace fallback.
      if (type instanceof JSNamedType) return new JSFunctionTypeImpl(JSTypeSource.EMPTY, Collections.emptyList(), type);
    } else if (expression instanceof JSCallExpression && ((JSCallExpression)expression).isRequireCall()) {
      requireCall = (JSCallExpression)expression;
    } else if (expression instanceof JSCallExpression && !(expression instanceof JSNewExpression)) {
      final JSExpression methodExpression = ((JSCallExpression)expression).getMethodExpression();
      if (methodExpression != null) {
        final JSType methodExpressionType = getTypeForExportedElement(methodExpression, fileCachedDataForExportsInnerAlias);
        if (methodExpressionType != null) {
          final List<JSType> argumentTypes = ContainerUtil.map(
            ((JSCallExpression)expression).getArguments(),
            argument -> getTypeForExportedElement(argument, fileCachedDataForExportsInnerAlias));

          return new JSApplyCallType(methodExpressionType, argumentTypes, JSTypeSource.EMPTY);
        }
      }
    }

    // Fallback when no named namespace and no require call were found in the cases above.
    if (nsType == null && requireCall == null) {
      // maybe statement
      // or also commonjs
      nsType = JSSymbolUtil.evaluateNamespaceLocally(expression);
    }

    // optimization: transform type to mostly unloaded one
    if (nsType instanceof JSTypeImpl) {
      // The simple type text is parsed back into a qualified name, and the namespace is rebuilt
      // with the same source, type context and function inheritance.
      JSQualifiedNameImpl name = JSQualifiedNameImpl.fromQualifiedName(nsType.getTypeText(JSType.TypeTextFormat.SIMPLE));
      nsType = JSNamedTypeFactory.createNamespace(
        name,
        nsType.getSource(),
        ((JSTypeImpl)nsType).getTypeContext(),
        true,
        ((JSTypeImpl)nsType).inheritsFunction()
      );
    }

    // Without a require call the namespace type, possibly null, is the result.
    if (requireCall == null) return nsType;

    final JSRequireCallExpressionType reexportType = CommonJSUtil.getTypeIfRequireCall(requireCall);

    // Combines the local namespace type and the required module's type; either alone is returned
    // when the other is null, and null only when both are.
    return reexportType == null ? nsType :
           nsType == null ? reexportType :
           JSCompositeTypeImpl.getCommonType(nsType, reexportType, null, false);
  }

  private static boolean referencesImport(@NotNull JSExpression expression, @NotNull JSFileCachedData cachedData) {
    // A Ref holds the flag because the anonymous visitor cannot assign to a local variable.
    final Ref<Boolean> referencesImport = Ref.create(Boolean.FALSE);
    expression.accept(new JSRecursiveWalkingElementVisitor() {
      @Override
      public void visitJSReferenceExpression(JSReferenceExpression node) {
        final String name = node.getReferenceName();

        if (node.getQualifier() == null && name != null) {
          // An unqualified name resolved locally to a declaration initialized by a require call
          // counts as referencing an import.
          final JSElement resolve = JSSymbolUtil.resolveLocallyIncludingDefinitions(name, node);
          if (resolve instanceof JSInitializerOwner) {
            final JSExpression initializer = ((JSInitializerOwner)resolve).getInitializer();
            if (initializer instanceof JSCallExpression && ((JSCallExpression)initializer).isRequireCall()) {
              referencesImport.set(Boolean.TRUE);
              // Stops the whole walk at the first match, since one import reference decides the
              // result.
              stopWalking();
            }
          }
        }
        // Descends into the reference's qualifier and children only while nothing has been found
        // yet.
        if (Boolean.FALSE.equals(referencesImport.get())) {
          super.visitJSReferenceExpression(node);
        }
      }

      @Override
      public void visitJSCallExpression(JSCallExpression node) {
        if (node.isRequireCall()) {
          referencesImport.set(Boolean.TRUE);
          stopWalking();
        } else {
          super.visitJSCallExpression(node);
        }
      }

      @Override
      public boolean visitAsFunction(JSFunction function) {
        return true;
      }
    });
    // Sets the flag on the cached data directly, in addition to returning it to the caller.
    if (referencesImport.get()) {
      cachedData.setReferencesImportInDefaultExport();
    }
    return referencesImport.get();
  }

  @Override
  public void visitES6ImportDeclaration(ES6ImportDeclaration importDeclaration) {
    processImportExportDeclaration(importDeclaration);

    // Besides the from clause path, the module text reported by the import declaration is also
    // recorded, while export declarations record only the from clause.
    final String importModuleText = importDeclaration.getImportModuleText();
    if (importModuleText != null) {
      myCachedData.addReferencedPath(importModuleText);
    }
  }

  @Override
  public void visitES6ExportDeclaration(ES6ExportDeclaration exportDeclaration) {
    processImportExportDeclaration(exportDeclaration);
  }

  @Override
  public void visitES6ExportDefaultAssignment(ES6ExportDefaultAssignment node) {
    myCachedData.applyModuleStatus(JSFile.ModuleStatus.ES6);
    myCachedData.setHasES6Syntax();
    // Default exports mark the file as ES6, and their contents are not walked, so require calls or
    // export assignments inside them are not seen.
    setSkipChildren();
  }

  @Override
  public void visitES6ImportCall(ES6ImportCall importCall) {
    myCachedData.applyModuleStatus(JSFile.ModuleStatus.ES6);
    myCachedData.setHasES6Syntax();
  }

  @Override
  public void visitJSVariable(JSVariable node) {
    checkIfExportStatement(node);
  }

  @Override
  public void visitJSClass(JSClass aClass) {
    checkIfExportStatement(aClass);
    // Class bodies are skipped, so nothing inside a class affects the module status.
    setSkipChildren();
  }

  @Override
  public void visitJSFunctionDeclaration(JSFunction node) {
    checkIfExportStatement(node);
    // Function declaration bodies are skipped; CommonJS markers inside them are never seen.
    setSkipChildren();
  }

  @Override
  public void visitTypeScriptModule(TypeScriptModule module) {
    checkIfExportStatement(module);
    // Module bodies are skipped after the module's own export check.
    setSkipChildren();
  }

  private void checkIfExportStatement(@NotNull JSAttributeListOwner node) {
    final JSAttributeList attributeList = node.getAttributeList();
    if (attributeList != null && attributeList.getNode().findChildByType(JSTokenTypes.EXPORT_KEYWORD) != null) {
      // 'export' can also mark declaration of elements that are not exported themselves (TypeScript)
      myCachedData.setHasES6Syntax();
      final PsiElement lexicalScope = JSUseScopeProvider.getLexicalScopeOrFile(node);
      // An exported declaration directly inside a TypeScript module only sets the ES6 syntax flag;
      // anywhere else it also makes the file an ES6 module.
      if (!(lexicalScope instanceof TypeScriptModule)) {
        myCachedData.applyModuleStatus(JSFile.ModuleStatus.ES6);
      }
    }
  }

  protected void processImportExportDeclaration(@NotNull ES6ImportExportDeclaration declaration) {
    myCachedData.applyModuleStatus(JSFile.ModuleStatus.ES6);
    myCachedData.setHasES6Syntax();

    final ES6FromClause fromClause = declaration.getFromClause();

    if (fromClause != null) {
      final String text = fromClause.getReferenceText();
      if (text != null) {
        // The quotes are stripped from the from clause text, and an empty path is not recorded.
        final String path = StringUtil.unquoteString(text);
        if (!StringUtil.isEmpty(path)) {
          myCachedData.addReferencedPath(path);
        }
      }
    }
    // Children of import and export declarations are not visited.
    setSkipChildren();
  }
}
