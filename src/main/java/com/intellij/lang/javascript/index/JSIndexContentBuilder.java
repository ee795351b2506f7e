/*
 * Collects the index content gathered for one file in three maps: implicit element proxies grouped
 * by index key, custom single string entries, and extra values stored under typed keys. The fields
 * have package access, so code in the same package can read the maps once building is done.
 */
package com.intellij.lang.javascript.index;

import com.intellij.openapi.util.Key;
import com.intellij.util.SmartList;

import gnu.trove.THashMap;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class JSIndexContentBuilder {

    @NotNull
    final Map<String, Collection<JSImplicitElementsIndex.JSElementProxy>> myImplicitElements = new THashMap<String, Collection<JSImplicitElementsIndex.JSElementProxy>>();

    @NotNull
    final Map<String, String> myCustomSingleEntries = new THashMap<String, String>();

    @NotNull
    final Map<Key,Object> myAdditionalData = new THashMap<Key, Object>();

    /**
     * Creates the list for a key the first time that key is seen, then appends. The same proxy
     * added twice is stored twice, because nothing is deduplicated.
     */
    public void addImplicitElement(String indexKey, JSImplicitElementsIndex.JSElementProxy proxy) {
        Collection<JSImplicitElementsIndex.JSElementProxy> proxies = myImplicitElements.get(indexKey);
        if (proxies == null) {
            proxies = new SmartList<JSImplicitElementsIndex.JSElementProxy>();
            myImplicitElements.put(indexKey, proxies);
        }
        proxies.add(proxy);
    }

    /**
     * Putting a second value under the same key replaces the first one.
     */
    public <T> void putAdditionalData(@NotNull Key<T> key, @NotNull T value) {
        if (key == null) {
            reportNull(0);
        }
        if (value == null) {
            reportNull(1);
        }
        myAdditionalData.put(key, value);
    }

    /**
     * Index 0 names the parameter "key" and index 1 names "value". In both cases it throws an
     * IllegalArgumentException that names putAdditionalData.
     */
    private static void reportNull(int i) {
        Object[] objects = new Object[3];
        switch (i) {
            default:
                objects[0] = "key";
                break;
            case 1:
                objects[0] = "value";
                break;
        }
        objects[1] = "com/intellij/lang/javascript/index/JSIndexContentBuilder";
        objects[2] = "putAdditionalData";
        throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", objects));
    }
}
