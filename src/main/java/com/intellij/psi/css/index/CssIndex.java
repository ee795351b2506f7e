/*
 * Builds a content-based file index that maps keys derived from CSS (hex and rgb colors, animation
 * and keyframes names, single font names and whole font-family lists) to the character offsets
 * where they occur in CSS, HTML/XHTML, template and provider-supported files. The indexer first
 * resolves the language, using the template data language for template files. indexValues then
 * picks a lexer, and indexCss walks its tokens, switching between markup handling (style tags,
 * style attributes, body) and CSS handling. Every hit goes through a callback that appends its
 * offset to a list keyed by CssIndexValue.indexKey. Holder computes the supported file types once,
 * and that list feeds both the input filter and the index version.
 */
package com.intellij.psi.css.index;

import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.ide.highlighter.XHtmlFileType;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.css.CSSLanguage;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.lang.xhtml.XHTMLLanguage;
import com.intellij.lexer.FilterLexer;
import com.intellij.lexer.HtmlHighlightingLexer;
import com.intellij.lexer.Lexer;
import com.intellij.lexer.XHtmlHighlightingLexer;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.css.CssFileType;
import com.intellij.psi.css.impl.util.CssHighlighterLexer;
import com.intellij.psi.css.impl.util.scheme.CssElementDescriptorFactory2;
import com.intellij.psi.templateLanguages.TemplateLanguage;
import com.intellij.psi.templateLanguages.TemplateLanguageFileViewProvider;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.FactoryMap;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.DefaultFileTypeSpecificInputFilter;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.DataInputOutputUtil;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;

import gnu.trove.TIntArrayList;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.openapi.util.text.StringUtil.isEmptyOrSpaces;
import static com.intellij.psi.css.impl.CssElementTypes.CSS_COLON;
import static com.intellij.psi.css.impl.CssElementTypes.CSS_COLOR;
import static com.intellij.psi.css.impl.CssElementTypes.CSS_COMMA;
import static com.intellij.psi.css.impl.CssElementTypes.CSS_FUNCTION_TOKEN;
import static com.intellij.psi.css.impl.CssElementTypes.CSS_IDENT;
import static com.intellij.psi.css.impl.CssElementTypes.CSS_KEYFRAMES_SYM;
import static com.intellij.psi.css.impl.CssElementTypes.CSS_LPAREN;
import static com.intellij.psi.css.impl.CssElementTypes.CSS_NUMBER;
import static com.intellij.psi.css.impl.CssElementTypes.CSS_PERCENT;
import static com.intellij.psi.css.impl.CssElementTypes.CSS_PROPERTY_NAME;
import static com.intellij.psi.css.impl.CssElementTypes.CSS_PROPERTY_VALUE;
import static com.intellij.psi.css.impl.CssElementTypes.CSS_PSEUDO;
import static com.intellij.psi.css.impl.CssElementTypes.CSS_STRING_TOKEN;
import static com.intellij.psi.css.impl.CssElementTypes.WHITESPACES;
import static com.intellij.psi.css.index.CssIndexValue.FONT_FAMILY;
import static com.intellij.psi.css.index.CssIndexValue.FONT_FAMILY_PACK;
import static com.intellij.psi.xml.XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN;
import static com.intellij.psi.xml.XmlTokenType.XML_NAME;
import static com.intellij.psi.xml.XmlTokenType.XML_TAG_NAME;

public class CssIndex extends FileBasedIndexExtension<String, TIntArrayList> {

  public static final ID<String, TIntArrayList> CSS_INDEX = ID.create("CssIndex");

  /**
   * Stores each value as a count followed by that many ints; read must consume them in the same
   * order, so the two methods have to change together.
   */
  private final DataExternalizer<TIntArrayList> myValueExternalizer = new DataExternalizer<TIntArrayList>() {
    @Override
    public void save(@NotNull final DataOutput out, final TIntArrayList values) throws IOException {
      final int size = values.size();
      DataInputOutputUtil.writeINT(out, size);
      for (int i = 0; i < size; i++) {
        DataInputOutputUtil.writeINT(out, values.getQuick(i));
      }
    }

    @Override
    public TIntArrayList read(@NotNull final DataInput in) throws IOException {
      // The count comes first and also sizes the list; an empty list is stored as the single int
      // 0.
      int count = DataInputOutputUtil.readINT(in);
      final TIntArrayList result = new TIntArrayList(count);
      while (count-- > 0) {
        result.add(DataInputOutputUtil.readINT(in));
      }
      return result;
    }
  };

