/*
 * Shows a list of games in a RecyclerView backed by the shared Tools.games list, chosen by the
 * "category" and "myGames" arguments. In the installed view, onCreateView scans installed apps on
 * a worker thread and then shows the cached games JSON on the UI thread. Otherwise loadRemoteGames
 * asks AccountApiService for the games and shows either the returned JSON or the cached copy.
 * showGames parses the JSON, narrows it with filterGames, refills Tools.games and switches between
 * the list and the empty view before notifying the adapter. One non-cancelable loading dialog
 * covers each load and is closed by dismissLoading or onDestroyView.
 */
package org.melrarel.vip.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.melrarel.vip.R;
import org.melrarel.vip.b.ErrorCallback;
import org.melrarel.vip.c.GameInfo;
import org.melrarel.vip.service.AccountApiService;
import org.melrarel.vip.d.a.GamesAdapter;
import org.melrarel.vip.util.Tools;
import org.melrarel.vip.view.activities.GameInfoActivity;
import org.melrarel.vip.view.activities.InstallGameActivity;
import org.json.JSONObject;

public class GameListFragment extends Fragment {

    private FirebaseAnalytics analytics;

    private RecyclerView recyclerView;
    private TextView emptyView;
    /**
     * Adapter over the shared Tools.games list; code here changes that list and then calls
     * notifyDataSetChanged, so the two must always change together.
     */
    private GamesAdapter gameAdapter;
    private View rootView;
    /**
     * Category id from the arguments. 0 means all games, 1000 means the five most recently
     * updated, and any other value keeps games whose resourceCategoryId equals it. It is ignored
     * when installedOnly is true.
     */
    private Integer category = 0;
    /**
     * Set from the "myGames" argument. When true, only installed games are listed, and they come
     * from the cache after a local scan rather than from the server.
     */
    private boolean installedOnly = false;

    /**
     * Sets up empty view when no games are available
     */
    private void showEmpty() {
        // The shared list is cleared before notifying, so the adapter holds no stale rows behind
        // the empty view.
        Tools.games.clear();
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        gameAdapter.notifyDataSetChanged();
    }

    /**
     * Filter games from all games
     * @param fetchedGames all games
     * @return list of games that match category
     */
    private List<GameInfo> filterGames(List<GameInfo> fetchedGames) {
        // Tools.checkUpdates sees the whole fetched list before any filtering is applied.
        Tools.checkUpdates(fetchedGames);

        List<GameInfo> gameInfoList = new ArrayList<>();
        // Installed view ignores category. It keeps games with gameInstalled, then collapses
        // entries sharing a package name, compared ignoring case. A later entry is dropped only
        // when an already kept entry has a smaller resourceId, and that kept entry gets
        // updateNeeded false. For example, kept id 10 then later id 12 for one package leaves only
        // 10, with updateNeeded false; kept 12 then later 10 keeps both.
        if(installedOnly){
            List<GameInfo> gamesInstalled = new ArrayList<>();
            for (GameInfo game : fetchedGames){
                if(game.gameInstalled) gamesInstalled.add(game);
            }
            for (GameInfo game : gamesInstalled) {
                boolean duplicate = false;
                for (int i = 0; i < gameInfoList.size(); i++) {
                    if (gameInfoList.get(i).packageName.equalsIgnoreCase(game.packageName)) {
                        if (gameInfoList.get(i).resourceId < game.resourceId){
                            duplicate = true;
                            gameInfoList.get(i).updateNeeded = false;
                            break;
                        }
                    }
                }
                if (!duplicate)
                    gameInfoList.add(game);
            }
            return gameInfoList;
        }

        //All games
        if (category == 0)
            return fetchedGames;

        //Recent games
        if(category == 1000) {
            // Sorts the parsed list in place, newest lastUpdate first, then keeps at most five.
            // For example, lastUpdate values 9,3,7,1,5,8,2 yield 9,8,7,5,3; with fewer than five
            // games, all of them are kept.
            Collections.sort(fetchedGames, (o1, o2) -> Integer.compare(o2.lastUpdate, o1.lastUpdate));

            for(int i = 0; i < fetchedGames.size() && i < 5; i++)
                gameInfoList.add(fetchedGames.get(i));

            return gameInfoList;
        }

        // Any other category keeps matching games in parsed order; an id that no game has yields
        // an empty list and so the empty view.
        for (GameInfo game : fetchedGames)
            if (game.resourceCategoryId == category)
                gameInfoList.add(game);

        return gameInfoList;
    }

