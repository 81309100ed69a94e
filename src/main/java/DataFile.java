/*
 * Reads a whole resource, decodes it as UTF-8 and splits it into sections of rows of string
 * fields, which getStrings returns by section and row index. Lines end at '\n', and a trailing
 * '\r' is dropped, so both line endings read the same.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * A table read from a UTF-8 resource: each line is a row whose fields are separated by '|', and an
 * empty line ends a section.
 */
public final class DataFile
{
    private final Vector sections = new Vector();

    public DataFile(String name) throws Exception
    {
        InputStream in = getClass().getResourceAsStream(name);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int n;
        // The loop ends when read returns -1 at the end of the stream, or 0.
        while ((n = in.read(chunk)) > 0)
            buffer.write(chunk, 0, n);
        in.close();

        String text = new String(buffer.toByteArray(), "UTF-8");
        Vector rows = new Vector();
        // Section 0 exists before any line is read, so a file that starts with an empty line
        // leaves section 0 empty.
        sections.addElement(rows);
        int start = 0;
        while (start < text.length())
        {
            int end = text.indexOf('\n', start);
            if (end < 0) end = text.length();
            String line = text.substring(start, end);
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            start = end + 1;

            // Every empty line opens a new section, so two empty lines in a row leave an empty
            // section; a final '\n' adds nothing because the loop then stops.
            if (line.length() == 0)
            {
                rows = new Vector();
                sections.addElement(rows);
                continue;
            }

            Vector fields = new Vector();
            int from = 0;
            int bar;
            while ((bar = line.indexOf('|', from)) >= 0)
            {
                fields.addElement(line.substring(from, bar));
                from = bar + 1;
            }
            // The text after the last bar is always a field: "a||b" gives "a", "" and "b", and
            // "x|" gives "x" and "".
            fields.addElement(line.substring(from));
            String[] row = new String[fields.size()];
            fields.copyInto(row);
            rows.addElement(row);
        }
    }

    public String[] getStrings(int section, int row)
    {
        // Throws if either index is out of range.
        return (String[]) ((Vector) sections.elementAt(section)).elementAt(row);
    }
}
