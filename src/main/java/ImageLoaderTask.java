/*
 * Runs on its own thread to load a main image, six animation frames and a blank frame through the
 * owner applet, and waits on a MediaTracker until all of them arrive. It then gives the main image
 * to the colour panel and shows the frames in turn in the owner's icon panel every 140 ms until
 * the owner's closed flag is set. After the loop ends it shows the blank frame. It also tries to
 * load a sound clip named by an owner parameter and plays it while the owner's beepCountdown runs
 * down. Test mode returns early at several points.
 */
import java.applet.Applet;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.URL;

class ImageLoaderTask implements Runnable
{	
	private final String imageUrl;	
	private final Applet applet;
	private final LSDApplet_1 owner;
	/**
	 * Built once at class load; entries 0, 1 and 4 are joined to the code base directory, entry 2
	 * is the frame-name prefix and entry 3 is the parameter name holding the sound URL.
	 */
	private static String[] suffixes = 
	{
		xorToString(toXorChars("/\031Y\034+h\035_\024")),
		xorToString(toXorChars("$\026W\034sh\035_\024")),
		xorToString(toXorChars("/\031Y\034")),
		xorToString(toXorChars("5\025C\034|")),
		xorToString(toXorChars("h\035_\024"))
	};

	ImageLoaderTask(LSDApplet_1 owner, Applet applet, String imageUrl)
	{
		this.owner = owner;
		this.applet = applet;
		this.imageUrl = imageUrl;
	}
	
	public void run()
	{
			boolean testMode = LSDApplet_1.testMode;

			try
			{
				Image image = null;
				// Slots 0 to 2 hold loaded frames, 3 and 4 reuse frames 1 and 0, and slot 5 is
				// loaded separately; the display loop walks all six in order.
				Image[] icons = new Image[6];
				Image blankIcon = null;
	   		 	MediaTracker tracker = new MediaTracker(applet);
				// Each added image takes the next tracker id, so waitForAll covers every one of
				// them.
				int index = 0;
				// Cleared by any exception while loading, in which case no animation runs.
				boolean ready = true;

				try
				{
					if(imageUrl != null)
					{
						image = owner.getImage(new  URL(imageUrl));
						tracker.addImage(image, index++);
					}
	
					String imageDir = owner.getCodeBase().toString();
					// Adds a separator so appended names form a path, e.g. a base ending in
					// "/applet" becomes "/applet/".
					if(!imageDir.endsWith("/"))
						imageDir += "/";
	
					String iconPrefix = imageDir + suffixes[2];
	
					loadIcons:
					{
						for(int i = 0; i < 3; ++i)
						{
							// Frame URL is prefix + index + suffix, so indexes 0, 1 and 2 name
							// three different files.
							URL iconUrl = new URL(iconPrefix + i + suffixes[4]);
							icons[i] = owner.getImage(iconUrl);
							tracker.addImage(icons[i], index++);

							// In test mode the labelled break leaves the whole block after the
							// first frame, so slots 1 to 5 stay null.
							if (testMode) break loadIcons;
							if (!testMode) continue;
						}
						
						// frames 3 and 4 replay frames 1 and 0 so the animation swings back
						icons[3] = icons[1];
						icons[4] = icons[0];
					
						URL iconUrl = new URL(imageDir + suffixes[0]);
						icons[5] = owner.getImage(iconUrl);
						tracker.addImage(icons[5], index++);
					}

					URL iconUrl = new URL(imageDir + suffixes[1]);
					blankIcon = owner.getImage(iconUrl);
					tracker.addImage(blankIcon, index++);
						
					try
					{
						// A missing parameter or a bad URL throws here, and the catch leaves
						// beepClip null so the loop never plays a sound.
						URL audioUrl = new URL(owner.getParameter(suffixes[3]));
						owner.beepClip = owner.getAudioClip(audioUrl);
					}
					catch(Exception ex)
					{
						owner.beepClip = null;
					}

					// Waits up to 500 ms at first; while images are still pending, each further
					// pass waits again and then sleeps another 500 ms.
					boolean loaded = tracker.waitForAll(500);
					while(!loaded)
					{
						loaded = tracker.waitForAll(500);
						Thread.sleep(500);
						if (testMode) return;
					}
				}
				catch(Exception ex)
				{
					ready = false;
					ex.printStackTrace();
				}

				if(ready)
				{

					owner.buttonPanel.validate();

					if(image != null)
					{
						LSDApplet_1.getColorPanel(owner).setImage(image);
						LSDApplet_1.getColorPanel(owner).repaint();
					}

					// Wraps from 5 back to 0, so one full cycle of six frames takes 6 × 140 = 840
					// ms.
					int count = 0;

					while(!owner.closed)
					{
						owner.iconPanel.setImage(icons[count]);
						owner.iconPanel.repaint();

						if(++count > (icons.length - 1))
							count = 0;

						if (testMode) return;

						// Counts down once per 140 ms frame and plays on multiples of 5, e.g.
						// starting at 10 it plays at 10 and at 5, then stops at 0.
						if(owner.beepCountdown > 0)
						{
							if((owner.beepCountdown % 5) == 0 && owner.beepClip != null)
								owner.beepClip.play();

							owner.beepCountdown--;
						}

						try
						{
							Thread.sleep(140);
						}
						catch(InterruptedException ex)
						{
							// An interrupt does not end the animation outside test mode; only the
							// owner's closed flag does.
							if (testMode) break;
							continue;
						}
					}

		   		 	owner.iconPanel.setImage(blankIcon);
					owner.iconPanel.repaint();
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
	}

	/**
	 * Returns the string's characters and changes the first one only when the string has a single
	 * character.
	 */
	private static char[] toXorChars(String string)
	{
		char brackets[] = string.toCharArray();

		if(brackets.length < 2)
			brackets[0] ^= 24;

		return brackets;
	}

	/**
	 * XORs each character in place with a key chosen by its position mod 5, then returns the
	 * result as an interned String.
	 */
	private static String xorToString(char[] brackets)
	{	
		for(int count = 0, total = brackets.length; count < total; count++)
		{
			switch (count % 5)
			{
				case 0: brackets[count] ^= 70; break;
				case 1: brackets[count] ^= 122; break;
				case 2: brackets[count] ^= 54; break;
				case 3: brackets[count] ^= 114; break;
				default: brackets[count] ^= 24;
			}
		}

		return new String(brackets).intern();
	}
}