  /**
   * Accepts a language file type whose language is a template language or a kind of HTML and has a
   * parser definition. HtmlFileType itself is rejected here because Holder adds it explicitly.
   */
  static boolean isHtmlLikeOrSupportedTemplateLanguage(final FileType fileType) {
    if (fileType instanceof LanguageFileType && fileType != HtmlFileType.INSTANCE) {
      final Language language = ((LanguageFileType)fileType).getLanguage();

      return (language instanceof TemplateLanguage || language.isKindOf(HTMLLanguage.INSTANCE))
             && LanguageParserDefinitions.INSTANCE.forLanguage(language) != null;
    }
    return false;
  }

  @NotNull
  @Override
  public ID<String, TIntArrayList> getName() {
    return CSS_INDEX;
  }

  @NotNull
  @Override
  public DataIndexer<String, TIntArrayList, FileContent> getIndexer() {
    // The FactoryMap creates an empty list the first time a key is looked up, so addValue can
    // append without a null check. File types that are not language file types yield an empty map.
    return inputData -> {
      final Map<String, TIntArrayList> result =
        FactoryMap.create(key -> new TIntArrayList());
      FileType fileType = inputData.getFileType();
      if (!(fileType instanceof LanguageFileType)) {
        return result;
      }
      Language language = ((LanguageFileType)fileType).getLanguage();
      // For template files the markup inside is what gets lexed, so the template data language
      // taken from the view provider replaces the file's own language. This builds the PSI file
      // for the input.
      if (language instanceof TemplateLanguage) {
        FileViewProvider provider = inputData.getPsiFile().getViewProvider();
        if (provider instanceof TemplateLanguageFileViewProvider) {
          language = ((TemplateLanguageFileViewProvider)provider).getTemplateDataLanguage();
        }
      }
      // The duplicate-suppression rule in addValue applies only when the resolved language is
      // plain CSS.
      final boolean indexingCss = language == CSSLanguage.INSTANCE;

      indexValues(language, inputData.getContentAsText(), new CssIndexCallback() {
        @Override
        void index(final int offset, @Nullable final CssIndexValue type, @NotNull final String value) {
          // A null type is stored under the COLOR key space, but the original type is still passed
          // on so that addValue can tell untyped hits apart.
          addValue(offset, ObjectUtils.notNull(type, CssIndexValue.COLOR), value, type);
        }

        private void addValue(final int offset,
                              final CssIndexValue type,
                              final String value,
                              final CssIndexValue originalValueType) {
          final TIntArrayList list = result.get(type.indexKey(value));
          if (indexingCss) {
            // In CSS files, animation hits (and untyped ones) keep only the first offset per key,
            // while other kinds record every occurrence. For example, two "animation-name: spin"
            // declarations give one ANIMATION offset, whereas each @keyframes spin adds its own
            // KEYFRAMES offset.
            if ((originalValueType == null || originalValueType == CssIndexValue.ANIMATION) && !list.isEmpty()) {
              return;
            }
          }
          list.add(offset);
        }
      });

      return result;
    };
  }

  @NotNull
  @Override
  public KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @NotNull
  @Override
  public DataExternalizer<TIntArrayList> getValueExternalizer() {
    return myValueExternalizer;
  }

  @NotNull
  @Override
  public FileBasedIndex.InputFilter getInputFilter() {
    // Limits indexing to the Holder file types. HTML and XHTML files are further restricted to the
    // local file system, while CSS and provider types are accepted from any file system.
    return new DefaultFileTypeSpecificInputFilter(Holder.supportedFileTypes.toArray(new LanguageFileType[0])) {
      @Override
      public boolean acceptInput(@NotNull final VirtualFile file) {
        if (!super.acceptInput(file)) {
          return false;
        }
        final FileType fileType = file.getFileType();
        if (fileType == HtmlFileType.INSTANCE || fileType == XHtmlFileType.INSTANCE) {
          return file.isInLocalFileSystem();
        }
        return true;
      }
    };
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }

