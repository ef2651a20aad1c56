/*
 * Passes each action event it receives straight to the applet's reloadPage method, which does all
 * handling.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ReloadButtonListener implements ActionListener
{
	private final LSDApplet_1 applet;
	ReloadButtonListener(LSDApplet_1 applet)
	{
		this.applet = applet;
	}
	
	public void actionPerformed(ActionEvent event)
	{
		applet.reloadPage(event);
	}
}
