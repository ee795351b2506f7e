/*
 * Resolves names written in JSDoc text, adding special cases on top of the general text reference.
 * doResolve resolves "int" and "uint" anywhere, "Null", "null" and "Undefined" inside a tag value,
 * and the value of a property tag to the element holding the reference, and sends everything else
 * to the superclass. getQualifiedName builds the name used for lookup: relative method links take
 * the owner name from an assignment, and single type names in tags or comments are capitalized
 * where needed. processLocalVariants feeds generic parameters and then either property-scoped or
 * all local variants into the resolve processor.
 */
package com.intellij.lang.javascript.psi.jsdoc.impl;

import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSReferenceSet;
import com.intellij.lang.javascript.psi.impl.JSTextReference;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTag;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTagValue;
import com.intellij.lang.javascript.psi.resolve.JSContextResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.JSGenericsIndex;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.QualifiedName;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDocReference extends JSTextReference {
  /**
   * True when this is a method link; it changes how the qualified name is built and which local
   * variants are offered.
   */
  private final boolean myMethodRef;

  protected JSDocReference(@NotNull JSReferenceSet set, @NotNull String text, @NotNull TextRange range,
                           boolean methodRef) {
    super(set, text, range);
    myMethodRef = methodRef;
  }

  @NotNull
  protected ResolveResult[] doResolve() {
    // The special branch runs only for "int" or "uint", or for "Null", "null" or "Undefined"
    // inside a tag value; a "null" outside a tag value goes through normal resolution.
    if (!"int".equals(myCanonicalText) &&
        !"uint".equals(myCanonicalText) &&
        (!("Null".equals(myCanonicalText) ||
           "null".equals(myCanonicalText) ||
           "Undefined".equals(myCanonicalText)
          ) ||
         !(getElement() instanceof JSDocTagValue))
       ) {
      // Requires that the whole tag value is a single name starting at offset 0.
      if (mySet.getElement() instanceof JSDocTagValue &&
          myRangeInElement.getStartOffset() == 0 &&
          mySet.getReferences().length == 1) {
        // The cast relies on a tag value's parent being a JSDocTag.
        String name = ((JSDocTag) mySet.getElement().getParent()).getName();
        //!! for property, we resolve a value as a name
        if ("property".equals(name)) {
          return new ResolveResult[] {
            new JSResolveResult(mySet.getElement())
          };
        }
      }
      return super.doResolve();
    } else {
      return new ResolveResult[] {
        new JSResolveResult(mySet.getElement())
      };
    }
  }

  @NotNull
  public JSQualifiedName getQualifiedName() {
    // Only references that are the single reference in their set get a special name; longer chains
    // use the superclass.
    if (mySet.getReferences().length == 1) {
      if (myRangeInElement.getStartOffset() > 0) {
        final JSQualifiedName name = buildQualifiedNameForRelativeLink();

        if (name != null) {
          return name;
        }
      }

      PsiElement elt = getElement();
      if ((elt instanceof JSDocTagValue || elt instanceof JSDocComment) && !myMethodRef) {
        // Method references are left out, so their names keep the superclass form.
        return JSQualifiedNameImpl.create(JSDocumentationUtils.doCapitalizeCommentTypeIfNeeded(myCanonicalText),null);
      }
    }
    return super.getQualifiedName();
  }

  @Nullable
  private JSQualifiedName buildQualifiedNameForRelativeLink() {
    final PsiElement elt = mySet.getElement();

    // Only method links attached to a statement such as "a.b.m = function(){}" are handled; every
    // other case returns null.
    if (myMethodRef && elt instanceof JSExpressionStatement) {
      JSExpression expression = ((JSExpressionStatement)elt).getExpression();

      if (expression instanceof JSAssignmentExpression) {
        JSExpression jsExpression = ((JSAssignmentExpression)expression).getLOperand();

        // Unwraps the definition to reach the reference expression on the left side.
        if (jsExpression instanceof JSDefinitionExpression) {
          jsExpression = ((JSDefinitionExpression)jsExpression).getExpression();
        }
        if (jsExpression instanceof JSReferenceExpression) {
          boolean stripQualifier = true;
          JSExpression rOperand = ((JSAssignmentExpression)expression).getROperand();

          // For a plain function the last segment is dropped, so "a.b.m = function(){}" passes on
          // "a.b"; for a constructor the whole left operand is used.
          if (rOperand instanceof JSFunction && ((JSFunction)rOperand).isConstructor()) {
            stripQualifier = false;
          }

          if (stripQualifier) {
            jsExpression = ((JSReferenceExpression)jsExpression).getQualifier();
          }

          if (jsExpression != null) {
            String qualifier = JSContextResolver.getQualifierOfExprAsString(jsExpression);
            if (qualifier != null) {
              // The dotted qualifier string is split into its parts, which become the qualified
              // name.
              final QualifiedName qName = QualifiedName.fromDottedString(qualifier);
              return qNameFromNames(qName.getComponents());
            }
          }
        }
      }
    }
    return null;
  }

  public void processLocalVariants(final SinkResolveProcessor<?> result) {
    final PsiElement element = getElement();
    final PsiFile file = element.getContainingFile();
    final JSDocComment docComment = PsiTreeUtil.getParentOfType(getElement(), JSDocComment.class);

    if (docComment != null) {
      // The comment's own generic parameters take priority; only when it has none are the ones
      // from the attached element's namespace looked up.
      List<String> genericParameters = docComment.getGenericParameters(); // may be self defined
      if (!genericParameters.isEmpty()) {
        processGenericParameters(genericParameters, docComment, result);
      } else {
        PsiElement next = JSDocumentationUtils.findAttachedElementFromComment(docComment);
        if (next instanceof JSQualifiedNamedElement) {
          JSQualifiedName namespace = ((JSQualifiedNamedElement)next).getNamespace();
          if (namespace != null) {
            // try to get generics from parent
            JSDocComment definedComment = JSGenericsIndex.findGenericParametersComment(namespace.getQualifiedName(), GlobalSearchScope.fileScope(file));
            if (definedComment != null) {
              List<String> parentGenericParameters = definedComment.getGenericParameters();
              if (!parentGenericParameters.isEmpty()) {
                processGenericParameters(parentGenericParameters, definedComment, result);
              }
            }
          }
        }
      }
    }

    // A method link attached to a property walks up from the reference toward that property; a
    // method link attached to anything else adds nothing here.
    if (myMethodRef && docComment != null) {
      final PsiElement next = JSDocumentationUtils.findAttachedElementFromComment(docComment);
      if (next instanceof JSProperty) {
        JSResolveUtil.treeWalkUp(
          result,
          mySet.getElement(),
          mySet.getElement(),
          next
        );
      }
    } else {
      // Otherwise every local variant is accepted, since the filter always returns true.
      doProcessLocalVariants(result, o -> true);
    }
  }

  private static void processGenericParameters(@NotNull List<String> parameters, @NotNull JSDocComment comment, @NotNull SinkResolveProcessor<?> process) {
    for (String parameter : parameters) {
      // Each generic name becomes an implicit element anchored to the comment that declares it, so
      // it can resolve and complete like a type.
      process.execute(new JSImplicitElementImpl(parameter, comment), ResolveState.initial());
    }
  }
}
