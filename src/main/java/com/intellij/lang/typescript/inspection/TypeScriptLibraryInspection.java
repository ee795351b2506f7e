/*
 * Reports unqualified TypeScript references that resolve to nothing but whose name is declared
 * globally in one of the library files the TypeScriptLibraryProvider currently offers, and
 * proposes adding that library to the tsconfig "lib" option. The visitor hands each unqualified
 * reference to processReference, which searches each library file on its own, keeps those that
 * declare the name, sorts them by file name and turns each into an InsertLibraryFix. When applied,
 * a fix finds the reference's preferred config, walks down to compilerOptions.lib and creates
 * either property if it is missing. If lib is empty and the config has no raw lib option, it first
 * seeds lib with the target's default libraries, then appends the library name unless that name is
 * already listed.
 */
package com.intellij.lang.typescript.inspection;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.ecmascript6.TypeScriptAnnotatorCheckerProvider;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCompileTimeType;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.typescript.compiler.languageService.codeFixes.TypeScriptAnnotationTooltipActionProvider;
import com.intellij.lang.typescript.library.TypeScriptLibraryProvider;
import com.intellij.lang.typescript.resolve.TypeScriptClassResolver;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.jsonSchema.impl.JsonOriginalPsiWalker;
import com.jetbrains.jsonSchema.impl.JsonSchemaType;
import com.jetbrains.jsonSchema.impl.JsonValidationError;
import com.jetbrains.jsonSchema.impl.fixes.AddMissingPropertyFix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptLibraryInspection extends JSInspection {
  @Override
  @NotNull
  public String getDisplayName() {
    return JSBundle.message("typescript.config.inspection.libs");
  }

  @NotNull
  public HighlightDisplayLevel getDefaultLevel() {
    return HighlightDisplayLevel.ERROR;
  }

  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    final JSElementVisitor visitor = new JSElementVisitor() {
      @Override
      public void visitJSReferenceExpression(final JSReferenceExpression node) {
        // Library symbols are searched by the bare reference name, so a member access such as a.b
        // is left alone and only plain names such as Promise are checked.
        if (node.getQualifier() != null) return;

        processReference(holder, node);
      }
    };
    return visitor;
  }

  private void processReference(@NotNull final ProblemsHolder holder, @NotNull JSReferenceExpression node) {
    // if resolved - no errors
    final ResolveResult[] results = node.multiResolve(false);
    // Any resolve result at all ends the check; only names that resolve to nothing can point to a
    // library that is missing from the config.
    if (results.length > 0) return;

    // name is not correct
    final String name = node.getReferenceName();
    // Very short names such as "x" or "$" are never reported.
    if (StringUtil.isEmpty(name) || name.length() < 2) return;

    final Project project = node.getProject();
    final TypeScriptConfigService configService = TypeScriptConfigService.Provider.get(project);

    final VirtualFile file = PsiUtilCore.getVirtualFile(node);
    if (file == null) return;

    // Without a tsconfig there is no lib option for the fix to edit, so nothing is reported.
    final TypeScriptConfig config = configService.getPreferableConfig(file);
    if (config == null) return;

    final TypeScriptLibraryProvider service = TypeScriptLibraryProvider.getService(project);
    final Collection<VirtualFile> customLibs = service.getCurrentLibraries();

    final List<VirtualFile> libsWithSymbol = new ArrayList<>();
    final boolean isTypeContext = JSResolveUtil.isExprInStrictTypeContext(node);

    for (VirtualFile lib : customLibs) {
      final String fileName = lib.getName();
      // lib.d.ts is never offered as a fix; it is also filtered out of the target defaults further
      // down.
      if (fileName.equals("lib.d.ts")) continue;
      final String libName = TypeScriptUtil.getLibraryName(fileName);
      // do not suggest "full" libraries or plain target libraries
      if (libName.endsWith(".full") || (libName.startsWith("es") && !libName.contains("."))) continue;

      // Searching one file at a time is what tells which library declares the name; a project-wide
      // search could not attribute a match to a single lib.
      final Set<VirtualFile> files = Collections.singleton(lib);
      final GlobalSearchScope filter = GlobalSearchScope.filesScope(project, files);
      final Collection<JSQualifiedNamedElement> elements = TypeScriptClassResolver.getInstance().findGlobalElementsByQName(name, filter);
      // In a value position, a library counts only if at least one match is not a compile-time
      // type. This way a library that declares only a type with that name is not suggested for an
      // expression.
      if (!elements.isEmpty() && (isTypeContext || !isCompileTypeOnly(elements))) {
        libsWithSymbol.add(lib);
      }
    }

    if (libsWithSymbol.isEmpty()) return;

    // Sorting by file name keeps the quick-fix order stable between runs.
    ContainerUtil.sort(libsWithSymbol, Comparator.comparing(el -> el.getName()));
    List<InsertLibraryFix> fixes = getConfigFixes(libsWithSymbol);

    final TypeScriptAnnotatorCheckerProvider provider = TypeScriptAnnotatorCheckerProvider.getCheckerProvider(holder.getFile());
    // In a batch run that the checker provider marks as skipping errors, nothing is reported. In
    // the editor the same case is still shown, but only as information.
    if (!holder.isOnTheFly() && provider.skipErrors()) return;

    final ProblemHighlightType type = provider.skipErrors() ? ProblemHighlightType.INFORMATION : ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
    holder.registerProblem(node, getDisplayName(), type, fixes.toArray(LocalQuickFix.EMPTY_ARRAY));
  }

  private static boolean isCompileTypeOnly(@NotNull Collection<JSQualifiedNamedElement> elements) {
    // True only when every match is a TypeScriptCompileTimeType; the caller has already checked
    // that the collection is not empty.
    return ContainerUtil.all(elements, el -> el instanceof TypeScriptCompileTimeType);
  }

  private static List<InsertLibraryFix> getConfigFixes(@NotNull List<VirtualFile> libsWithSymbol) {
    // Each fix stores the library name derived from the file name with the same TypeScriptUtil
    // conversion used when filtering, so the name written to lib matches what was searched.
    return ContainerUtil.map(libsWithSymbol, el -> new InsertLibraryFix(TypeScriptUtil.getLibraryName(el.getName())));
  }

  /**
   * Holds a single library name. The config to edit is looked up only when the fix is applied, not
   * when the problem is reported.
   */
  private static class InsertLibraryFix implements LocalQuickFix, HighPriorityAction, TypeScriptAnnotationTooltipActionProvider.TooltipFix {
    @NotNull
    private final String myLibName;

    private InsertLibraryFix(@NotNull String libName) {
      myLibName = libName;
    }

    @Override
    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    public String getFamilyName() {
      return JSBundle.message("typescript.config.inspection.libs.fix", myLibName);
    }

    @Override
    public void applyFix(@NotNull final Project project, @NotNull ProblemDescriptor descriptor) {
      // The config is found again from the reported reference's file, so the edit goes to
      // whichever config is preferred at the moment the fix runs.
      final PsiElement element = descriptor.getStartElement();
      if (element == null) return;

      final VirtualFile file = PsiUtilCore.getVirtualFile(element);
      if (file == null) return;

      final TypeScriptConfigService configService = TypeScriptConfigService.Provider.get(project);
      final TypeScriptConfig preferableConfig = configService.getPreferableConfig(file);
      if (preferableConfig == null) return;

      final VirtualFile configFile = preferableConfig.getConfigFile();
      final PsiFile psiFile = element.getManager().findFile(configFile);
      if (!(psiFile instanceof JsonFile)) return;

      // Only a config whose first PSI child is a JSON object is edited; any other shape makes the
      // fix do nothing.
      final PsiElement topLevelObject = psiFile.getFirstChild();
      if (!(topLevelObject instanceof JsonObject)) return;

      JsonProperty compilerOptions = ((JsonObject)topLevelObject).findProperty("compilerOptions");
      if (compilerOptions == null) {
        // A missing compilerOptions is inserted as an object-typed property so that lib can be
        // added inside it.
        compilerOptions = createCompilerOptions(project, topLevelObject);
        if (compilerOptions == null) return;
      }

      // An existing compilerOptions whose value is not an object, such as null or a string, stops
      // the fix rather than being replaced.
      final JsonObject compilerOptionsValue = ObjectUtils.tryCast(compilerOptions.getValue(), JsonObject.class);
      if (compilerOptionsValue == null) return;

      JsonProperty libs = compilerOptionsValue.findProperty("lib");
      if (libs == null) {
        libs = createLib(project, compilerOptionsValue);
        if (libs == null) return;
      }

      // In the same way, a lib that is present but not an array leaves the config untouched.
      final JsonArray value = ObjectUtils.tryCast(libs.getValue(), JsonArray.class);
      if (value == null) return;

      addOptionToLib(project, preferableConfig, value);
    }

    @Nullable
    private static JsonProperty createCompilerOptions(@NotNull Project project, @NotNull PsiElement object) {
      return createProperty(project, "compilerOptions", JsonSchemaType._object, object);
    }

    @Nullable
    private static JsonProperty createProperty(@NotNull Project project,
                                               @NotNull String name,
                                               @NotNull JsonSchemaType type,
                                               @NotNull PsiElement object) {
      // Describes one missing property of the given schema type and lets the JSON schema
      // AddMissingPropertyFix insert it into the object. Anything other than a JsonProperty coming
      // back counts as failure and yields null.
      final JsonValidationError.MissingPropertyIssueData data = new JsonValidationError.MissingPropertyIssueData(name, type, null, 0);
      final JsonValidationError.MissingMultiplePropsIssueData propsIssueData = new JsonValidationError.MissingMultiplePropsIssueData(Collections.singleton(data));
      final PsiElement element = new AddMissingPropertyFix(propsIssueData, JsonOriginalPsiWalker.INSTANCE.getSyntaxAdapter(project))
        .performFix(object, Ref.create());
      return element instanceof JsonProperty ? (JsonProperty)element : null;
    }

    private static JsonProperty createLib(@NotNull Project project, @NotNull PsiElement object) {
      return createProperty(project, "lib", JsonSchemaType._array, object);
    }

    private void addOptionToLib(@NotNull final Project project, @NotNull TypeScriptConfig config, @NotNull JsonArray array) {
      final List<JsonValue> valueList = array.getValueList();
      // An empty array with no raw lib option in the config means lib was just created. Setting
      // lib replaces the libraries TypeScript would otherwise take from the target, so the target
      // defaults are written first to keep them.
      if (valueList.isEmpty() && null == config.getRawCompilerOption("lib")) {
        // add default lib values from target
        array = addLibsForCurrentTarget(project, config, array);
        if (array == null) return;
      }

      // valueList was read before any defaults were seeded, so only entries that were already in
      // the file are compared with the new name.
      for (JsonValue value : valueList) {
        if (!(value instanceof JsonStringLiteral)) continue;
        final String option = ((JsonStringLiteral)value).getValue();
        if (myLibName.equals(option)) {
          return;
        }
      }

      // The name is appended only when no string entry equals it exactly; non-string entries are
      // ignored in that comparison.
      TypeScriptConfigUtil.addValueToJsonArray(project, array, myLibName);
    }

    @Nullable
    private static JsonArray addLibsForCurrentTarget(@NotNull Project project, @NotNull TypeScriptConfig config, @NotNull JsonArray array) {
      final TypeScriptLibraryProvider service = TypeScriptLibraryProvider.getService(project);
      final TypeScriptConfig.LanguageTarget target = config.getLanguageTarget();
      // A target whose own library file is not lib.d.ts contributes a single entry, its libName
      // with a trailing .full trimmed.
      if (!target.libName.equals("lib.d.ts")) {
        return (JsonArray)TypeScriptConfigUtil.addValueToJsonArray(project, array, StringUtil.trimEnd(target.libName, ".full"));
      }
      else {
        // Otherwise every target library except lib.d.ts is considered, sorted by file name so the
        // written order is fixed.
        final List<VirtualFile> libs = new ArrayList<>(ContainerUtil.filter(service.getLibsForTarget(project, target), el -> !"lib.d.ts".equals(el.getName())));
        ContainerUtil.sort(libs, Comparator.comparing(VirtualFile::getName));
        for (VirtualFile lib : libs) {
          final String name = TypeScriptUtil.getLibraryName(lib.getName());
          // Worked cases: es5 and es2015.core are added (they start with es), dom is added (no
          // dot), and dom.iterable is skipped.
          if (name.startsWith("es") || !name.contains(".")) {
            array = (JsonArray)TypeScriptConfigUtil.addValueToJsonArray(project, array, name);
            // A null from the array insert aborts the seeding, and through the caller the whole
            // fix.
            if (array == null) return null;
          }
        }
        return array;
      }
    }
  }
}
