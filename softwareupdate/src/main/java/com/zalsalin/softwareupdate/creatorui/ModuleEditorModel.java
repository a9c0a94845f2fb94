/*
 * Keeps the editable state of an update package and tells each registered ModuleEditorListener
 * after every change. The state is a list of modules, a list of configurations that each hold
 * ordered actions, and a package name, description and version. Most getters and setters act on
 * the item that selectedModule, selectedConfiguration or selectedAction points at; they do
 * nothing, or return null or a negative code, when that index is out of range, so a caller must
 * select an item before editing it. writeToFile saves the state as properties lines with indexed
 * keys, and readFromFile rebuilds it by replaying the same add, select and set calls.
 */
package com.zalsalin.softwareupdate.creatorui;

import com.zalsalin.softwareupdate.creator.CreatorMain;
import com.zalsalin.softwareupdate.fields.Action;
import com.zalsalin.softwareupdate.fields.Configuration;
import com.zalsalin.softwareupdate.fields.Module;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.logging.LogFactory;

public class ModuleEditorModel{ 
	 
  /**
   * Key fragments are joined with list indexes to form property names, e.g. PACKAGE_KEY +
   * PACKAGE_CONF_KEY + 0 + PACKAGE_CONF_ACTION_KEY + 2 + PACKAGE_CONF_ACTION_NAME_KEY gives
   * "package.configuration0.action2.name"; several suffixes share the same text and are kept apart
   * only by their prefix.
   */
  private static final String PACKAGE_KEY="package"; 
  private static final String PACKAGE_NAME_KEY=".name"; 
  private static final String PACKAGE_VERSION_KEY=".version"; 
  private static final String PACKAGE_DESCRIPTION_KEY=".description";
  private static final String PACKAGE_OUTFILENAME_KEY=".outputfilename";
  private static final String PACKAGE_CONF_KEY=".configuration";
  private static final String PACKAGE_CONF_DEPENDENCY_KEY=".dependency";
  private static final String PACKAGE_CONF_ACTION_KEY=".action";
  private static final String PACKAGE_CONF_ACTION_NAME_KEY=".name";
  private static final String PACKAGE_CONF_ACTION_MODULE_KEY=".module";
  private static final String PACKAGE_CONF_ACTION_ARGUMENT_KEY=".argument";
  
  /**
   * Public keys for the security manager lines; writeToFile writes them with fixed values taken
   * from no model field, and readFromFile does not read them back.
   */
  public static final String SM_ADDRESS="securitymanager.ipaddress";
  public static final String SM_PORT="securitymanager.port";
  
  /**
   * Module keys take the module's list position after MODULE_KEY, so the first module's name is
   * stored under "module0.name".
   */
  private static final String MODULE_KEY="module";
  private static final String MODULE_HEADERVERSION_KEY=".headerversion";
  private static final String MODULE_PRODUCTNAME_KEY=".productname";
  private static final String MODULE_NAME_KEY=".name";
  private static final String MODULE_INFILENAME_KEY=".inputfilename";
  private static final String MODULE_OUTFILENAME_KEY=".outputfilename";
  private static final String MODULE_VERSION_KEY=".version";
  private static final String MODULE_FILETYPE_KEY=".filetype";
  private static final String MODULE_DESTPROC_KEY=".destinationprocessor";
  private static final String MODULE_ENCTYPE_KEY=".encryptiontype";
  private static final String MODULE_STARTADDRESS_KEY=".startaddress";
  private static final String MODULE_PARTITIONSIZE_KEY=".partitionsize";
  
  /**
   * Raw list of listeners, cast to ModuleEditorListener on each use; listeners are notified in the
   * order they were added.
   */
  private ArrayList myListeners; 
  private String packageName;
  private String packageDescription; 
  private String packageVersion;
  private ArrayList<Module> modules;
  /**
   * Index into modules, or -1 when no module is selected; setters for module fields act only while
   * it is within range.
   */
  private int selectedModule;
  /**
   * The position in this array is the byte code a Module stores: index 0 "none" is byte 0, index 1
   * "AES" is byte 1, and writeToFile turns the stored byte back into a name by indexing this
   * array.
   */
  private String[] myEncryptionTypes = {"none","AES"};
  private ArrayList<Configuration> configurations;
  private int selectedConfiguration;
  /**
   * Not set in the constructor, so it starts at Java's default 0 until setSelectedConfiguration or
   * readFromFile sets it to -1.
   */
  private int selectedAction;
  
  
  /**
   * Starts with empty lists and with module and configuration selection at -1, meaning nothing is
   * selected.
   */
  ModuleEditorModel(){ 
   myListeners= new ArrayList(); 
   modules=new ArrayList(); 
   configurations= new ArrayList(); 
   selectedModule=-1;
   selectedConfiguration=-1;
  } 
  
  public ArrayList getModules(){
   return modules;
  }
  
  /**
   * Names come out in list order, so position i in the array matches getModule(i); an empty model
   * gives an empty array.
   */
  public String[] getModuleNames(){
   String[] returnVal= new String[modules.size()];
   for(int i=0;i<modules.size();i++)
    returnVal[i]=modules.get(i).getName();
   return returnVal;
  }
  
  /**
   * An index at or past the end gives null, while a negative index reaches ArrayList.get, which
   * throws IndexOutOfBoundsException.
   */
  public Module getModule(int index){
   if(index<modules.size())
	    return modules.get(index);
	   else return null;
  }
  
