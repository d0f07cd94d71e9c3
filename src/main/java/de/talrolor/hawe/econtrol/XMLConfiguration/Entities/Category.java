package de.talrolor.hawe.econtrol.XMLConfiguration.Entities;

import java.util.List;

/**
 * Creates and holds information of a category
 */
public class Category {
    /**
     * Title of the category
     */
    public String categoryTitle = null;
    /**
     * List of parameters
     */
    private List<Parameter> parameters = null;

    /**
     * Creates an instance of a class [Category] using a supplied list of parameters.
     * @param newParameters Assign given list of parameters to the class member
     */
    public Category(List<Parameter> newParameters){
        this.parameters = newParameters;
    }

    /**
     * Get the list of parameters
     * @return Parameter list
     */
    public List<Parameter> getParameters(){
        return parameters;
    }

    /**
     * Will print the classes content as string
     * @return Content of the given classes parameter
     */
    public String toString(){
        String printString = "";
        printString = printString + "{CatTitle: \""+categoryTitle+"\"\n Parameters:[";
        if (parameters != null) {
            for (Parameter p:parameters) {
                if (p!=null) {
                    if (p.displayName!=null) {
                        printString = printString + "{Param: \"" + p.displayName + "\"}\n";
                    }
                    else {
                        printString = printString + "{Param: \" \"}\n";
                    }
                }
            }
        }
        printString = printString + "]}";
        return printString;
    }
}
