/*
 * Turns HTML text into Form builder calls in one forward scan. run() alternates between runs of
 * text, which chars() collects into a buffer, and markup, which tag() parses into a lowercase name
 * and an attribute table before start() or end() acts on it. Text reaches the form only through
 * flush(), which most tag handlers call first so that pending text gets the font that was in force
 * while it was read. The b/i/u counters, the heading size, the open form index, the table border
 * and the title and option buffers are the state these steps share; nesting is not checked, and
 * unmatched close tags only clamp the counters at zero.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Reads an HTML page into a Form through the Form builder calls. The entry for page loading is
 * {@link #read(byte[], String, String)}. It knows text (blanks collapsed, entities), br, p, div,
 * h1-h6, b/strong, i/em, u, a href, img, table/tr/td/th, form, input (text, password, hidden,
 * checkbox, radio, submit, file), select/option, textarea, title and the style attribute of
 * body, blocks, tables, rows and cells; script and style contents are skipped, other tags ignored.
 */
public final class HtmlReader
{
    /**
     * The Form being built; every piece of output goes through its builder calls.
     */
    private final Form form;
    private final String html;
    /**
     * Index in html of the next unread character; run, tag, skipTo and the textarea branch advance
     * it.
     */
    private int pos;
    /**
     * Body text not yet handed to the form; flush empties it.
     */
    private final StringBuffer text = new StringBuffer();
    /** Nothing shown since the last line or block start, or the last character was a blank. */
    private boolean lineStart = true;
    /**
     * Set when a blank was just appended, so that a run such as "a   b" keeps a single blank.
     */
    private boolean lastSpace;
    /**
     * Nesting depths of open b/strong/th, i/em and u; font() treats any value above zero as on,
     * and end() clamps them at zero.
     */
    private int bold;
    private int italic;
    private int underline;
    /** The size bits of the open heading (lcdui SIZE_*), -1 for none. */
    private int heading = -1;
    /**
     * The index that form.addForm returned for the open form element, or -1 outside one; controls
     * pass it so they join that form.
     */
    private int formIndex = -1;
    /**
     * The border attribute of the last table opened; cells use it to pick a bordered or a plain
     * padding style.
     */
    private int border;
    /**
     * Non-null only between title tags; chars then writes into it instead of the body text.
     */
    private StringBuffer title;
    /**
     * Non-null while an option is open; endOption turns it into an option of the select.
     */
    private StringBuffer option;
    private String optionValue;
    private boolean optionSelected;

    private HtmlReader(Form form, String html)
    {
        this.form = form;
        this.html = html;
    }

    /**
     * Builds the Form of a page: data is the response body, charset its encoding (null means
     * UTF-8) and url the page address (the base for relative links and images, kept in form.url).
     */
    public static Form read(byte[] data, String charset, String url)
    {
        String html;
        try
        {
            // An unknown charset name throws, and the fallback decodes with the platform default
            // so the page still shows.
            html = new String(data, charset == null ? "UTF-8" : charset);
        }
        catch (Exception e)
        {
            html = new String(data);
        }
        Form form = Form.create();
        form.url = url;
        form.charset = charset;
        form.setLayout(1);
        // a body margin keeps the focus frame (LayoutNode.paintRegions, 3 px around) off the text
        form.setMargins(StringUtil.pack(0, 3));
        // beginForm and endForm bracket the whole scan, so every node the reader makes falls
        // between them.
        form.beginForm();
        new HtmlReader(form, html).run();
        form.endForm();
        return form;
    }

    /**
     * Each pass takes the text up to the next '<', then one piece of markup. For example, "a<b>c"
     * gives chars("a"), then tag b, then chars("c").
     */
    private void run()
    {
        String html = this.html;
        while (this.pos < html.length())
        {
            int lt = html.indexOf('<', this.pos);
            // With no '<' left, the rest of the input is text and the loop ends.
            this.chars(html.substring(this.pos, lt == -1 ? html.length() : lt));
            if (lt == -1)
            {
                break;
            }
            this.pos = lt;
            // Comments skip to "-->"; declarations and processing instructions (<! and <?) skip to
            // the next '>'.
            if (html.startsWith("<!--", lt))
            {
                this.skipTo("-->");
            }
            else if (lt + 1 < html.length() && (html.charAt(lt + 1) == '!' || html.charAt(lt + 1) == '?'))
            {
                this.skipTo(">");
            }
            else
            {
                this.tag();
            }
        }
        // Sends out the text that trails the last tag.
        this.flush();
    }

