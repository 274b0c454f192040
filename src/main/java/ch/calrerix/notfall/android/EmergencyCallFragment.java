/*
 * Lists the configured emergency numbers in up to two groups, one for Notfallnummern and one for
 * Blaulichtnummern. Each group is shown as a nested ListView inside a row of the fragment's own
 * list. refresh rebuilds both adapter levels on every resume, so config changes appear when the
 * fragment returns. Each number row gets either a call button or an EmergencyCallSlider, tagged
 * with the item's action string. A tap on the button or a call request from the slider passes that
 * tag to the activity's onDialNumberRequested. The activity must implement
 * EmergencyCallFragmentListener, whose NavigationManager part supplies onCloseClicked for the
 * close button.
 */
package ch.calrerix.notfall.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ch.calrerix.notfall.android.config.ConfigManager;
import ch.calrerix.notfall.android.config.FileResourceManager;
import ch.calrerix.notfall.android.config.NotfallConfig;
import ch.calrerix.notfall.android.config.NotfallnummerItem;
import ch.calrerix.notfall.android.ui.ColorSchemeApplier;
import ch.calrerix.notfall.android.ui.EmergencyCallSlider;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import roboguice.fragment.RoboListFragment;
import roboguice.inject.InjectView;

public class EmergencyCallFragment extends RoboListFragment
{
    @Inject
    private ConfigManager configManager;

    @Inject
    private FileResourceManager fileResourceManager;

    @InjectView(R.id.emergency_call_close_button)
    private ImageButton closeButton;

    private EmergencyCallFragmentListener listener;