    /**
     * Opens the game info page or the install page for the selected game
     */
    private void setItemListeners() {
        // Both handlers serialize the tapped GameInfo with Gson and pass it as a single string
        // extra; they differ only in the activity they start.
        gameAdapter.setOnGameClickListener(new GamesAdapter.OnGameClickListener() {
            @Override
            public void onItemClick(View v, final GameInfo g, int position) {
                String gameAsString;

                try{
                    gameAsString = new Gson().toJson(g);
                }catch (JsonSyntaxException e){
                    e.printStackTrace();
                    return;
                }

                // The extra key is decoded at runtime
                int[] encodedGameKey = {65, 196, 195, 199, 71, 135, 216, 131, 208};
                String gameKey = "";
                // Builds a nine-character extra name, one char per array element, each masked to 8
                // bits. The same array and arithmetic appear in onItemMenuClick and in
                // InstallReviewFragment, so all three produce the same name.
                for (int index = 0; index < 9; index++) {
                    int code = (((encodedGameKey[index] - 1 ^ 0xff ^ index) - 181 ^ index) + 28 ^ 0xff) - index ^ index;
                    gameKey = gameKey + (char) (((code & 0xff) >> 6 | code << 2) & 0xff & 0xff);
                }

                Intent i = new Intent(v.getContext(), GameInfoActivity.class);
                i.putExtra(gameKey, gameAsString);
                startActivity(i);
            }

            @Override
            public void onItemMenuClick(View v, final GameInfo g, int position) {
                String gameAsString;

                try{
                    gameAsString = new Gson().toJson(g);
                }catch (JsonSyntaxException e){
                    e.printStackTrace();
                    return;
                }

                // The extra key is decoded at runtime
                int[] encodedGameKey = {65, 196, 195, 199, 71, 135, 216, 131, 208};
                String gameKey = "";
                // Same name as the one built in onItemClick.
                for (int index = 0; index < 9; index++) {
                    int code = (((encodedGameKey[index] - 1 ^ 0xff ^ index) - 181 ^ index) + 28 ^ 0xff) - index ^ index;
                    gameKey = gameKey + (char) (((code & 0xff) >> 6 | code << 2) & 0xff & 0xff);
                }

                // A menu tap opens the install screen with the same payload that a row tap sends
                // to the info screen.
                Intent i = new Intent(v.getContext(), InstallGameActivity.class);
                i.putExtra(gameKey, gameAsString);
                startActivity(i);
            }
        });
    }

    /**
     * Bind the games to the view of the fragment
     */
    private void bindAdapter() {
        recyclerView.setAdapter(gameAdapter);
    }

    /**
     * Make a request to the server to load games
     */
    private void loadRemoteGames() {
        JSONObject payload = Tools.getLoginPayload();
        // With no login payload, the user is logged out and neither the dialog nor the request is
        // started.
        if(payload == null){
            Tools.logout();
            return;
        }

        showLoading(rootView.getContext());
        Tools.verifyStoredFiles();

        new AccountApiService().fetchGames(payload, new ErrorCallback() {
            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                // Callbacks may run after the fragment is detached; the isAdded check keeps them
                // from touching rootView's context, the views or the dialog then.
                if(isAdded()){
                    Toast.makeText(rootView.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    // A failure clears the list, shows the empty view and closes the dialog opened
                    // above.
                    showEmpty();
                    dismissLoading();
                }
            }

            @Override
            public void onMessage(String message) {
                if(isAdded()){
                    Toast.makeText(rootView.getContext(), message, Toast.LENGTH_LONG).show();
                    showEmpty();
                    dismissLoading();
                }
            }

            @Override
            public void onFinish() {
                if(isAdded())
                    dismissLoading();
                // Tools.logout runs in onFinish whether or not the fragment is still added.
                Tools.logout();
            }

            @Override
            public void onProgress(String title, String message) {
            }

            @Override
            public void onSuccess(String userDataJson, String gamesJson, String gamesInfoHash) {
                // User data and session are saved even when the fragment is detached; only the UI
                // work below is guarded.
                Tools.loadUserData(userDataJson);
                Tools.saveUserSession();

                if(isAdded()){
                    // When gamesJson is null, the cached JSON is shown and the stored cache and
                    // hash are left unchanged. Otherwise the new JSON is shown, cached and saved
                    // together with its hash.
                    if(gamesJson == null){
                        showGames(Tools.readCachedGames());
                    }else{
                        showGames(gamesJson);
                        Tools.saveCachedGames(gamesJson);
                        Tools.saveStoredHash(gamesInfoHash);
                    }

                    Tools.deleteStoredToken();
                    dismissLoading();
                }
            }
        });
    }

