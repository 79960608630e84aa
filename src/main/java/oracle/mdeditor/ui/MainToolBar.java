/*
 * Builds a non-floating toolbar that holds a single help button and makes this toolbar's help
 * provider the default. The button starts disabled, and each later updateUIStatus call turns it
 * back on.
 */
package oracle.mdeditor.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JToolBar;

import oracle.bali.ewt.help.HelpUtils;
import oracle.mdeditor.help.MapEditorHelp;
import oracle.mdeditor.resources.icons.Icons;
import oracle.mdeditor.ui.resources.MessagesBundle;

public class MainToolBar extends JToolBar implements SDEUIComponent
{
	protected MainAppPanel mainApp = null;

	protected MapEditorHelp help = new MapEditorHelp(); 
	protected JButton helpButton = new JButton(Icons.getIcon("help_17.png"));

	/**
	 * updateUIStatus first disables every button listed here, so a button added to this array
	 * stays off unless it is enabled again after that loop.
	 */
	protected JButton[] myButtons = {
		helpButton
	};

	public MainToolBar(MainAppPanel mainApp)
	{
		this.mainApp = mainApp;
		setRollover(true);
		setFloatable(false);
		HelpUtils.setDefaultHelpProvider(help.getHelpProvider());
		
		// The button stays disabled until updateUIStatus runs. MainAppPanel.addUIComponent
		// triggers that call right after it adds a component.
		for (JButton btn : myButtons) btn.setEnabled(false);

		helpButton.setToolTipText(MessagesBundle.getMessage("Tooltip_help"));
		helpButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				help.showContent();
				help.showTopic("introduction");
			}
		});

		add(helpButton);
	}
	
	public Component getComponent()
	{
		return this;
	}

	public void updateUIStatus()
	{
		for (JButton btn : myButtons) btn.setEnabled(false);
		helpButton.setEnabled(true);
	}

}
