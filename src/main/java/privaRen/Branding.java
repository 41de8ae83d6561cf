package privaRen;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.JComponent;

/**
 * Shows the program's branding beside the buttons: the icon.png image, scaled to fit the area.
 */
public class Branding extends JComponent {

	private Image image = Toolkit.getDefaultToolkit().getImage(
			Branding.class.getResource("/icon.png"));

	@Override
	protected void paintComponent(Graphics g) {
		g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
	}
}
