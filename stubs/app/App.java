package app;

import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Stand-in for the application that APLauncher keeps up to date and starts.
 * Prints its arguments and shows them in a small window; closing it exits.
 */
public class App {

	public static void main(String[] args) {
		String text = String.join(" ", args);
		System.out.println("app.App started with: " + text);
		JFrame frame = new JFrame("app.App");
		frame.getContentPane().add(new JLabel("Arguments: " + text));
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(300, 100);
		frame.setVisible(true);
	}

}
