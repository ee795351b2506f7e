/*
 * Registers which completion provider answers at which kind of caret position, pairing each PSI
 * pattern with a provider in the constructor. Each pattern checks the caret token's type and the
 * types of its ancestors. Several patterns can match one position, for example a parameter of a
 * class method or the broad keyword pattern, so more than one provider may add items. The two
 * reference-expression patterns split shorthand object properties from every other reference, so
 * those go to the property provider and not the general reference provider.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.lang.ecmascript6.completion.ES6ClassMemberCompletionProvider;
import com.intellij.lang.ecmascript6.completion.ES6ImportExportDefaultCompletionProvider;
import com.intellij.lang.ecmascript6.completion.ES6ImportExportSpecifierCompletionProvider;
import com.intellij.lang.ecmascript6.completion.ES6PropertyCompletionProvider;
import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedExportedDefaultBinding;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.ecmascript6.psi.impl.ES6FieldStatementImpl;
import com.intellij.lang.javascript.JSDocTokenTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSDestructuringShorthandedProperty;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.Nullable;

import static com.intellij.patterns.PlatformPatterns.psiElement;
import static com.intellij.patterns.StandardPatterns.instanceOf;

public class JSPatternBasedCompletionContributor extends CompletionContributor {

  public JSPatternBasedCompletionContributor() {
    // A null completion type registers the pattern for every kind of completion, basic and smart
    // alike; this holds for all registrations here.
    extend(null, psiElement().withParent(instanceOf(ES6ImportExportSpecifier.class)), new ES6ImportExportSpecifierCompletionProvider());
    extend(null, psiElement().withParent(instanceOf(ES6ImportedExportedDefaultBinding.class)), new ES6ImportExportDefaultCompletionProvider());
    // Matches the identifier of a field declaration whose grandparent is an ES6 field statement,
    // that is, a class field name.
    extend(null, psiElement(JSTokenTypes.IDENTIFIER).withParent(JSField.class).withSuperParent(2, ES6FieldStatementImpl.class), new ES6ClassMemberCompletionProvider());
    // The anonymous Capture adds a condition that plain class patterns cannot express: the
    // ES6Property two levels up must be shorthanded. Non-shorthand properties fall to the
    // reference pattern below.
    extend(null, psiElement().withParent(JSReferenceExpression.class).withSuperParent(2, new PsiElementPattern.Capture<ES6Property>(ES6Property.class) {
      @Override
      public boolean accepts(@Nullable Object o, ProcessingContext context) {
        // super.accepts already rejects null and non-ES6Property values, so the cast here cannot
        // fail.
        return super.accepts(o, context) && o != null && ((ES6Property)o).isShorthanded();
      }
    }), new ES6PropertyCompletionProvider());
    // A parameter name inside a function that sits directly in a class, counting four levels up
    // from the identifier. Such a position also matches the generic parameter pattern further
    // down, so both providers run.
    extend(null,
           psiElement(JSTokenTypes.IDENTIFIER).withParent(JSParameter.class).withSuperParent(3, JSFunction.class).withSuperParent(4, JSClass.class),
           new ES6ClassMemberCompletionProvider());
    // A parameter name whose function-property ancestor is three levels up, handled like other ES6
    // property members.
    extend(null,
           psiElement(JSTokenTypes.IDENTIFIER).withParent(JSParameter.class).withSuperParent(3, ES6FunctionProperty.class),
           new ES6PropertyCompletionProvider());
    extend(null, psiElement(JSTokenTypes.IDENTIFIER).withParent(JSParameter.class), new JSParameterCompletionProvider());
    extend(null, psiElement(JSDocTokenTypes.DOC_TAG_NAME), new JSDocTagsCompletionProvider());
    // Applies everywhere except inside XML text data, so keyword suggestions are offered at almost
    // any position.
    extend(null, psiElement().andNot(psiElement(XmlTokenType.XML_DATA_CHARACTERS)), new JSKeywordsCompletionProvider());
    extend(null, psiElement(JSTokenTypes.IDENTIFIER).withParent(new PsiElementPattern.Capture<JSReferenceExpression>(
      JSReferenceExpression.class) {
      @Override
      public boolean accepts(@Nullable Object o, ProcessingContext context) {
        // Runs the class check first, which is what makes the assert and cast below valid.
        if (!super.accepts(o, context)) return false;
        assert o instanceof JSReferenceExpression;
        PsiElement parent = ((JSReferenceExpression)o).getParent();
        // Mirrors the shorthand check in the ES6 property pattern, keeping those references out of
        // general reference completion.
        return !(parent instanceof ES6Property) || !((ES6Property)parent).isShorthanded();
      }
    }), new JSReferenceCompletionProvider());
    // Names of qualified declarations such as classes and namespaces; the provider itself skips
    // package statements and destructuring bindings.
    extend(null, psiElement(JSTokenTypes.IDENTIFIER).withParent(JSQualifiedNamedElement.class), new JSQualifiedElementNameCompletionProvider());
    extend(null, psiElement(JSTokenTypes.IDENTIFIER).withParent(JSDestructuringProperty.class), new JSDestructuringPropertyCompletionProvider());
    // The variable form of a destructuring shorthand, two levels below the shorthand property,
    // gets the same provider as an explicit destructuring property.
    extend(null,
           psiElement(JSTokenTypes.IDENTIFIER).withParent(JSVariable.class).withSuperParent(2, JSDestructuringShorthandedProperty.class),
           new JSDestructuringPropertyCompletionProvider());
  }

}
