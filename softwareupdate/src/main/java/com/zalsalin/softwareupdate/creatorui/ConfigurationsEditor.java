/*
 * Swing panel for choosing, adding and deleting the named configurations of a ModuleEditorModel,
 * and for editing the chosen configuration's ordered actions with their type, module and argument.
 * Input flows one way: each widget listener calls a setter or command on the shared model. The
 * model then notifies this panel as a ModuleEditorListener, and the fire methods reread the model
 * and refresh the widgets. Module and package notifications leave this panel unchanged.
 */
package com.zalsalin.softwareupdate.creatorui;

import com.zalsalin.softwareupdate.fields.Action;
import com.zalsalin.softwareupdate.fields.Configuration;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ConfigurationsEditor extends Box
        implements ModuleEditorListener {
    private static final long serialVersionUID = 685460025028850881L;
    private AbstractButton addConfigurationButton;
    private AbstractButton deleteConfigurationButton;
    private JComboBox configurationComboBox;
    private JList actionList;
    private JButton moveUpButton;
    private JButton moveDownButton;
    private JButton addActionButton;
    private JButton deleteActionButton;
    private JComboBox actionTypeComboBox;
    private JComboBox moduleSelectComboBox;
    private JTextField actionArgumentText;
    /**
     * The only state the fire methods read; this panel keeps no copy of the configurations or
     * actions.
     */
    private ModuleEditorModel myModel;

    public ConfigurationsEditor(ModuleEditorModel aModel) {
        super(BoxLayout.PAGE_AXIS);

        myModel = aModel;
        // Registered before the widgets are built so that later model changes reach this panel.
        myModel.addListener(this);

        Border aBorder = BorderFactory.createCompoundBorder(
                BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(5, 5, 5, 5),
                    BorderFactory.createTitledBorder("Edit Configurations")),
                BorderFactory.createEmptyBorder(5, 5, 5, 5));
        setBorder(aBorder);

        final ImageIcon addConfigurationIcon = Utilities.createImageIcon(
                "Plus.png", "Add"); //$NON-NLS-1$
        final ImageIcon deleteConfigurationIcon =
                Utilities.createImageIcon("Delete.png", "Delete"); //$NON-NLS-1$
        final ImageIcon moveUpIcon = Utilities.createImageIcon("Up.png", //$NON-NLS-1$
                "Move Up"); //$NON-NLS-1$
        final ImageIcon moveDownIcon = Utilities.createImageIcon("Down.png", //$NON-NLS-1$
                "Move Down"); //$NON-NLS-1$

        JLabel configurationComboBoxLabel = new JLabel("Select Configuration: "); //$NON-NLS-1$
        // Filled once from the current names; fireConfigurationsChanged refills it whenever the
        // model's list changes.
        configurationComboBox = new JComboBox(myModel.getConfigurationNames());
        configurationComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The combo index is used directly as the model's configuration index, so the
                // items must stay in the model's order; -1 is sent when nothing is selected.
                myModel.setSelectedConfiguration(
                        configurationComboBox.getSelectedIndex());
            }
        });
        configurationComboBox.setMaximumSize(new Dimension(300, 25));
        configurationComboBox.setPreferredSize(new Dimension(300, 25));

        addConfigurationButton = new JButton("Add", addConfigurationIcon); //$NON-NLS-1$
        addConfigurationButton.setVerticalTextPosition(AbstractButton.CENTER);
        addConfigurationButton.setHorizontalTextPosition(AbstractButton.RIGHT);
        addConfigurationButton.setMargin(new Insets(-1, -1, -1, -1));
        addConfigurationButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String configurationName = JOptionPane.showInputDialog(
                        ConfigurationsEditor.this,
                        "Please enter the dependency of the new configuration", //$NON-NLS-1$
                        "New Configuration", JOptionPane.PLAIN_MESSAGE); //$NON-NLS-1$
                // A cancelled dialog returns null and an empty entry is ignored, so only a
                // non-empty name creates a configuration; duplicate names are not checked here.
                if (configurationName != null && configurationName.compareTo("") != 0) //$NON-NLS-1$
                {
                    myModel.addConfiguration(new Configuration(configurationName));
                }
            }
        });

        deleteConfigurationButton = new JButton("Delete", deleteConfigurationIcon); //$NON-NLS-1$
        deleteConfigurationButton.setVerticalTextPosition(AbstractButton.CENTER);
        deleteConfigurationButton.setHorizontalTextPosition(AbstractButton.RIGHT);
        deleteConfigurationButton.setMargin(new Insets(-1, -1, -1, -1));
        deleteConfigurationButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Acts on whichever configuration the model has selected, without asking for
                // confirmation.
                myModel.deleteSelectedConfiguration();
            }
        });

        Box configurationSelectorBox = new Box(BoxLayout.LINE_AXIS);
        configurationSelectorBox.add(configurationComboBoxLabel);
        configurationSelectorBox.add(Box.createHorizontalStrut(15));
        configurationSelectorBox.add(configurationComboBox);
        configurationSelectorBox.add(Box.createHorizontalGlue());
        configurationSelectorBox.add(addConfigurationButton);
        configurationSelectorBox.add(deleteConfigurationButton);

        JLabel actionsLabel = new JLabel("Actions"); //$NON-NLS-1$
        actionList = new JList();
        // Single selection means getSelectedIndex names the one action that the type, module and
        // argument fields edit.
        actionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        actionList.setLayoutOrientation(JList.VERTICAL);
        actionList.setVisibleRowCount(8);
        actionList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Also runs when the fire methods set the selection from code, sending the same
                // index back to the model; the index is -1 when the list is cleared.
                myModel.setSelectedAction(actionList.getSelectedIndex());
            }
        });
        JScrollPane actionListScrollPane = new JScrollPane(actionList);
        actionListScrollPane.setVerticalScrollBarPolicy(
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        actionListScrollPane.setHorizontalScrollBarPolicy(
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        moveUpButton = new JButton(moveUpIcon);
        moveUpButton.setToolTipText("Move Up"); //$NON-NLS-1$
        moveUpButton.setVerticalTextPosition(AbstractButton.CENTER);
        moveUpButton.setHorizontalTextPosition(AbstractButton.RIGHT);
        moveUpButton.setMargin(new Insets(-1, -1, -1, -1));
        moveUpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The move only runs while a configuration is chosen in the combo; the model
                // decides which action moves.
                if (configurationComboBox.getSelectedIndex() >= 0) {
                    myModel.moveActionUp();
                }
            }
        });

        moveDownButton = new JButton(moveDownIcon);
        moveDownButton.setToolTipText("Move Down"); //$NON-NLS-1$
        moveDownButton.setVerticalTextPosition(AbstractButton.CENTER);
        moveDownButton.setHorizontalTextPosition(AbstractButton.RIGHT);
        moveDownButton.setMargin(new Insets(-1, -1, -1, -1));
        moveDownButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (configurationComboBox.getSelectedIndex() >= 0) {
                    myModel.moveActionDown();
                }
            }
        });

        addActionButton = new JButton("Add", addConfigurationIcon); //$NON-NLS-1$
        addActionButton.setVerticalTextPosition(AbstractButton.CENTER);
        addActionButton.setHorizontalTextPosition(AbstractButton.RIGHT);
        addActionButton.setMargin(new Insets(-1, -1, -1, -1));
        addActionButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Adds a default-constructed action; its type, module and argument are then set
                // through the fields on the right.
                myModel.addAction(new Action());
            }
        });

        deleteActionButton = new JButton("Delete", deleteConfigurationIcon); //$NON-NLS-1$
        deleteActionButton.setVerticalTextPosition(AbstractButton.CENTER);
        deleteActionButton.setHorizontalTextPosition(AbstractButton.RIGHT);
        deleteActionButton.setMargin(new Insets(-1, -1, -1, -1));
        deleteActionButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                myModel.deleteSelectedAction();
            }
        });

        Box actionButtonsBox = new Box(BoxLayout.LINE_AXIS);
        actionButtonsBox.add(moveUpButton);
        actionButtonsBox.add(moveDownButton);
        actionButtonsBox.add(Box.createHorizontalGlue());
        actionButtonsBox.add(addActionButton);
        actionButtonsBox.add(deleteActionButton);

        Box actionsLabelBox = new Box(BoxLayout.LINE_AXIS);
        actionsLabelBox.add(Box.createHorizontalGlue());
        actionsLabelBox.add(actionsLabel);
        actionsLabelBox.add(Box.createHorizontalGlue());

        Box actionSelectorPane = new Box(BoxLayout.PAGE_AXIS);
        actionSelectorPane.add(actionsLabelBox);
        actionSelectorPane.add(actionListScrollPane);
        actionSelectorPane.add(actionButtonsBox);
        actionSelectorPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        Box actionTypeBox = new Box(BoxLayout.LINE_AXIS);
        JLabel actionTypeComboBoxLabel = new JLabel("Select Action Type: "); //$NON-NLS-1$
        actionTypeComboBox = new JComboBox(myModel.getActionTypes());
        actionTypeComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The index is a position in getActionTypes, so the combo's items must keep that
                // order; setting the index from fireActionTypeChanged can also end up here.
                myModel.setSelectedActionType(actionTypeComboBox.getSelectedIndex());
            }
        });
        actionTypeComboBox.setMaximumSize(new Dimension(1000, 25));
        actionTypeBox.add(actionTypeComboBoxLabel);
        actionTypeBox.add(Box.createHorizontalStrut(10));
        actionTypeBox.add(actionTypeComboBox);

        Box moduleSelectBox = new Box(BoxLayout.LINE_AXIS);
        JLabel moduleSelectComboBoxLabel = new JLabel("Select Module: "); //$NON-NLS-1$
        moduleSelectComboBox = new JComboBox(myModel.getModuleNames());
        moduleSelectComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The index is a position in getModuleNames, which fireModulesChanged keeps in
                // step with the combo's items.
                myModel.setSelectedActionModule(
                        moduleSelectComboBox.getSelectedIndex());
            }
        });
        moduleSelectComboBox.setMaximumSize(new Dimension(1000, 25));
        moduleSelectBox.add(moduleSelectComboBoxLabel);
        moduleSelectBox.add(Box.createHorizontalStrut(38));
        moduleSelectBox.add(moduleSelectComboBox);

        Box actionArgumentBox = new Box(BoxLayout.LINE_AXIS);
        JLabel actionArgumentLabel = new JLabel("Argument: "); //$NON-NLS-1$
        actionArgumentText = new JTextField();
        actionArgumentText.setColumns(32);
        actionArgumentText.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
            }

            public void focusLost(FocusEvent e) {
                // The argument reaches the model only when the field loses focus, not on each
                // keystroke, so text still being typed is not yet stored.
                myModel.setActionArgument(actionArgumentText.getText());
            }
        });
        actionArgumentText.setMaximumSize(new Dimension(1000, 25));
        actionArgumentBox.add(actionArgumentLabel);
        actionArgumentBox.add(Box.createHorizontalStrut(62));
        actionArgumentBox.add(actionArgumentText);

        Box actionPropertiesPane = new Box(BoxLayout.PAGE_AXIS);
        actionPropertiesPane.add(Box.createVerticalStrut(5));
        actionPropertiesPane.add(actionTypeBox);
        actionPropertiesPane.add(Box.createVerticalStrut(5));
        actionPropertiesPane.add(moduleSelectBox);
        actionPropertiesPane.add(Box.createVerticalStrut(5));
        actionPropertiesPane.add(actionArgumentBox);
        actionPropertiesPane.add(Box.createVerticalStrut(5));
        actionPropertiesPane.add(Box.createVerticalGlue());
        actionPropertiesPane.setBorder(BorderFactory.createEmptyBorder(5, 20, 5, 5));

        JSplitPane actionPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                actionSelectorPane, actionPropertiesPane);
        // The action list gets the first 200 pixels; the one-touch arrows let either side be
        // collapsed.
        actionPane.setDividerLocation(200);
        actionPane.setOneTouchExpandable(true);

        Box actionPaneBox = new Box(BoxLayout.LINE_AXIS);
        actionPaneBox.add(actionPane);

        add(configurationSelectorBox);
        add(Box.createVerticalStrut(5));
        add(actionPaneBox);
        add(Box.createVerticalStrut(5));

        // Call every listener method once so the widgets reflect the model's initial state
        Class cls;
        try {
            cls = Class.forName("com.zalsalin.softwareupdate.creatorui.ModuleEditorListener");
            // getDeclaredMethods returns only the interface's own methods and in no fixed order,
            // so no fire method may rely on another having run first; the null argument list fits
            // the no-argument fire methods.
            Method methlist[] = cls.getDeclaredMethods();
            for (int i = 0; i < methlist.length; i++) {
                Method m = methlist[i];
                // An exception thrown inside a fire method arrives as InvocationTargetException
                // and is only printed, and the loop ends there, so the remaining fire methods are
                // not called.
                m.invoke(this, null);
            }
        } catch (SecurityException e1) {
            e1.printStackTrace();
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e1) {
            e1.printStackTrace();
        }

    }

    public void fireConfigurationsChanged() {
        String[] configurations = myModel.getConfigurationNames();
        // Removing and re-adding items can change the combo's selection, which fires its action
        // listener and passes the new index to the model.
        configurationComboBox.removeAllItems();
        for (int i = 0; i < configurations.length; i++) {
            configurationComboBox.addItem(configurations[i]);
        }

    }

    public void fireConfigurationSelectionChanged() {
        String[] configurations = myModel.getConfigurationNames();
        // An index at or past the end is ignored, while -1 passes through and clears the
        // selection; with 3 names, an index of 3 leaves the combo as it is.
        if (myModel.getSelectedConfiguration() < configurations.length) {
            configurationComboBox.setSelectedIndex(myModel.getSelectedConfiguration());
        }
    }

    public void fireActionsChanged() {
        int selectedIndex = myModel.getSelectedAction();
        // Null names mean there is no configuration whose actions could be listed, so the list is
        // emptied and both it and the move buttons are disabled.
        if (myModel.getActionNames() != null) {
            actionList.setListData(myModel.getActionNames());
            actionList.setEnabled(true);
            // Setting the index here triggers the list listener, which echoes the same index back
            // to the model.
            actionList.setSelectedIndex(selectedIndex);
            actionList.ensureIndexIsVisible(selectedIndex);
            moveUpButton.setEnabled(true);
            moveDownButton.setEnabled(true);
        } else {
            actionList.setListData(new String[0]);
            actionList.setEnabled(false);
            actionList.setSelectedIndex(-1);
            actionList.ensureIndexIsVisible(-1);
            moveUpButton.setEnabled(false);
            moveDownButton.setEnabled(false);
        }

    }

    public void fireActionSelectionChanged() {
        int selectedIndex = myModel.getSelectedAction();
        // With no action selected the move buttons are disabled, but the list keeps whatever
        // highlight it already shows.
        if (selectedIndex >= 0) {
            actionList.setSelectedIndex(selectedIndex);
            actionList.ensureIndexIsVisible(selectedIndex);
            moveUpButton.setEnabled(true);
            moveDownButton.setEnabled(true);
        } else {
            moveUpButton.setEnabled(false);
            moveDownButton.setEnabled(false);
        }

    }

    public void fireActionTypeChanged() {
        int selectedIndex = myModel.getSelectedActionType();
        // A negative index blanks the type box and disables it until an index of 0 or more
        // arrives.
        if (selectedIndex >= 0) {
            actionTypeComboBox.setSelectedIndex(selectedIndex);
            actionTypeComboBox.setEnabled(true);
        } else {
            actionTypeComboBox.setSelectedIndex(-1);
            actionTypeComboBox.setEnabled(false);
        }

    }

    public void fireActionModuleChanged() {
        int selectedIndex = myModel.getSelectedActionModule();
        // -1 leaves the module box blank but enabled, so a module can still be picked; any lower
        // value, such as -2, blanks it and disables it.
        if (selectedIndex >= 0) {
            moduleSelectComboBox.setSelectedIndex(selectedIndex);
            moduleSelectComboBox.setEnabled(true);
        } else {
            if (selectedIndex == -1) {
                moduleSelectComboBox.setSelectedIndex(-1);
                moduleSelectComboBox.setEnabled(true);
            } else {
                moduleSelectComboBox.setSelectedIndex(-1);
                moduleSelectComboBox.setEnabled(false);
            }
        }

    }

    public void fireModulesChanged() {

        String[] modules = myModel.getModuleNames();
        // The items are rebuilt in the model's order, so combo positions match the indexes sent to
        // setSelectedActionModule.
        moduleSelectComboBox.removeAllItems();
        for (int i = 0; i < modules.length; i++) {
            moduleSelectComboBox.addItem(modules[i]);
        }

    }

    public void fireActionArgumentChanged() {
        String text = myModel.getActionArgument();
        // Null means there is nothing to edit, so the field is blanked and disabled; an empty
        // string still enables it.
        if (text != null) {
            actionArgumentText.setText(text);
            actionArgumentText.setEnabled(true);
        } else {
            actionArgumentText.setText("");//$NON-NLS-1$
            actionArgumentText.setEnabled(false);
        }

    }

    /**
     * The events from here to the end change nothing in this panel; the empty bodies are still
     * called once by the constructor's loop.
     */
    public void fireModuleFileSelectorTextChanged() {
    }

    public void fireModuleSelectionChanged() {
    }

    public void fireModuleProductNameChanged() {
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

    public void fireModuleStartAddressChanged() {
    }

    public void firePackageVersionChanged() {

    }

    public void firePackageNameChanged() {

    }

    public void firePackageDescriptionChanged() {

    }

    public void fireModulePartitionSizeChanged() {
    }

    public void fireModuleHeaderVersionChanged() {
    }
}
