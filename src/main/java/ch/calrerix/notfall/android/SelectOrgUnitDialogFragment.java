/*
 * Shows a dialog listing every organisational unit known to ConfigManager. When the user picks
 * one, the dialog passes that unit and its key string to the hosting activity through
 * SelectOrgUnitDialogFragmentListener, then closes.
 */
package ch.calrerix.notfall.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import ch.calrerix.notfall.android.config.ConfigManager;
import ch.calrerix.notfall.android.config.OrgUnit;

import com.google.inject.Inject;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import roboguice.fragment.RoboDialogFragment;

public class SelectOrgUnitDialogFragment extends RoboDialogFragment {

    private SelectOrgUnitDialogFragmentListener listener;

    public interface SelectOrgUnitDialogFragmentListener {
        void onSelectOrgUnit(String token, OrgUnit orgUnit);
    }

    @Inject
    private ConfigManager configManager;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Gather the org units
        final List<Pair<String, OrgUnit>> tokensAndOrgUnits = configManager.getAllOrgUnits();

        // Items are filled in the same order as the list, so the clicked index "which" maps
        // straight back to its key and OrgUnit pair.
        CharSequence[] items = new String[tokensAndOrgUnits.size()];
        for (int i = 0; i < items.length; i++) {
            Pair<String, OrgUnit> p = tokensAndOrgUnits.get(i);
            items[i] = p.getValue().getDescription();
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(configManager.getConfig().getTexts().getText("SelectOrganisationTitel"))
                .setItems(items, new DialogInterface.OnClickListener() {
                    // The index is looked up in the list captured when the dialog was built. A
                    // change in the configuration afterwards does not change which pair is chosen.
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        if (listener != null) {
                            listener.onSelectOrgUnit(tokensAndOrgUnits.get(which).getKey(), tokensAndOrgUnits.get(which).getValue());
                        }
                        dismiss();
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement the listener interface, or this cast throws
        // ClassCastException when the fragment attaches.
        listener = (SelectOrgUnitDialogFragmentListener) activity;
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }
}
