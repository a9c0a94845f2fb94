/*
 * Builds a Swing form for editing the selected module of a ModuleEditorModel, with a combo box and
 * buttons to choose, add and delete modules. Data moves both ways. Focus-lost and action listeners
 * push each widget's value into the model, and the ModuleEditorListener callbacks pull values back
 * from the model into the widgets. The editor registers itself as a model listener, then at the
 * end of construction runs every callback once by reflection to load the starting state. A null
 * from the model blanks and disables the matching widget, and numeric fields fall back to 0 when
 * their text cannot be parsed.
 */
package com.zalsalin.softwareupdate.creatorui;

import com.zalsalin.softwareupdate.creator.SoftwareModuleStream;
import com.zalsalin.softwareupdate.fields.Module;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class ModuleEditor extends Box implements ModuleEditorListener {
	private static final long serialVersionUID = -7174761985945150468L;

	private JTextField productNameText;
	private JTextField headerVersionText;
	private JTextField fileTypeText;
	private JTextField fileVersionText;
	private JButton addModuleButton;
	private JButton deleteModuleButton;
	private JComboBox moduleComboBox;
	/**
	 * Holds all edited values; the widgets keep only displayed copies, refreshed by the fire
	 * callbacks below.
	 */
	ModuleEditorModel myModel;
	private JTextField fileSelectorText;
	private JButton fileSelectorBrowseButton;
	private JTextField destinationProcessorText;
	private JComboBox encryptionTypeComboBox;
	private JTextField startAddressText;
	private JTextField partitionSizeText;
		
	public ModuleEditor(ModuleEditorModel aModel) {
		super(BoxLayout.PAGE_AXIS);
		myModel = aModel;

		// Registered before any widget exists; the first load of values comes from the reflective
		// loop at the end, not from the model.
		myModel.addListener(this);
		
		// Outer 5-pixel gap, then the titled frame, then 5 pixels of padding inside it around the
		// rows.
		Border aBorder = BorderFactory.createCompoundBorder(
			BorderFactory.createCompoundBorder(
      BorderFactory.createEmptyBorder(5, 5, 5, 5),
			BorderFactory.createTitledBorder("Edit Modules")),
			BorderFactory.createEmptyBorder(5, 5, 5, 5));
		setBorder(aBorder);


		
		

		Box moduleSelectorBox = new Box(BoxLayout.LINE_AXIS);

		ImageIcon addModuleIcon = Utilities.createImageIcon("Plus.png", "Add");		
		ImageIcon deleteModuleIcon = Utilities.createImageIcon("Delete.png", "Delete");		
		
		// module selector

		JLabel moduleComboBoxLabel = new JLabel("Select Module: ");
		
		// Seeded with the names present at construction; later list changes arrive through
		// fireModulesChanged, which rebuilds the items.
		moduleComboBox = new JComboBox(myModel.getModuleNames());
		moduleComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// getSelectedIndex is -1 when nothing is selected, as while the list is empty, and
				// that -1 is passed to the model unchanged.
				myModel.setSelectedModule(moduleComboBox.getSelectedIndex());
			}			
		});
				
		moduleComboBox.setMaximumSize(new Dimension(300,25));
		moduleComboBox.setPreferredSize(new Dimension(300,25));
		
		addModuleButton = new JButton("Add", addModuleIcon);
		addModuleButton.setVerticalTextPosition(SwingConstants.CENTER);
		addModuleButton.setHorizontalTextPosition(SwingConstants.RIGHT);
		addModuleButton.setMargin(new Insets(-1,-1,-1,-1));
		addModuleButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// showInputDialog returns null on Cancel or when the dialog is closed.
				String moduleName = JOptionPane.showInputDialog(ModuleEditor.this, "Please enter the name of the new module", "New Module", JOptionPane.PLAIN_MESSAGE);
				// Only null and the empty string are rejected; a name of spaces, or one already in
				// the list, goes to the model as typed.
				if((moduleName == null) || (moduleName.compareTo("")==0)) return;
				myModel.addModule(new Module(moduleName));
			}
		});
				
		deleteModuleButton = new JButton("Delete",deleteModuleIcon);
		deleteModuleButton.setVerticalTextPosition(SwingConstants.CENTER);
		deleteModuleButton.setHorizontalTextPosition(SwingConstants.RIGHT);
		deleteModuleButton.setMargin(new Insets(-1,-1,-1,-1));
		deleteModuleButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Acts on whatever the model holds as selected; the combo box's own selection is
				// not read here.
				myModel.deleteSelectedModule();
			}
		});
				
		moduleSelectorBox.add(moduleComboBoxLabel);
		moduleSelectorBox.add(Box.createHorizontalStrut(56));
		moduleSelectorBox.add(moduleComboBox);
		moduleSelectorBox.add(Box.createHorizontalGlue());
		moduleSelectorBox.add(addModuleButton);
		moduleSelectorBox.add(deleteModuleButton);
				
		// file selector
		
		final JFileChooser fc = new JFileChooser();
		
		Box fileSelectorBox = new Box(BoxLayout.LINE_AXIS);

		JLabel fileSelectorLabel = new JLabel("File: ");
		
		fileSelectorText = new JTextField();
		fileSelectorText.setColumns(40);
		fileSelectorText.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {}

			public void focusLost(FocusEvent e) {
				// Edits reach the model only when the field loses focus; typing or pressing Enter
				// alone commits nothing.
				myModel.setFileSelectorText(fileSelectorText.getText());
			}
			
		});
		
		fileSelectorBrowseButton = new JButton("Browse...");
		fileSelectorBrowseButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		        // fc is one chooser shared by every Browse click, so it reopens in the directory
		        // last used.
		        int resultval = fc.showOpenDialog(ModuleEditor.this);
		        if (resultval == JFileChooser.APPROVE_OPTION) {
		        	// The text field is not written here; it shows the new path only once
		        	// fireModuleFileSelectorTextChanged runs and reads it back from the model.
		        	myModel.setFileSelectorText(fc.getSelectedFile().getPath());
		        }
		    }
		});
		
		fileSelectorBox.add(fileSelectorLabel);
		fileSelectorBox.add(Box.createHorizontalStrut(120));
		fileSelectorBox.add(fileSelectorText);
		fileSelectorBox.add(fileSelectorBrowseButton);
		
		// fill out the rest of the fields
		
		Box fileTypeBox = new Box(BoxLayout.LINE_AXIS);
		JLabel fileTypeLabel = new JLabel("File Type: ");
		fileTypeText = new JTextField();
		fileTypeText.setColumns(32);	
		fileTypeText.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {}
			public void focusLost(FocusEvent e) {
				// Byte.parseByte takes decimal -128..127. Empty text or a value like 200 stores 0, as
				// the hex fields below do on a failure.
				try {
					myModel.setFileType(new Byte(Byte.parseByte(fileTypeText.getText())));
				} catch (Exception exc) {
					myModel.setFileType(new Byte((byte) 0));
				}
			}
			
		});
		fileTypeBox.add(fileTypeLabel);
		fileTypeBox.add(Box.createHorizontalStrut(86));
		fileTypeBox.add(fileTypeText);

		Box fileVersionBox = new Box(BoxLayout.LINE_AXIS);
		JLabel fileVersionLabel = new JLabel("File version: ");
		fileVersionText = new JTextField();
		fileVersionText.setColumns(4);
		fileVersionText.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {}
			public void focusLost(FocusEvent e) {
				// Stored as raw text with no check, unlike the numeric fields.
				myModel.setFileVersion(fileVersionText.getText());
			}
			
		});
		fileVersionBox.add(fileVersionLabel);
		fileVersionBox.add(Box.createHorizontalStrut(70));
		fileVersionBox.add(fileVersionText);

		Box destinationProcessorBox = new Box(BoxLayout.LINE_AXIS);
		JLabel destinationProcessorLabel = new JLabel("Destination Processor: ");
		destinationProcessorText = new JTextField();
		destinationProcessorText.setColumns(6);	
		destinationProcessorText.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {}
			public void focusLost(FocusEvent e) {
				// Same parse rule as the file type: decimal -128..127, and anything else stores 0.
				try {
					myModel.setDestinationProcessor(new Byte(Byte.parseByte(destinationProcessorText.getText())));
				} catch (Exception exc) {
					myModel.setDestinationProcessor(new Byte((byte) 0));
				}
			}
			
		});
		
		destinationProcessorBox.add(destinationProcessorLabel);
		destinationProcessorBox.add(Box.createHorizontalStrut(5));
		destinationProcessorBox.add(destinationProcessorText);

		Box startAddressBox = new Box(BoxLayout.LINE_AXIS);
		JLabel startAddressLabel = new JLabel("Start Address: ");
		startAddressText = new JTextField();
		startAddressText.setColumns(10);
		startAddressText.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {}
			public void focusLost(FocusEvent e) {
				try {
					// Read as hex to match fireModuleStartAddressChanged, which shows the value
					// with Long.toHexString, so 4096 appears as 1000; any exception from the parse
					// stores 0 instead.
					myModel.setStartAddress(new Long(SoftwareModuleStream.hex2Long(startAddressText.getText())));
				} catch (Exception exc) {
					myModel.setStartAddress(new Long(0));
				}
			}
			
		});
		startAddressBox.add(startAddressLabel);
		startAddressBox.add(Box.createHorizontalStrut(58));
		startAddressBox.add(startAddressText);


		Box partitionSizeBox = new Box(BoxLayout.LINE_AXIS);
		JLabel partitionSizeLabel = new JLabel("Partition Size: ");
		partitionSizeText = new JTextField();
		partitionSizeText.setColumns(10);
		partitionSizeText.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {}
			public void focusLost(FocusEvent e) {
				try {
					// Same hex rule through hex2Int, paired with Integer.toHexString on display; a
					// failure stores 0.
					myModel.setPartitionSize(new Integer(SoftwareModuleStream.hex2Int(partitionSizeText.getText())));
				} catch (Exception exc) {
					myModel.setPartitionSize(new Integer(0));
				}
			}
			
		});
		partitionSizeBox.add(partitionSizeLabel);
		partitionSizeBox.add(Box.createHorizontalStrut(60));
		partitionSizeBox.add(partitionSizeText);
		
		
		Box encryptionTypeBox = new Box(BoxLayout.LINE_AXIS);
		JLabel encryptionTypeLabel = new JLabel("Encryption Type: ");
		// Written to the model as an index but read back as a string item, so getEncryptionType
		// must return strings equal to entries of this list.
		encryptionTypeComboBox = new JComboBox(myModel.getEncryptionTypes());
		encryptionTypeComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				myModel.setEncryptionType(encryptionTypeComboBox.getSelectedIndex());
			}			
		});
		encryptionTypeBox.add(encryptionTypeLabel);
		encryptionTypeBox.add(Box.createHorizontalStrut(42));
		encryptionTypeBox.add(encryptionTypeComboBox);
		
		Box productNameBox = new Box(BoxLayout.LINE_AXIS);
		JLabel productNameLabel = new JLabel("Product Name: ");
		productNameText = new JTextField();
		productNameText.setColumns(32);
		productNameText.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {}
			public void focusLost(FocusEvent e) {
				myModel.setProductName(productNameText.getText());
			}
			
		});
		productNameBox.add(productNameLabel);
		productNameBox.add(Box.createHorizontalStrut(56));
		productNameBox.add(productNameText);

		Box headerVersionBox = new Box(BoxLayout.LINE_AXIS);
		JLabel headerVersionLabel = new JLabel("Header Version: ");
		headerVersionText = new JTextField();
		headerVersionText.setColumns(32);
		headerVersionText.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {}
			public void focusLost(FocusEvent e) {
				myModel.setHeaderVersion(headerVersionText.getText());
			}
			
		});
		headerVersionBox.add(headerVersionLabel);
		headerVersionBox.add(Box.createHorizontalStrut(48));
		headerVersionBox.add(headerVersionText);

		
		
		add(moduleSelectorBox);		
		add(Box.createVerticalStrut(10));		
		add(fileSelectorBox);
		add(Box.createVerticalStrut(5));		
		add(fileTypeBox);
		add(Box.createVerticalStrut(5));		
		add(fileVersionBox);
		add(Box.createVerticalStrut(5));		
		add(destinationProcessorBox);
		add(Box.createVerticalStrut(5));				
		add(startAddressBox);
		add(Box.createVerticalStrut(5));				
		add(partitionSizeBox);
		add(Box.createVerticalStrut(5));				
		add(encryptionTypeBox);	
		add(Box.createVerticalStrut(5));				
		add(productNameBox);	
		add(Box.createVerticalStrut(5));
		add(headerVersionBox);
		add(Box.createVerticalStrut(5));
		

		// invoke every listener callback once so all fields reflect the model's initial state
		try {
			// getDeclaredMethods on the interface yields only its argument-free callbacks, which
			// is why invoke gets null arguments; the platform fixes no order, so no callback may
			// rely on another having run first.
			Method[] methlist = Class.forName("com.zalsalin.softwareupdate.creatorui.ModuleEditorListener").getDeclaredMethods();
			for (int i=0;i<methlist.length;i++) {
				Method m = methlist[i];
				// A callback that throws ends the whole loop through InvocationTargetException, so
				// callbacks after it in the array do not run.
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
	 * Rebuilds the items from scratch. Swing fires the combo's action listener as the selection
	 * changes here, so setSelectedModule can receive -1 when the list empties and 0 when the first
	 * name is added.
	 */
	public void fireModulesChanged() {
		String[] modules = myModel.getModuleNames();
		moduleComboBox.removeAllItems();
		for (int i=0;i<modules.length;i++) {
			moduleComboBox.addItem(modules[i]);
		}
	}

	public void fireModuleSelectionChanged() {
		String[] modules = myModel.getModuleNames();
		// Only the upper bound is checked: an index at or past the end leaves the current
		// selection showing, while -1 clears it.
		if (myModel.getSelectedModule() < modules.length) {
			moduleComboBox.setSelectedIndex(myModel.getSelectedModule());
		}
	}
	
	public void fireModuleFileSelectorTextChanged() {
		String tempStr = myModel.getFileSelectorText();
		// Null means the model has no value here; the field and its Browse button are then blanked
		// and disabled together, so no path can be entered.
		if (tempStr != null) {
			fileSelectorText.setText(tempStr);
			
			fileSelectorText.setEnabled(true);
			fileSelectorBrowseButton.setEnabled(true);
		}
		else {
			fileSelectorText.setText("");
			fileSelectorText.setEnabled(false);
			fileSelectorBrowseButton.setEnabled(false);
		}
	}

	public void fireModuleProductNameChanged() {
		String tempStr = myModel.getProductName();
		if (tempStr != null) {
			productNameText.setText(tempStr);
			productNameText.setEnabled(true);
		}
		else {
			productNameText.setText("");
			productNameText.setEnabled(false);
		}
	}

	public void fireModuleFileVersionChanged() {
		String tempStr = myModel.getFileVersion();
		if (tempStr != null) {
			fileVersionText.setText(tempStr);
			fileVersionText.setEnabled(true);
		}
		else {
			fileVersionText.setText("");
			fileVersionText.setEnabled(false);
		}
	}

	/**
	 * Empty: the form has no widget for this value.
	 */
	public void fireModuleCompressionTypeChanged() {
	}

	public void fireModuleDestinationProcessorChanged() {
		Byte val = myModel.getDestinationProcessor();
		if (val != null) {
			// Shown in decimal by Byte.toString, so a stored byte 0xFF shows as -1, which
			// Byte.parseByte reads back to the same byte.
			destinationProcessorText.setText(val.toString());
			destinationProcessorText.setEnabled(true);
		}
		else {
			// A disabled numeric field shows 0 rather than a blank, unlike the text fields.
			destinationProcessorText.setText("0");
			destinationProcessorText.setEnabled(false);
		}
	}


	public void fireModuleEncryptionTypeSelectionChanged() {
		String val = myModel.getEncryptionType();
		if (val != null) {
			// Matched by equals against the list items; since the combo is not editable, a string
			// not in the list leaves the previous selection showing.
			encryptionTypeComboBox.setSelectedItem(val);
			encryptionTypeComboBox.setEnabled(true);
		}
		else {
			// Needs at least one encryption type in the list; setSelectedIndex(0) on an empty
			// combo throws IllegalArgumentException.
			encryptionTypeComboBox.setSelectedIndex(0);
			encryptionTypeComboBox.setEnabled(false);
		}
	}

	public void fireModuleHeaderVersionChanged() {
		String tempStr = myModel.getHeaderVersion();
		if (tempStr != null) {
			headerVersionText.setText(tempStr);
			headerVersionText.setEnabled(true);
		}
		else {
			headerVersionText.setText("");
			headerVersionText.setEnabled(false);
		}
	}

	public void fireModuleFileTypeChanged() {
		Byte val = myModel.getFileType();
		if (val != null) {
			fileTypeText.setText(val.toString());
			fileTypeText.setEnabled(true);
		}
		else {
			fileTypeText.setText("0");
			fileTypeText.setEnabled(false);
		}
	}


	public void fireModuleStartAddressChanged() {
		Long val = myModel.getStartAddress();
		if (val != null) {
			startAddressText.setText(Long.toHexString(val));
			startAddressText.setEnabled(true);
		}
		else {
			startAddressText.setText("0");
			startAddressText.setEnabled(false);
		}
	}

	public void fireModulePartitionSizeChanged() {
		Integer val = myModel.getPartitionSize();
		if (val != null) {
			// Integer.toHexString writes negative values in two's complement, so -1 shows as
			// ffffffff.
			partitionSizeText.setText(Integer.toHexString(val));
			partitionSizeText.setEnabled(true);
		}
		else {
			partitionSizeText.setText("0");
			partitionSizeText.setEnabled(false);
		}
	}

	/**
	 * Package, configuration and action callbacks stay empty; this form shows module data only.
	 */
	public void firePackageVersionChanged() {
	}

	public void firePackageNameChanged() {
	}

	public void firePackageDescriptionChanged() {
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
}
