package com.valtarex.vsi.authorization;

/**
 * The privilege description that defines all of the information for 
 * this particular type of privilege within a particular virtualization
 * device or environment.  Since this contains the ID relevant to an
 * instance of a hypervisor, it should only be instantiated by the appropriate
 * authorization collect subclass (e.g. VMwareAuthorization).
 */
public class PrivilegeDescription {
    ///////////////////////////////////////////////////////////////////////////
    // ------------------------------------------------------------ INSTANCE MEMBERS
    ///////////////////////////////////////////////////////////////////////////
    private String name = "";
    /**
     * Every field starts as an empty string. Constructors and setters store their arguments as
     * given, nulls included.
     */
    private String privGroupName = "";
    private String privId = "";
    private String label = "";
    private String summary = "";
    
    ///////////////////////////////////////////////////////////////////////////
    // ---------------------------------------------------------- CONSTRUCTORS
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Default Constructor
     */
    public PrivilegeDescription() {
    } //PrivilegeDescription
    
    /**
     * Constructor for all required internal parameters
     * @param id privilege ID
     * @param name privilege name
     * @param group privilege group
     */
    public PrivilegeDescription(String id, String name, String group) {
        // Label and summary stay empty here. VMwareAuthorization fills them later from matching
        // descriptions, while HyperVAuthorization leaves them empty.
        setId(id);
        setName(name);
        setGroup(group);
    } //PrivilegeDescription
    
    /**
     * CTOR
     * @param id
     * @param name
     * @param group
     * @param label
     * @param desc
     */
    public PrivilegeDescription(String id, String name, String group, String label, String desc) {
        // Delegates id, name and group to the three-argument constructor, then sets label and
        // summary.
        this(id, name, group);
        setLabel(label);
        setSummary(desc);
    } //PrivilegeDescription
    
    ///////////////////////////////////////////////////////////////////////////
    // ------------------------------------------------------------ SETTERS
    ///////////////////////////////////////////////////////////////////////////
    public void setName(String name) {
        this.name = name;
    } //SetName
    
    public void setGroup(String groupName) {
        this.privGroupName = groupName;
    } //setGroup
    
    public void setId(String id) {
        this.privId = id;
    } //setId
    
    public void setLabel(String label) {
        this.label = label;
    } //setLabel
    
    public void setSummary(String summary) {
        this.summary = summary;
    } //setSummary
    
    ///////////////////////////////////////////////////////////////////////////
    // ------------------------------------------------------------- GETTERS
    ///////////////////////////////////////////////////////////////////////////
    public String getName() {
        return this.name;
    } //getName
    
    public String getGroup() {
        return this.privGroupName;
    } //getGroup
    
    public String getId() {
        return this.privId;
    } //getId
    
    public String getLabel() {
        return this.label;
    } //getLabel
    
    public String getSummary() {
        return this.summary;
    } //getSummary
} //class PrivilegeDescription
