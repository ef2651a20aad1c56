/*
 * Panel that draws one image centred and clipped to its own size, optionally over a tint colour,
 * and otherwise falls back to normal panel painting. setImage and clearImage switch hasImage,
 * which paint checks before it uses the image. The static guardFlag is read by other classes and
 * can be raised here at construction when HtmlViewer.flipFlag is set.
 */
package app.util;

import app.text.HtmlViewer;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;

public class ImagePanel extends Panel
{
	protected boolean hasImage = false;
	protected Image image = null;
	private Color tint = null;
	static public int guardFlag = 0;

	public ImagePanel()
	{
		super();
		int altFlag = guardFlag;

		getInsets().bottom = 0;
		getInsets().top = 0;

		if (HtmlViewer.flipFlag)
		{
			// Raises guardFlag by one from the value read on entry, once for each panel built
			// while flipFlag is set.
			guardFlag = ++altFlag;
		}
	}

	public void setImage(Image image)
	{
		hasImage = true;
		this.image = image;
	}

	public void clearImage()
	{
		if(image != null)
		{
			image = null;
			hasImage = false;
		}
	}

	public void setTint(Color tint)
	{
		this.tint = tint;
	}

	// Centres the image in the panel and clips it to the panel size
	public void paint(Graphics g)
	{
		int altFlag = guardFlag;

		if(hasImage)
		{
			int imageHeight = image.getHeight(null);
			int imageWidth = image.getWidth(null);

			Dimension size = getSize();

		 	int top = 0;
		  	int left = 0;

			// Centres only when the panel is larger, e.g. panel width 200 and image width 120 give
			// left 40; a wider image starts at 0 and is cut to the panel width.
			if(size.width > imageWidth)
				left = (size.width - imageWidth) / 2;

		  	if(size.height > imageHeight)
				top = (size.height - imageHeight) / 2;

		  	if(imageWidth > size.width)
				imageWidth = size.width;

		  	if(imageHeight > size.height)
				imageHeight = size.height;

			if(tint != null)
			{
				// Transparent pixels show the tint colour; when guardFlag is zero the method
				// returns here, otherwise it draws again without the tint.
				g.drawImage(image, left, top, imageWidth, imageHeight, tint, this);
			
				if (altFlag == 0)
				{
					return;
				}
			}

			g.drawImage(image, left, top, imageWidth, imageHeight, this);
			
			// When guardFlag is zero, the default panel painting is skipped once an image has been
			// drawn.
			if (altFlag == 0)
			{
				return;
			}
		}

		super.paint(g);
	}
}
