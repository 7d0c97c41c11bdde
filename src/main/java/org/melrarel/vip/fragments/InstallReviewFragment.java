/*
 * Shows a summary of one game passed in as GameInfo JSON under a fragment argument: its icon,
 * name, version and download size. onCreate parses the argument into the review field and logs an
 * analytics event with the user id. onCreateView fills the layout only when that parse produced a
 * game, and otherwise returns it blank.
 */
package org.melrarel.vip.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import org.melrarel.vip.R;
import org.melrarel.vip.c.GameInfo;
import org.melrarel.vip.util.Tools;

public class InstallReviewFragment extends Fragment {

    private FirebaseAnalytics analytics;
    private GameInfo review;

    /**
     * Creates the fragment without arguments. The caller must set the game JSON argument before
     * onCreate, because onCreate reads it from getArguments() with no null check.
     */
    public static InstallReviewFragment newInstance() {
        return new InstallReviewFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        analytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    @SuppressLint("InvalidAnalyticsName")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle data = new Bundle();

        // The argument key is decoded at runtime
        int[] encodedGameKey = {65, 196, 195, 199, 71, 135, 216, 131, 208};
        String gameKey = "";
        // Same array and arithmetic that GameListFragment uses for its intent extra name, so both
        // read the game JSON under the same key.
        for (int index = 0; index < 9; index++) {
            int code = (((encodedGameKey[index] - 1 ^ 0xff ^ index) - 181 ^ index) + 28 ^ 0xff) - index ^ index;
            gameKey = gameKey + (char) (((code & 0xff) >> 6 | code << 2) & 0xff & 0xff);
        }
        // A missing key gives null, and Gson returns null for null input, so review stays null and
        // the layout stays blank; the event is still logged.
        String gameJson = getArguments().getString(gameKey);

        // On malformed JSON the method returns early, so review stays unset, no event is logged and
        // onCreateView leaves the review empty.
        try {
            review = new Gson().fromJson(gameJson, new TypeToken<GameInfo>() {
            }.getType());
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return;
        }

        // Analytics parameter name and event name are decoded at runtime
        int[] encodedIdParam = {34527, 18140, 1747, 34524, 1750, 50901, 18128};
        String idParam = "";
        for (int index = 0; index < 7; index++) {
            int code = (encodedIdParam[index] ^ 0xfb8) - 56226;
            idParam = idParam + (char) ((((((code & 0xffff) >> 14 | code << 2) & 0xffff ^ 0x2438 ^ 0xffff) + 51859 ^ 0x31f0) + 1 ^ index)
                    + 63968 & 0xffff);
        }
        int[] encodedEventName = {165, 27, 162, 26, 25, 170, 158, 32, 149, 11, 146, 27, 37, 162, 149, 145, 136, 131, 165, 10, 128,
                14, 126, 123, 123, 158, 242, 250, 118, 118, 120, 107, 8, 251};
        String eventName = "";
        for (int index = 0; index < 34; index++) {
            int code = ((encodedEventName[index] ^ 0x7b) - index + 54 ^ 0xbb) + index;
            eventName = eventName + (char) ((((code << 1 | (code & 0xff) >> 7) & 0xff ^ 0xff) + 211 + index ^ index) & 0xff);
        }

        // The event, holding only the user id, is sent only when user data is loaded.
        if(Tools.getUserData() != null) {
            data.putInt(idParam, Tools.getUserData().userId);
            analytics.logEvent(eventName, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_install_game_review, container, false);
        // With no parsed game, the inflated layout is returned blank.
        if (review == null)
            return fragment;

        ImageView reviewIconImageView = fragment.findViewById(R.id.reviewIconImageView);
        Tools.loadImage(fragment.getContext(), reviewIconImageView, review.iconLink);
        TextView reviewTitleTextView = fragment.findViewById(R.id.installReviewTitleTextView);
        TextView reviewVerTextView = fragment.findViewById(R.id.installReviewVerTextView);
        TextView reviewSizeTextView = fragment.findViewById(R.id.installReviewSizeTextView);

        reviewTitleTextView.setText(review.name);
        // Shows versionString followed by versionCode in parentheses, for example "1.2 - (12)".
        reviewVerTextView.setText(String.format("%s - (%s)", review.versionString, review.versionCode));
        // The size is manifestData.zipSize formatted by Tools.formatSize; without manifest data, a
        // not-available string is shown.
        if(review.manifestData != null)
            reviewSizeTextView.setText(Tools.formatSize(review.manifestData.zipSize));
        else
            reviewSizeTextView.setText(getString(R.string.txtSizeNA));

        return fragment;
    }
}
