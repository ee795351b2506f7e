/*
 * Resolves JavaScript import strings through SystemJS configurations and, in the other direction,
 * builds import names for files from the same configurations; TypeScript hosts are excluded.
 * getReferences asks the shared finder for every config that applies to the host. It then collects
 * references from each config whose substitutions match the text, and falls back to plain file
 * references when none match. getModuleInfo walks the same configs and returns the first module
 * name built from a config's base URL and mappings.
 */
package com.intellij.lang.javascript.frameworks.systemjs;

import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.lang.ecmascript6.psi.impl.JSImportPathBuilder;
import com.intellij.lang.ecmascript6.psi.impl.JSImportPathConfiguration;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.frameworks.modules.JSBaseModuleReferenceContributor;
import com.intellij.lang.javascript.frameworks.modules.JSMappingReferenceSet;
import com.intellij.lang.javascript.frameworks.modules.JSModuleFileReferenceSet;
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution;
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil;
import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SystemJSReferenceContributor extends JSBaseModuleReferenceContributor {
  /**
   * Text from this character onward is dropped before file references are built, so only the part
   * before it is resolved as a path.
   */
  private static final char PLUGIN_SEPARATOR = '!';

  /**
   * Shared by getReferences and getModuleInfo, so both directions see the same set of configs for
   * a given element.
   */
  private final SystemJSConfigFinder myFinder = new SystemJSConfigFinder();

  @NotNull
  @Override
  protected PsiReference[] getReferences(@NotNull String unquotedEscapedText,
                                         @NotNull final PsiElement host,
                                         final int offset,
                                         @Nullable final PsiReferenceProvider provider,
                                         boolean isCommonJS) {

    Collection<SystemJSConfig> configs = myFinder.getConfigs(host);
    // Without any config the fallback below is skipped too, so no references are produced at all.
    if (configs.isEmpty()) return PsiReference.EMPTY_ARRAY;

    Collection<PsiReference> refs = new ArrayList<>();
    // References from every matching config are merged rather than stopping at the first one.
    for (final SystemJSConfig config : configs) {
      Collection<PsiReference> references = createAliasedReferences(config, unquotedEscapedText, host, offset, provider);
      if (references.isEmpty()) continue;
      refs.addAll(references);
    }
    // The fallback needs '!' at index 1 or later; a leading '!' would leave an empty path. For
    // "./tpl.html!text" the path "./tpl.html" is resolved.
    if (refs.isEmpty() && unquotedEscapedText.indexOf(PLUGIN_SEPARATOR) > 0) {
      String textForProcessing = unquotedEscapedText.substring(0,  unquotedEscapedText.indexOf(PLUGIN_SEPARATOR));
      ContainerUtil.addAll(refs, new JSModuleFileReferenceSet(textForProcessing, host, offset, provider, null).getAllReferences());
    }
    return refs.toArray(PsiReference.EMPTY_ARRAY);
  }

  private static Collection<PsiReference> createAliasedReferences(@NotNull final SystemJSConfig config, @NotNull String unquotedRefText, @NotNull PsiElement host,
                                                                  int offset, @Nullable PsiReferenceProvider provider) {
    Collection<SystemJSPathSubstitution> mappings = config.getMappings();

    // The result pairs the best-matching substitution with the text captured by its star, or null
    // when nothing matches.
    Pair<SystemJSPathSubstitution, String> matchedElement = JSPathMappingsUtil.findMaxElementByPaths(unquotedRefText, mappings);
    if (matchedElement == null) return ContainerUtil.emptyList();

    final JSModulePathSubstitution matchedPattern = matchedElement.first;
    // An empty capture becomes null, so replaceStarsByMatchedString leaves the mappings unchanged
    // instead of deleting their stars.
    String matchedStar = StringUtil.nullize(matchedElement.second);

    Collection<String> forFileReference = JSPathMappingsUtil.getMappings(matchedPattern, matchedStar, true);
    Collection<String> forExactReference = JSPathMappingsUtil.getMappings(matchedPattern, matchedStar, false);
    // A matched pattern with no target path yields no references from this config.
    if (forExactReference.isEmpty() && forFileReference.isEmpty()) return ContainerUtil.emptyList();

    JSMappingReferenceSet referenceSet = new JSMappingReferenceSet(unquotedRefText, host, offset, provider) {
      @Override
      @NotNull
      protected MappingFileReferenceSet createMappingFileReferenceSet(@NotNull Collection<? extends PsiPolyVariantReference> parentReferences,
                                                                      @NotNull String fileReferencesText,
                                                                      int offsetForFileReferences) {
        // The same '!' cut is applied here, so mapped file references stop before the separator.
        int separator = fileReferencesText.indexOf(PLUGIN_SEPARATOR);
        if (separator > 0) {
          fileReferencesText = fileReferencesText.substring(0, separator);
        }
        return super.createMappingFileReferenceSet(parentReferences, fileReferencesText, offsetForFileReferences);
      }
    };

    // Only the exact paths get the captured text inserted. The aliased paths keep their star until
    // convertPaths strips it.
    Collection<String> exactPaths = convertPaths(config, replaceStarsByMatchedString(matchedStar, forExactReference));
    Collection<String> aliasedPaths = convertPaths(config, forFileReference);
    return referenceSet.getAliasedAndExactReferences(matchedPattern, aliasedPaths,  exactPaths);
  }

  @NotNull
  private static ArrayList<String> replaceStarsByMatchedString(String matchedStar, Collection<String> forExactReference) {
    ArrayList<String> elementsWithReplacedStar = new ArrayList<>();
    for (String mapping : forExactReference) {
      String currentEl = matchedStar != null ? mapping.replace("*", matchedStar) : mapping;
      elementsWithReplacedStar.add(currentEl);

    }
    return elementsWithReplacedStar;
  }

  private static Collection<String> convertPaths(@NotNull SystemJSConfig config, @NotNull Collection<String> forFileReference) {
    // The empty case returns early, before the base URL and root are read.
    if (forFileReference.isEmpty()) return ContainerUtil.emptyList();
    ArrayList<String> result = new ArrayList<>();
    VirtualFile baseURL = config.getBaseURL();
    VirtualFile root = config.rootDirectory();
    for (String path : forFileReference) {
      String toProcess = JSPathMappingsUtil.getPatternOrMappingWithoutStar(path);
      // A path starting with "." is resolved against the config's root directory and any other
      // path against its base URL; for example "./vendor" uses the root.
      result.add(JSPathMappingsUtil
                   .getStringPathRelativeBaseUrlOrSelfIfAbsolute(toProcess.startsWith(".") ? root : baseURL, toProcess));
    }
    return result;
  }

  @Override
  public boolean isApplicable(@NotNull PsiElement host) {
    return !DialectDetector.isTypeScript(host);
  }

  @Nullable
  @Override
  public JSModuleNameInfo getModuleInfo(@NotNull JSImportPathConfiguration configuration,
                                        @NotNull VirtualFile moduleFileOrDirectory,
                                        @NotNull VirtualFile resolvedModuleFile) {
    PsiElement place = configuration.getPlace();

    Collection<SystemJSConfig> configs = myFinder.getConfigs(place);
    // Returns null when no config applies to the place.
    if (configs.isEmpty()) return null;
    JSImportPathBuilder builder = JSImportPathBuilder.createBuilder(configuration);
    for (SystemJSConfig config : configs) {
      VirtualFile url = config.getBaseURL();
      // Configs lacking a base URL or mappings are skipped. The first config that yields a name
      // wins, in the order the finder returned them.
      if (url == null) continue;
      Collection<SystemJSPathSubstitution> mappings = config.getMappings();
      if (mappings.isEmpty()) continue;
      JSModuleNameInfo info = builder.resolveMappingsForBaseUrl(url, mappings);
      if (info != null) return info;
    }
    return null;
  }

  @Override
  public int getDefaultWeight() {
    // Weight is taken from the path-mapping module type.
    return JSModuleBaseReference.ModuleTypes.PATH_MAPPING.weight();
  }
}
