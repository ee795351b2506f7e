/*
 * Flags JavaScript code where a name built from one group of words (by default x, width, left,
 * right) takes its value from a name built from another group (by default y, height, top, bottom).
 * The visitor checks variable initializers, assignments, call arguments against the called
 * function's parameter names, returned references against the enclosing function's name, and
 * object property values. Every check ends in isSuspiciousNameCombination, which maps both names
 * to a group through findNameGroup and the word-to-group map filled by addNameGroup. Assignments
 * and calls whose qualifier resolves to an excluded class, or to a variable of an excluded type,
 * are skipped. Groups and exclusions are stored as XML by writeSettings and rebuilt by
 * readSettings.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.text.NameUtilCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSSuspiciousNameCombinationInspectionBase extends JSInspection {
  @NonNls private static final String ELEMENT_GROUPS = "group";
  @NonNls private static final String ATTRIBUTE_NAMES = "names";

  @NonNls private static final String ELEMENT_EXCLUDE = "exclude";
  @NonNls private static final String ATTRIBUTE_CLASSES = "classes";

  /**
   * Raw comma-separated group strings in the order they were added; writeSettings stores exactly
   * these strings.
   */
  @NotNull protected final List<String> myNameGroups = new ArrayList<>();
  /**
   * Maps each trimmed, lowercased word to its whole group string, so two words share a group only
   * when they map to equal strings.
   */
  @NotNull private final Map<String, String> myWordToGroupMap = new HashMap<>();
  @NotNull private final Set<String> myExcludedClasses = new HashSet<>();
  /**
   * Comma-separated text that myExcludedClasses is parsed from; writeSettings stores this text,
   * not the set.
   */
  @NotNull protected String myExcludedClassNames = "Math";

  /**
   * Field initializers run before this body, so "Math" is already in myExcludedClassNames when
   * addExcludedClasses parses it.
   */
  public JSSuspiciousNameCombinationInspectionBase() {
    addNameGroup("x,width,left,right");
    addNameGroup("y,height,top,bottom");
    addExcludedClasses();
  }

  /**
   * For "x, width" the map gets keys "x" and "width", both pointing to "x, width"; a word that
   * already belongs to an earlier group is moved to this one in the map, while myNameGroups keeps
   * both strings.
   */
  protected void addNameGroup(@NotNull String nameGroup) {
    myNameGroups.add(nameGroup);
    List<String> words = StringUtil.split(nameGroup, ",");
    for (String word : words) {
      myWordToGroupMap.put(StringUtil.toLowerCase(word.trim()), nameGroup);
    }
  }

  private void addExcludedClasses() {
    List<String> classNames = StringUtil.split(myExcludedClassNames, ",");
    for (String className : classNames) {
      myExcludedClasses.add(className.trim());
    }
  }


  /**
   * Replaces the stored text but only adds to the set, so callers clear the set first when the old
   * names must go.
   */
  protected void addExcludedClasses(String classNames) {
    myExcludedClassNames = classNames;
    addExcludedClasses();
  }

  protected void clearNameGroups() {
    myNameGroups.clear();
    myWordToGroupMap.clear();
  }

  protected void clearExcludedClasses() {
    myExcludedClasses.clear();
  }

  @Nls
  @NotNull
  public String getDisplayName() {
    return JSBundle.message("js.suspicious.name.combination.inspection.name");
  }

  /**
   * Groups are always cleared and rebuilt from each "group" child's "names" attribute; the
   * excluded set is cleared and refilled only when an "exclude" child is present.
   */
  public void readSettings(@NotNull Element node) throws InvalidDataException {
    clearNameGroups();
    //noinspection unchecked
    for (Element e : (List<Element>)node.getChildren(ELEMENT_GROUPS)) {
      addNameGroup(e.getAttributeValue(ATTRIBUTE_NAMES));
    }
    Element child = node.getChild(ELEMENT_EXCLUDE);
    clearExcludedClasses();
    if (child != null) {
      addExcludedClasses(child.getAttributeValue(ATTRIBUTE_CLASSES));
    }
  }

  /**
   * Writes one "group" element per stored group, then a single "exclude" element, the same shape
   * readSettings parses.
   */
  public void writeSettings(@NotNull Element node) throws WriteExternalException {
    for (String group : myNameGroups) {
      final Element e = new Element(ELEMENT_GROUPS);
      node.addContent(e);
      e.setAttribute(ATTRIBUTE_NAMES, group);
    }
    Element e = new Element(ELEMENT_EXCLUDE);
    node.addContent(e);
    e.setAttribute(ATTRIBUTE_CLASSES, myExcludedClassNames);
  }

  /**
   * Only qualified references can be excluded: for Math.max the qualifier Math resolves to a class
   * named "Math", and for a variable qualifier its expanded type's qualified name is compared
   * instead.
   */
  private boolean isExcluded(JSReferenceExpression referenceExpression) {
    JSExpression qualifier = referenceExpression.getQualifier();
    if (qualifier instanceof JSReferenceExpression) {
      PsiElement element = ((JSReferenceExpression)qualifier).resolve();
      String name = null;
      if (element instanceof JSClass) name = ((JSClass)element).getName();
      else if (element instanceof JSVariable) {
        JSType type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(((JSVariable)element).getJSType());
        if (type != null) {
          name = JSTypeUtils.getQualifiedNameMatchingType(type, true);
        }
      }
      return name != null && myExcludedClasses.contains(name);
    }
    return false;
  }

  @NotNull
  protected JSElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSVariable(final JSVariable node) {
        if (node.hasInitializer()) {
          JSExpression initializer = node.getInitializer();
          // Only a reference counts; getReferencedName takes the last segment, so var width =
          // a.height compares "width" with "height".
          if (initializer instanceof JSReferenceExpression) {
            String referencedName = ((JSReferenceExpression)initializer).getReferencedName();
            String name = node.getName();
            if (isSuspiciousNameCombination(name, referencedName)) {
              holder.registerProblem(node, JSBundle
                .message("js.suspicious.name.assignment", referencedName, name));
            }
          }
        }
      }

      @Override
      public void visitJSAssignmentExpression(@NotNull JSAssignmentExpression node) {
        JSExpression lOperand = node.getLOperand();
        final JSExpression rOperand = node.getROperand();
        // A definition expression wraps the assignment target, so it is unwrapped to compare a.y =
        // b.x as "y" against "x".
        if (lOperand instanceof JSDefinitionExpression) lOperand = ((JSDefinitionExpression)lOperand).getExpression();
        if (lOperand instanceof JSReferenceExpression && rOperand instanceof JSReferenceExpression) {
          if (isExcluded((JSReferenceExpression)lOperand)) return;

          String name1 = ((JSReferenceExpression)lOperand).getReferencedName();
          String name2 = ((JSReferenceExpression)rOperand).getReferencedName();
          if (isSuspiciousNameCombination(name1, name2)) {
            holder.registerProblem(node, JSBundle
              .message("js.suspicious.name.assignment", name2, name1));
          }
        }
      }

      @Override
      public void visitJSCallExpression(@NotNull JSCallExpression node) {
        final JSExpression methodExpression = node.getMethodExpression();

        if (methodExpression instanceof JSReferenceExpression) {
          // An excluded qualifier, as in Math.max(x, y), stops all argument checks for the call.
          if (isExcluded((JSReferenceExpression)methodExpression)) return;

          final PsiElement method = ((JSReferenceExpression)methodExpression).resolve();
          if (method instanceof JSFunction) {
            final JSArgumentList argumentList = node.getArgumentList();

            if (argumentList != null) {
              final JSExpression[] arguments = argumentList.getArguments();
              final JSParameterItem[] parameters = ((JSFunction)method).getParameters();

              // Arguments pair with parameters by position up to the shorter of the two, so
              // surplus arguments or parameters are not checked.
              for (int i = 0; i < parameters.length && i < arguments.length; ++i) {
                final JSExpression argument = arguments[i];
                if (argument instanceof JSReferenceExpression) {
                  final String referencedName = ((JSReferenceExpression)argument).getReferencedName();
                  // An argument whose name maps to no group, or to two, can never be suspicious,
                  // so the parameter name is not looked up.
                  if (findNameGroup(referencedName) != null) {
                    final String name = parameters[i].getName();
                    if (isSuspiciousNameCombination(name, referencedName)) {
                      holder.registerProblem(argument, JSBundle
                        .message("js.suspicious.name.parameter", referencedName, name));
                    }
                  }
                }
              }
            }
          }
        }
      }

      @Override
      public void visitJSReturnStatement(@NotNull JSReturnStatement node) {
        final JSExpression expression = node.getExpression();
        if (expression instanceof JSReferenceExpression) {
          // The nearest enclosing function supplies the name; an anonymous one gives null, which
          // findNameGroup maps to no group, so nothing is reported.
          final JSFunction function = PsiTreeUtil.getParentOfType(node, JSFunction.class);
          if (function != null) {
            String functionName = function.getName();
            final String referencedName = ((JSReferenceExpression)expression).getReferencedName();
            if (isSuspiciousNameCombination(functionName, referencedName)) {
              holder.registerProblem(node, JSBundle
                .message("js.suspicious.name.return", referencedName, functionName));
            }
          }
        }
      }

      @Override
      public void visitJSProperty(@NotNull JSProperty node) {
        final JSExpression value = node.getValue();
        if (value instanceof JSReferenceExpression) {
          // Compares the property key with the value's name, so { top: left } is reported.
          String name = node.getName();
          final String referencedName = ((JSReferenceExpression)value).getReferencedName();
          if (isSuspiciousNameCombination(name, referencedName)) {
            holder.registerProblem(node, JSBundle
              .message("js.suspicious.name.assignment", referencedName, name));
          }
        }
      }
    };
  }

  /**
   * True only when both names map to a group and the groups differ: "width" against "height" is
   * reported, "left" against "right" is not, and a name with no group word never is.
   */
  private boolean isSuspiciousNameCombination(@Nullable String name1, @Nullable String name2) {
    final String nameGroup1 = findNameGroup(name1);
    final String nameGroup2 = findNameGroup(name2);
    return nameGroup1 != null && nameGroup2 != null && !nameGroup1.equals(nameGroup2);
  }

  @Nullable
  private String findNameGroup(@Nullable String name) {
    if (name == null) return null;
    // Splits the name into words such as "offset" and "Width", lowercases each and looks it up;
    // the first group found wins, but a second, different group makes the name ambiguous and
    // yields null.
    String[] words = NameUtilCore.splitNameIntoWords(name);
    String result = null;
    for (String word : words) {
      String group = myWordToGroupMap.get(StringUtil.toLowerCase(word));
      if (group != null) {
        if (result == null) {
          result = group;
        } else if (!result.equals(group)) {
          return null;
        }
      }
    }
    return result;
  }

}
