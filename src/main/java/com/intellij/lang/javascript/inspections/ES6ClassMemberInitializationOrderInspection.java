/*
 * Reports class field initializers that read a field of the same class before that field is
 * initialized: either the field itself or a field declared further down. visitJSClass walks the
 * class's direct field statements in order. It runs a JSFieldUsagesCollector over each
 * initializer, which records both the names read and the reference nodes. A second pass then
 * compares each field with itself and every later field, and registers a problem on each recorded
 * node.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ecmascript6.psi.impl.ES6FieldStatementImpl;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ClassMemberInitializationOrderInspection extends JSInspection {

  /**
   * Walks one field initializer and collects the names it reads through this.name, or through
   * ClassName.name when the field is static. Each reference node is added to the shared map under
   * the key (field, name).
   */
  private static class JSFieldUsagesCollector extends JSRecursiveWalkingElementSkippingNestedFunctionsVisitor {

    /**
     * Name of the field whose initializer is walked; it is the first half of every key this
     * collector writes.
     */
    private final String myName;
    @Nullable private final String myClassName;
    /**
     * Owned by visitJSClass and shared by all collectors of one class; it keeps the reference
     * nodes so that a problem lands on each offending use.
     */
    private final MultiMap<Pair<String,String>, PsiElement> myNodes;
    private final boolean myIsStatic;
    private final Set<String> referencedFields = new HashSet<>();

    JSFieldUsagesCollector(String name, @Nullable String className, MultiMap<Pair<String,String>, PsiElement> nodes, boolean isStatic) {
      myName = name;
      myClassName = className;
      myNodes = nodes;
      myIsStatic = isStatic;
    }

    @Override
    public void visitJSReferenceExpression(JSReferenceExpression node) {
      // Children are visited first, so in this.a.b the inner this.a is recorded even though the
      // outer qualifier is not this.
      super.visitJSReferenceExpression(node);
      final JSExpression qualifier = node.getQualifier();
      if (qualifier instanceof JSThisExpression) {
        String referenceName = node.getReferenceName();
        referencedFields.add(referenceName);
        myNodes.putValue(Pair.create(myName,referenceName), node);
      } else {
        // Other qualifiers count only inside a static initializer of a named class, since an
        // anonymous class has no name to match.
        if (!myIsStatic || myClassName == null) return;
        // The qualifier must be a bare name: Foo.x counts inside class Foo, but ns.Foo.x and call
        // results do not.
        if (!(qualifier instanceof JSReferenceExpression) || ((JSReferenceExpression)qualifier).getQualifier() != null) return;
        String qualifierName = ((JSReferenceExpression)qualifier).getReferenceName();
        if (myClassName.equals(qualifierName)) {
          String referenceName = node.getReferenceName();
          referencedFields.add(referenceName);
          myNodes.putValue(Pair.create(myName,referenceName), node);
        }
      }
    }

    @Override
    protected boolean skipLambdas() {
      return true;
    }
  }

  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSClass(final JSClass aClass) {
        MultiMap<String,String> referenced = MultiMap.createLinked();
        MultiMap<Pair<String,String>, PsiElement> nodes = MultiMap.createLinked();
        String className = aClass.getName();

        List<String> allVarNames = new ArrayList<>();
        Set<String> statics = new HashSet<>();

        for (PsiElement child : aClass.getChildren()) {
          if (child instanceof ES6FieldStatementImpl) {
            JSVariable[] allVars = ((ES6FieldStatementImpl)child).getVariables();
            // Statements declaring several variables are skipped entirely, so their names take no
            // place in the order and are never checked.
            if (allVars.length == 1 && allVars[0] instanceof JSField) {
              JSField element = (JSField)allVars[0];
              String fieldName = element.getName();
              allVarNames.add(fieldName);
              boolean isStatic = JSPsiImplUtils.hasModifier(element, JSAttributeList.ModifierType.STATIC);
              if (isStatic) statics.add(fieldName);
              JSExpression initializer = element.getInitializer();

              // A field with no initializer still holds its place in allVarNames, so reads of it
              // from earlier initializers are still reported.
              if (initializer != null) {
                final JSFieldUsagesCollector collector = new JSFieldUsagesCollector(fieldName, className, nodes, isStatic);
                initializer.accept(collector);
                referenced.put(fieldName, collector.referencedFields);
              }
            }
          }
        }

        for (int i = 0; i < allVarNames.size(); i++) {
          String key = allVarNames.get(i);
          if (referenced.containsKey(key)) {
            Collection<String> referencedNames = referenced.get(key);
            // Starting at j = i checks only the field itself and later fields. With a = this.b; b
            // = 2; c = this.a, field a is reported for this.b, while c reading the earlier a is
            // not.
            for (int j = i; j < allVarNames.size(); j++) {
              String otherVar = allVarNames.get(j);
              // A static field is compared only with later static fields; an instance field is
              // compared with every later field.
              if (!statics.contains(key) || statics.contains(otherVar)) {
                if (referencedNames.contains(otherVar)) {
                  final Collection<PsiElement> elements = nodes.get(Pair.create(key, otherVar));
                  for (PsiElement element : elements) {
                    // i == j marks a self-reference such as a = this.a, which gets the shorter
                    // message.
                    holder.registerProblem(element, i == j
                                                    ? JSBundle.message("js.class.member.initialization.inspection.text.id", key)
                                                    : JSBundle.message("js.class.member.initialization.inspection.text", key, otherVar));
                  }
                }
              }
            }
          }
        }
      }
    };
  }
}
