/*
 * Turns the JSON array of organisational units into an unmodifiable list of OrgUnit in array
 * order. All entries share the one I18NHelper passed in. A missing or non-array node throws
 * IllegalArgumentException, and a null helper throws IllegalStateException.
 */
package ch.calrerix.notfall.android.config;

import ch.calrerix.notfall.android.util.I18NHelper;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Organization Units.
 *
 *
 */
public class OrgUnits {

    /** The organization units. */
    private List<OrgUnit> orgUnits;

    /**
     * Instantiate a new organization units.
     *
     * @param node the OrgUnits node.
     * @param i18NHelper The i18n helper
     */
    public OrgUnits(JsonNode node, I18NHelper i18NHelper) {

        if (i18NHelper == null) {
            throw new IllegalStateException("I18NHelper instance expected.");
        }
        // An object or null node is rejected, while an empty array gives an empty list.
        if (node == null || !node.isArray()) {
            throw new IllegalArgumentException("OrgUnits must be an array node");
        }
        // Sized to the array length, because there is exactly one OrgUnit per element.
        List<OrgUnit> orgUnitsList = new ArrayList<OrgUnit>(node.size());
        for (JsonNode orgUnitNode : node) {
            orgUnitsList.add(new OrgUnit(orgUnitNode, i18NHelper));
        }
        this.orgUnits = Collections.unmodifiableList(orgUnitsList);
    }

    public List<OrgUnit> getOrgUnits() {
        return orgUnits;
    }

    @Override
    public String toString() {
        return "OrgUnits{" +
                "orgUnits=" + orgUnits +
                '}';
    }
}