    /**
     * Moves pos just past the next occurrence of end, or to the end of the input when it is
     * absent; an unclosed comment therefore swallows the rest of the page.
     */
    private void skipTo(String end)
    {
        int at = this.html.indexOf(end, this.pos);
        this.pos = at == -1 ? this.html.length() : at + end.length();
    }

    /** Reads the tag at pos and acts on it. */
    private void tag()
    {
        String html = this.html;
        int i = this.pos + 1;
        boolean close = i < html.length() && html.charAt(i) == '/';
        if (close)
        {
            i++;
        }
        int start = i;
        // A name is letters, with digits allowed after the first character, so "h1" reads whole.
        while (i < html.length())
        {
            char c = Character.toLowerCase(html.charAt(i));
            if (!(c >= 'a' && c <= 'z' || i > start && c >= '0' && c <= '9'))
            {
                break;
            }
            i++;
        }
        String name = html.substring(start, i).toLowerCase();
        // A '<' not followed by a letter, as in "a < b", is plain text; only that character is
        // consumed, and the scan goes on from the next one.
        if (name.length() == 0)
        {
            this.chars("<");
            this.pos++;
            return;
        }
        Hashtable attrs = new Hashtable();
        while (i < html.length() && html.charAt(i) != '>')
        {
            char c = html.charAt(i);
            // Blanks and slashes between attributes are skipped, so "<br/>" and "<img ... />" read
            // like their plain forms.
            if (c <= ' ' || c == '/')
            {
                i++;
                continue;
            }
            int nameStart = i;
            while (i < html.length() && "= \t\r\n>".indexOf(html.charAt(i)) == -1)
            {
                i++;
            }
            String key = html.substring(nameStart, i).toLowerCase();
            String value = "";
            while (i < html.length() && html.charAt(i) <= ' ')
            {
                i++;
            }
            // An attribute without '=' keeps the value "", so presence checks such as
            // attrs.get("checked") != null succeed for it.
            if (i < html.length() && html.charAt(i) == '=')
            {
                i++;
                while (i < html.length() && html.charAt(i) <= ' ')
                {
                    i++;
                }
                char q = i < html.length() ? html.charAt(i) : ' ';
                int end;
                // A quoted value runs to the matching quote and may hold blanks or '>'; an
                // unclosed quote takes the rest of the input.
                if (q == '"' || q == '\'')
                {
                    end = html.indexOf(q, i + 1);
                    end = end == -1 ? html.length() : end;
                    value = html.substring(i + 1, end);
                    i = end + 1;
                }
                else
                {
                    end = i;
                    while (end < html.length() && html.charAt(end) > ' ' && html.charAt(end) != '>')
                    {
                        end++;
                    }
                    value = html.substring(i, end);
                    i = end;
                }
            }
            // Values are entity-decoded; when an attribute repeats, the last one wins.
            attrs.put(key, decode(value));
        }
        // Leaves pos past the '>', or at the end of the input when the tag is unclosed.
        this.pos = Math.min(html.length(), i + 1);
        if (close)
        {
            this.end(name);
        }
        else
        {
            this.start(name, attrs);
        }
    }

