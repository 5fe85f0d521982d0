/*
 * Produces indented JSON by handing out an IndentedWriter that overrides JsonWriter's punctuation
 * hooks. Opening brackets raise the nesting level and closing ones lower it. Each newline is
 * followed by the indent array repeated once per level.
 */
package json.format;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

public class IndentedJsonFormat extends JsonFormat
{
    private final char[] indentChars;

    protected IndentedJsonFormat(char[] indentChars)
    {
        this.indentChars = indentChars;
    }

    /**
     * Zero spaces gives an empty array, which still writes newlines but without indentation. Only
     * a null array, possible through the protected constructor, turns newlines off.
     */
    public static IndentedJsonFormat ofSpaces(int nSpaces)
    {
        if (nSpaces < 0)
            throw new IllegalArgumentException("number is negative");
        char[] chars = new char[nSpaces];
        Arrays.fill(chars, ' ');
        return new IndentedJsonFormat(chars);
    }

    @Override
    protected JsonWriter createWriter(Writer out)
    {
        return new IndentedWriter(out, indentChars);
    }

    private static class IndentedWriter
            extends JsonWriter
    {
        private final char[] indentChars;
        private int indentLevel;

        private IndentedWriter(Writer out, char[] indentChars)
        {
            super(out);
            this.indentChars = indentChars;
        }

        /**
         * Returns false when there is no indent array, so the separators can fall back to a single
         * space.
         */
        private boolean writeNewlineAndIndent() throws IOException
        {
            if (indentChars == null)
                return false;
            writer.write('\n');
            for (int i = 0; i < indentLevel; ++i)
                writer.write(indentChars);
            return true;
        }

        @Override
        protected void writeArrayClose() throws IOException
        {
            // The level is lowered before the newline so the closing bracket lines up with its
            // opening one. Example with two spaces: {"a":1} becomes "{", a newline, two spaces and
            // "a": 1, then a newline and "}".
            --indentLevel;
            writeNewlineAndIndent();
            writer.write(']');
        }

        @Override
        protected void writeArrayOpen() throws IOException
        {
            indentLevel++;
            writer.write('[');
            writeNewlineAndIndent();
        }

        @Override
        protected void writeArraySeparator() throws IOException
        {
            // Commas end a line, and the space is used only in the mode without newlines.
            writer.write(',');
            if (!writeNewlineAndIndent())
                writer.write(' ');
        }

        @Override
        protected void writeMemberSeparator() throws IOException
        {
            // Members always get ": " whatever the indent setting.
            writer.write(':');
            writer.write(' ');
        }

        @Override
        protected void writeObjectClose() throws IOException
        {
            --indentLevel;
            writeNewlineAndIndent();
            writer.write('}');
        }

        @Override
        protected void writeObjectOpen() throws IOException
        {
            indentLevel++;
            writer.write('{');
            writeNewlineAndIndent();
        }

        @Override
        protected void writeObjectSeparator() throws IOException
        {
            writer.write(',');
            if (!writeNewlineAndIndent())
                writer.write(' ');
        }
    }
}
