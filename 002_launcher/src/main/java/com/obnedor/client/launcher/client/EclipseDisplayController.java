package com.obnedor.client.launcher.client;

import com.obnedor.client.launcher.Logger;

import java.awt.DisplayMode;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Static helpers that convert points between virtual-screen coordinates and coordinates relative
 * to one monitor, using that monitor's logical bounds.
 */
public class EclipseDisplayController
{
	/**
	 * Returns the device whose ID string equals display_id, otherwise the default screen device,
	 * or the first listed device when there is no default. Returns null only if the lookup throws.
	 */
	private static GraphicsDevice findGraphicsDevice(String display_id)
	{
		// record the primary monitor
		GraphicsDevice defaultDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();

		// don't auto-match a GraphicsDevice on a non-specific ID
		if (display_id==null) {
			// The placeholder keeps the equals call below from failing on null. A null ID then
			// falls through to the default device unless some device reports this exact ID string.
			display_id = "unmatchable";
		}
		
		try
		{
			if (display_id != null)
			{
				// GET GRAPHICS DEVICE INFO
				GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
				GraphicsDevice[] graphicsDevices = ge.getScreenDevices(); // all graphics devices within the current graphics environment
				for (GraphicsDevice graphicsDevice : graphicsDevices)
				{
					// Used only when there is no default screen device: the first listed device
					// becomes the fallback.
					if (defaultDevice==null) {
						defaultDevice = graphicsDevice;
					}

					if (display_id.equals(graphicsDevice.getIDstring())) {
						return graphicsDevice;
					}
				}

				return defaultDevice;
			}

			return defaultDevice;
		}
		catch (Exception ex)
		{
			Logger.error("Unable to load Graphics Device. Returning null.", ex);
			return null;
		}

	}

	/**
	 * Gets the ScreenDescription (to be used for coordinate translation) for
	 * the monitor with the 'monitor_id'.
	 *
	 * If one is not found, the ScreenDescription for the primary monitor is returned.
	 */
	public static ScreenDescription getScreenDescriptionFor(String monitor_id)
	{
		// If the lookup returns null, the result is still a ScreenDescription: the fixed 1024x768
		// screen at the origin.
		GraphicsDevice graphicsDevice = EclipseDisplayController.findGraphicsDevice(monitor_id);
		return EclipseDisplayController.getScreenDescriptionFor(graphicsDevice);
	}

	/**
	 * Gets the ScreenDescription (to be used for coordinate translation) for
	 * the given graphics device.
	 */
	public static ScreenDescription getScreenDescriptionFor(GraphicsDevice graphicsDevice)
	{
		return new ScreenDescription(graphicsDevice);
	}

	/**
	 * @deprecated this method should not be called extensively as it performs GraphicsEnvironment logic which is only intended to be run once at launch.
	 * @param p the point in virtual-screen coordinates
	 * @param graphicsDevice the associated screen on which this window resides.
	 */
	@Deprecated
	public static Point2D translateCoordinatesToMonitor ( Point p, GraphicsDevice graphicsDevice )
	{
		return translateCoordinates(p.x, p.y, new ScreenDescription(graphicsDevice), false);
	}

	/**
	 * @deprecated this method should not be called extensively as it performs GraphicsEnvironment logic which is only intended to be run once at launch.
	 */
	@Deprecated
	public static Point2D translateCoordinatesToMonitor (double x, double y, GraphicsDevice graphicsDevice)
	{
		// The int cast truncates toward zero, so -0.7 becomes 0 and 10.9 becomes 10.
		return translateCoordinatesToMonitor((int)x,(int)y, graphicsDevice);
	}

	public static Point2D translateCoordinatesToMonitor (double x, double y, ScreenDescription screen)
	{
		return translateCoordinates((int)x,(int)y, screen, false);
	}

	/**
	 * @deprecated this method should not be called extensively as it performs GraphicsEnvironment logic which is only intended to be run once at launch.
	 */
	@Deprecated
	public static Point2D translateCoordinatesToMonitor (int x, int y, GraphicsDevice graphicsDevice)
	{
		return translateCoordinates(x,y, new ScreenDescription(graphicsDevice), false);
	}

	/**
	 * @deprecated this method should not be called extensively as it performs GraphicsEnvironment logic which is only intended to be run once at launch.
	 */
	@Deprecated
	public static Point2D translateCoordinatesFromMonitor (Point p, GraphicsDevice graphicsDevice )
	{
		return translateCoordinates(p.x, p.y, new ScreenDescription(graphicsDevice), true);
	}

	public static Point2D translateCoordinatesFromMonitor(Point p, String display_id)
	{
		ScreenDescription screenDescription = EclipseDisplayController.getScreenDescriptionFor(display_id);
		return translateCoordinates(p.x, p.y, screenDescription, true);
	}

	public static Point2D translateCoordinatesFromMonitor(Point2D p, ScreenDescription screenDescription)
	{
		return translateCoordinates((int)p.getX(), (int)p.getY(), screenDescription, true);
	}