  @Override
  public int getVersion() {
    // Adds the name hash of every supported file type to the base 30. Registering or removing a
    // provider's file type therefore changes the version, and the index is rebuilt.
    int result = 30;
    for (final LanguageFileType fileType : Holder.supportedFileTypes) {
      result += fileType.getName().hashCode();
    }
    return result;
  }

  /**
   * Receives each hit as an offset into the input text, a value kind and the raw value string.
   */
  private abstract static class CssIndexCallback {
    abstract void index(final int offset, @Nullable final CssIndexValue type, @NotNull final String value);
  }

  /**
   * The two branches below are independent, so a language that is both HTML-like and has a
   * provider is lexed twice. The HTML branch starts with blockInitial true, so colors in plain
   * markup tokens are indexed from the start; the provider branch starts with it false.
   */
  private static void indexValues(@NotNull final Language language, @NotNull final CharSequence input, @NotNull final CssIndexCallback callback) {
    if (language.isKindOf(HTMLLanguage.INSTANCE) || language == XHTMLLanguage.INSTANCE) {
      final Lexer htmlStyleLexer = language != XHTMLLanguage.INSTANCE
                                   ? new HtmlHighlightingLexer(CssFileType.INSTANCE)
                                   : new XHtmlHighlightingLexer();

      // The filter drops the three XML whitespace token types, so the tag-name, attribute and
      // style-end lookahead in indexCss sees only significant tokens.
      final Lexer lexer = new FilterLexer(htmlStyleLexer,
                                          type -> XmlTokenType.XML_WHITE_SPACE == type ||
                                                  XmlTokenType.XML_REAL_WHITE_SPACE == type ||
                                                  XmlTokenType.TAG_WHITE_SPACE == type);

      lexer.start(input);

      indexCss(input, callback, lexer, true);
    }

    final CssSupportedFileTypesProvider provider = CssSupportedFileTypesProvider.findProvider(language);
    if (provider != null) {
      Lexer lexer = provider.getIndexingLexer();
      lexer.start(input);

      indexCss(input, callback, lexer, false);
    }
  }

