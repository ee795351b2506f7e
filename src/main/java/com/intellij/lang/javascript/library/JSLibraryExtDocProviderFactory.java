/*
 * Builds and caches one external documentation provider per documentation URL. The URL is matched
 * to a doc key, and the key names a provider class. That class is created by reflection through a
 * constructor that takes the URL string.
 */
package com.intellij.lang.javascript.library;

import com.intellij.lang.documentation.ExternalDocumentationProvider;
import com.intellij.lang.javascript.documentation.JSExternalLibraryDocBundle;
import com.intellij.openapi.diagnostic.Logger;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLibraryExtDocProviderFactory{
  private final Map<String, ExternalDocumentationProvider> myProviderMap = new HashMap<>();

  @Nullable
  public ExternalDocumentationProvider getProvider(@NotNull String docUrl){
    // Only created providers are cached, so a URL with no key or no class name is looked up again
    // on every call.
    if(myProviderMap.containsKey(docUrl)){
      return myProviderMap.get(docUrl);
    }

    final String docKey = JSExternalLibraryDocBundle.findMatchingDocKey(docUrl);
    if (docKey != null) {
      try {
        final String className = JSExternalLibraryDocBundle.getOfflineDocProvider(docKey);
        if (className == null) {
          return null;
        }
        final Class providerClass = Class.forName(className);

        final Constructor constructor =  providerClass.getConstructor(new Class[] {String.class});
        final ExternalDocumentationProvider provider =
          (ExternalDocumentationProvider)constructor.newInstance(docUrl);

        myProviderMap.put(docUrl, provider);

        return provider;
      }
      catch (Exception e) {
        // Any failure here is logged and yields null: a missing class, no String constructor, or a
        // class that is not a provider.
        LOG.error("Can not create external JavaScript documentation provider", e);
        return null;
      }
    }

    return null;
  }

  private static final Logger LOG = Logger.getInstance("#com.intellij.lang.javascript.library.JSLibraryExtDocProviderFactory");
}