  public ArrayList getConfigurations(){
	   return configurations;
	  }
	  
   /**
    * A configuration's dependency string serves as its label, in list order, so the array position
    * matches getConfiguration.
    */
   public String[] getConfigurationNames(){
	   String[] returnVal= new String[configurations.size()];
	   for(int i=0;i<configurations.size();i++)
	    returnVal[i]=configurations.get(i).getDependency();
	   return returnVal;
	  }
	  
   public Configuration getConfiguration(int index){
	   if(index<configurations.size())
		    return configurations.get(index);
		   else return null;
	  }
  
  public void addListener(ModuleEditorListener aListener) { 
   myListeners.add(aListener);
  } 
 
  /**
   * Listeners rebuild the module list before the selection moves to the new entry, so the newly
   * selected index already exists in their list; with two modules present the new one becomes
   * index 2.
   */
  public void addModule(Module aModule) {
   modules.add(aModule);
   for (int i = 0; i < myListeners.size(); i++) ((ModuleEditorListener) myListeners.get(i)).fireModulesChanged();
   
   setSelectedModule(modules.size()-1);
  } 
  
  /**
   * The old index is kept in a local, so after removal the next module slides into the same slot
   * and stays selected. Example: with three modules, deleting index 2 leaves size 2 and selects 1;
   * deleting the only module selects -1. With nothing selected nothing is removed, but listeners
   * are still told.
   */
  public void deleteSelectedModule(){
   int selectedModule=this.selectedModule;
   if(selectedModule>=0 && selectedModule<modules.size())
    modules.remove(selectedModule);
   for (int i = 0; i < myListeners.size(); i++) ((ModuleEditorListener) myListeners.get(i)).fireModulesChanged();
   
   if(selectedModule>=modules.size()) setSelectedModule(modules.size()-1); 
   else setSelectedModule(selectedModule);
  }
  
  public int getSelectedModule(){
   return selectedModule;
  }
  