  /**
   * Works in CSS mode when the lexer is a CssHighlighterLexer and in markup mode otherwise. Helper
   * methods advance the shared lexer themselves, so the loop re-reads the token type after them
   * instead of trusting its local copy.
   */
  private static void indexCss(final CharSequence input,
                               final CssIndexCallback callback,
                               final Lexer lexer,
                               boolean blockInitial) {
    IElementType tokenType = lexer.getTokenType();

    // typed view of the lexer for the CSS-specific calls below
    CssHighlighterLexer cssLexer = null;
    final boolean isCssLexer = lexer instanceof CssHighlighterLexer;
    if (isCssLexer) {
      cssLexer = (CssHighlighterLexer)lexer;
    }

    // State for a font or font-family value: the text of all names joined by ", ", the offset just
    // after the property name, and whether a comma was seen.
    StringBuilder fontFamilyPack = new StringBuilder();
    int fontFamilyPackTokenStart = 0;
    boolean fontFamilyPackHasMoreThanOneFontName = false;

    boolean block = blockInitial; // whether colors in plain markup tokens get indexed
    boolean afterAnimationNameProperty = false;
    boolean afterFontOrFontFamilyProperty = false;
    CharSequence lastAttrName = null;
    while (tokenType != null) {
      if (isCssLexer) {
        if (tokenType == CSS_COLOR) {
          indexColorValue(lexer, input, callback);
        }
        else {
          // A false result means indexKeyframes advanced past tokens without matching its pattern.
          // The loop then re-examines the current token without advancing, so that token is not
          // skipped.
          if (!indexKeyframes(lexer, input, callback)) {
            tokenType = lexer.getTokenType();
            continue;
          }

          if (tokenType == CSS_PROPERTY_NAME) {
            final CharSequence value = input.subSequence(lexer.getTokenStart(), lexer.getTokenEnd());
            final String propertyName = value.toString();

            // Both flags are reset at every property name, so each declaration starts with a clean
            // state.
            afterAnimationNameProperty = "animation-name".equalsIgnoreCase(propertyName);
            afterFontOrFontFamilyProperty = isFontOrFontFamily(propertyName);

            fontFamilyPackTokenStart = lexer.getTokenEnd();
          }
          else if (afterAnimationNameProperty && tokenType == CSS_IDENT) {
            indexAnimationName(cssLexer, input, callback, false);
            afterAnimationNameProperty = false; // only the first name is indexed
          }
          else if (afterFontOrFontFamilyProperty) {
            // A value token starts a font name, and the inner loop extends it over following
            // whitespace and identifiers. For "font-family: Open Sans, Arial;" it indexes "Open
            // Sans" at the offset of Open, then "Arial"; the ";" afterwards emits the pack "Open
            // Sans, Arial".
            if (cssLexer.isPropertyValueAllowed()
                && (tokenType == CSS_IDENT || tokenType == CSS_STRING_TOKEN || tokenType == CSS_PROPERTY_VALUE)) {
              final int tokenStart = cssLexer.getTokenStart();
              int tokenEnd = cssLexer.getTokenEnd();
              fontFamilyPack.append(input.subSequence(tokenStart, cssLexer.getTokenEnd()));

              while (tokenType != null) {
                cssLexer.advance();
                tokenType = cssLexer.getTokenType();
                if (tokenType == CSS_COMMA) {
                  fontFamilyPack.append(", ");
                  fontFamilyPackHasMoreThanOneFontName = true;
                  break;
                }
                // tokenEnd also moves past whitespace tokens; the trim below removes any trailing
                // blank from the name.
                if (isEmptyOrSpaces(cssLexer.getTokenText())) {
                  fontFamilyPack.append(' ');
                }
                else if (tokenType == CSS_IDENT) {
                  fontFamilyPack.append(cssLexer.getTokenText());
                }
                else {
                  break;
                }
                tokenEnd = cssLexer.getTokenEnd();
              }

              String fontFamily = input.subSequence(tokenStart, tokenEnd).toString().trim();
              // Removes the quotes of a string token, so "Open Sans" in quotes and Open Sans
              // written as bare identifiers index under the same name.
              fontFamily = StringUtil.unquoteString(fontFamily);
              if (!fontFamily.isEmpty()) {
                callback.index(tokenStart, FONT_FAMILY, fontFamily);
              }
              // The inner loop stopped on an unprocessed token (a comma or the token after the
              // name), so the outer loop handles it without advancing.
              continue;
            }
            else if (tokenType != CSS_COMMA && tokenType != CSS_COLON && !isEmptyOrSpaces(lexer.getTokenText())) {
              afterFontOrFontFamilyProperty = false;

              if (fontFamilyPack.length() > 0 && fontFamilyPackHasMoreThanOneFontName) {
                callback.index(fontFamilyPackTokenStart, FONT_FAMILY_PACK, fontFamilyPack.toString().trim());
              }

              fontFamilyPackTokenStart = 0;
              fontFamilyPackHasMoreThanOneFontName = false;
              fontFamilyPack.setLength(0);
            }
          }
        }
      }
      else {
        // Markup mode. A style tag is skipped to the end of its opening tag, and then the text up
        // to the matching </style> is indexed with a fresh CSS lexer. The tag also clears block,
        // so colors in plain markup are indexed again only after a body tag.
        if (XML_TAG_NAME == tokenType) {
          lastAttrName = null;
          final String name = input.subSequence(lexer.getTokenStart(), lexer.getTokenEnd()).toString();
          if ("style".equalsIgnoreCase(name)) {
            block = false;
            while (lexer.getTokenType() != null && lexer.getTokenType() != XmlTokenType.XML_TAG_END) {
              lexer.advance();
            }
            final int startCss = lexer.getTokenEnd();
            int endCss = startCss;

            while (lexer.getTokenType() != null) {
              // endCss is the start of the most recent end tag seen, so after the break it marks
              // the start of </style>. The outer loop then advances past that tag name.
              if (lexer.getTokenType() == XmlTokenType.XML_END_TAG_START) {
                endCss = lexer.getTokenStart();
                lexer.advance();
                if (lexer.getTokenType() == XML_TAG_NAME) {
                  final String endTagName = input.subSequence(lexer.getTokenStart(), lexer.getTokenEnd()).toString();
                  if ("style".equalsIgnoreCase(endTagName)) break;
                }
              }
              lexer.advance();
            }

            if (startCss < endCss) {
              indexSubCss(input, callback, startCss, endCss, false);
            }
          }
          else if ("body".equalsIgnoreCase(name)) {
            // A body tag sets block, after which index() runs color extraction on each markup-mode
            // token, picking up color tokens that the embedded-CSS lexer emits.
            block = true;
          }
        }
        else if (XML_NAME == tokenType) {
          // Remembers the last attribute name so that the following value token can be recognized
          // as a style attribute.
          lastAttrName = input.subSequence(lexer.getTokenStart(), lexer.getTokenEnd());
        }
        // inline css
        if (XML_ATTRIBUTE_VALUE_TOKEN == tokenType && lastAttrName != null) {
          String name = lastAttrName.toString();
          if ("style".equalsIgnoreCase(name)) {
            // The attribute value's range is lexed as CSS on its own, covering inline style="..."
            // colors, fonts and animation names.
            indexSubCss(input, callback, lexer.getTokenStart(), lexer.getTokenEnd(), true);
          }
        }
        index(lexer, block, input, callback);
      }

      lexer.advance();
      tokenType = lexer.getTokenType();
    }
  }

