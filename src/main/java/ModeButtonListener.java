/*
 * Forwards each action event it receives, unchanged, to the applet's toggleMode method.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ModeButtonListener implements ActionListener
{
	private final LSDApplet_1 applet;
	ModeButtonListener(LSDApplet_1 applet)
	{
		this.applet = applet;
	}
	
	public void actionPerformed(ActionEvent event)
	{
		applet.toggleMode(event);
	}
}
