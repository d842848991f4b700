package jp.ralravex.smaad.util.locale.parser;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns SAX callbacks into start and end hooks, where the end hook receives the element's text.
 * Each start pushes the enclosing element's buffer onto a stack and begins a fresh one, and
 * characters go to the innermost buffer. Each end hands that buffer's text to the subclass and
 * pops the enclosing buffer back. Text inside a child element therefore goes only to the child,
 * not its parent.
 */
public abstract class SAAbstractXmlParser extends DefaultHandler {
    private Stack textStack = new Stack();
    private StringBuffer buffer = null;

    @Override
    public void characters(char[] raw, int offset, int length) {
        // SAX may split one text node across several calls, so the pieces are accumulated.
        buffer.append(new String(raw, offset, length));

    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        endElement(qName, buffer.toString());
        buffer = (StringBuffer) textStack.pop();
    }

    /**
     * XML の終了タグに到達したときに呼ばれます。
     *
     * @param elementName  終了タグの名前
     * @param textData     開始タグから終了タグまでに囲まれたテキスト
     */
    protected abstract void endElement(String elementName, String textData);

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        textStack.push(buffer);
        buffer = new StringBuffer();
        startElement(qName, attributes);
    }

    /**
     * 開始タグを解釈したときに呼び出されます
     *
     * @param elementName  開始タグの名前
     * @param attributes   与えられる属性のリスト
     */
    protected abstract void startElement(String elementName, Attributes attributes);
}
