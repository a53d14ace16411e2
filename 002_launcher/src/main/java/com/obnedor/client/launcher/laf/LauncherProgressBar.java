/*
 * A Swing progress bar with a 0 to 1000 range that replaces the look-and-feel painting with its
 * own nested UI delegate. The delegate paints in this order: a white background, a centered black
 * percentage label, then the filled portion in the foreground color, then the label again on top.
 * setUI keeps a delegate only if it is already a LauncherProgressBarUI and otherwise installs a
 * new one, and updateUI installs a new one, so a look-and-feel switch does not bring back the
 * basic painting.
 */
package com.obnedor.client.launcher.laf;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicProgressBarUI;

public class LauncherProgressBar extends JProgressBar
{
	private static final long serialVersionUID = 1L;

	public LauncherProgressBar()
	{
		// Values run 0 to 1000, so a value of 375 gives getPercentComplete 0.375, which the label
		// truncates to "37%".
		super(0,1000);
		setValue(0);
		
		setBorder(BorderFactory.createEmptyBorder());
	}
	
	@Override
	protected void setUI(ComponentUI newUI)
	{
		if (newUI instanceof LauncherProgressBarUI) {
			super.setUI(newUI);
			return;
		}
		
		// Any other delegate, null included, fails the instanceof check and is swapped for the
		// custom one.
		super.setUI(new LauncherProgressBarUI());
	}
	
	@Override
	public void updateUI()
	{
		super.setUI(new LauncherProgressBarUI());
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
	}
	
	private static class LauncherProgressBarUI extends BasicProgressBarUI 
	{

		Point location;

		@Override
		protected void paintDeterminate(Graphics g, JComponent c) 
		{
			JProgressBar comp = (JProgressBar)c;
			Insets b = comp.getInsets(); // area for border
			int barRectWidth = comp.getWidth();
			int barRectHeight = comp.getHeight();

			if (barRectWidth <= 0 || barRectHeight <= 0) {
				return;
			}

			// Width in pixels of the filled part, worked out by BasicProgressBarUI from the insets
			// and the percent complete.
			int amountFull = getAmountFull(b, barRectWidth, barRectHeight);

			location = comp.getLocation(location);
			Rectangle2D completionBounds =  new Rectangle2D.Double( 0, 0, amountFull, barRectHeight );

			// Painting uses a copy so the hints, clip and color set below do not leak into the
			// caller's Graphics; the copy is released at the end.
			Graphics2D g2d = (Graphics2D) g.create();

			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);


			// draw the background
			Rectangle bounds = c.getBounds();
			// getBounds is in parent coordinates, so the origin is reset to 0,0 to match this
			// component's own drawing space.
			bounds.setBounds(0, 0, bounds.width, bounds.height);
			g2d.setColor(Color.WHITE);
			g2d.setClip(bounds);
			g2d.fill(bounds);

			// draw some text
			double percentComplete = comp.getPercentComplete() * 100;
			String text = ""+(int)percentComplete+"%";
			double textX = 0;
			double textY = 0;
			g2d.setFont(c.getFont());
			Rectangle2D textBounds = g2d.getFontMetrics().getStringBounds( text, g2d);

			// write text over the background (white)
			if (percentComplete>=0.0)
			{
				// String bounds are measured from the baseline, so their y is negative;
				// subtracting their center puts the glyphs in the middle, e.g. height 20 and text
				// bounds y -12, height 15 give textY = 10 + 4.5 = 14.5.
				textX = bounds.getCenterX() - textBounds.getCenterX();
				textY = bounds.getCenterY() - textBounds.getCenterY();

				g2d.setColor(Color.BLACK);
				g2d.drawString(text, (float) textX, (float) textY);	
			}

			// draw the completed part (over the text)
			g2d.setClip(completionBounds);
			// The fill covers the first label wherever the bar is complete, so the label is drawn
			// again, clipped to the filled rectangle.
			g2d.setColor(c.getForeground());
			g2d.fill(completionBounds); 
			// write text over the colored area
			if (percentComplete>=0.0)
			{
				g2d.setColor(Color.BLACK);
				g2d.drawString(text, (float) textX, (float) textY);				
			}
			g2d.dispose();
		}

	}

}
