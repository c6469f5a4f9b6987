/*
 * Shows a fixed list of questions as an expandable list in which each question opens to one
 * answer. The two string arrays are matched by index: group i shows questions[i], and its single
 * child shows answers[i], so both arrays must keep the same length and order. The adapter is set
 * in onActivityCreated, after onCreate has stored the activity and onCreateView has found the
 * list; the adapter uses that activity for inflation and for colors. Back leaves through a fixed
 * navigation action to the About screen.
 */
package com.caldatro.app.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.navigation.Navigation;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.hws.workerapp.R;

/**
 * Screen that displays the FAQ screen, accesses from Profile About screen
 */
public class ProfileFaq extends BaseFragment {

    /**
     * Group labels; getGroupCount uses this length, so each entry needs an answer at the same
     * index, or getChildView throws ArrayIndexOutOfBoundsException for the extra group.
     */
    private String[] questions = {"Does the app track my every movement?",
            "I forgot my smartphone.",
            "I don’t have a network at work.",
            "Who do I contact about what?",
            "Is Staffly my new employer?",
            "How does Staffly affect my privacy?"};

    /**
     * Answer text in question order; embedded newlines show as line breaks in the child text view.
     */
    private String[] answers = {"No. We don't track location outside of checked in and out time when you are " +
            "working as part of our verification process. Even when we receive possible late alerts your exact " +
            "location is not identified or shared.",
            "The app is available for iPhones and Android. If you’re a Windows user, or have " +
                    "forgotten your smartphone device, you can use the web portal from your browser by typing https://app.staffly.example/ and logging in with the username and password you’ve set.",
            "Even without internet connection, the app still allows you to check in and out with it. " +
                    "Afterwards, it will automatically sync with our server whenever a network connection has been " +
                    "established.",
            "For queries related to the app usage, sign-in and registrations, please contact Staffly. For " +
                    "queries related to jobs and payment, please contact your agency directly.",
            "Staffly is a software service provided to agencies. You are still on an assignment via " +
                    "your agency who registered you on Staffly.",
            "With the power of technology that’s in our hands every day, companies need to take " +
                    "responsibility for how they use our data. Staffly, as a provider of technology, is in a strong position to influence how agencies manage their workforce and we take our role in protecting " +
                    "the worker very seriously.\n" +
                    "When you download the Staffly app you’re entering into an agreement directly with us to provide certain data on your behalf to your agency. In this same agreement we " +
                    "commit to protect your privacy and adhere to relevant data protection laws. Our first " +
                    "responsibility is to you, the worker, in how we use the data we collect from the app.\n" +
                    "When it comes to the specifics of location services, Staffly only shares your " +
                    "location with your agency when you check in for work to verify you’re on your " +
                    "assignment’s premises, while you’re working and when you check out. At other times, Staffly does not store your location. Up to an hour prior to the start of an assignment, Staffly checks to see if your location is within a specific radius to the place of work. We do not store, share or otherwise identify this exact location with anyone.\n" +
                    "Staffly also needs access to your storage/SD card – this is used to temporarily " +
                    "store the photo taken upon check-in and check-out before it is uploaded for " +
                    "verification.\n" +
                    "We do not access any other data stored on your phone/SD card."
    };


    /**
     * Inflated layout, used to find the NavController for the back navigation.
     */
    private View rootView;

    /**
     * Found in onCreateView and given its adapter in onActivityCreated, so it is non-null by the
     * time the adapter is set.
     */
    private ExpandableListView faqList;

    /**
     * Host activity stored in onCreate; the adapter uses it to get the layout inflater and to
     * resolve the icon color.
     */
    private MainActivity activity;


    /**
     * Custom list adapter
     */
    public class FaqAdapter extends BaseExpandableListAdapter {

        /*
         * This Function used to inflate parent rows view
         */

        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parentView) {

            // Inflate the group row layout
            if (convertView == null) {
                // A new row is inflated only when the list offers no recycled view; a recycled row
                // may have shown another question, so its text and icon are always set again
                // below.
                LayoutInflater layoutInflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.faq_group_view, null);
            }

            TextView groupTextView = convertView.findViewById(R.id.profileFAQGroupText);
            ImageView groupIconImageView = convertView.findViewById(R.id.profileFAQGroupIcon);

            groupTextView.setText(questions[groupPosition]);
            // The icon follows the expanded state, showing the minus icon when open and the add
            // icon when closed, and it is tinted with the secondary color on every bind.
            groupIconImageView.setImageResource(isExpanded ? R.drawable.ic20_minus : R.drawable.ic20_dashboard_add_shift_unpressed);
            groupIconImageView.setColorFilter(androidx.core.content.ContextCompat.getColor(activity, R.color.secondaryColor));

            return convertView;
        }


        /*
         * This Function used to inflate child rows view
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parentView) {

            // Inflate the child row layout
            if (convertView == null) {
                // Child rows are recycled the same way as group rows.
                LayoutInflater layoutInflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.faq_child_view, null);
            }

            TextView childTextView = (TextView) convertView.findViewById(R.id.profileFAQChildText);

            // childPosition is not used, because each group has exactly one child, so the answer
            // is chosen by group index alone.
            childTextView.setText(answers[groupPosition]);

            return convertView;
        }


        /*
         * Each question has a single answer row.
         */

        @Override
        public int getChildrenCount(int groupPosition) {

            return 1;
        }


        @Override
        public Object getGroup(int groupPosition) {
            // No backing objects are returned; rows are bound straight from the arrays in the view
            // methods.
            return null;
        }


        @Override
        public int getGroupCount() {
            return questions.length;
        }


        @Override
        public long getGroupId(int groupPosition) {
            // Group ids are simply positions; with hasStableIds false the list does not rely on
            // them staying tied to an item.
            return groupPosition;
        }


        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }


        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Every child gets id 0, which is still unique within its group, because each group
            // has a single child.
            return 0;
        }


        @Override
        public boolean hasStableIds() {
            return false;
        }


        @Override
        public boolean isChildSelectable(int arg0, int arg1) {
            // Answers are not selectable; the group row handles taps to expand and collapse.
            return false;
        }
    }


    private void onBackClick(View view) {
        navigateToMain();
    }


    /**
     * Moves to About through a fixed navigation action rather than popping the back stack.
     */
    @Override
    protected void navigateToMain() {
        Navigation.findNavController(rootView).navigate(
                R.id.action_navigation_profile_faq_to_navigation_profile_about);
    }


    @Override
    public void onRefreshFinished() {

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set here because faqList and the activity used by the adapter are both in place by now.
        faqList.setAdapter(new FaqAdapter());
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_profile_faq, container, false);

        // The list gets no adapter here; it stays empty until onActivityCreated.
        faqList = rootView.findViewById(R.id.profileFAQList);

        rootView.findViewById(R.id.profileFAQBackButton).setOnClickListener(view -> onBackClick(view));

        return rootView;
    }
}