    /**
     * The null check drops taps that arrive after onDetach has cleared the listener.
     */
    private View.OnClickListener emergencyCallButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null)
                listener.onDialNumberRequested((String) view.getTag());
        }
    };

    /**
     * Same contract as the button: the slider's tag carries the action string to dial.
     */
    private EmergencyCallSlider.OnEmergencyCallSliderChangeListener emergencyCallSliderChangeListener = new EmergencyCallSlider.OnEmergencyCallSliderChangeListener() {
        @Override
        public void onEmergencyCallRequested(EmergencyCallSlider emergencyCallSlider) {
            if (listener != null)
                listener.onDialNumberRequested((String) emergencyCallSlider.getTag());
        }
    };

    private View.OnClickListener closeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            listener.onCloseClicked();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_emergency_call, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ColorSchemeApplier colorSchemeApplier;

        super.onViewCreated(view, savedInstanceState);

        closeButton.setOnClickListener(closeButtonClickListener);

        // Colors are applied once to the fragment's own view; rows apply the scheme themselves as
        // they are built.
        colorSchemeApplier = new ColorSchemeApplier(configManager.getConfig().getColorScheme());
        colorSchemeApplier.apply(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        List<List<NotfallnummerItem>> notfallnummern;
        List<NotfallnummerItem> notrufnummern;
        List<NotfallnummerItem> blaulichtnummern;
        EmergencyCallListAdapter adapter;
        NotfallConfig config;

        config = configManager.getConfig();

        notfallnummern = new ArrayList<>();

        notrufnummern = config.getNotfallnummern();
        // Empty groups are left out, so the outer list has zero, one or two rows.
        if (!notrufnummern.isEmpty())
            notfallnummern.add(notrufnummern);

        blaulichtnummern = config.getBlaulichtnummern();
        if (!blaulichtnummern.isEmpty())
            notfallnummern.add(blaulichtnummern);

        // A fresh adapter on each resume means rows are built from the config as it reads now.
        adapter = new EmergencyCallListAdapter(getActivity(), notfallnummern);
        setListAdapter(adapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException unless the activity implements EmergencyCallFragmentListener.
        listener = (EmergencyCallFragmentListener) activity;
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    public interface EmergencyCallFragmentListener extends NavigationManager {

        void onDialNumberRequested(String uri);

    }

    /**
     * Outer adapter: each item is a whole group of numbers, and getView builds a new frame with
     * its own inner ListView on every call instead of reusing convertView.
     */
    private class EmergencyCallListAdapter extends ArrayAdapter<List<NotfallnummerItem>> {

        private EmergencyCallListAdapter(Context context, List<List<NotfallnummerItem>> objects) {
            // Resource id 0 is never inflated, because getView is overridden and does its own
            // inflating.
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            List<NotfallnummerItem> notfallnummern;
            EmergencyNumberListAdapter emergencyNumberListAdapter;
            ViewGroup listFrame;
            ListView listView;

            notfallnummern = getItem(position);
            emergencyNumberListAdapter = new EmergencyNumberListAdapter(getActivity(), notfallnummern);

            listFrame = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.layout_emergency_call_list, null);

            listView = listFrame.findViewById(android.R.id.list);
            listView.setAdapter(emergencyNumberListAdapter);
            // a list inside a list row is measured to its first row only: size it to all its rows
            listView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
            // Width is unconstrained, and height is capped at Integer.MAX_VALUE >> 2 because a
            // MeasureSpec keeps its size in the low 30 bits; the measured total then becomes the
            // list's fixed layout height.
            listView.getLayoutParams().height = listView.getMeasuredHeight();

            return listFrame;
        }

    }

    /**
     * Inner adapter for one group; rows are recycled through convertView, and the scheme applier
     * is built once per adapter, that is once each time an outer row is rendered.
     */
    private class EmergencyNumberListAdapter extends ArrayAdapter<NotfallnummerItem> {

        private ColorSchemeApplier colorSchemeApplier;

        private LayoutInflater inflater;

        private EmergencyNumberListAdapter(Context context, List<NotfallnummerItem> objects) {
            super(context, 0, objects);
            inflater = LayoutInflater.from(getContext());

            colorSchemeApplier = new ColorSchemeApplier(configManager.getConfig().getColorScheme());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView;
            ViewGroup buttonContainer;
            ImageView emergencyNumberImage;
            NotfallnummerItem notfallnummerItem;
            TextView emergencyNumberText;
            NotfallConfig config;

            // Config is read for every row, so the slider choice and colors follow the current
            // config.
            config = configManager.getConfig();
            notfallnummerItem = getItem(position);
            itemView = convertView;

            if (itemView == null) {
                itemView = inflater.inflate(R.layout.list_item_emergency_call, parent, false);
            }

            emergencyNumberImage = itemView.findViewById(R.id.emergency_number_image);
            // The icon drawable is looked up by the item's resource name through
            // FileResourceManager.
            emergencyNumberImage.setImageDrawable(
                    fileResourceManager.getDrawableResourceForName(notfallnummerItem.getIconResourceName())
            );

            emergencyNumberText = itemView.findViewById(R.id.emergency_number_text);
            emergencyNumberText.setText(notfallnummerItem.getBezeichnung());

            // a reused row still holds the button of the number it showed before
            ((FrameLayout) itemView.findViewById(R.id.call_button_container)).removeAllViews();

            // Either a plain call button or a slider, depending on the configuration
            if (!config.isSliderEnabled()) {
                View buttonItemView;

                buttonItemView = inflater.inflate(R.layout.call_button, parent, false);
                // The tag holds the action string that emergencyCallButtonClickListener hands to
                // onDialNumberRequested.
                buttonItemView.setTag(notfallnummerItem.getAction());
                buttonItemView.setOnClickListener(emergencyCallButtonClickListener);

                TextView callNumberView;
                callNumberView = buttonItemView.findViewById(R.id.call_button_number);
                callNumberView.setText(notfallnummerItem.getNummer());
                // The dimension resource gives pixels, hence COMPLEX_UNIT_PX; the number and the
                // phone icon both take the scheme's emergency background color, the icon through a
                // MULTIPLY filter.
                callNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.xlarge_text_size));
                callNumberView.setTextColor(colorSchemeApplier.getColorScheme().getColorBgNotfall());

                ImageView callIcon;

                callIcon = buttonItemView.findViewById(R.id.call_button_icon);
                callIcon.setImageResource(R.drawable.tel);
                callIcon.setColorFilter(colorSchemeApplier.getColorScheme().getColorBgNotfall(), PorterDuff.Mode.MULTIPLY);

                buttonContainer = itemView.findViewById(R.id.call_button_container);
                buttonContainer.addView(buttonItemView);
            } else {
                // Slider branch: the same tag contract, with the number as its label and the
                // emergency background color as its primary color.
                EmergencyCallSlider slider = (EmergencyCallSlider) inflater.inflate(R.layout.slider, parent, false);
                slider.setTag(notfallnummerItem.getAction());
                slider.setLabelText(notfallnummerItem.getNummer());
                slider.setOnEmergencyCallSliderChangeListener(emergencyCallSliderChangeListener);
                slider.setPrimaryColor(config.getColorScheme().getColorBgNotfall());

                buttonContainer = itemView.findViewById(R.id.call_button_container);
                buttonContainer.addView(slider);
            }

            colorSchemeApplier.apply(itemView);

            return itemView;
        }

    }

}
