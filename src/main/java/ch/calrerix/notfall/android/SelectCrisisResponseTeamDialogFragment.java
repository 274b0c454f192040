package ch.calrerix.notfall.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import ch.calrerix.notfall.android.config.ConfigManager;
import ch.calrerix.notfall.android.config.NotfallConfig;
import ch.calrerix.notfall.android.config.Team;

import com.google.inject.Inject;

import java.util.List;

import roboguice.fragment.RoboDialogFragment;

public class SelectCrisisResponseTeamDialogFragment extends RoboDialogFragment {

    private SelectCrisisResponseTeamDialogFragmentListener listener;

    @Inject
    private ConfigManager configManager;

    /**
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive callback events.
     */
    public interface SelectCrisisResponseTeamDialogFragmentListener {
        void onCrisisResponseTeamSelected(Team team, Boolean multipleTeams);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Gather the teams
        final NotfallConfig config = configManager.getConfig();
        final List<Team> teams = config.getTeams().getTeamsFiltered(configManager.getSelectedOrgUnit().getTeamsFilter());

        CharSequence[] items = new String[teams.size()];
        for (int i = 0; i < teams.size(); i++) {
            items[i] = teams.get(i).getDescription();
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(config.getTexts().getText("SelectKrisenteam"))
                .setItems(items, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
                listener.onCrisisResponseTeamSelected(teams.get(which), teams.size() > 1);
                dismiss();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (SelectCrisisResponseTeamDialogFragmentListener) activity;
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }
}
