/*
 * Collects characters in a fixed-size array and passes them to the wrapped writer in blocks;
 * chunks larger than the array go straight through. close does nothing, and flush only empties the
 * array into out without flushing out itself. The caller must therefore call flush to get the last
 * buffered characters out.
 */
package json.format;

import java.io.IOException;
import java.io.Writer;

class BufferedCharWriter extends Writer
{
    private final Writer out;
    private final char[] buffer;
    private int count = 0;

    BufferedCharWriter(Writer out, int size)
    {
        this.out = out;
        this.buffer = new char[size];
    }

    @Override
    public void close()
    {
    }

    @Override
    public void flush() throws IOException
    {
        out.write(buffer,  0, count);
        count = 0;
    }

    @Override
    public void write(int c) throws IOException
    {
        // Flushes only when the array is full, that is when count equals its length.
        if (count > buffer.length - 1)
            flush();
        buffer[count++] = (char) c;
    }

    @Override
    public void write(String s, int off, int len) throws IOException
    {
        // The test is written as count > length - len rather than count + len > length so that a
        // huge len cannot overflow the sum. Example with size 4 and count 3: len 2 flushes and
        // then buffers both chars, leaving count 2, while len 5 flushes and writes the chunk
        // directly.
        if (count > buffer.length - len)
        {
            flush();
            if (len > buffer.length)
            {
                out.write(s, off, len);
                return;
            }
        }
        s.getChars(off, off + len, buffer, count);
        count += len;
    }

    @Override
    public void write(char cbuf[], int off, int len) throws IOException
    {
        if (count > buffer.length - len)
        {
            flush();
            if (len > buffer.length)
            {
                out.write(cbuf, off, len);
                return;
            }
        }
        System.arraycopy(cbuf, off, buffer, count, len);
        count += len;
    }
}
