/*
 * Filters a wrapped stream: the first two bytes pass unchanged. After that, for each entry of the
 * JFIF table in turn, input bytes are discarded until one equals that entry. Once the whole table
 * is matched, every later byte passes through. position counts every byte taken from the wrapped
 * stream, discarded ones included, while positionJFIF counts matched table entries.
 */
package com.garmedor.image.internal;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

final class JpegPatchedInputStream extends FilterInputStream
{
	private static final boolean TRACE = false;

	//Static members

	private static final int JFIF[] = {
		0xFF, 0xE0, 0x00, 0x10, 0x4a, 0x46, 0x49, 0x46,
	};

	//Instance members

	private int position;

	private int positionJFIF;

	//Constructors

	JpegPatchedInputStream(final InputStream in)
	{
		super(in);

		this.position = 0;

		this.positionJFIF = 0;

		final byte[] bytes = new byte[JFIF.length];

		for (int i = 0; i < JFIF.length; ++i)
		{
			bytes[i] = (byte)JFIF[i];
		}

		System.out.println(new String(bytes));
	}

	//Instance functions

	@Override
	public int read() throws IOException
	{
		final InputStream in = this.in;
		final int pos = this.position;
		final int jfifPos = this.positionJFIF;

		if (pos < 2)
		{
			final int result = in.read();

			this.position++;

			return result;
		}

		if (jfifPos < JFIF.length)
		{
			//skip bytes until the next expected JFIF header byte
			while (true)
			{
				final int result = in.read();

				// End of input during the skip returns -1 without advancing positionJFIF, so a
				// later read resumes matching the same entry.
				if (result == -1)
				{
					return result;
				}

				if (result == JFIF[jfifPos])
				{
					this.positionJFIF++;

					this.position++;

					return result;
				}

				this.position++;
			}
		}

		final int result = in.read();

		this.position++;

		return result;
	}

	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException
	{
		final int end = off + len;

		int result = 0;

		int i;

		for (i = off; i < end; i++)
		{
			// Every byte goes through the single-byte read, so bulk reads are filtered the same
			// way.
			final int c = read();

			if (c != -1)
			{
				b[i] = (byte)c;

				result++;
			}
			else
			{
				// -1 is returned only when the very first byte is end of input; otherwise the
				// partial count is returned.
				if (result == 0)
				{
					result = -1;
				}

				break;
			}
		}

		return result;
	}
}