    private void start(String name, Hashtable attrs)
    {
        Form form = this.form;
        if (name.equals("script") || name.equals("style"))
        {
            // Script and style contents are skipped raw, up to the closing tag name and then its
            // '>', so a '<' inside them is never read as a tag.
            this.skipTo("</" + name);
            this.skipTo(">");
        }
        else if (name.equals("title"))
        {
            this.title = new StringBuffer();
        }
        else if (name.equals("body"))
        {
            this.style(attrs);
            form.beginBody();
        }
        else if (name.equals("br"))
        {
            this.flush();
            form.newLine();
            this.lineStart = true;
        }
        else if (name.equals("p") || name.equals("div") || name.length() == 2 && name.charAt(0) == 'h' && name.charAt(1) >= '1' && name.charAt(1) <= '6')
        {
            this.flush();
            if (name.charAt(0) != 'd')
            {
                // p and h1-h6 get vertical margins; div (first letter 'd') gets none.
                form.addStyle("margin-top:4px;margin-bottom:4px");
            }
            if (name.charAt(0) == 'h')
            {
                // h1-h2 map to 16, h3-h4 to 0 and h5-h6 to 8. The style is set before beginBlock
                // because styles apply to the next node made.
                this.heading = name.charAt(1) <= '2' ? 16 : name.charAt(1) <= '4' ? 0 : 8;
                form.setStyle(13, this.font());
            }
            this.style(attrs);
            form.beginBlock();
            this.lineStart = true;
        }
        else if (name.equals("b") || name.equals("strong"))
        {
            this.flush();
            this.bold++;
        }
        else if (name.equals("i") || name.equals("em"))
        {
            this.flush();
            this.italic++;
        }
        else if (name.equals("u"))
        {
            this.flush();
            this.underline++;
        }
        else if (name.equals("a") && attrs.get("href") != null)
        {
            this.flush();
            form.beginLink((String) attrs.get("href"), (String) attrs.get("target"));
        }
        else if (name.equals("img"))
        {
            this.flush();
            int w = StringUtil.toInt((String) attrs.get("width"));
            int h = StringUtil.toInt((String) attrs.get("height"));
            // The last argument is 1 only when both width and height are positive; a missing or
            // non-numeric size gives 0.
            form.addImage(StringUtil.toBytes((String) attrs.get("src")), (String) attrs.get("alt"), null, w, h, w > 0 && h > 0 ? 1 : 0);
            // An image counts as shown content, so a blank after it is kept.
            this.shown();
        }
        else if (name.equals("table"))
        {
            this.flush();
            this.border = StringUtil.toInt((String) attrs.get("border"));
            this.style(attrs);
            form.beginBlock();
            this.lineStart = true;
        }
        else if (name.equals("tr"))
        {
            this.flush();
            this.style(attrs);
            form.beginRow();
            this.lineStart = true;
        }
        else if (name.equals("td") || name.equals("th"))
        {
            this.flush();
            // The default padding is added before the cell's own style attribute, so that
            // attribute comes after it.
            form.addStyle(this.border > 0 ? "padding:2px;border:1px solid #808080" : "padding:2px");
            this.style(attrs);
            form.beginCell();
            if (name.equals("th"))
            {
                // A th stays bold until </th>, whose branch in end() both takes back this count
                // and ends the cell.
                this.bold++;
            }
            this.lineStart = true;
        }
        else if (name.equals("form"))
        {
            this.flush();
            String action = (String) attrs.get("action");
            // Without an action the form goes back to the page's address. A missing method becomes
            // "null" through String.valueOf, so any method other than post gives 1.
            this.formIndex = form.addForm(action == null ? form.url : action, "post".equals(String.valueOf(attrs.get("method")).toLowerCase()) ? 2 : 1, 0, form.charset, (String) attrs.get("target"));
        }
        else if (name.equals("input"))
        {
            this.input(attrs);
        }
        else if (name.equals("select"))
        {
            this.flush();
            form.beginSelect(this.formIndex, (String) attrs.get("name"), this.font(), attrs.get("multiple") != null);
            this.shown();
        }
        else if (name.equals("option"))
        {
            // An option closes the previous one, so options without closing tags still each
            // produce an entry.
            this.endOption();
            this.option = new StringBuffer();
            this.optionValue = (String) attrs.get("value");
            this.optionSelected = attrs.get("selected") != null;
        }
        else if (name.equals("textarea"))
        {
            this.flush();
            // Textarea content is taken raw up to "</textarea" and entity-decoded, not scanned for
            // tags. pos stops at the closing tag, which end() then meets and ignores.
            int end = this.html.indexOf("</textarea", this.pos);
            end = end == -1 ? this.html.length() : end;
            String value = decode(this.html.substring(this.pos, end));
            this.pos = end;
            int cols = StringUtil.toInt((String) attrs.get("cols"));
            form.addInput(this.formIndex, (String) attrs.get("name"), null, value, (String) attrs.get("placeholder"), this.font(),
                Math.max(2, StringUtil.toInt((String) attrs.get("rows"))), -1, cols > 0 ? cols * StringUtil.charWidth(this.font(), 'n') + 10 : -1, 2, 0, attrs.get("readonly") != null);
            this.shown();
        }
    }

