/*
 * Each write becomes one task on the Swing event thread, so the text area is touched only on that
 * thread and chunks appear in the order they were written, from whatever thread wrote them.
 */
package com.obnedor.client.launcher.ui;

import java.io.OutputStream;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

/**
 * Stream behind the console window: what is written is appended to the text area on the Swing
 * thread, and only the last maxLines lines are kept.
 */
public class ConsoleStream extends OutputStream
{
	private final JTextArea textArea;
	private final int maxLines;

	public ConsoleStream(JTextArea textArea, int maxLines)
	{
		this.textArea = textArea;
		this.maxLines = maxLines;
	}

	@Override
	public void write(int b)
	{
		// A single byte goes through the same path as a one-byte chunk.
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len)
	{
		// Decoded here with the platform charset, before the task is queued, so the caller may
		// reuse its array once write returns.
		final String text = new String(b, off, len);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				textArea.append(text);
				// With maxLines 3 and 5 lines after the append, excess is 2, and the text up to
				// the end of line index 1 is removed, which leaves the last 3 lines.
				int excess = textArea.getLineCount() - maxLines;
				if (excess > 0) {
					try {
						// Drop the oldest lines.
						textArea.replaceRange("", 0, textArea.getLineEndOffset(excess - 1));
					} catch (BadLocationException e) {
						// The lines were counted on this thread, so they exist.
					}
				}
			}
		});
	}
}
