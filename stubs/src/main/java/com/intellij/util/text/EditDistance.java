// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.text;

import org.jetbrains.annotations.NotNull;

public final class EditDistance {
  private EditDistance() {
  }

  /**
   * The edit distance where an insertion, a deletion, a substitution or a swap of two neighbouring characters
   * each cost one (optimal string alignment).
   */
  public static int optimalAlignment(@NotNull CharSequence str1, @NotNull CharSequence str2, boolean caseSensitive) {
    int n = str1.length();
    int m = str2.length();
    int[][] d = new int[n + 1][m + 1];
    for (int i = 0; i <= n; i++) d[i][0] = i;
    for (int j = 0; j <= m; j++) d[0][j] = j;
    for (int i = 1; i <= n; i++) {
      for (int j = 1; j <= m; j++) {
        int cost = same(str1.charAt(i - 1), str2.charAt(j - 1), caseSensitive) ? 0 : 1;
        d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
        if (i > 1 && j > 1 && same(str1.charAt(i - 1), str2.charAt(j - 2), caseSensitive) &&
            same(str1.charAt(i - 2), str2.charAt(j - 1), caseSensitive)) {
          d[i][j] = Math.min(d[i][j], d[i - 2][j - 2] + cost);
        }
      }
    }
    return d[n][m];
  }

  private static boolean same(char a, char b, boolean caseSensitive) {
    return caseSensitive ? a == b : Character.toLowerCase(a) == Character.toLowerCase(b);
  }
}