    private void end(String name)
    {
        Form form = this.form;
        if (name.equals("title") && this.title != null)
        {
            form.setTitle(this.title.toString().trim());
            this.title = null;
        }
        else if (name.equals("p") || name.equals("div") || name.length() == 2 && name.charAt(0) == 'h' && name.charAt(1) >= '1' && name.charAt(1) <= '6' || name.equals("table"))
        {
            this.flush();
            form.endBlock();
            // Only the h1-h6 names start with 'h' here, so p, div and table leave the heading as
            // it is.
            if (name.charAt(0) == 'h')
            {
                this.heading = -1;
            }
            this.lineStart = true;
        }
        else if (name.equals("b") || name.equals("strong") || name.equals("th"))
        {
            this.flush();
            // A th closes through this branch, so it takes back the bold count that its start tag
            // added.
            this.bold = Math.max(0, this.bold - 1);
            if (name.equals("th"))
            {
                form.endCell();
            }
        }
        else if (name.equals("i") || name.equals("em"))
        {
            this.flush();
            this.italic = Math.max(0, this.italic - 1);
        }
        else if (name.equals("u"))
        {
            this.flush();
            this.underline = Math.max(0, this.underline - 1);
        }
        else if (name.equals("a"))
        {
            this.flush();
            form.endLink();
        }
        else if (name.equals("tr"))
        {
            this.flush();
            form.endRow();
        }
        else if (name.equals("td"))
        {
            this.flush();
            form.endCell();
        }
        else if (name.equals("form"))
        {
            this.flush();
            // Controls after </form> get -1 and belong to no form.
            this.formIndex = -1;
        }
        else if (name.equals("option"))
        {
            this.endOption();
        }
        else if (name.equals("select"))
        {
            // A select can end while an option is still open; that option is added first.
            this.endOption();
            form.endSelect(this.formIndex);
        }
    }

    private void input(Hashtable attrs)
    {
        Form form = this.form;
        // A missing type means text, and types that no branch names also fall through to the text
        // input.
        String type = attrs.get("type") == null ? "text" : ((String) attrs.get("type")).toLowerCase();
        String name = (String) attrs.get("name");
        String value = (String) attrs.get("value");
        this.flush();
        if (type.equals("hidden"))
        {
            form.addHidden(this.formIndex, name, null, value);
            return;
        }
        if (type.equals("checkbox") || type.equals("radio"))
        {
            if (type.equals("radio"))
            {
                // A check box or radio without a value attribute submits "on".
                form.addRadio(name, value == null ? "on" : value, attrs.get("checked") != null);
            }
            else
            {
                form.addCheckbox(name, value == null ? "on" : value, attrs.get("checked") != null);
            }
        }
        else if (type.equals("submit") || type.equals("image") || type.equals("button") || type.equals("reset"))
        {
            // An image input gets kind 3 and the other button types get 0; the label defaults to
            // "Submit".
            form.addButton(this.formIndex, name, value == null ? "Submit" : value, type.equals("image") ? 3 : 0);
        }
        else if (type.equals("file"))
        {
            form.addFileInput(this.formIndex, name, null, null, null, (String) attrs.get("accept"), -1, this.font(), 0, 0);
        }
        else
        {
            int size = StringUtil.toInt((String) attrs.get("size"));
            String max = (String) attrs.get("maxlength");
            // The width is size characters (20 when absent or non-positive) times the width of 'n'
            // plus 10 px. A password input passes 3 as its kind.
            form.addInput(this.formIndex, name, null, value, (String) attrs.get("placeholder"), this.font(), 1, max == null ? -1 : StringUtil.toInt(max),
                (size > 0 ? size : 20) * StringUtil.charWidth(this.font(), 'n') + 10, 1, type.equals("password") ? 3 : 0, attrs.get("readonly") != null);
        }
        this.shown();
    }