    /**
     * Set up recylerview
     */
    private void setupRecyclerView(){
        // The adapter wraps Tools.games itself, so showGames and showEmpty update the screen by
        // changing that list and notifying.
        gameAdapter = new GamesAdapter(Tools.games);

        recyclerView = rootView.findViewById(R.id.recyclerViewGames);
        emptyView = rootView.findViewById(R.id.emptyViewGames);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(rootView.getContext());

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Filter the sanitized games then show in the recylerview
     * @param gamesJson the games as JSON
     */
    private void showGames(String gamesJson) {
        // An empty string, or JSON that Gson cannot parse, closes the host activity instead of
        // showing an empty list; requireNonNull throws if there is no activity.
        if(gamesJson.equals("")){
            Objects.requireNonNull(getActivity()).finish();
            return;
        }

        List<GameInfo> fetchedGames;
        try {//Parse received data
            fetchedGames = new Gson().fromJson(gamesJson, new TypeToken<ArrayList<GameInfo>>(){}.getType());
        }catch (JsonSyntaxException je){
            je.printStackTrace();
            Objects.requireNonNull(getActivity()).finish();
            return;
        }

        List<GameInfo> filteredGames = filterGames(fetchedGames);

        // Tools.games is refilled in place rather than reassigned, because the adapter holds that
        // same list object.
        Tools.games.clear();
        Tools.games.addAll(filteredGames);

        if(Tools.games.isEmpty()){
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }else{
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        gameAdapter.notifyDataSetChanged();
    }

    private MaterialDialog loadingDialog;

    /**
     * Nulling the field after dismissal makes the next showLoading build a fresh dialog; a dialog
     * that exists but is hidden is kept.
     */
    private void dismissLoading(){
        if(loadingDialog != null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Reuses one dialog: it is built on the first call, re-shown if hidden and left alone if
     * visible, so repeated calls never stack dialogs. cancelable(false) leaves dismissLoading as
     * the only way to close it.
     */
    private void showLoading(Context context){
        if(loadingDialog == null){
            MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            builder.customView(R.layout.loading_dialog, true);
            builder.cancelable(false);

            loadingDialog = builder.show();
        }else if (!loadingDialog.isShowing()){
            loadingDialog.show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void updateToolbarTitle() {
        // requireNonNull throws if the fragment has no activity. The toolbar comes from the host
        // activity's layout.
        Toolbar toolbar = Objects.requireNonNull(getActivity()).findViewById(R.id.toolbar);

        // installedOnly takes priority over category. After that, 1000, 0, 3, 4, 5, 7 and 6 each
        // map to a title, and any other category leaves the current title as it is.
        if(installedOnly)
            toolbar.setTitle(getString(R.string.txtMenuInstalledGames));
        else if(category == 1000)
            toolbar.setTitle(getString(R.string.txtMenuRecentGames));
        else if(category == 0)
            toolbar.setTitle(getString(R.string.txtMenuAllGames));
        else if (category == 3)
            toolbar.setTitle(getString(R.string.txtMenuEnglishGames));
        else if (category == 4)
            toolbar.setTitle(getString(R.string.txtMenuChineseGames));
        else if (category == 5)
            toolbar.setTitle(getText(R.string.txtMenuKoreanGames));
        else if (category == 7)
            toolbar.setTitle(getString(R.string.txtMenuJapaneseGames));
        else if (category == 6)
            toolbar.setTitle(getString(R.string.txtMenuForeignGames));
    }

    /**
     * Create view with recycler view and set up the toolbar
     * @param inflater the layout inflater
     * @param container the parent view of the fragment
     * @param savedInstanceState the saved state
     * @return the updated rootView
     */
    @Override
    @SuppressLint("InvalidAnalyticsName")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflating the layout for this fragment
        category = getArguments().getInt("category");
        // Missing argument keys read as 0 and false, which selects all games.
        installedOnly = getArguments().getBoolean("myGames");

        rootView = inflater.inflate(R.layout.games_list_activity, container , false);

        updateToolbarTitle();

        // In the installed view, the adapter is bound before the worker starts, so showGames finds
        // views and an adapter when the UI callback runs.
        if(installedOnly){
            setupRecyclerView();
            bindAdapter();
            showLoading(rootView.getContext());
            new Thread(() -> {
                // The scan runs off the UI thread. If the fragment has lost its activity by then,
                // the UI update is skipped and onDestroyView closes the dialog.
                Tools.scanInstalledSignedApps();
                if(getActivity() == null) return;

                Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
                    // Shows the cached JSON, which filterGames narrows to installed games.
                    showGames(Tools.readCachedGames());
                    dismissLoading();
                });
            }).start();
        }else{
            // In the remote view, the request starts before the recycler view is set up; its
            // results are applied through the isAdded-guarded callbacks.
            loadRemoteGames();
            setupRecyclerView();
            bindAdapter();
        }

        // Listeners are attached after the adapter exists in both branches.
        setItemListeners();

        Bundle data = new Bundle();

        // Analytics parameter names and event name are decoded at runtime
        int[] encodedIdParam = {34527, 18140, 1747, 34524, 1750, 50901, 18128};
        String eventName = "";
        String idParam = "";
        // Each loop below builds one analytics name from its integer array, one char per element.
        // This first loop matches the user-id name built in HomePageFragment and
        // InstallReviewFragment, so all three log the user id under one name.
        for (int index = 0; index < 7; index++) {
            int code = (encodedIdParam[index] ^ 0xfb8) - 56226;
            idParam = idParam + (char) ((((((code & 0xffff) >> 14 | code << 2) & 0xffff ^ 0x2438 ^ 0xffff) + 51859 ^ 0x31f0) + 1 ^ index)
                    + 63968 & 0xffff);
        }
        int[] encodedCategoryParam = {26, 22, 168, 21, 23, 150, 87, 230};
        String categoryParam = "";
        for (int index = 0; index < 8; index++) {
            int code = ((encodedCategoryParam[index] ^ 0x13) + 244 + index ^ 0x16) + 124;
            categoryParam = categoryParam + (char) (((((code & 0xff) >> 6 | code << 2) & 0xff ^ index) - 1 - index ^ 0xff) & 0xff);
        }
        int[] encodedInstalledParam = {150, 146, 158, 158, 250, 136, 135, 253, 245, 253, 242, 253, 254, 251, 242};
        String installedParam = "";
        for (int index = 0; index < 15; index++) {
            installedParam = installedParam + (char) ((((encodedInstalledParam[index] ^ 0x46 ^ 0xff) + 1 ^ index) - 1 - index - 154 ^ 0xff) - 1 + index & 0xff);
        }
        int[] encodedEventName = {16, 151, 3, 136, 148, 57, 0, 60, 63, 0, 178, 4, 60, 179, 36, 186, 129, 222, 220, 58, 223, 80, 186};
        for (int index = 0; index < 23; index++) {
            int code = ((encodedEventName[index] ^ 0xda) - 1 - index ^ index ^ 0xff) - 1 + index - 206;
            eventName = eventName + (char) ((((code & 0xff) >> 7 | code << 1) & 0xff) - 91 & 0xff);
        }

        // The event, with user id, category and installedOnly, is logged only when user data is
        // loaded. The analytics field is set in onAttach, which runs before onCreateView.
        if(Tools.getUserData() != null){
            data.putInt(idParam, Tools.getUserData().userId);
            data.putInt(categoryParam, category);
            data.putBoolean(installedParam, installedOnly);
            analytics.logEvent(eventName, data);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Closes the dialog before the view is torn down, so a load still in progress does not
        // leave it on screen.
        dismissLoading();
        super.onDestroyView();
    }

    /**
     * Sets search for actions_menu of toolbar.
     *
     * @param menu     the toolbar's options menu
     * @param inflater inflates the search menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search_view).getActionView();

        searchView.setQueryHint("Search");

        // Both a submit and each text change pass the query to the adapter's filter; a submit also
        // clears focus from the search field.
        SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                gameAdapter.getFilter().filter(query);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                gameAdapter.getFilter().filter(newText);
                return true;
            }
        };

        searchView.setOnQueryTextListener(listener);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Obtained here so it is ready before onCreateView logs the event.
        analytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the search item never appears.
        setHasOptionsMenu(true);
    }
}