  private static void indexSubCss(CharSequence input,
                                  CssIndexCallback callback,
                                  int start,
                                  int end,
                                  boolean blockInitial) {
    // A CssHighlighterLexer limited to the sub-range makes indexCss take its CSS branch, and every
    // offset it reports is still relative to the whole input.
    final Lexer styleBlockLexer = new CssHighlighterLexer(CssElementDescriptorFactory2.getInstance().getValueIdentifiers());
    styleBlockLexer.start(input, start, end);
    indexCss(input, callback, styleBlockLexer, blockInitial);
  }

  private static void index(Lexer lexer, boolean block, CharSequence input, CssIndexCallback callback) {
    if (block) {
      indexColorValue(lexer, input, callback);
    }
  }

  private static boolean indexKeyframes(Lexer lexer, CharSequence input, CssIndexCallback callback) {
    if (lexer.getTokenType() == CSS_KEYFRAMES_SYM) {
      lexer.advance();
      if (!WHITESPACES.contains(lexer.getTokenType())) return false;
      lexer.advance();
      if (lexer.getTokenType() == CSS_IDENT) {
        indexAnimationName(lexer, input, callback, true);
      }
      else if (lexer.getTokenType() == CSS_COLON) {
        lexer.advance();
        if (lexer.getTokenType() != CSS_PSEUDO) return false;
        lexer.advance();
        if (lexer.getTokenType() != CSS_LPAREN) return false;
        lexer.advance();
        if (lexer.getTokenType() != CSS_IDENT) return false;
        indexAnimationName(lexer, input, callback, true);
      }
      else {
        return false;
      }
    }
    return true;
  }

  private static void indexAnimationName(Lexer lexer, CharSequence input, CssIndexCallback callback, boolean afterKeyframes) {
    String value = input.subSequence(lexer.getTokenStart(), lexer.getTokenEnd()).toString();
    if (!value.isEmpty()) {
      callback.index(lexer.getTokenStart(), CssIndexValue.ANIMATION, value);
      if (afterKeyframes) {
        callback.index(lexer.getTokenStart(), CssIndexValue.KEYFRAMES, value);
      }
    }
  }

