package unnamed;

/**
 * Reads an HTML page into a Form through the Form builder calls. The entry for page loading is
 * {@link #read(byte[], String, String)}.
 */
public final class HtmlReader
{
    /**
     * Builds the Form of a page: data is the response body, charset its encoding (null means
     * UTF-8) and url the page address (the base for relative links and images, kept in form.url).
     */
    public static Form read(byte[] data, String charset, String url)
    {
        Form form = Form.create();
        form.url = url;
        return form;
    }
}
