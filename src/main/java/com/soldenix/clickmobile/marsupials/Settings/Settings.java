package com.soldenix.clickmobile.marsupials.Settings;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Display, sort, purge and permission settings for one Business Object type, with the title and
 * description templates split into parts for the views.
 */
public class Settings implements IComparator<Settings> {

    private String TAG = "Settings";
    private MapSettings.MapBusinessObjectSettings mapSettings;
    /**
     * The name used to identify the Business Object type in the templates
     */
    private String propertyName;
    /**
     * The name to display on the entity list in Mobile and Desktop
     */
    private String propertyDisplayName;
    /**
     * The displaying position of the Business Object on the home screen
     */
    private int propertyIndex;
    /**
     * Template description for the domain object
     */
    private String propertyTitleDescription;
    /**
     * Template description for the domain object
     */
    private String propertySecondaryTitleDescription;
    /**
     * Template description for the domain object
     */
    private String propertyShortDescription;
    /**
     * Just a helping property for the views to handle the splits between the text and the properties
     */
    private ArrayList<Pair<String, String>> titleSplit = new ArrayList<>();
    /**
     * Just a helping property for the views to handle the splits between the text and the properties
     */
    private ArrayList<Pair<String, String>> secondaryTitleSplit = new ArrayList<>();
    /**
     * Just a helping property for the views to handle the splits between the text and the properties
     */
    private ArrayList<Pair<String, String>> descriptionSplit = new ArrayList<>();
    /**
     * Property used for transition restriction between the statuses
     */
    private String propertyStatusProperty;
    /**
     * The sort property to sort all the instance of the Business Object in the home screen by
     */
    private String propertySortProperty;
    /**
     * The sort type in the home screen of the Business Object
     */
    private int propertySortType;
    /**
     * Set to true if the allow delete of the Business Object is enabled in bank
     */
    public boolean allowDelete;
    /**
     * Set to true if the allow create of the Business Object is enabled in bank
     */
    public boolean allowCreation;
    /**
     * List of used properties of the Business Object in bank
     */
    private List<String> propertyUsedProperty;
    /**
     * The minimum age of object status at which will be selected for purging
     */
    private int purgeDays;
    /**
     * The purge property in bank
     */
    private String purgeProperty;
    private boolean isVisible;


    /**
     * Only the name is set here, so the other string fields stay null. Calling compare or
     * hasPurgeProperty on such an object throws a NullPointerException.
     */
    public Settings(String propertyName) {
        this.propertyName = propertyName;
    }

    public Settings(String propertyName, int propertyIndex, String displayName, String propertyTitleDescription,
                    String propertySecondaryTitleDescription,
                    String propertyShortDescription,
                    String propertyStatusProperty, String propertySortProperty, int propertySortType,
                    boolean allowDelete, List<String> propertyUsedProperty,
                    int purgeDays, String propertyPurgeProperty,
                    boolean isVisible, boolean allowCreation,
                    MapSettings.MapBusinessObjectSettings mapSettings) {
        this.propertyName = propertyName;
        this.propertyIndex = propertyIndex;
        this.propertyDisplayName = displayName;
        this.propertyTitleDescription = propertyTitleDescription;
        this.propertySecondaryTitleDescription = propertySecondaryTitleDescription;
        this.propertyShortDescription = propertyShortDescription;
        this.propertyStatusProperty = propertyStatusProperty;
        this.propertySortProperty = propertySortProperty;
        this.propertySortType = propertySortType;
        this.allowDelete = allowDelete;
        // The caller's list itself is changed, because the three internal properties are appended
        // to it.
        this.propertyUsedProperty = addInternalPropertiesToUsedPropertiesList(propertyUsedProperty);
        this.purgeDays = purgeDays;
        this.purgeProperty = propertyPurgeProperty;
        this.isVisible = isVisible;
        this.allowCreation = allowCreation;
        this.mapSettings = mapSettings;
        // Must run after the three template descriptions are assigned, since the split reads them.
        splitProperties();
    }

    /**
     * The name used to identify the Business Object type in the templates
     */
    public String getPropertyName() {
        return propertyName;
    }

    /**
     * The name to display on the entity list in Mobile and Desktop
     */
    public String getPropertyDisplayName() {
        return propertyDisplayName;
    }

    /**
     * The displaying position of the Business Object on the home screen
     */
    public int getPropertyIndex() {
        return propertyIndex;
    }

    /**
     * Template description for the domain object
     */
    public String getPropertyTitleDescription() {
        return propertyTitleDescription;
    }

    /**
     * Template Secondary description for the domain object
     */
    public String getPropertySecondaryTitleDescription() {
        return propertySecondaryTitleDescription;
    }

    /**
     * Template description for the domain object
     */
    public String getPropertyShortDescription() {
        return propertyShortDescription;
    }

