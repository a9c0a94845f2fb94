/*
 * Keeps an ordered list of Action steps together with a dependency string that is fixed at
 * construction. Index-based methods add, remove, reorder and read the steps, and getActionNames
 * maps them to their getName labels in the same order.
 */
package com.zalsalin.softwareupdate.fields;

import java.util.ArrayList;

public class Configuration {

    String dependency;
    public Configuration( String newDependency )
    {
        actions = new ArrayList();
        dependency = newDependency;
    }
    
    /**
     * This is a raw list, and the casts below assume every element is an Action.
     */
    ArrayList actions;
    public void addAction( Action a )
    {
        actions.add( a );
    }
    
    public void removeAction( int index )
    {
        // An index at or past the end is ignored without error.
        if ( actions.size() > index )
        {
            actions.remove( index );
        }
    }
    
    public void moveActionUp( int index )
    {
        // Index 0 is left alone because nothing is above it. For example, [A,B,C] with index 2
        // becomes [A,C,B].
        if ( (actions.size() > index) &&
             (index > 0) )
        {
            Action temp = (Action)actions.get( index );
            actions.remove( index );
            actions.add( index-1, temp );
        }
    }
    
    public void moveActionDown( int index )
    {
        // The step needs a successor. For example, [A,B,C] with index 0 becomes [B,A,C], while
        // index 2 does nothing.
        if ( actions.size() > index+1 )
        {
            Action temp = (Action)actions.get( index );
            actions.remove( index );
            actions.add( index+1, temp );
        }
    }
    
    public String getDependency()
    {
        return dependency;
    }
    
    public int getNumberOfActions()
    {
        return actions.size();
    }
    
    public String[] getActionNames()
    {
        String returnVal[] = new String[actions.size()];
        for ( int i=0; i<actions.size(); i++ )
        {
            returnVal[i] = ( (Action)actions.get( i ) ).getName();
        }
        return returnVal;
    }
    
    public Action getAction( int selectedAction )
    {
        // An out-of-range index returns null rather than throwing, so callers must check for null.
        if ( (selectedAction >= 0) && (selectedAction < actions.size()) )
        {
            return (Action)actions.get( selectedAction );
        }
        else
        {
            return null;
        }
    }
}
