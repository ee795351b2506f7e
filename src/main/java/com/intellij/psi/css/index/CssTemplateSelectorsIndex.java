/*
 * Builds a file-based index of the CSS class and id selectors written in HTML-like files. For each
 * accepted file, MyDataIndexer walks the HTML or XHTML PSI tree. It turns each class token into
 * ".name" and each id value into "#value", and stores a SelectorInfo with the enclosing tag name
 * and the absolute offset. DATA_EXTERNALIZER persists these values, and Holder computes the
 * accepted file types once; both the input filter and getVersion read that set.
 */
package com.intellij.psi.css.index;

import com.intellij.lang.html.HTMLLanguage;
import com.intellij.lang.xhtml.XHTMLLanguage;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.JarFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiFile;
import com.intellij.psi.XmlRecursiveElementWalkingVisitor;
import com.intellij.psi.css.util.CssResolveUtil;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.PairConsumer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.DefaultFileTypeSpecificInputFilter;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.DataInputOutputUtil;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.IOUtil;
import com.intellij.util.io.KeyDescriptor;

import gnu.trove.THashMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class CssTemplateSelectorsIndex extends FileBasedIndexExtension<String, CssTemplateSelectorsIndex.SelectorInfo> {
  public static final ID<String, SelectorInfo> KEY = ID.create("css.template.selectors");

  /**
   * save and read must use the same field order (offset, name, tag name); entries stored in one
   * layout would be misread by another.
   */
  public static final DataExternalizer<SelectorInfo> DATA_EXTERNALIZER = new DataExternalizer<SelectorInfo>() {
    @Override
    public void save(@NotNull DataOutput out, SelectorInfo value) throws IOException {
      DataInputOutputUtil.writeINT(out, value.offset);
      IOUtil.writeUTF(out, value.name);
      IOUtil.writeUTF(out, value.tagName);
    }

    @Override
    public SelectorInfo read(@NotNull DataInput in) throws IOException {
      int offset = DataInputOutputUtil.readINT(in);
      String name = IOUtil.readUTF(in);
      String tagName = IOUtil.readUTF(in);
      return new SelectorInfo(name, tagName, offset);
    }
  };

  /**
   * The static initializer runs on first access to supportedFileTypes, from getInputFilter or
   * getVersion, and sees only the file types registered at that moment.
   */
  private static class Holder {
    private static final LanguageFileType[] supportedFileTypes;

    static {
      final ArrayList<LanguageFileType> types = ContainerUtil.newArrayList(StdFileTypes.HTML, StdFileTypes.XHTML);
      for (FileType fileType : FileTypeRegistry.getInstance().getRegisteredFileTypes()) {
        if (CssIndex.isHtmlLikeOrSupportedTemplateLanguage(fileType)) {
          // The cast requires every type accepted by the check to be a LanguageFileType.
          types.add((LanguageFileType)fileType);
        }
      }
      supportedFileTypes = types.toArray(new LanguageFileType[0]);
    }
  }

  private final DataIndexer<String, SelectorInfo, FileContent> myDataIndexer = new MyDataIndexer();

  @NotNull
  @Override
  public ID<String, SelectorInfo> getName() {
    return KEY;
  }

  @NotNull
  @Override
  public DataIndexer<String, SelectorInfo, FileContent> getIndexer() {
    return myDataIndexer;
  }

  @NotNull
  @Override
  public KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @NotNull
  @Override
  public DataExternalizer<SelectorInfo> getValueExternalizer() {
    return DATA_EXTERNALIZER;
  }

  @NotNull
  @Override
  public FileBasedIndex.InputFilter getInputFilter() {
    return new DefaultFileTypeSpecificInputFilter(Holder.supportedFileTypes) {
      @Override
      public boolean acceptInput(@NotNull VirtualFile file) {
        // Files inside JAR archives are skipped even when their file type matches.
        return super.acceptInput(file) && !(file.getFileSystem() instanceof JarFileSystem);
      }
    };
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }

  @Override
  public int getVersion() {
    // Adding each type name's hash code changes the version when the set of supported type names
    // changes. The index is then rebuilt for newly supported template languages; the sum ignores
    // order and may wrap on overflow.
    int result = 0x21;
    for (LanguageFileType fileType : Holder.supportedFileTypes) {
      result += fileType.getName().hashCode();
    }
    return result;
  }

  private static class MyDataIndexer implements DataIndexer<String, SelectorInfo, FileContent> {
    @NotNull
    @Override
    public Map<String, SelectorInfo> map(@NotNull FileContent inputData) {
      // Keys are selector names, so repeated classes or ids in one file overwrite each other and
      // only the last one reached in the walk keeps its offset.
      final Map<String, SelectorInfo> result = new THashMap<>();
      final FileViewProvider viewProvider = inputData.getPsiFile().getViewProvider();
      // Only the first root whose language is HTML-based or XHTML is walked; files without one
      // produce an empty map.
      final PsiFile psi = ContainerUtil.find(viewProvider.getAllFiles(), file ->
        file.getLanguage().isKindOf(HTMLLanguage.INSTANCE) || file.getLanguage().is(XHTMLLanguage.INSTANCE));

      if (psi != null) {
        psi.accept(new XmlRecursiveElementWalkingVisitor() {
          @Override
          public void visitXmlAttribute(XmlAttribute attribute) {
            final XmlTag tag = attribute.getParent();
            // An attribute with no parent tag is recorded with an empty tag name.
            final String tagName = tag != null ? tag.getName() : "";
            final String attributeName = attribute.getName();

            // The false flag makes the name match case-insensitive, so CLASS or Id also qualify.
            if (Comparing.strEqual("class", attributeName, false)) {
              final XmlAttributeValue valueElement = attribute.getValueElement();
              if (valueElement != null) {
                final String value = attribute.getValue();
                if (value != null) {
                  // The file offset of the value element plus the offset of the value text inside
                  // it, which skips the opening quote. Example: a quoted value element at 40 gives
                  // a start of 41.
                  final int startOffset = valueElement.getTextRange().getStartOffset() +
                                               ElementManipulators.getValueTextRange(valueElement).getStartOffset();
                  // Ranges are relative to the value text. Example: for class="a bb" starting at
                  // 41, token bb has range 2..4 and yields ".bb" at offset 43.
                  final PairConsumer<String, TextRange> consumer = (info, range) -> {
                    final String className = range.substring(value);
                    if (!className.isEmpty()) {
                      final int offset = startOffset + range.getStartOffset();
                      final SelectorInfo selectorInfo =
                        new SelectorInfo("." + className, tagName, offset);
                      result.put(selectorInfo.name, selectorInfo);
                    }
                  };
                  // Splits the value into class names and reports each token's range to the
                  // consumer above.
                  CssResolveUtil.consumeClassNames(valueElement.getValue(), valueElement, consumer);
                }
              }
            } else if (Comparing.strEqual("id", attributeName, false)) {
              final XmlAttributeValue valueElement = attribute.getValueElement();
              if (valueElement != null) {
                final String value = attribute.getValue();
                // Null or empty ids are skipped; the whole value, spaces included, becomes one id
                // selector.
                if (StringUtil.isNotEmpty(value)) {
                  final int offset = valueElement.getTextRange().getStartOffset() +
                                     ElementManipulators.getValueTextRange(valueElement).getStartOffset();
                  final SelectorInfo selectorInfo = new SelectorInfo("#" + value, tagName, offset);
                  result.put(selectorInfo.name, selectorInfo);
                }
              }
            }
            // Keeps the recursive walk going into the attribute's own children.
            super.visitXmlAttribute(attribute);
          }
        });
      }
      return result;
    }
  }

  /**
   * One index value: the selector text with its "." or "#" prefix, the name of the tag carrying
   * it, and the file offset of the selector text; equals and hashCode compare all three fields.
   */
  public static class SelectorInfo {
    @NotNull public final String name;
    @NotNull public final String tagName;
    public final int offset;

    public SelectorInfo(@NotNull String name, @NotNull String tagName, int offset) {
      this.name = name;
      this.offset = offset;
      this.tagName = tagName;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      SelectorInfo info = (SelectorInfo)o;
      if (offset != info.offset) return false;
      if (!name.equals(info.name)) return false;
      if (!tagName.equals(info.tagName)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = name.hashCode();
      result = 31 * result + tagName.hashCode();
      result = 31 * result + offset;
      return result;
    }
  }
}
