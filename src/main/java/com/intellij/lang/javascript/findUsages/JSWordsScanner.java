/*
 * Splits JavaScript file text into words for indexing by passing it to a DefaultWordsScanner. That
 * scanner is built on first use from a lexer configured with the dialect options. Identifiers,
 * comments and string literals are given as separate token sets, and tokens in the skip set are
 * not scanned. Literals are flagged as possibly holding file references.
 */
package com.intellij.lang.javascript.findUsages;

import com.intellij.lang.cacheBuilder.DefaultWordsScanner;
import com.intellij.lang.cacheBuilder.VersionedWordsScanner;
import com.intellij.lang.cacheBuilder.WordOccurrence;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSFlexAdapter;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.util.Processor;

import org.jetbrains.annotations.NotNull;

public class JSWordsScanner extends VersionedWordsScanner {
  private final DialectOptionHolder myDialectOptionHolder;
  /**
   * Volatile, so a delegate written by one thread is seen by others. Concurrent first calls may
   * each build a delegate, and the last write is kept.
   */
  private volatile DefaultWordsScanner myDelegate;

  public JSWordsScanner(DialectOptionHolder dialectOptionHolder) {
    myDialectOptionHolder = dialectOptionHolder;
  }

  @Override
  public int getVersion() {
    // Offsets the inherited version by one so this scanner's word output is versioned apart from
    // the base value.
    return super.getVersion() + 1;
  }

  @Override
  public void processWords(@NotNull CharSequence fileText, @NotNull Processor<WordOccurrence> processor) {
    DefaultWordsScanner delegate = myDelegate;
    if (delegate == null) {
      myDelegate = delegate = createDelegate();
    }
    delegate.processWords(fileText, processor);
  }

  private DefaultWordsScanner createDelegate() {
    final DefaultWordsScanner wordsScanner = new DefaultWordsScanner(new JSFlexAdapter(myDialectOptionHolder),
                                                                     JSKeywordSets.IDENTIFIER_TOKENS_SET,
                                                                     JSTokenTypes.COMMENTS,
                                                                     JSTokenTypes.STRING_LITERALS,
                                                                     JSExtendedLanguagesTokenSetProvider.SKIP_WORDS_SCAN_SET);

    wordsScanner.setMayHaveFileRefsInLiterals( true );
    return wordsScanner;
  }

}
