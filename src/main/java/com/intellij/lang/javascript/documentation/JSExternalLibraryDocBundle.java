/*
 * Looks up per-library documentation settings in a resource bundle whose keys take the form
 * "<baseKey>.<property>". Finder methods scan every bundle key for a suffix and a matching value,
 * such as a URL prefix, a library name with a version regex, an offline doc URL or a file path,
 * and strip the suffix to get a base key. Accessor methods then append a property name to that
 * base key to read rules, prefixes, URLs, patterns and per-element links. The bundle is loaded
 * lazily and held through a soft reference, so it is reloaded if memory pressure clears it.
 */
package com.intellij.lang.javascript.documentation;

import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.reference.SoftReference;

import java.lang.ref.Reference;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSExternalLibraryDocBundle {
    /**
     * Null until the first getBundle call, and may be cleared by the garbage collector at any time
     * after that.
     */
    private static Reference<ResourceBundle> ourBundle;
    @NonNls
    public static final String BUNDLE = "com.intellij.lang.javascript.documentation.JSExternalLibraryDoc";

    @NonNls
    private static final String BASE_URL = "baseUrl";
    @NonNls
    private static final String RULES = "rules";
    @NonNls
    private static final String PREFIX = "prefix";
    @NonNls
    private static final String ELEMENT = "element";
    @NonNls
    private static final String PATTERNS = "patterns";
    @NonNls
    private static final String LOWER_CASE = "lowerCase";
    @NonNls
    private static final String OFFLINE_DOC_URL = "offlineDocUrl";
    @NonNls
    private static final String OFFLINE_DOC_EXT = "offlineDocExt";
    @NonNls
    private static final String OFFLINE_DOC_PROVIDER = "offlineDocProvider";
    @NonNls
    private static final String LIBRARY_NAME = "name";
    @NonNls
    private static final String VERSION_MATCHER = "versionMatcher";

    private JSExternalLibraryDocBundle(){}

    @Nullable
    public static String getBaseURLKey(String baseUrl){
        for (String key : getBundle().keySet()) {
            if(key.endsWith(BASE_URL)){
                String bundleUrl = getBundle().getString(key);
                if(baseUrl.startsWith(bundleUrl)){
                    return key.replace("."+BASE_URL, "");
                }
            }
        }

        return null;
    }

    /**
     * A null version accepts the first entry whose name matches. Otherwise the entry's
     * versionMatcher regex must match the whole version string. If that entry has no
     * versionMatcher key, getString throws MissingResourceException.
     */
    @Nullable
    public static String getBaseKey(String name, String version){
        for (String key : getBundle().keySet()) {
            if(key.endsWith(LIBRARY_NAME)){
                String bundleName = getBundle().getString(key);
                if(bundleName != null && bundleName.equals(name)){
                    String baseKey = key.replace("."+ LIBRARY_NAME, "");
                    if(version == null){
                        return baseKey;
                    }

                    String versionMatcher = getBundle().getString(baseKey+"."+ VERSION_MATCHER);
                    if(versionMatcher != null && version.matches(versionMatcher)){
                        return baseKey;
                    }
                }
            }
        }

        return null;
    }

    @NotNull
    public static String getRules(@NotNull String baseKey){
        // A missing key comes back from getProperty as "" rather than null, so the assert holds
        // whenever getProperty keeps that contract.
        String rules = getProperty(baseKey, RULES, true);
        assert rules != null;
        return rules;
    }

    @NotNull
    public static String getPrefix(@NotNull String baseKey){
        String prefix = getProperty(baseKey, PREFIX, true);
        assert prefix != null;
        return prefix;
    }

    @Nullable
    public static String getBaseUrl(@NotNull String baseKey){
        return getProperty(baseKey, BASE_URL, false);
    }

    @Nullable
    public static String getPatterns(@NotNull String baseKey){
        return getProperty(baseKey, PATTERNS, false);
    }

    @Nullable
    public static String getOfflineDocProvider(@NotNull String baseKey){
        return getProperty(baseKey, OFFLINE_DOC_PROVIDER, false);
    }

    @Nullable
    public static String getLibraryName(@NotNull String baseKey){
        return getProperty(baseKey, LIBRARY_NAME, false);
    }

    @Nullable
    public static String getVersionMatcher(@NotNull String baseKey){
        return getProperty(baseKey, VERSION_MATCHER, false);
    }

    /**
     * Both a missing value and any value other than "true" (ignoring case) give false.
     */
    public static boolean isLowerCase(@NotNull String baseKey){
        String lowerCase = getProperty(baseKey, LOWER_CASE, false);
        if(lowerCase == null){
            return false;
        }

        return Boolean.parseBoolean(lowerCase);
    }

    /**
     * Checks containsKey first because getString throws on a missing key. When the key is absent,
     * notNull chooses between returning "" and returning null.
     */
    @Nullable
    private static String getProperty(@NotNull String baseKey, String propertyName, boolean notNull){
        String prefixKey = baseKey + "." + propertyName;
        ResourceBundle bundle = getBundle();
        return bundle.containsKey(prefixKey)
               ? bundle.getString(prefixKey)
               : notNull ? "" : null;
    }

    /**
     * The per-element URL is stored under "<baseKey>.element.<elementFQN>". For example, base "x"
     * with "Array.push" reads "x.element.Array.push".
     */
    @Nullable
    public static String getElementUrl(@NotNull String baseKey, @NotNull String elementFQN) {
        String elementKey = baseKey + "." + ELEMENT + "." + elementFQN;
        if(!getBundle().containsKey(elementKey)){
            return null;
        }

        return getBundle().getString(elementKey);
    }

    @Nullable
    public static String getOfflineDocUrl(@NotNull String baseKey){
        return getProperty(baseKey, OFFLINE_DOC_URL, false);
    }

    /**
     * Maps an offline doc URL back to its entry by exact value equality, then reads that entry's
     * offlineDocExt. It returns "" when no entry matches or the extension is not set.
     */
    @NotNull
    public static String getOfflineDocExt(@NotNull String offlineDocUrl) {
        String baseKey = null;
        String ext = null;
        for (String key : getBundle().keySet()) {
            if(!key.endsWith(OFFLINE_DOC_URL)){
                continue;
            }
            String bundleUrl = getBundle().getString(key);
            if(offlineDocUrl.equals(bundleUrl)){
                baseKey = key.replace("."+ OFFLINE_DOC_URL, "");
                break;
            }
        }

        if(baseKey != null){
            ext = getProperty(baseKey, OFFLINE_DOC_EXT, true);
        }

        return ext == null ? "" : ext;
    }

    /**
     * Derives a file name from each offlineDocUrl with JSLibraryUtil.makeUniqueFileName. It
     * returns the base key of the first entry whose derived name appears anywhere in the given
     * path.
     */
    @Nullable
    public static String findMatchingDocKey(@NotNull String filePath) {
        for (String key : getBundle().keySet()) {
            if(!key.endsWith(OFFLINE_DOC_URL)){
                continue;
            }
            
            String bundleUrl = getBundle().getString(key);
            String targetName = JSLibraryUtil.makeUniqueFileName(bundleUrl, false);

            if(filePath.contains(targetName)){
                return key.replace("."+ OFFLINE_DOC_URL, "");
            }
        }
        
        return null;
    }

    /**
     * Builds a new set on each call holding the base key of every entry that defines patterns.
     */
    public static Set<String> getBasePatternKeys() {
        ResourceBundle bundle = getBundle();
        Set<String> patternKeys = new HashSet<String>();
        for (String key : bundle.keySet()) {
            if(key.endsWith(PATTERNS)){
                patternKeys.add(key.replace("." + PATTERNS, ""));
            }
        }
        
        return patternKeys;
    }

    /**
     * Reloads the bundle when the soft reference is unset or has been cleared, then caches it
     * again behind a fresh soft reference.
     */
    private static ResourceBundle getBundle() {
        ResourceBundle bundle = SoftReference.dereference(ourBundle);
        if(bundle == null){
            bundle = ResourceBundle.getBundle(BUNDLE);
            ourBundle = new java.lang.ref.SoftReference<ResourceBundle>(bundle);
        }
        return bundle;
    }
}
