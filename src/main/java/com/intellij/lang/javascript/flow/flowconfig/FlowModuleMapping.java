/*
 * Decides whether a Flow config sets up a Haste-style module mapping and, if so, which files take
 * part and how their names are shortened. parse reads "key=value" option strings and builds a
 * mapping only for a haste module system with whitelist paths and name reducers on. The file
 * acceptor matches a file's path against a whitelist regex and an optional blacklist regex, both
 * resolved against the config directory. It is built lazily on first request and cached.
 * reduceName strips script and platform suffixes from a file name.
 */
package com.intellij.lang.javascript.flow.flowconfig;

import com.intellij.javascript.JSFileReference;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.NullableFactory;
import com.intellij.openapi.util.NullableLazyValue;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowModuleMapping {
  /**
   * Option keys, matched by parse against the trimmed text before the first '=' of each option.
   */
  private static final String BLACKLIST = "module.system.haste.paths.blacklist";
  private static final String WHITELIST = "module.system.haste.paths.whitelist";
  private static final String USE_NAME_REDUCER = "module.system.haste.use_name_reducers";
  private static final String MODULE_SYSTEM = "module.system";
  /**
   * reduceName strips these script extensions first, so that a platform suffix left underneath is
   * exposed for the second step.
   */
  private static final String[] JS_EXTENSION = {".js.flow", ".js"};
  private static final String[] TARGET_EXTENSION = {".ios", ".android", ".native"};


  @NotNull private final List<String> myBlacklist;
  @NotNull private final List<String> myWhitelist;
  @NotNull private final VirtualFile myConfigDir;
  /**
   * Built on the first getFileAcceptor call; it holds null when the whitelist regex yields no
   * pattern.
   */
  private final NullableLazyValue<Condition<VirtualFile>> myPredicate;

  public FlowModuleMapping(@NotNull List<String> blacklist, @NotNull List<String> whitelist, @NotNull VirtualFile configDir) {
    // The factory reads myWhitelist, myBlacklist and myConfigDir, which are only assigned below.
    // This works because the factory runs on the first getValue, after the constructor has
    // finished.
    myPredicate = NullableLazyValue.createValue(new NullableFactory<Condition<VirtualFile>>() {
      @Nullable
      @Override
      public Condition<VirtualFile> create() {
        Pattern whitelist = FlowJSConfigImpl.createPattern(FlowJSConfigUtil.getRegularExpression(myWhitelist, FlowModuleMapping.this.myConfigDir));
        if (whitelist == null) return null;
        Pattern blacklist = FlowJSConfigImpl.createPattern(FlowJSConfigUtil.getRegularExpression(myBlacklist, FlowModuleMapping.this.myConfigDir));

        return file -> {
          // With strict set to false, the config directory itself also counts as inside.
          if (!VfsUtilCore.isAncestor(myConfigDir, file, false)) return false;
          String path = file.getPath();
          // The blacklist is optional: a null pattern excludes nothing, so the whitelist alone
          // decides.
          return FlowJSConfigImpl.checkPattern(path, whitelist) && (blacklist == null || !FlowJSConfigImpl.checkPattern(path, blacklist));
        };
      }
    });

    myBlacklist = blacklist;
    myWhitelist = whitelist;
    myConfigDir = configDir;
  }


  @Nullable
  public Condition<VirtualFile> getFileAcceptor() {
    return myPredicate.getValue();
  }


  @NotNull
  public String reduceName(@NotNull String name) {
    return JSFileReference.getFileNameWithoutExtension(JSFileReference.getFileNameWithoutExtension(name, JS_EXTENSION), TARGET_EXTENSION);
  }

  @Nullable
  public static FlowModuleMapping parse(@NotNull final VirtualFile configDir, @NotNull Collection<String> options) {
    List<String> blacklist = ContainerUtil.newSmartList();
    List<String> whitelist = ContainerUtil.newSmartList();
    boolean useNameReducer = false;
    boolean isHaste = false;

    for (String option : options) {
      int separator = option.indexOf("=");
      // A separator at or below zero skips both options with no '=' and options with an empty key,
      // such as "=x".
      if (separator <= 0) continue;

      String id = option.substring(0, separator).trim();
      String value = option.substring(separator + 1).trim();
      if (StringUtil.isEmpty(value)) continue;

      switch (id) {
        case WHITELIST:
          whitelist.add(value);
          break;
        case BLACKLIST:
          blacklist.add(value);
          break;
        case USE_NAME_REDUCER:
          // Boolean.valueOf gives true only for "true", ignoring case. A later entry for the same
          // key overwrites an earlier one.
          useNameReducer = Boolean.valueOf(value);
          break;
        case MODULE_SYSTEM:
          // The last module.system entry wins, so "haste" followed by "node" turns Haste off
          // again.
          isHaste = value.trim().equals("haste");
          break;
      }
    }

    // All three conditions must hold. For example, module.system=haste with a whitelist but no
    // use_name_reducers=true gives null.
    return isHaste
           && !whitelist.isEmpty()
           && useNameReducer ? new FlowModuleMapping(blacklist, whitelist, configDir) : null;
  }
}