	/**
	 * @deprecated this method should not be called extensively as it performs GraphicsEnvironment logic which is only intended to be run once at launch.
	 */
	@Deprecated
	public static Point2D translateCoordinatesFromMonitor(double x, double y, GraphicsDevice graphicsDevice)
	{
		return translateCoordinatesFromMonitor((int)x,(int)y, graphicsDevice);
	}


	/**
	 * @deprecated this method should not be called extensively as it performs GraphicsEnvironment logic which is only intended to be run once at launch.
	 */
	@Deprecated
	public static Point2D translateCoordinatesFromMonitor(int x, int y, GraphicsDevice graphicsDevice)
	{
		ScreenDescription screenDescription = new ScreenDescription(graphicsDevice);
		return translateCoordinates(x,  y, screenDescription, true);
	}


	/**
	 * With doAdd true, the screen's logical origin is added (monitor-relative to virtual). With
	 * doAdd false, it is subtracted. Example: for a screen at logical (1920,0), (100,50) with
	 * doAdd becomes (2020,50), and (2020,50) without doAdd becomes (100,50).
	 */
	private static Point2D translateCoordinates(int x, int y, ScreenDescription screenDescription, boolean doAdd)
	{
		Point2D p = new Point2D.Double(x,y);

		if (screenDescription!=null)
		{
			Rectangle2D screenBounds = screenDescription.getLogicalBounds();

			if (doAdd) {
				p.setLocation( p.getX() + screenBounds.getX(), p.getY() + screenBounds.getY());
			}
			else {
				p.setLocation( p.getX() - screenBounds.getX(), p.getY() - screenBounds.getY());
			}
		}
		else {
			// With no description, adding leaves the point unchanged, while subtracting always
			// yields the origin.
			if (!doAdd) { // never should translate from EclipseServer to Java if the user's monitor info is not readible
				// translate a null graphics device to the user's primary monitor
				p = new Point(0,0);
			}
		}
		return p;
	}



	/**
	 * This is an instance of data and functionality to make use of Java's
	 * multiple-monitor support.
	 *
	 * ScreenDescriptions might be used to translate coordinates and sizes between
	 * Swing and Eclipse's client-server.
	 *
	 * This is a representation of the display monitor of the 'client'. Although the
	 * variables or methods in the enclosing classes mininize the need to instantiate this,
	 * it is also independent and thread-safe so that it can be used to streamline
	 * coordinate translations by caching.
	 *
	 */
	public static class ScreenDescription
	{
		public final String screenName;
		public final int physicalHeight;
		public final int physicalWidth;
		public final double logicalHeight;
		public final double logicalWidth;
		public final double logicalX;
		public final double logicalY;

		public final double widthScale; // logicalWidth / physicalWidth

		public final double heightScale; // logicalHeight / physicalHeight

		/**
		 * A null device yields a fixed 1024x768 screen at the origin with both scales 1.
		 */
		public ScreenDescription(GraphicsDevice graphicsDevice)
		{
			if (graphicsDevice==null)
			{
				this.screenName = "void";
				this.physicalWidth = 1024;
				this.physicalHeight = 768;

				this.logicalWidth  = 1024;
				this.logicalHeight = 768;
				this.logicalX = 0.0;
				this.logicalY = 0.0;

				this.widthScale  = 1;
				this.heightScale = 1;
			}
			else
			{
				this.screenName = graphicsDevice.getIDstring();

				// Physical size comes from the current display mode and logical size from the
				// default configuration's bounds. The two differ when the desktop is scaled.
				DisplayMode actualMode = graphicsDevice.getDisplayMode();
				this.physicalWidth = actualMode.getWidth();
				this.physicalHeight = actualMode.getHeight();

				GraphicsConfiguration screenConfig = graphicsDevice.getDefaultConfiguration();
				Rectangle logicalBounds = screenConfig.getBounds();
				this.logicalWidth  = logicalBounds.getWidth();
				this.logicalHeight = logicalBounds.getHeight();
				this.logicalX = logicalBounds.getX();
				this.logicalY = logicalBounds.getY();

				// This is double division, so a zero physical size gives infinity or NaN rather
				// than an exception. Example: logical width 1280 over physical 2560 gives 0.5.
				this.widthScale  = this.logicalWidth  * 1.0 / this.physicalWidth;
				this.heightScale = this.logicalHeight * 1.0 / this.physicalHeight;
			}
		}

		/**
		 * A new rectangle is built on each call, so callers cannot change the description's fields
		 * through it.
		 */
		public Rectangle2D getLogicalBounds() {
			return new Rectangle2D.Double(logicalX, logicalY, logicalWidth, logicalHeight);
		}

		@Override
		public String toString() {
			StringBuilder ret = new StringBuilder();
			ret.append("Screen(\"").append(this.screenName).append("\", ");
			ret.append("Relative position: ").append( this.logicalX ).append("x").append(this.logicalY).append(", ");
			ret.append("logical size: ").append( this.logicalWidth ).append("x").append(this.logicalHeight).append(", ");
			ret.append("physical size: ").append( this.physicalWidth ).append("x").append(this.physicalHeight).append(")");
			return ret.toString();
		}
	}


}
