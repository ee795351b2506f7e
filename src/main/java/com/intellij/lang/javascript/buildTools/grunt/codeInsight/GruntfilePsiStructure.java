/*
 * Indexes the PSI of a Grunt-style JavaScript file into two name-keyed maps that navigation code
 * can query. build walks the file's top-level statements for an assignment to module.exports whose
 * right side is a function expression. It lists that function's statements in execution order.
 * From them it collects the properties of the object passed to initConfig calls, and the
 * registerTask or registerMultiTask calls keyed by their first string argument. get stores the
 * built structure in a CachedValue that depends on the file, so it is rebuilt after the file
 * changes. getPsiElementToNavigateTo resolves a task name, with or without a target, against the
 * two maps.
 */
package com.intellij.lang.javascript.buildTools.grunt.codeInsight;

import com.google.common.collect.ImmutableMap;
import com.intellij.javascript.testFramework.util.JsPsiUtils;
import com.intellij.lang.javascript.buildTools.JSPsiUtil;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.ObjectUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GruntfilePsiStructure {
  /**
   * Key under which CachedValuesManager keeps the built structure on the JSFile.
   */
  private static final Key<CachedValue<GruntfilePsiStructure>> KEY = Key.create(
    GruntfilePsiStructure.class.getName());

  private final Map<String, JSProperty> myConfigByKeyMap;
  private final Map<String, JSCallExpression> myTaskBodyByNameMap;

  public GruntfilePsiStructure(@NotNull Map<String, JSProperty> configurationByKeyMap,
                               @NotNull Map<String, JSCallExpression> taskBodyByNameMap) {
    // The maps are copied into immutable maps, so later changes to the caller's maps do not reach
    // this structure, and getConfigKeys hands out a read-only key set.
    myConfigByKeyMap = ImmutableMap.copyOf(configurationByKeyMap);
    myTaskBodyByNameMap = ImmutableMap.copyOf(taskBodyByNameMap);
  }

  /**
   * With a target, only the task's config entry is searched: task "jshint" with target "all"
   * yields the "all" property inside the jshint config object. Without a target, a registered task
   * is preferred over a config entry.
   */
  @Nullable
  public PsiElement getPsiElementToNavigateTo(@NotNull String taskName, @Nullable String targetName) {
    // navigate to configuration
    if (targetName != null) {
      final JSProperty config = myConfigByKeyMap.get(taskName);
      if (config != null) {
        final JSObjectLiteralExpression objectLiteral = ObjectUtils.tryCast(config.getValue(), JSObjectLiteralExpression.class);
        return JSPsiUtil.findPropertyByName(objectLiteral, targetName);
      }
      // When a target is given and the task has no config entry, the result is null; registered
      // task calls are not consulted.
      return null;
    }

    final JSCallExpression callExpression = myTaskBodyByNameMap.get(taskName);
    if (callExpression != null) {
      // navigate to first argument
      final JSLiteralExpression nameExpr = JSPsiUtil.getFirstArgumentAsStringLiteral(callExpression.getArgumentList());
      // The string literal is returned only when its value equals the requested name; otherwise
      // navigation lands on the whole call expression.
      if (nameExpr != null && taskName.equals(JSPsiUtil.getStringLiteralValue(nameExpr))) {
        return nameExpr;
      }

      // navigate to task body
      return callExpression;
    }
    else {
      // A task that is configured but never registered resolves to its config property, and a name
      // found in neither map gives null.
      return myConfigByKeyMap.get(taskName);
    }
  }

  @NotNull
  public Set<String> getConfigKeys() {
    // The key set comes from an immutable map, so callers cannot add or remove config keys through
    // it.
    return myConfigByKeyMap.keySet();
  }

  @NotNull
  public static GruntfilePsiStructure get(@NotNull JSFile jsFile) {
    final CachedValuesManager cachedValuesManager = CachedValuesManager.getManager(jsFile.getProject());
    // The Result below depends on jsFile, so any change to the file makes the next get rebuild the
    // structure.
    return cachedValuesManager.getCachedValue(jsFile, KEY, new CachedValueProvider<GruntfilePsiStructure>() {
      @Nullable
      @Override
      public Result<GruntfilePsiStructure> compute() {
        final GruntfilePsiStructure structure = build(jsFile);
        return Result.create(structure, jsFile);
      }
    }, false);
  }

  @NotNull
  private static GruntfilePsiStructure build(@NotNull JSFile file) {
    // Only direct children of the file are examined, so a module.exports assignment nested inside
    // a block or function is not found.
    final PsiElement[] topLevelElements = file.getChildren();
    final Map<String, JSProperty> optionsMap = new HashMap<String, JSProperty>();
    final Map<String, JSCallExpression> taskBodyByNameMap = new HashMap<String, JSCallExpression>();

    // Several top-level module.exports assignments all feed the same two maps, and a later one
    // overwrites names already present.
    for (PsiElement topLevelElement : topLevelElements) {
      if (topLevelElement instanceof JSExpressionStatement) {
        final JSExpressionStatement expressionStatement = (JSExpressionStatement)topLevelElement;
        final JSAssignmentExpression assignmentExpression =
          ObjectUtils.tryCast(expressionStatement.getExpression(), JSAssignmentExpression.class);
        if (assignmentExpression != null) {
          // module.exports =
          if (isModuleExports(assignmentExpression.getLOperand())) {
            final JSFunctionExpression body =
              ObjectUtils.tryCast(assignmentExpression.getROperand(), JSFunctionExpression.class);
            if (body != null) {
              // Both passes read this same list, so config keys and task names come from the same
              // set of statements.
              final List<JSStatement> statements = JsPsiUtils.listStatementsInExecutionOrder(body);
              fillOptionsMap(optionsMap, statements);
              fillTasks(taskBodyByNameMap, statements);
            }
          }
        }
      }
    }
    return new GruntfilePsiStructure(optionsMap, taskBodyByNameMap);
  }

  private static void fillOptionsMap(@NotNull Map<String, JSProperty> optionsMap,
                                     @NotNull List<JSStatement> statements) {
    for (JSStatement statement : statements) {
      if (statement instanceof JSExpressionStatement) {
        final JSExpressionStatement exprStatement = (JSExpressionStatement)statement;
        final JSCallExpression callExpression = ObjectUtils.tryCast(exprStatement.getExpression(),
                                                                    JSCallExpression.class);
        // grunt.initConfig({})
        if (callExpression != null) {
          final JSReferenceExpression refExpr = ObjectUtils.tryCast(callExpression.getMethodExpression(),
                                                                    JSReferenceExpression.class);
          // Only the called method's own name is checked, not its qualifier, so grunt.initConfig,
          // x.initConfig and a bare initConfig all match. Several such calls merge, and the later
          // call wins on a repeated key.
          if (refExpr != null && "initConfig".equals(refExpr.getReferenceName())) {
            // get first argument
            final JSObjectLiteralExpression optionsObj = JSPsiUtil
              .getFirstArgumentAsObjectLiteral(callExpression.getArgumentList());
            if (optionsObj != null) {
              final JSProperty[] properties = optionsObj.getProperties();
              for (JSProperty property : properties) {
                // Property names are used as keys as they stand, so a duplicate key keeps only the
                // last property. Properties without a plain name are skipped.
                final String propertyName = property.getName();
                if (propertyName != null) {
                  optionsMap.put(propertyName, property);
                }
              }
            }
          }
        }
      }
    }
  }

  private static void fillTasks(@NotNull Map<String, JSCallExpression> taskBodyByNameMap,
                                @NotNull List<JSStatement> statements) {
    for (JSStatement statement : statements) {
      if (statement instanceof JSExpressionStatement) {
        final JSExpressionStatement exprStatement = (JSExpressionStatement)statement;
        final JSCallExpression callExpression = ObjectUtils.tryCast(exprStatement.getExpression(),
                                                                    JSCallExpression.class);
        // grunt.register[Multi]Task(...)
        if (callExpression != null) {
          final JSReferenceExpression refExpr = ObjectUtils.tryCast(callExpression.getMethodExpression(),
                                                                    JSReferenceExpression.class);
          if (refExpr != null && isRegisterTaskName(refExpr)) {
            // Calls whose first argument does not yield a string are skipped.
            final String name = JSPsiUtil.getFirstArgumentAsString(callExpression.getArgumentList());
            if (name != null) {
              // A task registered twice keeps the call that comes last in the statement list.
              taskBodyByNameMap.put(name, callExpression);
            }
          }
        }
      }
    }
  }

  private static boolean isRegisterTaskName(@NotNull JSReferenceExpression refExpr) {
    final String name = refExpr.getReferenceName();
    // Exact, case-sensitive match on the method name alone; the qualifier is ignored.
    return "registerTask".equals(name) || "registerMultiTask".equals(name);
  }

  // 'exports' property of 'module' object
  private static boolean isModuleExports(@Nullable JSExpression expression) {
    // The left operand of an assignment arrives as a definition expression that wraps the
    // reference. For module.exports that reference is "exports", qualified by a reference named
    // "module".
    if (expression instanceof JSDefinitionExpression) {
      final JSDefinitionExpression defExpr = (JSDefinitionExpression)expression;
      final JSReferenceExpression refExpr = ObjectUtils.tryCast(defExpr.getExpression(), JSReferenceExpression.class);
      if (refExpr != null && "exports".equals(refExpr.getReferenceName())) {
        // A bare exports = ... has no qualifier, so the tryCast gives null and the check returns
        // false.
        final JSReferenceExpression qualifier = ObjectUtils.tryCast(refExpr.getQualifier(), JSReferenceExpression.class);
        return qualifier != null && "module".equals(qualifier.getReferenceName());
      }
    }
    return false;
  }
}
