/*
 * Shows a small, non-resizable dialog over a parent frame. Each constructor builds or takes a
 * message panel and a button panel, then hands them to prep, which wires the buttons to this
 * dialog and lays it out, places it and shows it. Pressing any wired button or closing the window
 * disposes the dialog.
 */
package renvoLix;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

// a simple popup message, closed by any of its buttons
public class popUpMessage extends Dialog implements ActionListener {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Created in every constructor before prep, which registers it so the window's close box
	 * disposes the dialog.
	 */
	winClosing closeListener;
	
	popUpMessage(Frame parent, String title, Panel message, Panel buttons) {
		super(parent,title);
		closeListener = new winClosing();

		prep(parent,title,message,buttons);
	}
	
	popUpMessage(Frame parent, String title, String message) {
		super(parent,title);
		closeListener = new winClosing();

		Panel messPanel = new Panel();
		Panel buttons = new Panel();
		messPanel.add(new Label(message));
		buttons.add(new Button("OK"));
		prep(parent,title,messPanel,buttons);
	}
	public popUpMessage(Frame parent, String title, Panel messPanel) {
		super(parent,title);
		closeListener = new winClosing();

		Panel buttons = new Panel();
		buttons.add(new Button("OK"));
		prep(parent, title, messPanel, buttons);
	}
	public popUpMessage(Frame parent, String title, Panel messPanel, boolean modal) {
		super(parent, title);
		closeListener = new winClosing();
		Panel buttons = new Panel();
		buttons.add(new Button("OK"));
		// Modality must be set before prep, because prep calls setVisible(true), which for a modal
		// dialog blocks until the dialog is disposed.
		setModal(modal);
		
		prep(parent, title, messPanel, buttons);
	}
	popUpMessage(Frame parent, String title, String message, Panel buttons) {
		super(parent,title);
		closeListener = new winClosing();

		Panel messPanel = new Panel();
		messPanel.add(new Label(message));
		prep(parent,title,messPanel,buttons);
	}
	
	private void prep(Frame parent, String title, Panel messPanel, Panel buttons){
		this.setResizable(false);

		// this default version implements the ActionListener itself

		Component[] components = buttons.getComponents();
		// Only direct children that are Buttons get the listener; buttons nested inside sub-panels
		// would not close the dialog.
		for (int i = 0; i < components.length; i++) {
			if (components[i] instanceof Button)
				((Button) components[i]).addActionListener(this);
		}

		add(messPanel, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);

		this.addWindowListener(closeListener);
		
		// Offsets from the parent's corner, e.g. parent at (100,50) places the dialog at (140,90).
		Point offset = parent.getLocation();
		offset.x += 40;
		offset.y += 40;
		setLocation(offset);

		// Packing before showing sizes the dialog to its panels' preferred sizes, since it cannot
		// be resized.
		pack();
		validate();
		setVisible(true);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() instanceof Button)
			this.dispose();
	}

	public class winClosing extends WindowAdapter {
		public void windowClosing(WindowEvent e) {
			popUpMessage.this.dispose();
		}
	}
	
}
