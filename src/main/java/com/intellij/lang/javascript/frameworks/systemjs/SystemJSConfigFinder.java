/*
 * Finds SystemJS configuration in a project and turns it into base directories and module path
 * substitutions. Object literals passed to `System.config(...)` are found through the custom
 * string stub index that `SystemJSIndexingHandler` fills under its `KEY`. Literals from library
 * files are dropped, and the rest are grouped by containing file, so each file yields at most one
 * config. Each file's config is cached on that file, and its literals are merged: the first
 * `baseURL` wins, `paths` objects are merged, and `map` values are rewritten through those paths.
 * Callers need read access, and in dumb mode they get an empty result.
 */
package com.intellij.lang.javascript.frameworks.systemjs;

import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution;
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil;
import com.intellij.lang.javascript.frameworks.systemjs.SystemJSPathSubstitution.SystemJSPathSubstitutionType;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSCustomStringIndex;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SystemJSConfigFinder {
  /**
   * Key under which the parsed config of one file is cached on that file's PSI.
   */
  private static final Key<ParameterizedCachedValue<SystemJSConfig, Collection<JSObjectLiteralExpression>>> CACHED_VALUE_KEY =
    Key.create("TypeScript.System.JS");
  /**
   * Builds the config from the literals passed as the parameter and lists those same literals as
   * dependencies, so the cache is dropped when they change. The parameter is only read when the
   * value is (re)computed.
   */
  private static final ParameterizedCachedValueProvider<SystemJSConfig, Collection<JSObjectLiteralExpression>> CACHED_VALUE_PROVIDER =
    expressions -> {
      final SystemJSConfig config = parseConfigImpl(expressions);
      return CachedValueProvider.Result.create(config, expressions);
    };

  public Collection<SystemJSConfig> getConfigs(@NotNull PsiElement context) {
    return getConfigsImpl(context);
  }

  protected Collection<SystemJSConfig> getConfigsImpl(@NotNull PsiElement context) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // Stub indexes can't be queried while indexing runs, so no configs are reported then rather
    // than partial ones.
    if (DumbService.isDumb(context.getProject())) {
      return ContainerUtil.emptyList();
    }

    final Collection<JSObjectLiteralExpression> literals = getConfigLiterals(context);
    if (literals.isEmpty()) return ContainerUtil.emptyList();
    // Linked set keeps the index order within each file and drops a literal returned twice.
    final MultiMap<PsiElement, JSObjectLiteralExpression> map = MultiMap.createLinkedSet();
    literals.forEach(it -> map.putValue(it.getContainingFile(), it));

    // One entry per file; files whose literals yield no base directory or no substitutions produce
    // null and are filtered out.
    return map.entrySet().stream()
      .map(entry -> parseConfig(entry.getKey(), entry.getValue()))
      .filter(Objects::nonNull)
      .collect(Collectors.toList());
  }

  @NotNull
  private static Collection<JSObjectLiteralExpression> getConfigLiterals(@NotNull PsiElement context) {
    // Returns every element indexed under `System.config` in the context's resolve scope; only
    // object literals are kept.
    final Collection<PsiElement> elements =
      StubIndex.getElements(JSCustomStringIndex.KEY, SystemJSIndexingHandler.KEY, context.getProject(),
                            JSResolveUtil.getResolveScope(context), PsiElement.class);
    return elements.stream()
      .map(el -> ObjectUtils.tryCast(el, JSObjectLiteralExpression.class))
      .filter(Objects::nonNull)
      .filter(el -> {
        final VirtualFile configFile = PsiUtilCore.getVirtualFile(el);
        // Elements with no backing file, or in probable library files such as installed packages,
        // are ignored.
        return configFile != null && !JSLibraryUtil.isProbableLibraryFile(configFile);
      })
      .collect(Collectors.toList());
  }

  private static SystemJSConfig parseConfig(final PsiElement context,
                                            @NotNull final Collection<JSObjectLiteralExpression> expressions) {
    // Cached on the grouping key, which is the containing file, so all literals of one file share
    // a single cached config.
    return CachedValuesManager.getManager(context.getProject())
      .getParameterizedCachedValue(context, CACHED_VALUE_KEY, CACHED_VALUE_PROVIDER, false, expressions);
  }

  @Nullable
  private static SystemJSConfig parseConfigImpl(@NotNull final Collection<JSObjectLiteralExpression> expressions) {
    // `file` ends as the base directory and `configFile` as the file of the literals, which is the
    // same for all of them when called through `parseConfig`.
    VirtualFile file = null;
    VirtualFile configFile = null;
    for (JSObjectLiteralExpression expression : expressions) {
      configFile = PsiUtilCore.getVirtualFile(expression);
      if (configFile == null) continue;
      final String url;
      // The first literal with a string `baseURL` decides the base directory and ends the scan.
      // Without one, the first literal's own directory is used as a fallback and later literals
      // can still override it.
      if ((url = getBaseURL(expression)) != null) {
        file = getBaseURLFile(configFile.getParent(), url);
        break;
      }
      else if (file == null) {
        file = getBaseURLFile(configFile.getParent(), null);
      }
    }
    if (file != null && configFile != null) {
      final VirtualFile virtualFile = file;
      final VirtualFile virtualConfigFile = configFile;
      final Collection<SystemJSPathSubstitution> substitutions =
        getAllSubstitutions(expressions);
      // A config with a base directory but no `paths` or `map` entries is not reported.
      if (substitutions.isEmpty()) return null;
      return new SystemJSConfig() {
        @Override
        public VirtualFile getBaseURL() {
          return virtualFile;
        }

        @Override
        public VirtualFile rootDirectory() {
          // Root is always the config file's directory, even when `baseURL` points elsewhere.
          return virtualConfigFile.getParent();
        }

        @Override
        public Collection<SystemJSPathSubstitution> getMappings() {
          return substitutions;
        }
      };
    }
    return null;
  }

  @NotNull
  private static Collection<SystemJSPathSubstitution> getPathsSubstitutions(@NotNull final Collection<JSObjectLiteralExpression> expressions) {
    // `paths` objects of all literals are merged into one map; when a key repeats, the later
    // literal's value replaces the earlier one.
    Map<String, String> rawPaths = null;
    for (JSObjectLiteralExpression expression : expressions) {
      final Map<String, String> values = getValues(expression, PATHS);
      if (values != null) {
        if (rawPaths == null) rawPaths = new HashMap<>();
        rawPaths.putAll(values);
      }
    }
    return convertToSubstitutions(rawPaths, SystemJSPathSubstitutionType.PATH);
  }

  private static Collection<SystemJSPathSubstitution> getAllSubstitutions(@NotNull final Collection<JSObjectLiteralExpression> expressions) {
    // Result lists the `map` substitutions of every literal first, then the shared `paths`
    // substitutions. When no literal has map entries, the paths collection itself is returned.
    Collection<SystemJSPathSubstitution> result = null;
    final Collection<SystemJSPathSubstitution> paths = getPathsSubstitutions(expressions);
    for (JSObjectLiteralExpression expression : expressions) {
      final Collection<SystemJSPathSubstitution> substitutions = getAllSubstitutions(paths, expression);
      if (!substitutions.isEmpty()) {
        if (result == null) result = new ArrayList<>();
        result.addAll(substitutions);
      }
    }
    if (result == null) return paths;
    result.addAll(paths);
    return result;
  }

  private static Collection<SystemJSPathSubstitution> getAllSubstitutions(Collection<SystemJSPathSubstitution> paths,
                                                                          @NotNull JSObjectLiteralExpression expression) {
    final Map<String, String> rawMappings = getValues(expression, MAPPINGS);
    final Collection<SystemJSPathSubstitution> mappings;
    // Map values are only rewritten when some `paths` entries exist; otherwise the raw `map`
    // entries are converted as they are.
    if (!paths.isEmpty() && rawMappings != null) {
      mappings = new ArrayList<>();
      for (Map.Entry<String, String> entry : rawMappings.entrySet()) {
        final String pattern = entry.getKey();
        final String mapping = entry.getValue();
        // Finds the path pattern that best matches the mapping value together with the text its
        // `*` matched; when there is no match, the value is kept unchanged.
        final Pair<SystemJSPathSubstitution, String> matchedElement = JSPathMappingsUtil.findMaxElementByPaths(mapping, paths);
        if (matchedElement == null) {
          mappings.add(new SystemJSPathSubstitution(pattern, mapping, SystemJSPathSubstitutionType.MAP));
        }
        else {
          // The pattern stays as written; only the mapped target is rewritten through the matched
          // path.
          final String newMapping = getSubstitutedString(mapping, matchedElement);
          mappings.add(new SystemJSPathSubstitution(pattern, newMapping, SystemJSPathSubstitutionType.MAP));
        }
      }
    }
    else {
      mappings = convertToSubstitutions(rawMappings, SystemJSPathSubstitutionType.MAP);
    }

    return mappings;
  }

  private static String getSubstitutedString(String stringToProcess,
                                             Pair<SystemJSPathSubstitution, String> matchedElement) {
    final JSModulePathSubstitution matchedPattern = matchedElement.getFirst();
    final String matchedStar = StringUtil.nullize(matchedElement.getSecond());
    final String pattern = matchedPattern.getPattern();
    final String patternExact = matchedStar != null ? pattern.replace("*", matchedStar) : pattern;
    // Only the first mapping of the matched path is used; a path substitution with no mapping
    // would fail the assertion.
    final String replaceBy = ContainerUtil.getFirstItem(matchedPattern.getMappings());
    assert replaceBy != null;
    final String replaceByExact = matchedStar != null ? replaceBy.replace("*", matchedStar) : replaceBy;

    // `String.replace` rewrites every occurrence of the exact pattern, not just a prefix.
    return stringToProcess.replace(patternExact, replaceByExact);
  }

  @NotNull
  private static VirtualFile getBaseURLFile(VirtualFile file, @Nullable String baseURL) {
    assert file != null;
    // A missing, `/` or `.` base URL means the config file's directory itself.
    if (baseURL == null || "/".equals(baseURL) || ".".equals(baseURL)) return file;
    final VirtualFile url = JSPathMappingsUtil.getPathRelativeBaseUrlOrSelfIfAbsolute(file, baseURL);
    // A base URL that can't be resolved falls back to the config file's directory instead of
    // failing.
    return url == null ? file : url;
  }

  @Nullable
  private static String getBaseURL(@NotNull JSObjectLiteralExpression expression) {
    final JSProperty property = expression.findProperty(BASE_URL);
    if (property == null) return null;
    return getPropertyValueAsString(property);
  }

  @Nullable
  private static String getPropertyValueAsString(JSProperty property) {
    // Only literal initializers count, and their significant value is kept in stubs because
    // `SystemJSIndexingHandler.hasSignificantValue` marks these literals.
    final JSLiteralExpression expression = property.getLiteralExpressionInitializer();
    if (expression == null) return null;
    final String significantValue = expression.getSignificantValue();
    return significantValue == null ? null : StringUtil.unquoteString(significantValue);
  }

  @Nullable
  private static Map<String, String> getValues(@NotNull JSObjectLiteralExpression expression, String propertyName) {
    final JSProperty paths = expression.findProperty(propertyName);
    if (paths == null) return null;
    final JSObjectLiteralExpression pathsExpression = paths.getObjectLiteralExpressionInitializer();
    if (pathsExpression == null) return null;
    final JSProperty[] properties = pathsExpression.getProperties();
    // Null means the property is absent, is not an object literal, or is empty. A non-null map can
    // still be empty when every entry is skipped below.
    if (properties.length == 0) return null;

    final Map<String, String> result = new HashMap<>();

    for (final JSProperty property : properties) {
      final String name = property.getName();
      final String value = getPropertyValueAsString(property);
      // Entries with a blank key or a blank or non-literal value are skipped.
      if (!StringUtil.isEmptyOrSpaces(name) && !StringUtil.isEmptyOrSpaces(value)) {
        result.put(name, value);
      }
    }
    return result;
  }

  @NotNull
  private static Collection<SystemJSPathSubstitution> convertToSubstitutions(@Nullable final Map<String, String> elements,
                                                                             @NotNull SystemJSPathSubstitutionType type) {
    if (elements == null) return ContainerUtil.emptyList();
    return ContainerUtil.map(elements.entrySet(), entry -> {
      return new SystemJSPathSubstitution(entry.getKey(), entry.getValue(), type);
    });
  }

  public static final String BASE_URL = "baseURL";
  public static final String PATHS = "paths";
  public static final String MAPPINGS = "map";
}