    private void endOption()
    {
        if (this.option != null)
        {
            // The label is trimmed, and an option with no value attribute submits its label.
            String label = this.option.toString().trim();
            this.form.addOption(label, this.optionValue == null ? label : this.optionValue, this.optionSelected);
            this.option = null;
        }
    }

    /** The style attribute, for the next node made. */
    private void style(Hashtable attrs)
    {
        if (attrs.get("style") != null)
        {
            this.form.addStyle((String) attrs.get("style"));
        }
    }

    /** The font of the text: the default one with the open b, i, u and heading. */
    private int font()
    {
        int font = AppContext.font;
        if (this.heading != -1)
        {
            // Clears the size bits 0x18, sets the heading's size and forces bold (bit 1).
            font = font & ~0x18 | this.heading | 1;
        }
        return font | (this.bold > 0 ? 1 : 0) | (this.italic > 0 ? 2 : 0) | (this.underline > 0 ? 4 : 0);
    }

    private void shown()
    {
        this.lineStart = false;
        this.lastSpace = false;
    }

    /** Text between tags: entities decoded, runs of blanks made one (none at a line start). */
    private void chars(String s)
    {
        if (s.length() == 0)
        {
            return;
        }
        s = decode(s);
        // Text goes to the open title first, then to the open option, and otherwise to the body.
        StringBuffer out = this.title != null ? this.title : this.option != null ? this.option : this.text;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c <= ' ')
            {
                // the title and an option keep one blank between words
                if (out != this.text ? out.length() > 0 && out.charAt(out.length() - 1) != ' '
                        : !this.lineStart && !this.lastSpace)
                {
                    out.append(' ');
                    this.lastSpace = true;
                }
            }
            else
            {
                // &nbsp; decodes to U+00A0, which lands here as an ordinary space. It is not
                // collapsed, and it counts as shown content.
                out.append(c == '\u00a0' ? ' ' : c);
                if (out == this.text)
                {
                    this.shown();
                }
            }
        }
    }

    /** The text read so far goes to the form, in the current font. */
    private void flush()
    {
        if (this.text.length() > 0)
        {
            int font = this.font();
            // The style is set only when the font differs from the form's default, so plain text
            // adds no style.
            if (font != this.form.defaultFont)
            {
                this.form.setStyle(13, font);
            }
            this.form.addText(this.text.toString());
            this.text.setLength(0);
        }
    }

    /** Replaces the entities &amp; &lt; &gt; &quot; &apos; &nbsp; &#N; &#xN;. */
    private static String decode(String s)
    {
        int amp = s.indexOf('&');
        if (amp == -1)
        {
            return s;
        }
        StringBuffer out = new StringBuffer(s.length());
        int i = 0;
        while (amp != -1)
        {
            out.append(s.substring(i, amp));
            int semi = s.indexOf(';', amp);
            // Only names whose ';' falls within 8 characters of the '&' are considered; "&amp;"
            // has its ';' 4 characters on.
            String name = semi == -1 || semi - amp > 8 ? "" : s.substring(amp + 1, semi);
            int c = -1;
            if (name.startsWith("#x") || name.startsWith("#X"))
            {
                try
                {
                    // A malformed hex number leaves c at -1, so the text stays as written.
                    c = Integer.parseInt(name.substring(2), 16);
                }
                catch (Exception e)
                {
                }
            }
            else if (name.startsWith("#"))
            {
                c = StringUtil.toInt(name.substring(1));
            }
            else
            {
                String[] names = {"amp", "lt", "gt", "quot", "apos", "nbsp"};
                String chars = "&<>\"'\u00a0";
                for (int k = 0; k < names.length; k++)
                {
                    if (names[k].equals(name))
                    {
                        c = chars.charAt(k);
                    }
                }
            }
            // Anything unrecognised, including &#0;, keeps its '&' literally, and the search
            // resumes just after it; "a & b" comes out unchanged.
            if (c > 0)
            {
                out.append((char) c);
                i = semi + 1;
            }
            else
            {
                out.append('&');
                i = amp + 1;
            }
            amp = s.indexOf('&', i);
        }
        // Appends the text after the last entity.
        out.append(s.substring(i));
        return out.toString();
    }
}
