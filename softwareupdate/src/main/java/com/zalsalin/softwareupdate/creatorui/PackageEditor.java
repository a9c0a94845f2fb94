/*
 * Builds a small Swing form of three text fields for the package name, version and description
 * held in a ModuleEditorModel. Each field writes its text to the model when it loses focus, and
 * the three package callbacks copy the model's values back into the fields. It follows the same
 * pattern as ModuleEditor: it registers with the model, then calls every ModuleEditorListener
 * method once by reflection to load the starting values. All other callbacks are left empty.
 */
package com.zalsalin.softwareupdate.creatorui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class PackageEditor extends Box implements ModuleEditorListener {
	ModuleEditorModel myModel;
	private JTextField packageNameText;
	private JTextField packageVersionText;
	private JTextField packageDescriptionText;

	
	private static final long serialVersionUID = -5494296128998044481L;
	public PackageEditor(ModuleEditorModel aModel) {
		super(BoxLayout.PAGE_AXIS);
		myModel = aModel;

		
		// Registered before the fields are built; the starting values come from the reflective
		// loop at the end instead.
		myModel.addListener(this);

		Border aBorder = BorderFactory.createCompoundBorder(
			BorderFactory.createCompoundBorder(
        BorderFactory.createEmptyBorder(5,5,5,5),
			BorderFactory.createTitledBorder("Package Properties")),
			BorderFactory.createEmptyBorder(5, 5, 5, 5));
		setBorder(aBorder);

		Box packageNameBox = new Box(BoxLayout.LINE_AXIS);
		JLabel packageNameLabel = new JLabel("Package Name: ");
		packageNameText = new JTextField();
		packageNameText.setColumns(32);
		
		packageNameText.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {}
			public void focusLost(FocusEvent e) {
				// Committed only on focus loss, and the text goes to the model unchecked, empty
				// string included; the two fields below behave the same way.
				myModel.setPackageName(packageNameText.getText());
			}
		});
		
		packageNameBox.add(packageNameLabel);
		packageNameBox.add(Box.createHorizontalStrut(53));
		packageNameBox.add(packageNameText);


		Box packageVersionBox = new Box(BoxLayout.LINE_AXIS);
		JLabel packageVersionLabel = new JLabel("Package Version: ");
		packageVersionText = new JTextField();
		packageVersionText.setColumns(32);
		
		packageVersionText.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {}
			public void focusLost(FocusEvent e) {
				myModel.setPackageVersion(packageVersionText.getText());
				
			}
		});
		
		
		packageVersionBox.add(packageVersionLabel);
		packageVersionBox.add(Box.createHorizontalStrut(41));
		packageVersionBox.add(packageVersionText);

		
		Box packageDescriptionBox = new Box(BoxLayout.LINE_AXIS);
		JLabel packageDescriptionLabel = new JLabel("Package Description: ");
		packageDescriptionText = new JTextField();
		packageDescriptionText.setColumns(32);

		packageDescriptionText.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {}
			public void focusLost(FocusEvent e) {
				myModel.setPackageDescription(packageDescriptionText.getText());
				
			}
		});
		

		packageDescriptionBox.add(packageDescriptionLabel);
		packageDescriptionBox.add(Box.createHorizontalStrut(16));
		packageDescriptionBox.add(packageDescriptionText);


		add(packageNameBox);
		add(Box.createVerticalStrut(5));		
		add(packageVersionBox);				
		add(Box.createVerticalStrut(5));		
		add(packageDescriptionBox);
		add(Box.createVerticalStrut(5));		

		// invoke every listener callback once so all fields reflect the model's initial state
		try {
			// Runs every declared interface method in an order the platform does not fix; only the
			// three package callbacks touch fields here, so the order has no effect.
			Method[] methlist = Class.forName("com.zalsalin.softwareupdate.creatorui.ModuleEditorListener").getDeclaredMethods();
			for (int i=0;i<methlist.length;i++) {
				Method m = methlist[i];
				// An exception from any callback ends the loop, and the callbacks after it in the
				// array are skipped.
				m.invoke(this, (Object[])null);
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}

	}

	/**
	 * Every callback but the three package ones is empty, as this form has no widgets for that
	 * data.
	 */
	public void fireModulesChanged() {
	}

	public void firePackageVersionChanged() {
		// No null branch, unlike ModuleEditor: JTextComponent.setText treats null as clearing the
		// field, and the field stays enabled.
		packageVersionText.setText(myModel.getPackageVersion());
	}

	public void firePackageNameChanged() {
		packageNameText.setText(myModel.getPackageName());
	}

	public void firePackageDescriptionChanged() {
		packageDescriptionText.setText(myModel.getPackageDescription());
	}

	public void fireConfigurationsChanged() {
	}

	public void fireConfigurationSelectionChanged() {
	}

	public void fireActionsChanged() {
	}

	public void fireActionSelectionChanged() {
	}

	public void fireActionTypeChanged() {
	}

	public void fireActionModuleChanged() {
	}

	public void fireActionArgumentChanged() {
	}

	public void fireModuleProductNameChanged() {
	}

	public void fireModuleSelectionChanged() {
	}

	public void fireModuleFileVersionChanged() {
	}

	public void fireModuleCompressionTypeChanged() {
	}

	public void fireModuleDestinationProcessorChanged() {
	}

	public void fireModuleEncryptionTypeSelectionChanged() {
	}

	public void fireModuleFileTypeChanged() {
	}

	public void fireModuleFileSelectorTextChanged() {
	}

	@Override
	public void fireModuleStartAddressChanged() {
	}

	@Override
	public void fireModulePartitionSizeChanged() {
	}

	@Override
	public void fireModuleHeaderVersionChanged() {
	}
}
