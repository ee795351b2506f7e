// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.intellij.plugins.intelliLang.inject;

import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.PsiFile;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class InjectorUtils {
  private static final Pattern MAP_ENTRY = Pattern.compile("([\\S&&[^=]]+)=(\"(?:[^\"]|\\\\\")*\"|\\S*)");

  private InjectorUtils() {
  }

  /**
   * The injection support registered under the id, or null.
   */
  @Nullable
  public static LanguageInjectionSupport findInjectionSupport(@NotNull String id) {
    for (LanguageInjectionSupport support : LanguageInjectionSupport.EP_NAME.getExtensionList()) {
      if (id.equals(support.getId())) {
        return support;
      }
    }
    return null;
  }

  /**
   * Reads a {@code language=ID prefix=... suffix=...} comment just before the element or one of its parents.
   */
  @Nullable
  public static CommentInjectionData findCommentInjectionData(@NotNull PsiElement context,
                                                              boolean treeElementsIncludeComment,
                                                              @Nullable Ref<? super PsiElement> causeRef) {
    // In this stub, treeElementsIncludeComment is ignored: only the previous non-whitespace
    // sibling of the element and of each parent is checked. The real method takes that argument
    // into account.
    for (PsiElement element = context; element != null && !(element instanceof PsiFile); element = element.getParent()) {
      PsiElement prev = element.getPrevSibling();
      while (prev instanceof PsiWhiteSpace) {
        prev = prev.getPrevSibling();
      }
      if (prev instanceof PsiComment) {
        CommentInjectionData data = parseComment(prev.getText());
        if (data != null) {
          if (causeRef != null) {
            causeRef.set(prev);
          }
          return data;
        }
        return null;
      }
    }
    return null;
  }

  @Nullable
  private static CommentInjectionData parseComment(@NotNull String text) {
    int start = text.indexOf("language=");
    if (start < 0) {
      return null;
    }
    Map<String, String> values = new LinkedHashMap<>();
    Matcher matcher = MAP_ENTRY.matcher(text.substring(start));
    while (matcher.find()) {
      String value = matcher.group(2);
      if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
        value = value.substring(1, value.length() - 1).replace("\\\"", "\"");
      }
      values.put(matcher.group(1), value);
    }
    String languageId = values.get("language");
    return languageId == null || languageId.isEmpty() ? null : new CommentInjectionData(values);
  }

  /**
   * The settings written in an injection comment.
   */
  public static final class CommentInjectionData {
    private final Map<String, String> myValues;

    CommentInjectionData(@NotNull Map<String, String> values) {
      myValues = Collections.unmodifiableMap(values);
    }

    @NotNull
    public Map<String, String> getValues() {
      return myValues;
    }

    @NotNull
    public String getInjectedLanguageId() {
      return myValues.getOrDefault("language", "");
    }

    @NotNull
    public String getPrefix() {
      return myValues.getOrDefault("prefix", "");
    }

    @NotNull
    public String getSuffix() {
      return myValues.getOrDefault("suffix", "");
    }

    @NotNull
    public String getDisplayName() {
      return getInjectedLanguageId() + " (comment)";
    }
  }
}
