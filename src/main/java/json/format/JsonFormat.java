/*
 * Chooses how JSON text is laid out by supplying a JsonWriter: COMPACT uses the plain writer and
 * TWO_SPACE_INDENT an indented one.
 */
package json.format;

import java.io.Writer;

public abstract class JsonFormat
{
    public static JsonFormat COMPACT = new JsonFormat()
    {
        @Override
        JsonWriter createWriter(Writer out)
        {
            return new JsonWriter(out);
        }
    };

    public static JsonFormat TWO_SPACE_INDENT = IndentedJsonFormat.ofSpaces(2);

    abstract JsonWriter createWriter(Writer out);
}
