/*
 * Fetches metadata for a named npm package through a given Node interpreter and passes the result
 * or failure to a consumer supplied by the caller. The constructor wires a
 * PrevRequestSkippingCache whose fetcher calls NodePackageUtil.loadPackageInfo. fetchPackageInfo
 * wraps a PackageInfoConsumer in a FetchCallback keyed by the package name and hands it to that
 * cache.
 */
package com.intellij.javascript.nodejs.settings;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.packages.NodePackageInfo;
import com.intellij.javascript.nodejs.packages.NodePackageUtil;
import com.intellij.lang.javascript.bower.cache.PrevRequestSkippingCache;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodePackageInfoManager {

  private final NodeJsInterpreter myInterpreter;
  private final PrevRequestSkippingCache<String, NodePackageInfo> myCache;

  public NodePackageInfoManager(@NotNull final Project project, @NotNull NodeJsInterpreter interpreter) {
    myInterpreter = interpreter;
    myCache = new PrevRequestSkippingCache<>(new PrevRequestSkippingCache.Fetcher<String, NodePackageInfo>() {

      @Override
      @Nullable
      public NodePackageInfo fetch(@NotNull String packageName) throws Exception {
        // The project comes from the constructor, and the last two arguments are fixed at false
        // and null for every request.
        return NodePackageUtil.loadPackageInfo(project, myInterpreter, packageName, false, null);
      }
    });
  }

  public void fetchPackageInfo(@NotNull final PackageInfoConsumer packageInfoConsumer) {
    String packageName = packageInfoConsumer.myPackageName;
    // The consumer's name becomes the cache key, and its skip flag is passed to the callback
    // unchanged.
    boolean canBeSkipped = packageInfoConsumer.myCanBeSkipped;

    final PrevRequestSkippingCache.FetchCallback<String, NodePackageInfo> callback =
      new PrevRequestSkippingCache.FetchCallback<String, NodePackageInfo>(packageName, canBeSkipped) {

        @Override
        public void onSuccess(@Nullable NodePackageInfo result) {
          // Both outcomes are forwarded as they are; a null result reaches onPackageInfo instead
          // of being treated as an error.
          packageInfoConsumer.onPackageInfo(result);
        }

        @Override
        public void onException(@NotNull Exception e) {
          packageInfoConsumer.onException(e);
        }
      };

    myCache.fetch(callback);
  }

  public abstract static class PackageInfoConsumer {

    private final String myPackageName;
    private final boolean myCanBeSkipped;

    public PackageInfoConsumer(@NotNull String packageName) {
      // The one-argument form marks the request as one that can be skipped.
      this(packageName, true);
    }

    public PackageInfoConsumer(@NotNull String packageName, boolean canBeSkipped) {
      myPackageName = packageName;
      myCanBeSkipped = canBeSkipped;
    }

    public abstract void onPackageInfo(@Nullable NodePackageInfo packageInfo);

    public abstract void onException(@NotNull Exception e);
  }
}