  /**
   * No range check is made here. For each listener, every method declared on ModuleEditorListener
   * whose name starts with "fireModule", except fireModulesChanged, is called reflectively with no
   * arguments, so a new fireModule... method on the interface fires here without further edits. An
   * exception is printed and skips that listener's remaining methods; the loop then goes on to the
   * next listener.
   */
  public void setSelectedModule(int selectedModule){
   this.selectedModule=selectedModule;
   //notify every listeners about the selected module change
   for(int i=0; i<myListeners.size();i++){
	    try {
		    Method[] methlist= Class.forName("com.zalsalin.softwareupdate.creatorui.ModuleEditorListener").getDeclaredMethods();
		    for(int j=0;j<methlist.length;j++){
		    	Method m=methlist[j];
			    if(m.getName().substring(0, 10).compareTo("fireModule")==0 && m.getName().compareTo("fireModulesChanged")!=0)
			    	m.invoke( (ModuleEditorListener) myListeners.get(i) , null);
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
  }
  
  /**
   * Writes into the selected module and then fires the matching event; with no valid selection
   * nothing is changed and no event fires. The other module setters below follow this same
   * pattern.
   */
  public void setFileSelectorText(String path){
   if(selectedModule>=0 && selectedModule<modules.size()){
    modules.get(selectedModule).setFileSelectorText(path);
    for (int i = 0; i < myListeners.size(); i++) ((ModuleEditorListener) myListeners.get(i)).fireModuleFileSelectorTextChanged();
   }
  }
  
  /**
   * Returns null when no module is selected, which callers must allow for before using the text.
   */
  public String getFileSelectorText(){
   if(selectedModule>=0 && selectedModule<modules.size())
    return modules.get(selectedModule).getFileSelectorText();
   return null;
  }
  
  public void setProductName(String text){
	   if(selectedModule>=0 && selectedModule<modules.size()){
	    modules.get(selectedModule).setProductName(text);
	    for (int i = 0; i < myListeners.size(); i++) ((ModuleEditorListener) myListeners.get(i)).fireModuleProductNameChanged();
	   }
	  }
	  
  public String getProductName(){
	   if(selectedModule>=0 && selectedModule<modules.size())
	    return modules.get(selectedModule).getProductName();
	   return null;
	  }
	  
  public void setHeaderVersion(String text){
	   if(selectedModule>=0 && selectedModule<modules.size()){
	    modules.get(selectedModule).setHeaderVersion(text);
	    for (int i = 0; i < myListeners.size(); i++) ((ModuleEditorListener) myListeners.get(i)).fireModuleHeaderVersionChanged();
	   }
	  }
	  
  public String getHeaderVersion(){
	   if(selectedModule>=0 && selectedModule<modules.size())
	    return modules.get(selectedModule).getHeaderVersion();
	   return null;
	  }
  
  public void setFileVersion(String text){
  	   if(selectedModule>=0 && selectedModule<modules.size()){
  	    modules.get(selectedModule).setFileVersion(text);
  	    for (int i = 0; i < myListeners.size(); i++) ((ModuleEditorListener) myListeners.get(i)).fireModuleFileVersionChanged();
  	   }
  	  }
  	  
    public String getFileVersion(){
  	   if(selectedModule>=0 && selectedModule<modules.size())
  	    return modules.get(selectedModule).getFileVersion();
  	   return null;
  	  }
  
  /**
   * Compression type is kept on the module only; writeToFile writes no key for it and readFromFile
   * sets none.
   */
  public Byte getCompressionType(){
   if(selectedModule>=0 && selectedModule<modules.size())
    return modules.get(selectedModule).getCompressionType();
   return null;
  }
  
  public void  setCompressionType(Byte compressionType){
   if(selectedModule>=0 && selectedModule<modules.size()){
    modules.get(selectedModule).setCompressionType(compressionType);
    for (int i = 0; i < myListeners.size(); i++) ((ModuleEditorListener) myListeners.get(i)).fireModuleCompressionTypeChanged();
   }
  }
  
  public Byte  getDestinationProcessor(){
   if(selectedModule>=0 && selectedModule<modules.size())
    return modules.get(selectedModule).getDestinationProcessor();
   return null;
  }
  
  public void  setDestinationProcessor(Byte destinationProcessor){
   if(selectedModule>=0 && selectedModule<modules.size()){
    modules.get(selectedModule).setDestinationProcessor(destinationProcessor);
    for (int i = 0; i < myListeners.size(); i++) ((ModuleEditorListener) myListeners.get(i)).fireModuleDestinationProcessorChanged();
   }
  }
  
  /**
   * Turns the stored byte into a name: 0 gives "none", 1 gives "AES", and any other value also
   * gives "none"; returns null when no module is selected.
   */
  public String  getEncryptionType(){ 
   if(selectedModule>=0 && selectedModule<modules.size()){
	Byte encryptionType=modules.get(selectedModule).getEncryptionType();
	if(encryptionType.byteValue()==(byte)0) return "none";
	else if(encryptionType.byteValue()==(byte)1) return "AES";
	else return "none";
   }
   return null;
  }
  
  /**
   * j is a position in myEncryptionTypes; a j at or past its length is ignored, and the chosen
   * name is mapped back to its byte code, so j = 1 stores byte 1.
   */
  public void setEncryptionType(int j){
   if(selectedModule>=0 && selectedModule<modules.size() && j<myEncryptionTypes.length){
	Byte encryptionType;
	if(myEncryptionTypes[j]=="none")
	 encryptionType=new Byte((byte)0);
	else if(myEncryptionTypes[j]=="AES")
  	 encryptionType=new Byte((byte)1);
    else encryptionType=new Byte((byte)0); 
	modules.get(selectedModule).setEncryptionType(encryptionType);
	for (int i = 0; i < myListeners.size(); i++) ((ModuleEditorListener) myListeners.get(i)).fireModuleEncryptionTypeSelectionChanged();
   }
  }
  
  public Byte getFileType(){
   if(selectedModule>=0 && selectedModule<modules.size())
    return modules.get(selectedModule).getFileType();
   return null;
  } 
  
  public void  setFileType(Byte fileType){
   if(selectedModule>=0 && selectedModule<modules.size()){
    modules.get(selectedModule).setFileType(fileType);
    for (int i = 0; i < myListeners.size(); i++) ((ModuleEditorListener) myListeners.get(i)).fireModuleFileTypeChanged();
   }
  }
  
  public Long getStartAddress(){
   if(selectedModule>=0 && selectedModule<modules.size())
    return modules.get(selectedModule).getStartAddress();
   return null;
  } 
  
  public void  setStartAddress(Long startAddress){
   if(selectedModule>=0 && selectedModule<modules.size()){
    modules.get(selectedModule).setStartAddress(startAddress);
    for (int i = 0; i < myListeners.size(); i++) ((ModuleEditorListener) myListeners.get(i)).fireModuleStartAddressChanged();
   }
  }
  
  /**
   * Returns the field itself rather than a copy, so the callers and this model share one array.
   */
  public String[] getEncryptionTypes(){
   return myEncryptionTypes;
  }

  public String getPackageDescription() {
   return packageDescription;
  }
  /**
   * Package setters need no selection and fire their event even when the new value equals the old
   * one.
   */
  public void setPackageDescription(String packageDescription) {
   this.packageDescription = packageDescription;
   for (int i = 0; i < myListeners.size(); i++) ((ModuleEditorListener) myListeners.get(i)).firePackageDescriptionChanged();
  }
  public String getPackageName() {
   return packageName;
  }
  public void setPackageName(String packageName) {
   this.packageName = packageName;
   for (int i = 0; i < myListeners.size(); i++) ((ModuleEditorListener) myListeners.get(i)).firePackageNameChanged();
  }
  public String getPackageVersion() {
   return packageVersion;
  }
  public void setPackageVersion(String packageVersion) {
   this.packageVersion = packageVersion;
   for (int i = 0; i < myListeners.size(); i++) ((ModuleEditorListener) myListeners.get(i)).firePackageVersionChanged();
  } 
 
  /**
   * Same order as addModule: listeners rebuild the configuration list first, then the new last
   * entry is selected, which also refreshes its actions.
   */
  public void addConfiguration(Configuration aConfiguration) {
	   configurations.add(aConfiguration);
	   for (int i = 0; i < myListeners.size(); i++) ((ModuleEditorListener) myListeners.get(i)).fireConfigurationsChanged();
	   setSelectedConfiguration(configurations.size()-1);
	  } 
	  
	  /**
	   * Keeps the same index after removal, so the following configuration takes the slot;
	   * deleting the last one of three selects index 1, and deleting the only one selects -1.
	   */
	  public void deleteSelectedConfiguration(){
	   int selectedConfiguration=this.selectedConfiguration;
	   if(selectedConfiguration>=0 && selectedConfiguration<configurations.size())
	    configurations.remove(selectedConfiguration);
	   for (int i = 0; i < myListeners.size(); i++) ((ModuleEditorListener) myListeners.get(i)).fireConfigurationsChanged();
	   
	   if(selectedConfiguration>=configurations.size()) setSelectedConfiguration(configurations.size()-1); 
	   else setSelectedConfiguration(selectedConfiguration);  
	  }
	  
	  public int getSelectedConfiguration(){
	   return selectedConfiguration;
	  }
	  
	  /**
	   * Reflectively calls each listener method starting with "fireConfiguration" except
	   * fireConfigurationsChanged, then fireActionsChanged, so the action list shows the actions
	   * of the newly selected configuration.
	   */
	  public void setSelectedConfiguration(int selectedIndex){
	   selectedConfiguration=selectedIndex;
	   //notify every listeners about the selected configuration change
	   for(int i=0; i<myListeners.size();i++){
		    try {
			    Method[] methlist= Class.forName("com.zalsalin.softwareupdate.creatorui.ModuleEditorListener").getDeclaredMethods();
			    for(int j=0;j<methlist.length;j++){
			    	Method m=methlist[j];
				    if(m.getName().substring(0, 17).compareTo("fireConfiguration")==0 && m.getName().compareTo("fireConfigurationsChanged")!=0)
				    	m.invoke( (ModuleEditorListener) myListeners.get(i) , null);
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
		      ((ModuleEditorListener) myListeners.get(i)).fireActionsChanged();
	    }
	   // An action index from the old configuration has no meaning in the new one, so the
	   // selection is cleared, which also fires the per-action events.
	   setSelectedAction(-1);
	  }
	  
	  /**
	   * Ignored without a valid configuration; otherwise the new action is appended and selected,
	   * e.g. with three actions it becomes index 3.
	   */
	  public void addAction(Action anAction){
		  if(selectedConfiguration>=0 && selectedConfiguration<configurations.size()){
		   configurations.get(selectedConfiguration).addAction(anAction);
		   for (int i = 0; i < myListeners.size(); i++) ((ModuleEditorListener) myListeners.get(i)).fireActionsChanged();
		   setSelectedAction(configurations.get(selectedConfiguration).getNumberOfActions()-1);
		  }
	  }
	  
	  /**
	   * Uses the same keep-the-index rule as module deletion, applied within the selected
	   * configuration.
	   */
	  public void deleteSelectedAction(){
		  if(selectedConfiguration>=0 && selectedConfiguration<configurations.size()){
		   Configuration currentConf=configurations.get(selectedConfiguration);
		   int selectedAction=this.selectedAction;
		   if(selectedAction>=0 && selectedAction<currentConf.getNumberOfActions())
			   currentConf.removeAction(selectedAction);
		   for (int i = 0; i < myListeners.size(); i++) ((ModuleEditorListener) myListeners.get(i)).fireActionsChanged();
		   
		   if(selectedAction>=currentConf.getNumberOfActions()) setSelectedAction(currentConf.getNumberOfActions()-1); 
		   else setSelectedAction(selectedAction);
		  }
	  }
		  
	  public int getSelectedAction(){
		   return selectedAction;
	  }
		  
	  /**
	   * Calls each listener method named fireAction... except fireActionsChanged, such as
	   * fireActionTypeChanged, so the detail fields follow the new action; no range check is made
	   * on selectedIndex.
	   */
	  public void setSelectedAction(int selectedIndex){
		   selectedAction=selectedIndex;
		   //notify every listeners about the selected action change
		   for(int i=0; i<myListeners.size();i++){
			    try {
				    Method[] methlist= Class.forName("com.zalsalin.softwareupdate.creatorui.ModuleEditorListener").getDeclaredMethods();
				    for(int j=0;j<methlist.length;j++){
				    	Method m=methlist[j];
					    if(m.getName().substring(0, 10).compareTo("fireAction")==0 && m.getName().compareTo("fireActionsChanged")!=0)
					    	m.invoke( (ModuleEditorListener) myListeners.get(i) , null);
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
	    }
		  
	  /**
	   * Returns null when no configuration is selected, not an empty array.
	   */
	  public String[] getActionNames(){
		  if(selectedConfiguration>=0 && selectedConfiguration<configurations.size()){
		   return configurations.get(selectedConfiguration).getActionNames();
		  }
		  return null;
	  }
	  
	  /**
	   * Runs only when a later action exists; the selection follows the moved action, so action 1
	   * of 3 moves to index 2 and index 2 becomes selected. The last action is left in place.
	   */
	  public void moveActionDown(){
		  int selectedAction=this.selectedAction;
		  if(selectedConfiguration>=0 && selectedConfiguration<configurations.size()){
		   Configuration currentConf=configurations.get(selectedConfiguration);
		   if(selectedAction>=0 && (selectedAction+1)<currentConf.getNumberOfActions()){
			currentConf.moveActionDown(selectedAction);
			for (int i = 0; i < myListeners.size(); i++) ((ModuleEditorListener) myListeners.get(i)).fireActionsChanged();
			this.setSelectedAction(selectedAction+1);
		   }
		  }
	  }
	  
	  /**
	   * Needs selectedAction above 0, so the first action cannot move up; the selection follows
	   * the action to the index one lower.
	   */
	  public void moveActionUp(){
		  int selectedAction=this.selectedAction;
		  if(selectedConfiguration>=0 && selectedConfiguration<configurations.size()){
		   Configuration currentConf=configurations.get(selectedConfiguration);
		   if(selectedAction>0  && selectedAction<currentConf.getNumberOfActions()){
			currentConf.moveActionUp(selectedAction);
			for (int i = 0; i < myListeners.size(); i++) ((ModuleEditorListener) myListeners.get(i)).fireActionsChanged();
			this.setSelectedAction(selectedAction-1);
		   }
		  }
	  }
	  
	  public String[] getActionTypes(){
	    return Action.ACTION_TYPES;
	  }
	  
	  /**
	   * Sets the type on the selected action and fires fireActionsChanged too, so the action list
	   * is rebuilt; selectedIndex itself is not range-checked here.
	   */
	  public void setSelectedActionType(int selectedIndex){
		  if(selectedConfiguration>=0 && selectedConfiguration<configurations.size()){
		   Configuration currentConf=configurations.get(selectedConfiguration);
		   if(selectedAction>=0  && selectedAction<currentConf.getNumberOfActions()){
			   currentConf.getAction(selectedAction).setActionType(selectedIndex);
			   for (int i = 0; i < myListeners.size(); i++){
				   ((ModuleEditorListener) myListeners.get(i)).fireActionTypeChanged();
				   ((ModuleEditorListener) myListeners.get(i)).fireActionsChanged(); 
			   }
		   }
		  }
	  }
	  
	  /**
	   * Stores the module's name, not its index, so the action finds its module again by name; an
	   * index outside the module list is ignored.
	   */
	  public void setSelectedActionModule(int selectedIndex){
		  if(selectedConfiguration>=0 && selectedConfiguration<configurations.size()){
		   Configuration currentConf=configurations.get(selectedConfiguration);
		   if(selectedAction>=0 && selectedAction<currentConf.getNumberOfActions() && selectedIndex>=0 && selectedIndex<modules.size()){
			   currentConf.getAction(selectedAction).setModule(modules.get(selectedIndex).getName());
			   for (int i = 0; i < myListeners.size(); i++){ 
				   ((ModuleEditorListener) myListeners.get(i)).fireActionModuleChanged();
				   ((ModuleEditorListener) myListeners.get(i)).fireActionsChanged(); 
			   }
		   }
		  }
	  }
	  
	  /**
	   * Returns -1 when no configuration or action is selected.
	   */
	  public int getSelectedActionType(){
		  if(selectedConfiguration>=0 && selectedConfiguration<configurations.size()){
		   Configuration currentConf=configurations.get(selectedConfiguration);
		   if(selectedAction>=0 && selectedAction<currentConf.getNumberOfActions()){
			return currentConf.getAction(selectedAction).getActionType();
		   }
		  }
		  return -1;
	  }
	  
	  /**
	   * Returns the index of the module whose name equals the action's module name. With no match
	   * it returns -1 for an action of type 0 and -2 otherwise, and -2 also when nothing is
	   * selected.
	   */
	  public int getSelectedActionModule(){
		  if(selectedConfiguration>=0 && selectedConfiguration<configurations.size()){
		   Configuration currentConf=configurations.get(selectedConfiguration);
		   if(selectedAction>=0 && selectedAction<currentConf.getNumberOfActions()){
			for(int i=0; i<modules.size();i++)
		     if(modules.get(i).getName().equals(currentConf.getAction(selectedAction).getModule()))
		      return i;
			if(currentConf.getAction(selectedAction).getActionType()==0) return -1;
		   }
		  } 
		  return -2;
	  }
	  
	  public void setActionArgument(String text){
		  if(selectedConfiguration>=0 && selectedConfiguration<configurations.size()){
		   Configuration currentConf=configurations.get(selectedConfiguration);
		   if(selectedAction>=0 && selectedAction<currentConf.getNumberOfActions()){
			   currentConf.getAction(selectedAction).setArgument(text);
			   for (int i = 0; i < myListeners.size(); i++){
				   ((ModuleEditorListener) myListeners.get(i)).fireActionArgumentChanged();
				   ((ModuleEditorListener) myListeners.get(i)).fireActionsChanged();
			   }
		   }
		  }
	  }
	  
	  /**
	   * Gives the argument only for an action of type 3; any other type, or no selection, returns
	   * null.
	   */
	  public String getActionArgument(){
		  if(selectedConfiguration>=0 && selectedConfiguration<configurations.size()){
		   Configuration currentConf=configurations.get(selectedConfiguration);
		   if(selectedAction>=0 && selectedAction<currentConf.getNumberOfActions()){
			if(currentConf.getAction(selectedAction).getActionType()==3)
			 return currentConf.getAction(selectedAction).getArgument();
		   }
		  }
		  return null;
	  }
  
  /**
   * Writes a header, the security manager lines, one block per module keyed by its list index,
   * then the package lines and each configuration with its actions. An IOException, including a
   * path that cannot be opened, is printed and nothing is returned to the caller.
   */
  public void writeToFile(String path){ 
   try { 
    FileOutputStream out = new FileOutputStream(path); 
    PrintStream p= new PrintStream(out); 
    p.println("#This file is generated by the Update Creator UI");
    p.println("#The paths in this file are relative to the ship.ppc_440 directory");
    p.println("#Security Manager parameters");
    p.println(SM_ADDRESS+" = 192.168.0.1");
    p.println(SM_PORT+" = 6534");
    p.println("");
    for(int i=0;i<modules.size();i++){
     p.println("#"+modules.get(i).getName()+" Module");
     p.println(MODULE_KEY+i+MODULE_PRODUCTNAME_KEY+" = "+modules.get(i).getProductName());
     p.println(MODULE_KEY+i+MODULE_HEADERVERSION_KEY+" = "+modules.get(i).getHeaderVersion());
     p.println(MODULE_KEY+i+MODULE_NAME_KEY+" = "+modules.get(i).getName());
     p.println(MODULE_KEY+i+MODULE_VERSION_KEY+" = "+modules.get(i).getFileVersion());
     p.println(MODULE_KEY+i+MODULE_DESTPROC_KEY+" = "+modules.get(i).getDestinationProcessor());
     p.println(MODULE_KEY+i+MODULE_FILETYPE_KEY+" = "+modules.get(i).getFileType());
     // The start address is written as "0x" plus uppercase hex, e.g. 4096 becomes "0x1000";
     // readFromFile strips "0x" and parses base 16 to get 4096 back.
     p.println(MODULE_KEY+i+MODULE_STARTADDRESS_KEY+" = 0x"+Long.toHexString(modules.get(i).getStartAddress()).toUpperCase());
     // The stored encryption byte is used directly as the index into the names, so byte 1 is
     // written as "AES".
     p.println(MODULE_KEY+i+MODULE_ENCTYPE_KEY+" = "+getEncryptionTypes()[modules.get(i).getEncryptionType()]);
     // Backslashes are doubled, since reading a properties file takes them as escapes.
     p.println(MODULE_KEY+i+MODULE_INFILENAME_KEY+" = "+modules.get(i).getFileSelectorText().replace("\\", "\\\\"));
     // The output name comes only from the index, e.g. the third module gets
     // "/tmp/tmpmodule2.mod"; readFromFile never reads this key.
     p.println(MODULE_KEY+i+MODULE_OUTFILENAME_KEY+" = "+"/tmp/tmpmodule"+i+".mod");
     // Partition size uses the same hex form, e.g. 65536 is written as "0x10000".
     p.println(MODULE_KEY+i+MODULE_PARTITIONSIZE_KEY+" = 0x"+Integer.toHexString(modules.get(i).getPartitionSize()).toUpperCase());
     p.println("");
    }
    p.println("#all packages");
  // A null or empty package name is written as UNKNOWN, so the key is always present.
  if(packageName!=null && packageName.compareTo("")!=0) p.println(PACKAGE_KEY+PACKAGE_NAME_KEY+" = "+packageName);
  else
   p.println(PACKAGE_KEY+PACKAGE_NAME_KEY+" = "+"UNKNOWN");
  // Description and version lines are left out when null; a later readFromFile then leaves those
  // fields as the empty string it set first.
  if(packageDescription!=null) p.println(PACKAGE_KEY+PACKAGE_DESCRIPTION_KEY+" = "+packageDescription);
  if(packageVersion!=null) p.println(PACKAGE_KEY+PACKAGE_VERSION_KEY+" = "+packageVersion);
  String outputfilename;
  // The output file name is derived from the package name: lowercase it, turn spaces into
  // underscores, drop any character outside a-z, 0-9 and underscore, and fall back to UNKNOWN if
  // no letter remains. "My Pkg 2.0!" becomes "my_pkg_20.xml", while "2.0" leaves "20", which has
  // no letter, so it becomes "UNKNOWN.xml".
  if(packageName!=null) outputfilename=packageName;
  else outputfilename="";
  outputfilename=outputfilename.toLowerCase();
  outputfilename=outputfilename.replace(' ', '_');
  outputfilename=outputfilename.replaceAll("[^a-z0-9_]", "");
  if(outputfilename.compareTo("")==0 || outputfilename.matches("[^a-z]*")) outputfilename="UNKNOWN";
  outputfilename+=".xml";
  p.println(PACKAGE_KEY+PACKAGE_OUTFILENAME_KEY+" = "+outputfilename);
  // Each configuration writes its dependency, then a name line for each action whose type index is
  // within ACTION_TYPES; j is the action's position in the configuration.
  for(int i=0;i<configurations.size();i++){
	   Configuration currentConf=configurations.get(i);
	   p.println(PACKAGE_KEY+PACKAGE_CONF_KEY+i+PACKAGE_CONF_DEPENDENCY_KEY+" = "+currentConf.getDependency());
	   for(int j=0;j<currentConf.getNumberOfActions();j++){
		   Action currentAction=currentConf.getAction(j);
		   if(currentAction.getActionType()>=0 && currentAction.getActionType()<Action.ACTION_TYPES.length){
			p.println(PACKAGE_KEY+PACKAGE_CONF_KEY+i+PACKAGE_CONF_ACTION_KEY+j+PACKAGE_CONF_ACTION_NAME_KEY+" = "+Action.ACTION_TYPES[currentAction.getActionType()]);
		    // An "upgrade" action also writes its module name and a "wait" action writes its
		    // argument; other types write only the name line.
		    if(Action.ACTION_TYPES[currentAction.getActionType()]=="upgrade"){ 
			 p.println(PACKAGE_KEY+PACKAGE_CONF_KEY+i+PACKAGE_CONF_ACTION_KEY+j+PACKAGE_CONF_ACTION_MODULE_KEY+" = "+currentAction.getModule());
		    }
		    else if(Action.ACTION_TYPES[currentAction.getActionType()]=="wait"){
			 p.println(PACKAGE_KEY+PACKAGE_CONF_KEY+i+PACKAGE_CONF_ACTION_KEY+j+PACKAGE_CONF_ACTION_ARGUMENT_KEY+" = "+currentAction.getArgument());
		    }
		   }
	   }
   } 
   p.close(); 
   out.close(); 
  } catch (IOException e) { 
   e.printStackTrace(); 
  } 
 } 
 
  /**
   * Clears the model and loads the file, then replays it through the public add and set methods.
   * Because addModule, addConfiguration and addAction each select the item they add, the following
   * setters land on that new item, so the order of calls below must be kept.
   */
  public void readFromFile(String path){
   Properties settings= new Properties();
   FileInputStream in=null;
   // The lists are cleared and listeners are told, so they show no stale entries; the rest of the
   // state is cleared directly. If the file cannot be opened, loading goes on with empty settings
   // and the model ends up empty.
   packageName=""; 
   packageDescription=""; 
   packageVersion="";
   while(modules.size()>0) modules.remove(0);
   selectedModule=-1;
   while(configurations.size()>0) configurations.remove(0);
   selectedConfiguration=-1;
   selectedAction=-1;
   for (int i = 0; i < myListeners.size(); i++) ((ModuleEditorListener) myListeners.get(i)).fireModulesChanged();
   for (int i = 0; i < myListeners.size(); i++) ((ModuleEditorListener) myListeners.get(i)).fireConfigurationsChanged();
   // Firing the selection events with -1 empties any detail fields; setSelectedConfiguration(-1)
   // also clears the action selection.
   setSelectedModule(-1);
   setSelectedConfiguration(-1);
   try 
   { 
    in=new FileInputStream(path); 
    // Properties.load reads escapes, which is why writeToFile doubles backslashes in file paths.
    settings.load(in); 
   }  
   catch(FileNotFoundException e)
   {
    LogFactory.getLog(CreatorMain.class).error(path+" not found");
   } 
   catch(IOException e) 
   {
    LogFactory.getLog(CreatorMain.class).error("could not load"+path);
   }
   // Package fields are set only when their key is present; otherwise they stay at the empty
   // string set above.
   if(settings.containsKey(PACKAGE_KEY+PACKAGE_NAME_KEY))
    setPackageName(settings.getProperty(PACKAGE_KEY+PACKAGE_NAME_KEY)); 
   if(settings.containsKey(PACKAGE_KEY+PACKAGE_DESCRIPTION_KEY)) 
    setPackageDescription(settings.getProperty(PACKAGE_KEY+PACKAGE_DESCRIPTION_KEY)); 
   if(settings.containsKey(PACKAGE_KEY+PACKAGE_VERSION_KEY))
    setPackageVersion(settings.getProperty(PACKAGE_KEY+PACKAGE_VERSION_KEY));
  // Modules are read from index 0 upward and stop at the first missing name key; if module0 and
  // module2 exist but module1 does not, only module0 is loaded.
  for(int i=0;settings.containsKey(MODULE_KEY+i+MODULE_NAME_KEY);i++){
   addModule(new Module(settings.getProperty(MODULE_KEY+i+MODULE_NAME_KEY)));
   if(settings.containsKey(MODULE_KEY+i+MODULE_DESTPROC_KEY))
    setDestinationProcessor(new Byte(Byte.parseByte(settings.getProperty(MODULE_KEY+i+MODULE_DESTPROC_KEY))));
   if(settings.containsKey(MODULE_KEY+i+MODULE_VERSION_KEY)) 
    setFileVersion(settings.getProperty(MODULE_KEY+i+MODULE_VERSION_KEY));
   if(settings.containsKey(MODULE_KEY+i+MODULE_FILETYPE_KEY)) 
    setFileType(new Byte(Byte.parseByte(settings.getProperty(MODULE_KEY+i+MODULE_FILETYPE_KEY))));
   if(settings.containsKey(MODULE_KEY+i+MODULE_STARTADDRESS_KEY)){
    // Every "0x" is removed before parsing as base 16, so "0x1000" gives 4096; a value that is not
    // hex throws NumberFormatException.
    String s= settings.getProperty(MODULE_KEY+i+MODULE_STARTADDRESS_KEY).replaceAll("0x","");
    setStartAddress(new Long(Long.parseLong(s, 16)));
   }
   if(settings.containsKey(MODULE_KEY+i+MODULE_PARTITIONSIZE_KEY)){
    String s= settings.getProperty(MODULE_KEY+i+MODULE_PARTITIONSIZE_KEY).replaceAll("0x","");
    // Integer.parseInt in base 16 accepts at most 7FFFFFFF, so larger partition sizes throw here.
    setPartitionSize(new Integer(Integer.parseInt(s, 16)));
   }
     if(settings.containsKey(MODULE_KEY+i+MODULE_INFILENAME_KEY)){
    setFileSelectorText(settings.getProperty(MODULE_KEY+i+MODULE_INFILENAME_KEY));
   }
   // The name is looked up in the encryption list; an unknown name matches nothing, so the module
   // keeps the encryption type it was created with.
   if(settings.containsKey(MODULE_KEY+i+MODULE_ENCTYPE_KEY)){
    String s= settings.getProperty(MODULE_KEY+i+MODULE_ENCTYPE_KEY);
    String[] enctypes=getEncryptionTypes();
    for(int j=0;j<enctypes.length;j++){
     if(enctypes[j].compareTo(s)==0 ) {
      setEncryptionType(j);
      break;
     }
    }
   }
   if(settings.containsKey(MODULE_KEY+i+MODULE_PRODUCTNAME_KEY))
    setProductName(settings.getProperty(MODULE_KEY+i+MODULE_PRODUCTNAME_KEY));
   if(settings.containsKey(MODULE_KEY+i+MODULE_HEADERVERSION_KEY))
    setHeaderVersion(settings.getProperty(MODULE_KEY+i+MODULE_HEADERVERSION_KEY));
   else setHeaderVersion("2"); //header version 2 is the default when the file doesn't specify one
  }
  // Configurations use the same read-until-first-missing-index rule; addConfiguration selects the
  // new entry, so the addAction calls below go into it.
  for(int i=0;settings.containsKey(PACKAGE_KEY+PACKAGE_CONF_KEY+i+PACKAGE_CONF_DEPENDENCY_KEY);i++){
	   addConfiguration(new Configuration(settings.getProperty(PACKAGE_KEY+PACKAGE_CONF_KEY+i+PACKAGE_CONF_DEPENDENCY_KEY)));
	   for(int j=0;settings.containsKey(PACKAGE_KEY+PACKAGE_CONF_KEY+i+PACKAGE_CONF_ACTION_KEY+j+PACKAGE_CONF_ACTION_NAME_KEY);j++){
	    String s=settings.getProperty(PACKAGE_KEY+PACKAGE_CONF_KEY+i+PACKAGE_CONF_ACTION_KEY+j+PACKAGE_CONF_ACTION_NAME_KEY);
	    // addAction selects the new action, so setSelectedActionType, setSelectedActionModule and
	    // setActionArgument below act on it.
	    addAction(new Action());
	    int k;
	    // When no type name matches, k ends equal to ACTION_TYPES.length, the action keeps its
	    // default type, and neither branch below runs.
	    for(k=0;k<Action.ACTION_TYPES.length;k++){    
	     if(s.compareTo(Action.ACTION_TYPES[k])==0) {
	      setSelectedActionType(k);
	      break;
	     }
	    }
	    if(k<Action.ACTION_TYPES.length && Action.ACTION_TYPES[k]=="upgrade"){ 
		   if(settings.containsKey(PACKAGE_KEY+PACKAGE_CONF_KEY+i+PACKAGE_CONF_ACTION_KEY+j+PACKAGE_CONF_ACTION_MODULE_KEY)){
		    // The module is looked up by name among the modules already loaded above, which is why
		    // modules are read before configurations; with no match the action's module is not
		    // set.
		    for(int x=0;x<modules.size();x++){
			     if(modules.get(x).getName().compareTo(settings.getProperty(PACKAGE_KEY+PACKAGE_CONF_KEY+i+PACKAGE_CONF_ACTION_KEY+j+PACKAGE_CONF_ACTION_MODULE_KEY))==0){     
			      setSelectedActionModule(x);
			      break;
			     }
			    }
		   }
	    }
	    else if(k<Action.ACTION_TYPES.length && Action.ACTION_TYPES[k]=="wait"){
		   if(settings.containsKey(PACKAGE_KEY+PACKAGE_CONF_KEY+i+PACKAGE_CONF_ACTION_KEY+j+PACKAGE_CONF_ACTION_ARGUMENT_KEY)){
		    setActionArgument(settings.getProperty(PACKAGE_KEY+PACKAGE_CONF_KEY+i+PACKAGE_CONF_ACTION_KEY+j+PACKAGE_CONF_ACTION_ARGUMENT_KEY));
		   }
	    }
	   }
	  }
   try
   { 
    // in stays null when opening failed, so it is closed only when it was actually opened.
    if(in!=null) in.close();
   } 
   catch(IOException e) 
   {
    LogFactory.getLog(CreatorMain.class).error("could not close file"+path);
   } 
  }
  
  /**
   * Returns null when no module is selected; setPartitionSize below follows the same
   * selected-module pattern as the other setters.
   */
  public Integer getPartitionSize(){
    if(selectedModule>=0 && selectedModule<modules.size())
     return modules.get(selectedModule).getPartitionSize();
    return null;
   }
   
   public void  setPartitionSize(Integer partitionSize){
    if(selectedModule>=0 && selectedModule<modules.size()){
     modules.get(selectedModule).setPartitionSize(partitionSize);
     for (int i = 0; i < myListeners.size(); i++) ((ModuleEditorListener) myListeners.get(i)).fireModulePartitionSizeChanged();
    }
   }
}