    /**
     * Property used for transition restriction between the statuses
     */
    public String getPropertyStatusProperty() {
        return propertyStatusProperty;
    }

    public boolean hasStatusTransitionProperty()
    {
        // A null value and "<None>" in any letter case both mean there is no status transition
        // property.
        return  propertyStatusProperty != null && !propertyStatusProperty.equalsIgnoreCase("<None>");
    }

    /**
     * The sort property to sort all the instance of the Business Object in the home screen by
     */
    public String getPropertySortProperty() {
        return propertySortProperty;
    }

    /**
     * The sort type in the home screen of the Business Object
     */
    public int getPropertySortType() {
        return propertySortType;
    }

    /**
     * List of used properties of the Business Object in bank
     */
    public List<String> getPropertyUsedProperty() {
        return propertyUsedProperty;
    }

    /**
     * Appends Key, Stamp and Revision to every non-null list, so a list of 2 names becomes 5. A
     * null list stays null.
     */
    private List<String> addInternalPropertiesToUsedPropertiesList(List<String> usedProperty) {
        if (usedProperty == null)
            return null;

        usedProperty.add("Key");
        usedProperty.add("Stamp");
        usedProperty.add("Revision");

        return usedProperty;
    }

    /**
     * Determines if the status has purging enabled
     */
    public boolean hasPurgeProperty() {
        // purgeProperty must be non-null here. "<None>" in any letter case means purging is off.
        return ! purgeProperty.equalsIgnoreCase("<None>");
    }

    /**
     * The purge property in bank
     */
    public String getPurgeProperty() {
        return purgeProperty;
    }

    /**
     * The minimum age of object status at which will be selected for purging
     */
    public int getPurgeDays() {
        return purgeDays;
    }

    /**
     * Just a helping property for the views to handle the splits between the text and the properties
     */
    public ArrayList<Pair<String, String>> getTitleSplit() {
        return titleSplit;
    }

    /**
     * Just a helping property for the views to handle the splits between the text and the properties
     */
    public ArrayList<Pair<String, String>> getSecondaryTitleSplit() {
        return secondaryTitleSplit;
    }

    /**
     * Just a helping property for the views to handle the splits between the text and the properties
     */
    public ArrayList<Pair<String, String>> getDescriptionSplit() {
        return descriptionSplit;
    }

    /**
     * @param newSettings the settings to compare with
     * @return true if they both the same settings , else false
     */
    @Override
    public boolean compare(Settings newSettings) {
        // Used properties, visibility, allowCreation and map settings are not part of this check,
        // and used properties are compared by compareUsedProperties instead. A string field may be
        // null, as the main screen's module settings leave several so.
        if (this.propertyIndex != newSettings.propertyIndex)
            return false;

        if (this.propertySortType != newSettings.propertySortType)
            return false;

        if (this.allowDelete != newSettings.allowDelete)
            return false;

        if (this.purgeDays != newSettings.purgeDays)
            return false;

        if (!Objects.equals(this.propertyName, newSettings.propertyName))
            return false;

        if (!Objects.equals(this.propertyDisplayName, newSettings.propertyDisplayName))
            return false;

        if (!Objects.equals(this.propertyTitleDescription, newSettings.propertyTitleDescription))
            return false;

        if (!Objects.equals(this.propertySecondaryTitleDescription, newSettings.propertySecondaryTitleDescription))
            return false;

        if (!Objects.equals(this.propertyShortDescription, newSettings.propertyShortDescription))
            return false;

        if (!Objects.equals(this.propertyStatusProperty, newSettings.propertyStatusProperty))
            return false;

        if (!Objects.equals(this.propertySortProperty, newSettings.propertySortProperty))
            return false;

        if (!Objects.equals(this.purgeProperty, newSettings.purgeProperty))
            return false;


        return true;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public boolean compareUsedProperties(List<String> uProperties) {
        // Order is ignored: equal sizes plus containment of all elements counts as equal, so [A,
        // B] matches [B, A].
        return this.propertyUsedProperty.size() == uProperties.size() && this.propertyUsedProperty.containsAll(uProperties);
    }

    public boolean hasMapSettings() {
        // Map settings are optional and null when the type has none.
        return this.mapSettings != null;
    }

    public MapSettings.MapBusinessObjectSettings getMapSettings() {
        return mapSettings;
    }

    private void splitProperties() {
        // With no title template, all three split lists stay as the empty lists they were created
        // with.
        if (propertyTitleDescription == null) {
            return;
        }

        titleSplit = KeywordsParser.Companion.toProperties(propertyTitleDescription);
        secondaryTitleSplit = KeywordsParser.Companion.toProperties(propertySecondaryTitleDescription);
        descriptionSplit = KeywordsParser.Companion.toProperties(propertyShortDescription);
    }
}
