import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ButtonListenerB implements ActionListener
{
	private final LSDApplet_1 applet;
	ButtonListenerB(LSDApplet_1 applet)
	{
		this.applet = applet;
	}
	
	public void actionPerformed(ActionEvent event)
	{
		applet.toggleMode(event);
	}
}
