/*
 * A window that captures System.out and System.err in a scrolling, read-only text area through a
 * ConsoleStream that is given MAX_LINES. The constructor builds the UI first, because createUi
 * creates the stream that the PrintStream wraps. It then redirects both standard streams and
 * records itself as the static instance. Clicking close only minimizes the window. exitOnClose
 * sets a flag so that later closes exit the JVM, then waits on deathLock until the window stops
 * showing and exits.
 */
package com.obnedor.client.launcher.ui;

import com.obnedor.client.launcher.Logger;
import com.obnedor.client.launcher.SplashPage;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class Console extends JFrame 
{
	private static final long serialVersionUID = 1L;
	
	private static final int MAX_LINES = 10000;

	private transient ConsoleStream stream;
	private static Console instance;
	
	private static volatile boolean dieOnClose = false;
	
	private static Object deathLock = new Object();

	public Console()
	{
		super("Solar Support Console");
		
		createUi(); // creates this.stream

		PrintStream con = new PrintStream(this.stream);
		// Printed before the redirect, so this notice goes to the original standard output.
		System.out.println("Std-out/std-err are being redirected to the pop-up console window."); 
		System.setOut( con );
		System.setErr( con );

		this.pack();
		
		// Set last, so getInstance returns null until a Console is built; building another one
		// replaces it.
		Console.instance = this;
	}

	private void setApplicationIcon() 
	{
		// ICON -- use Java APIs
		final String image_location = "eclipseLogo.gif";
		// If the resource is missing, the stream is null and ImageIO.read throws
		// IllegalArgumentException, which is caught and only logged.
		try (InputStream imageStream = SplashPage.class.getResourceAsStream(image_location))
		{
			BufferedImage image = ImageIO.read( imageStream );
			this.setIconImage(image);
		}
		catch (IOException|IllegalArgumentException err)
		{
			Logger.warn("Error reading app icon" , err);
		} 
	}

	private void createUi() 
	{
		JTextArea textArea = new JTextArea( 25, 80 );
		textArea.setEditable(false);
		this.stream = new ConsoleStream(textArea, MAX_LINES);

		JScrollPane scrollPane = new JScrollPane( textArea );
		this.add(scrollPane, BorderLayout.CENTER);

		// if the user clicks the close button, then minimize the window and keep launcher alive
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		setApplicationIcon();
		
		
		// minimize the window when X is clicked
		this.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e) 
			{
				setExtendedState(JFrame.ICONIFIED);
				
				// exit for JVM shutdown
				if (Console.dieOnClose) {
					System.exit(0);
				}
				
				// else, wake threads waiting in 'exitOnClose'.
				synchronized (Console.deathLock) {
					// Wakes waiters in exitOnClose so they re-check whether the window is still
					// showing.
					Console.deathLock.notifyAll();
				}
			}
		});
	}

	public OutputStream getConsoleStream() 
	{
		return this.stream;
	}



	public static Console getInstance()
	{
		return instance;
	}

	
	public static void exitOnClose()
	{
		// Set before waiting, so any close from now on exits directly inside windowClosing.
		Console.dieOnClose = true;

		if (Console.instance!=null)
		{
			// The loop re-checks after every wake-up, so spurious wake-ups and ignored interrupts
			// just lead to another wait.
			while (Console.instance.isShowing())
			{
				synchronized (Console.deathLock)
				{
					try {
						Console.deathLock.wait();
					}
					catch (InterruptedException e) { }
				}
			}
		}

		System.exit(0);
	}
	

}
