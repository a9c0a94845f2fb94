/*
 * Holds one step of an update configuration: an int type that indexes ACTION_TYPES, plus a
 * free-text argument, a module name and an attached SoftwareModuleFile. getName builds a display
 * label from these, and getActionTypeString returns the bare type word.
 */
package com.zalsalin.softwareupdate.fields;

import com.zalsalin.softwareupdate.creator.SoftwareModuleFile;

public class Action 
{
    public static final String ACTION_TYPE_UPGRADE = "upgrade";
    public static final String ACTION_TYPE_REBOOT = "reboot";
    public static final String ACTION_TYPE_CONNECT = "connect";
    public static final String ACTION_TYPE_WAIT = "wait";
    public static final String ACTION_TYPE_REUPGRADE = "reupgrade";
    public static final String ACTION_TYPE_WARN = "warn";
    
    /**
     * Position in this array is the meaning of the int stored in actionType, so upgrade is 0 and
     * warn is 5; reordering it changes what every stored type means.
     */
    public static final String ACTION_TYPES[] =
        { ACTION_TYPE_UPGRADE,
          ACTION_TYPE_REBOOT,
          ACTION_TYPE_CONNECT,
          ACTION_TYPE_WAIT,
          ACTION_TYPE_REUPGRADE,
          ACTION_TYPE_WARN };
    
    int actionType;
    public int getActionType()
    {
        return actionType;
    }
    public void setActionType (int aActionType)
    {
        actionType = aActionType;
    }
    
    String argument;
    public String getArgument()
    {
        return argument;
    }
    public void setArgument(String argument)
    {
        this.argument = argument;
    }
    
    String module;
    public String getModule()
    {
        return module;
    }
    public void setModule(String module)
    {
        this.module = module;
    }
    
    private SoftwareModuleFile packageModule;
    public void setPackageModule(SoftwareModuleFile aModule)
    {
        packageModule = aModule;
    }
    public SoftwareModuleFile getPackageModule()
    {
        return packageModule;
    }
    
    /**
     * A fresh Action is type 0 with an empty module, so getName returns upgrade().
     */
    public Action()
    {
        actionType = 0;
        argument = "";
        module = "";
    }
    
    public String getName()
    {
        // Only types 0, 2, 3 and 5 add a bracketed part: module for 0, argument for the others.
        // For example, type 2 with argument "30" gives connect(30), and a type outside 0 to 5
        // gives UNKNOWN ACTION.
        switch ( actionType )
        {
        case 0:
            return (ACTION_TYPES[0] + "(" + module + ")");
        case 1:
            return (ACTION_TYPES[1]);
        case 2:
            return (ACTION_TYPES[2] + "(" + argument + ")");
        case 3:
            return (ACTION_TYPES[3] + "(" + argument + ")");
        case 4:
            return (ACTION_TYPES[4]);
        case 5:
            return (ACTION_TYPES[5] + "(" + argument + ")");
        default:
            return "UNKNOWN ACTION";
        }
    }
    
    public String getActionTypeString()
    {
        // The array is indexed directly, so a type outside 0 to 5 throws
        // ArrayIndexOutOfBoundsException instead of falling back as getName does.
        return ( ACTION_TYPES[ getActionType() ] );
    }
}
