/*
 * Immutable holder for the key, label and summary of one privilege description.
 * VMwareAuthorization fills a map of these keyed by the key, then copies label and summary onto
 * the PrivilegeDescription whose id equals that key, so this type only carries data between those
 * two collection passes.
 */
package com.valtarex.vsi.authorization;

/**
 *A description of a privilege in the system.  
 */
class Description {
    ////////////////////////////////////////////////////////////////////////////////////////
    // ------------------------------------------------------------------- CLASS MEMBERS
    ////////////////////////////////////////////////////////////////////////////////////////
    private String key = "";
    private String label = "";
    private String summary = "";
    
    ///////////////////////////////////////////////////////////////////////////
    // ---------------------------------------------------------- CONSTRUCTORS
    ///////////////////////////////////////////////////////////////////////////    
    /**
     * Default constructor
     */
    public Description() {
    } //Description
    
    /**
     * Constructor that sets all variables.
     */
    public Description(String key, String label, String summary) {
        // Arguments are stored as given, so a null argument replaces the empty-string default with
        // null.
        this.key = key;
        this.label = label;
        this.summary = summary;
    } //Description
    
    ///////////////////////////////////////////////////////////////////////////
    // -------------------------------------------------------------- PROTOCOLS
    ///////////////////////////////////////////////////////////////////////////
    public String getKey() {
        return key;
    }
    public String getLabel() {
        return label;
    }
    public String getSummary() {
        return summary;
    }
} //class Description
