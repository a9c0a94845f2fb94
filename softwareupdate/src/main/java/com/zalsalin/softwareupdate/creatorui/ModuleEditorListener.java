/*
 * Declares one argument-free callback per piece of editor state: the module list and selection,
 * each module field, package fields, configurations and actions. A callback carries no value, so
 * an implementer reads the current value from the model itself. Both editors invoke every method
 * declared here once by reflection at construction, so a newly added method runs there too.
 */
package com.zalsalin.softwareupdate.creatorui;

public interface ModuleEditorListener {
	public void fireModulesChanged();
	
	public void fireModuleSelectionChanged();
	
	public void fireModuleFileSelectorTextChanged();
	
	public void fireModuleProductNameChanged();
	
	public void fireModuleFileVersionChanged();
	
	public void fireModuleCompressionTypeChanged();
	
	public void fireModuleDestinationProcessorChanged();
	
	public void fireModuleEncryptionTypeSelectionChanged();
	
	public void fireModuleFileTypeChanged();
	
	public void fireModuleStartAddressChanged();
	
	public void fireModulePartitionSizeChanged();
	
	public void fireModuleHeaderVersionChanged();

	
	public void firePackageVersionChanged();
	
	public void firePackageNameChanged();
	
	public void firePackageDescriptionChanged();
	
	
	public void fireConfigurationsChanged();
	
	public void fireConfigurationSelectionChanged();
	
	
	public void fireActionsChanged();
	
	public void fireActionSelectionChanged();
	
	public void fireActionTypeChanged();
	
	public void fireActionModuleChanged();
	
	public void fireActionArgumentChanged();
	
}
