/*
 * Shows an undecorated splash frame holding an image, a progress bar and, when a console exists, a
 * status label, centred on a monitor named in the external properties. initAndShow builds the
 * single static instance, stores a random token under a user preferences node, and starts a daemon
 * thread that polls that key until the token changes and then calls tearDown. Progress arrives
 * through progressUpdated from ProgressManager and is applied on the event thread. tearDown clears
 * the static reference, then hides the frame and counts down the latch on the event thread;
 * awaitTearDown and isAwaitingTearDown read that latch.
 */
package com.obnedor.client.launcher;

import com.obnedor.client.launcher.client.ClientResources;
import com.obnedor.client.launcher.client.EclipseDisplayController;
import com.obnedor.client.launcher.laf.LauncherProgressBar;
import com.obnedor.client.launcher.ui.Console;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class SplashPage extends JFrame implements ProgressListener {
	private static final long serialVersionUID = 1L;

	public static final String ICON_FILE = "eclipseLogo.gif";
	
	/**
	 * Preferences key watched by the close listener; any change to the stored value, including its
	 * removal, ends the splash.
	 */
	public static final String REGISTRY_TRIPWIRE = "SplashHook";
	/**
	 * Token written under REGISTRY_TRIPWIRE; the watcher thread compares the stored value against
	 * it.
	 */
	private static String splashHookValue = null;
	
	/**
	 * A count of zero means an instance never started through initAndShow reads as already torn
	 * down; setRegistryStartupFlag replaces it with a count of one.
	 */
	private CountDownLatch shutdownLatch = new CountDownLatch(0);
	
	/**
	 * The shown instance: null before initAndShow and again once tearDown has run.
	 */
	private static SplashPage splashy = null;
	private LauncherProgressBar progressBar;
	private JLabel statusLabel;
	
	public SplashPage() {
		super();

		setLayout(new GridBagLayout());
		setTitle("Solar Launcher");
		
		JLabel splash = new JLabel(new SplashIcon());
		splash.setBackground(SplashIcon.EPICOR_LIGHT_GREY);
		splash.setOpaque(true);
		
		GridBagConstraints gbc = new GridBagConstraints();
		
		
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(0,0,0,0);
		add(splash, gbc);
		
		gbc.gridy++;
		// Add another row to reserve some space
		gbc.gridy++;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.anchor = GridBagConstraints.WEST;
		
		progressBar = new LauncherProgressBar();
		progressBar.setBorder(null);
		progressBar.setBackground(SplashIcon.EPICOR_TEAL);
		progressBar.setForeground(SplashIcon.EPICOR_AQUA);
		progressBar.setOpaque(true);
		
		add(progressBar, gbc);
		
		gbc.gridy++;
		statusLabel = new JLabel("Initializing...");
		statusLabel.setBackground(SplashIcon.EPICOR_LIGHT_GREY);
		// Without a console the label is never added, though progressUpdated still sets its text.
		if(Console.getInstance() != null) {
			add(statusLabel, gbc);
		}
		
		// Swing allows setUndecorated only while the frame is not displayable, so this must run
		// before the pack in initAndShow.
		setUndecorated(true);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		loadApplicationIcon();
	}
	
	private void loadApplicationIcon() {
		this.setIconImage(getApplicationIcon());
	}
	
	public static Image getApplicationIcon() {
		// A missing resource gives a null stream, which ImageIO.read rejects with
		// IllegalArgumentException.
		try (InputStream imageStream = SplashPage.class.getResourceAsStream(ICON_FILE)) {
			return ImageIO.read(imageStream);
		} catch(IOException | IllegalArgumentException e) {
			Logger.warn("Failure loading app icon", null);
			// Fallback icon: a transparent 64x64 image with a red ring spanning 7 to 57 on both
			// axes, crossed by a diagonal from corner to corner of that ring.
			BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = (Graphics2D) img.getGraphics();
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setBackground(new Color(255, 255, 255, 0));
			g2d.setColor(Color.RED);
			
			float width = 4.0f;
			g2d.setStroke(new BasicStroke(width));
			
			g2d.drawOval(7, 7, 50, 50);
			g2d.drawLine(7, 57, 57, 7);
			
			return img;
		}
	}
	
	public static void initAndShow() {
			// The monitor is resolved on the calling thread, before the frame is built.
			final EclipseDisplayController.ScreenDescription monitor = getMonitor();
			splashy = new SplashPage();
			
			// The watcher thread and the latch are set up before progress listening begins, so an
			// early change to the key can already close the frame.
			splashy.setRegistryStartupFlag();
			ProgressManager.registerListener(splashy);
	
			Runnable doRun = new Runnable() {
				public void run() {
					
					Rectangle2D displayBounds = monitor.getLogicalBounds();
					
					splashy.pack();
					Dimension splashSize = splashy.getSize();
					System.out.println("Splashy-size = " + splashSize);
					
					// Center on monitor
					double centerX = displayBounds.getCenterX();
					double centerY = displayBounds.getCenterY();
					
					// For example, a display centred at (960, 540) and a 400x300 splash give a
					// top-left corner of (760, 390).
					double startingX = centerX - (splashSize.getWidth() / 2.0);
					double startingY = centerY - (splashSize.getHeight() / 2.0);
					
					splashy.setLocation((int) startingX, (int) startingY);
					splashy.setLocationByPlatform(false);
					
					splashy.setVisible(true);
					
				}
			};
			SwingUtilities.invokeLater(doRun);
			
	}
	
	private void setRegistryStartupFlag() {
		// With the count at one, isAwaitingTearDown reports true until tearDown's event-thread
		// task counts it down.
		this.shutdownLatch = new CountDownLatch(1);
		final Preferences prefs = Preferences.userRoot().node("Epicor");
		final Preferences childPrefs = prefs.node("SolarEclipse");
		
		splashHookValue = UUID.randomUUID().toString();
		childPrefs.put(REGISTRY_TRIPWIRE, splashHookValue);
		
		Runnable doRun = new Runnable() {
			public void run() {
				// The empty default means a deleted key also differs from the token and ends the
				// loop; it is polled every 250 ms.
				while(splashHookValue.equals(childPrefs.get(REGISTRY_TRIPWIRE, ""))) {
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
					}
				}
				
				tearDown();
			}
		};
		
		Thread thread = new Thread(doRun, "Splash Close Listener");
		// As a daemon, this thread does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}
	
	/**
	 * May be called from any thread; both Swing updates are posted to the event thread together.
	 */
	public void progressUpdated(final String progressText, final int progressAmount) {
		Runnable doRun = new Runnable() {
			public void run() {
				statusLabel.setText(progressText);
				progressBar.setValue(progressAmount);
			}
		};
		SwingUtilities.invokeLater(doRun);
	}
	
	private static EclipseDisplayController.ScreenDescription getMonitor() {
		String monitorId = getMonitorId("com.obnedor.fx.EclipseMainWindowFX");
		return EclipseDisplayController.getScreenDescriptionFor(monitorId);
	}

	private static String getMonitorId(String contentClass) {
		Properties properties = ClientResources.getInstance().getExternalProps();
		// Looks up the key formed from the class name plus "_monitor", returning an empty string
		// when it is absent.
		return properties.getProperty(contentClass + "_monitor", "");
	}
	
	// Hide the splash frame and release anyone waiting for its tear-down.
	public static void tearDown() {
		// Clearing splashy before posting the task makes later calls, whether from the watcher or
		// elsewhere, do nothing.
		if(splashy != null) {
			final SplashPage tearMeDown = splashy;
			splashy = null;
			Runnable doRun = new Runnable() {
				public void run() {
					Logger.debug("Tearing down splash page.", null);
					tearMeDown.setVisible(false);
					tearMeDown.shutdownLatch.countDown();
				}
			};
			SwingUtilities.invokeLater(doRun);
		}
	}
	
	/**
	 * Returns as soon as the latch reaches zero or the process exits, and at once if no splash is
	 * shown. The 100 ms timed waits let the loop notice the process exiting.
	 */
	public static void awaitTearDown(Process p) {
		SplashPage instance = splashy;
		
		if(instance != null) {
			while(p.isAlive()) {
				try {
					instance.shutdownLatch.await(100, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
				}
				if(instance.shutdownLatch.getCount() == 0) {
					return;
				}
			}
		}
	}
	
	/**
	 * True only while a splash exists and its latch has not yet been counted down.
	 */
	public static boolean isAwaitingTearDown() {
		SplashPage instance = splashy;
		
		if(instance == null) {
			return false;
		} else {
			return instance.shutdownLatch.getCount() > 0;
		}
	}
	
	public static Component getInstance() {
		return splashy;
	}
	
}
