// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.intellij.lang.regexp;

import com.intellij.psi.PsiFile;
import org.intellij.lang.regexp.psi.RegExpGroup;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface RegExpFile extends PsiFile {
  @NotNull
  List<RegExpGroup> getGroups();
}