  /**
   * Hex colors lose the leading '#', and 3-digit forms are doubled, so "#abc" becomes "aabbcc".
   * Only 6-digit results are indexed, which drops 4- and 8-digit forms. Letter case is kept as
   * written.
   */
  private static void indexColorValue(Lexer lexer, CharSequence input, CssIndexCallback callback) {
    IElementType tokenType = lexer.getTokenType();
    CharSequence value = input.subSequence(lexer.getTokenStart(), lexer.getTokenEnd());

    if (tokenType == CSS_COLOR
        && value.length() > 1) {  // hex color

      String hex_value = value.subSequence(1, value.length()).toString();
      if (hex_value.length() == 3) {
        StringBuilder v = new StringBuilder();
        for (int i = 0; i < hex_value.length(); i++) {
          v.append(hex_value.charAt(i)).append(hex_value.charAt(i));
        }
        hex_value = v.toString();
      }
      if (hex_value.length() == 6) {
        callback.index(lexer.getTokenStart(), CssIndexValue.COLOR, hex_value);
      }
    }

    // For rgb(...) the lexer is moved past the function token and the parenthesis. The whole color
    // is indexed at the offset of the function name.
    if (tokenType == CSS_FUNCTION_TOKEN) {
      int functionOffset = lexer.getTokenStart();
      if ("rgb".equalsIgnoreCase(value.toString())) {

        lexer.advance();
        tokenType = lexer.getTokenType();
        if (CSS_LPAREN == tokenType) {
          lexer.advance();
          String rgb_hex = extractColorComponent(lexer, input);
          if (rgb_hex != null) {
            callback.index(functionOffset, CssIndexValue.COLOR_RGB, rgb_hex);
          }
        }
      }
    }
  }

  @Nullable
  private static String extractColorComponent(final Lexer lexer, final CharSequence input) {
    IElementType tokenType = lexer.getTokenType();
    if (CSS_COMMA == tokenType) {
      lexer.advance();
      tokenType = lexer.getTokenType();
    }

    if (CSS_NUMBER == tokenType) {
      final CharSequence number = input.subSequence(lexer.getTokenStart(), lexer.getTokenEnd());

      int color_value;
      try {
        color_value = Integer.valueOf(number.toString());
      }
      catch (NumberFormatException e) {
        return null;
      }

      lexer.advance();
      tokenType = lexer.getTokenType();
      if (CSS_PERCENT == tokenType) {
        color_value = (int)((((float)color_value) / 100) * 255);
        lexer.advance();
        tokenType = lexer.getTokenType();
      }
      final String hex_number = Integer.toHexString(color_value);
      final StringBuilder result = new StringBuilder();
      // Pads single-digit results, so 5 becomes "05" and every component in the 0–255 range has
      // exactly two digits.
      if (hex_number.length() < 2) result.append('0');
      result.append(hex_number);

      if (CSS_COMMA != tokenType) {
        return result.toString();
      }
      else {
        //ask for next component to match at least two components
        final String next_components = extractColorComponent(lexer, input);
        if (next_components != null) {
          return result + next_components;
        }
      }
    }
    return null;
  }


  /**
   * Compares case-insensitively, so "FONT-FAMILY" also matches.
   */
  public static boolean isFontOrFontFamily(final String s) {
    return s.equalsIgnoreCase("font-family") || s.equalsIgnoreCase("font");
  }

  /**
   * The holder class delays building the list until Holder is first touched by the filter or
   * version. The list holds XHTML and HTML, then each provider's file type, then every registered
   * HTML-like or template file type accepted by isHtmlLikeOrSupportedTemplateLanguage.
   */
  private static class Holder {
    private static final List<LanguageFileType> supportedFileTypes = new ArrayList<>();

    static {
      supportedFileTypes.add(XHtmlFileType.INSTANCE);
      supportedFileTypes.add(HtmlFileType.INSTANCE);
      for (final CssSupportedFileTypesProvider cssSupportedFileTypesProvider : CssSupportedFileTypesProvider.EP_NAME.getExtensionList()) {
        supportedFileTypes.add(cssSupportedFileTypesProvider.getSupportedFileType());
      }
      for (final FileType fileType : FileTypeRegistry.getInstance().getRegisteredFileTypes()) {
        if (isHtmlLikeOrSupportedTemplateLanguage(fileType)) {
          supportedFileTypes.add((LanguageFileType)fileType);
        }
      }
    }
  }
}
