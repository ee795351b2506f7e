/*
 * Builds, for each JavaScript file, a map from gulp task name to the gulp.task(...) call that
 * defines it, and caches that map against any PSI change. build() walks the file's statements in
 * execution order and records direct gulp.task calls. It also merges tasks from files pulled in by
 * relative require calls or by require-dir directory calls. Require-dir variable names come from
 * ES6 imports before the walk and from var initializers as the walk reaches them. Merging goes
 * back through get() for each pulled-in file, and the PROCESSING flag stops recursion into a file
 * whose build is still running.
 */
package com.intellij.lang.javascript.buildTools.gulp.codeInsight;

import com.google.common.collect.ImmutableMap;
import com.intellij.javascript.testFramework.util.JsPsiUtils;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.buildTools.JSPsiUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilBase;
import com.intellij.util.ObjectUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GulpfilePsiStructure {
  private static final Key<CachedValue<GulpfilePsiStructure>> KEY = Key.create(GulpfilePsiStructure.class.getName());
  /**
   * Set on a file only while its structure is being built; addTasksFromFile skips flagged files,
   * so a cycle such as a.js requiring b.js requiring a.js ends instead of recursing forever.
   */
  private static final Key<Boolean> PROCESSING = Key.create("Building gulpfile structure");
  @NotNull
  private final Map<String, JSCallExpression> myPsiByNameMap;

  public GulpfilePsiStructure(@NotNull Map<String, JSCallExpression> psiByNameMap) {
    // Guava's copy makes the structure unmodifiable, so the key set handed out by getTasks cannot
    // be changed by callers.
    myPsiByNameMap = ImmutableMap.copyOf(psiByNameMap);
  }

  /**
   * @param taskName task name
   * @return {@code gulp.task()} {@link JSCallExpression} defining the specified task,
   * or {@code null} if there's no such task.
   */
  @Nullable
  public JSCallExpression getPsiByName(@NotNull String taskName) {
    return myPsiByNameMap.get(taskName);
  }

  @NotNull
  public Collection<String> getTasks() {
    return myPsiByNameMap.keySet();
  }

  /**
   * Builds gulp structure without caching.
   *
   * @param file File to parse
   * @return Gulp structure built by paring specified {@code file}
   */
  @NotNull
  private static GulpfilePsiStructure build(@NotNull final JSFile file) {
    // Later puts overwrite earlier ones, so the last definition in execution order wins:
    // gulp.task('build', f) followed by require('./more') whose file also defines 'build' keeps
    // the call from the required file.
    final Map<String, JSCallExpression> taskNameToPsiMap = new HashMap<>();

    final List<JSStatement> statements = JsPsiUtils.listStatementsInExecutionOrder(file);

    //var require-dir = require('require-dir')
    final Set<String> requireDirVarNames = new HashSet<>();
    // Imports are collected before the walk, so their names apply to every call; names from var
    // statements are added only when the walk reaches them, so only calls after that statement are
    // recognized.
    collectImports(file, requireDirVarNames);

    for (JSStatement statement : statements) {
      final JSCallExpression callExpression = JSPsiUtil.getCallExpression(statement);
      if (callExpression != null) {
        final String taskName = getGulpTaskName(callExpression);
        if (taskName != null) {
          taskNameToPsiMap.put(taskName, callExpression);
        }
        else {
          // A call that is not a task definition is tried against all three require forms; each
          // one does nothing when its pattern does not match.
          processRequireDirCall(file, callExpression, requireDirVarNames, taskNameToPsiMap);
          processFileRequireCall(file, callExpression, taskNameToPsiMap);
          processCalledFileRequireCall(file, callExpression, taskNameToPsiMap);
        }
      }
      else if (statement instanceof JSVarStatement) {
        final JSVarStatement varStatement = (JSVarStatement)statement;
        for (JSVariable variable : varStatement.getVariables()) {
          processVariable(file, variable, requireDirVarNames, taskNameToPsiMap);
        }
      }
    }
    return new GulpfilePsiStructure(taskNameToPsiMap);
  }

  private static void collectImports(@NotNull JSFile file, @NotNull Set<String> requireDirVarNames) {
    DialectOptionHolder holder = DialectDetector.dialectOfElement(file);
    // Only files detected as ECMAScript 6 are scanned, and only the file's direct children, that
    // is, top-level import declarations.
    if (holder != null && holder.isECMA6) {
      for (PsiElement child : file.getChildren()) {
        if (!(child instanceof ES6ImportDeclaration)) continue;
        final ES6ImportDeclaration decl = (ES6ImportDeclaration)child;
        String value = ES6ImportPsiUtil.getFromClauseText(decl);
        // The from-clause text is compared with its quotes, so only 'require-dir' or "require-dir"
        // passes; every named binding of such an import is then recorded.
        if (value == null || !NodeRequireDirCall.isRequireDirLiteralValue(value)) continue;
        for (ES6ImportedBinding binding : decl.getImportedBindings()) {
          String importedName = binding.getName();
          if (StringUtil.isNotEmpty(importedName)) requireDirVarNames.add(importedName);
        }
      }
    }
  }

  private static void processVariable(@NotNull JSFile file,
                                      @Nullable JSVariable variable,
                                      @NotNull Set<String> requireDirVarNames,
                                      @NotNull Map<String, JSCallExpression> taskNameToPsiMap) {
    if (variable == null) return;
    // Only call initializers matter; any other initializer makes the cast yield null and the
    // variable is ignored.
    final JSCallExpression initializer = ObjectUtils.tryCast(variable.getInitializerOrStub(), JSCallExpression.class);
    if (initializer != null) {
      // For var requireDir = require('require-dir'), the variable's qualified name is registered
      // so that later calls such as requireDir('./tasks') are recognized.
      if (NodeRequireDirCall.isRequireDirRequireCall(initializer)) {
        final String qualifiedName = variable.getQualifiedName();
        if (StringUtil.isNotEmpty(qualifiedName)) {
          requireDirVarNames.add(qualifiedName);
        }
      }
      else {
        //support require-dir with construction: var gulpHub = require('require-dir')(dir)
        processRequireDirCall(file, initializer, requireDirVarNames, taskNameToPsiMap);
      }
    }
  }

  private static void processRequireDirCall(@NotNull JSFile callerFile,
                                            @NotNull JSCallExpression callExpr,
                                            @NotNull Set<String> requireDirVarNames,
                                            @NotNull Map<String, JSCallExpression> taskToPsiMap) {
    final NodeRequireDirCall requireDirCall = NodeRequireDirCall.build(callExpr, requireDirVarNames);
    if (requireDirCall != null) {
      final VirtualFile callerFileVFile = callerFile.getViewProvider().getVirtualFile();
      // The directory argument is resolved from the caller file's location.
      final VirtualFile requiredDir = requireDirCall.resolveRequiredDir(callerFileVFile);
      if (requiredDir != null) {
        // Only direct children are visited, and addTasksFromFile skips directories, so nested
        // folders are not scanned.
        for (VirtualFile child : requiredDir.getChildren()) {
          addTasksFromFile(callerFile.getManager(), child, taskToPsiMap);
        }
      }
    }
  }

  private static void processFileRequireCall(@NotNull JSFile callerFile,
                                             @NotNull JSCallExpression callExpr,
                                             @NotNull Map<String, JSCallExpression> taskNameToPsiMap) {
    if (callExpr.isRequireCall()) {
      final JSLiteralExpression argument = JSPsiUtil.getFirstArgumentAsStringLiteral(callExpr.getArgumentList());
      if (argument != null) {
        String argumentValue = JSPsiUtil.getStringLiteralValue(argument);
        // Only paths starting with ./ or ../ are followed; a bare module name such as
        // require('gulp') is ignored.
        if (argumentValue.startsWith("./") || argumentValue.startsWith("../")) {
          // Every reference of the literal that resolves to a file contributes that file's tasks.
          for (PsiReference reference : argument.getReferences()) {
            PsiElement referenced = reference.resolve();
            if (referenced != null) {
              VirtualFile vFile = PsiUtilBase.asVirtualFile(referenced);
              if (vFile != null) {
                addTasksFromFile(callerFile.getManager(), vFile, taskNameToPsiMap);
              }
            }
          }
        }
      }
    }
  }

  private static void processCalledFileRequireCall(@NotNull JSFile callerFile, @NotNull JSCallExpression callExpr, @NotNull Map<String, JSCallExpression> taskNameToPsiMap) {
    // Handles require('./tasks')(gulp), where the called expression is itself the require call.
    final JSCallExpression requireCallExpr = ObjectUtils.tryCast(callExpr.getMethodExpression(), JSCallExpression.class);
    if (requireCallExpr != null) {
      processFileRequireCall(callerFile, requireCallExpr, taskNameToPsiMap);
    }
  }

  private static void addTasksFromFile(@NotNull PsiManager psiManager,
                                       @NotNull VirtualFile file,
                                       @NotNull Map<String, JSCallExpression> taskToPsiMap) {
    if (!file.isDirectory()) {
      final PsiFile psiFile = psiManager.findFile(file);
      // A file whose structure is still being built is skipped, so its tasks are missing from this
      // result rather than causing endless recursion.
      if (psiFile instanceof JSFile && PROCESSING.get(psiFile) != Boolean.TRUE) {
        // get() returns the required file's cached or freshly built structure, which already holds
        // tasks merged from its own requires, so merging is transitive.
        final GulpfilePsiStructure gulpStructure = get((JSFile)psiFile);
        taskToPsiMap.putAll(gulpStructure.myPsiByNameMap);
      }
    }
  }

  @Nullable
  private static String getGulpTaskName(@Nullable JSCallExpression callExpression) {
    if (callExpression == null) {
      return null;
    }
    final JSReferenceExpression gulpTaskFunction =
      ObjectUtils.tryCast(callExpression.getMethodExpression(), JSReferenceExpression.class);
    if (gulpTaskFunction != null && isGulpTaskFunctionReference(gulpTaskFunction)) {
      final JSExpression[] arguments = callExpression.getArguments();
      // Needs at least two arguments and a string literal first: gulp.task('build', fn) counts,
      // but gulp.task('build') and gulp.task(name, fn) do not.
      if (arguments.length >= 2) {
        final String name = JSPsiUtil.getStringLiteralValue(arguments[0]);
        if (name != null) {
          return name;
        }
      }
    }
    return null;
  }

  /**
   * @param gulpTaskFunction Function { @code gulp.task }
   * @return True if {@code gulpTaskFunction} element refers to { @code gulp.task }
   */
  private static boolean isGulpTaskFunctionReference(@NotNull JSReferenceExpression gulpTaskFunction) {
    // Purely syntactic: the callee must read exactly gulp.task with gulp unqualified, so
    // g.task(...) or a.gulp.task(...) is not recognized and nothing is resolved.
    if (!"task".equals(gulpTaskFunction.getReferenceName())) {
      return false;
    }
    final JSReferenceExpression gulpNameReference =
      ObjectUtils.tryCast(gulpTaskFunction.getQualifier(), JSReferenceExpression.class);
    return gulpNameReference != null &&
           gulpNameReference.getQualifier() == null &&
           "gulp".equals(gulpNameReference.getReferenceName());
  }

  /**
   * Analyzes if {@code dependency} literal specifies a dependency in dependencies array of supported { @code gulp.task }.
   *
   * @param dependency Literal to analyze
   * @return True if {@code dependency} literal specifies a dependency in dependencies array of supported { @code gulp.task }
   */
  public static boolean isDependency(@NotNull JSLiteralExpression dependency) {
    // The literal must sit directly in an array that is itself directly an argument of a task
    // call, such as 'clean' in gulp.task('build', ['clean'], fn); the array's argument position is
    // not checked.
    final JSArrayLiteralExpression dependencies = ObjectUtils.tryCast(dependency.getParent(), JSArrayLiteralExpression.class);
    if (dependencies == null) {
      return false;
    }
    final JSArgumentList argumentList = ObjectUtils.tryCast(dependencies.getParent(), JSArgumentList.class);
    if (argumentList == null) {
      return false;
    }
    final JSCallExpression callExpression = ObjectUtils.tryCast(argumentList.getParent(), JSCallExpression.class);
    if (callExpression == null) {
      return false;
    }

    return getGulpTaskName(callExpression) != null;
  }

  @NotNull
  public static GulpfilePsiStructure get(@NotNull final JSFile jsFile) {
    final CachedValuesManager cachedValuesManager = CachedValuesManager.getManager(jsFile.getProject());
    // Cached against any PSI change, so changes in required files also invalidate the merged
    // tasks.
    return cachedValuesManager.getCachedValue(jsFile, KEY, () -> {
      try {
        // The flag is set before build so that nested get() calls reached through cyclic requires
        // see it; finally clears it even if build throws.
        PROCESSING.set(jsFile, Boolean.TRUE);
        final GulpfilePsiStructure structure = build(jsFile);
        return CachedValueProvider.Result.create(structure, PsiModificationTracker.MODIFICATION_COUNT);
      }
      finally {
        PROCESSING.set(jsFile, null);
      }
    }, false);
  }

  /**
   * @return Enclosing top-level task name and enclosing top-level task {@code gulp.task()} call expression,
   * or {@code null} if there's no enclosing task.
   */
  @Nullable
  public static Pair<String, JSCallExpression> findEnclosingTask(@NotNull PsiElement element, @NotNull JSFile psiGulpfile) {
    // The search starts at the element itself and climbs to the nearest ancestor that is a
    // gulp.task call, stopping at the gulpfile.
    PsiElement statement = PsiTreeUtil.findFirstParent(element, false, e -> {
      if (e == psiGulpfile) return true;
      JSCallExpression callExpressionCandidate = JSPsiUtil.getCallExpression(e);
      String taskName = GulpfilePsiStructure.getGulpTaskName(callExpressionCandidate);
      if (taskName != null) return true;

      return false;
    });
    JSCallExpression callExpression = JSPsiUtil.getCallExpression(statement);
    String taskName = GulpfilePsiStructure.getGulpTaskName(callExpression);
    // When the climb stopped at the gulpfile, no task call was found and null is returned.
    if (callExpression != null && taskName != null) return Pair.create(taskName, callExpression);

    return null;
  }
}
