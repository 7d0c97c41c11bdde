/*
 * Shows games in a RecyclerView and narrows them by a search string. allGames keeps the full list
 * and games the one currently shown; both start as the same list, getItemCount and binding read
 * games, and the Filter builds a new list from allGames and swaps it into games on publish. Each
 * row shows name, download count, formatted archive size, version, an update card, a rating and
 * the icon, and taps on the card or menu icon go to an OnGameClickListener.
 */
package org.melrarel.vip.d.a;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.melrarel.vip.R;
import org.melrarel.vip.c.GameInfo;
import org.melrarel.vip.util.Tools;

public class GamesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

	private Context context;
	private OnGameClickListener listener;
	private List<GameInfo> allGames;
	private List<GameInfo> games;

    public GamesAdapter(List<GameInfo> gameList) {
		allGames = gameList;
        games = gameList;
    }

	public void setOnGameClickListener(OnGameClickListener listener){
		this.listener = listener;
	}

	@Override
	public int getItemCount(){
		return games.size();
	}

	@Override
	public Filter getFilter(){
		return new Filter(){
			@Override
			protected Filter.FilterResults performFiltering(CharSequence charSequence){
				String charString = charSequence.toString();
				List<GameInfo> filtered;
				// An empty query returns allGames itself, so clearing the search shows every game
				// again.
				if(charString.isEmpty())
					filtered = allGames;
				else{
					List<GameInfo> gamesList = new ArrayList<>();
					for(GameInfo g : allGames){
						// Matches ignore case on name or package name; else-if stops a game
						// matching both from being added twice. For example, "craft" matches name
						// "MineCraft" or package "com.craft.x".
						if(g.name.toLowerCase().contains(charString.toLowerCase()))
							gamesList.add(g);
						else if(g.packageName.toLowerCase().contains(charString.toLowerCase()))
							gamesList.add(g);	
					}
					// performFiltering runs off the main thread, so it leaves games alone. publishResults
					// sets games on the main thread and redraws all rows.
					filtered = gamesList;
				}
				Filter.FilterResults filterResults = new Filter.FilterResults();
				filterResults.values = filtered;
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint, Filter.FilterResults results){
				games = (ArrayList<GameInfo>)results.values;
				notifyDataSetChanged();
			}
		};
	}
	

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position){
		if(holder instanceof GameViewHolder){
			final GameInfo game = games.get(position);
			GameViewHolder game_holder = (GameViewHolder)holder;
			Context mContext = game_holder.cardView.getContext();

			game_holder.nameText.setText(game.name);
			game_holder.downloadCountText.setText(game.downloadCount);
			// Tools.formatSize turns the manifest's zipSize into the size label.
			game_holder.sizeText.setText(Tools.formatSize(game.manifestData.zipSize));
			// For example, versionString 1.2.3 and versionCode 45 give "Version: 1.2.3 (45)".
			game_holder.versionText.setText("Version: " + game.versionString
											+ " (" + game.versionCode + ")");
			// Both branches set visibility because a recycled row may still carry the previous
			// game's state.
			if(game.updateNeeded)
				game_holder.updateCardView.setVisibility(View.VISIBLE);
			else
				game_holder.updateCardView.setVisibility(View.GONE);

			if(game.gameInstalled){
				game_holder.menuImage.setVisibility(View.GONE);
			} else {
				game_holder.menuImage.setVisibility(View.VISIBLE);
			}
			// The zero is written into the GameInfo itself, so the stars and the "(0.0)" label
			// agree and the change stays in the data.
			if(game.ratingCount == 0)
				game.ratingWeighted = 0;
			game_holder.ratingBar.setRating(game.ratingWeighted);
			game_holder.ratingBar.getProgressDrawable().setColorFilter(context.getResources().getColor(R.color.md_yellow_500),
									PorterDuff.Mode.SRC_ATOP);
			// One decimal in the device locale: 3.76 becomes "(3.8)", or "(3,8)" where a comma is
			// the decimal mark.
			game_holder.ratingCountText.setText("(" + String.format(Locale.getDefault(),"%.1f", game.ratingWeighted) + ")");
			Tools.loadImage(mContext, game_holder.iconImage, game.iconLink);	
			// Without a listener no handlers are set; each lambda reads games at tap time using
			// the position captured at bind.
			if(listener != null){
				game_holder.cardView.setOnClickListener(view -> {
					listener.onItemClick(view, games.get(position), position);
				});
				game_holder.menuImage.setOnClickListener(view -> {
					listener.onItemMenuClick(view, games.get(position), position);
				});
			}
		}
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i){
		// Kept for the star tint lookup in onBindViewHolder.
		context = parent.getContext();
		View view = LayoutInflater.from(context).inflate(R.layout.games_list_item, parent, false);
		return new GameViewHolder(view);
	}

	public class GameViewHolder extends RecyclerView.ViewHolder
	{

		TextView nameText, versionText, downloadCountText, sizeText, ratingCountText;
		CardView cardView, updateCardView;
		ImageView iconImage, menuImage;
		RatingBar ratingBar;

		GameViewHolder(View view){
			super(view);
			iconImage = view.findViewById(R.id.iconImageView);
			ratingBar = view.findViewById(R.id.ratingBar);
			nameText = view.findViewById(R.id.gameNameTextView);
			versionText = view.findViewById(R.id.versionTextView);
			sizeText = view.findViewById(R.id.textSizeCnt);
			downloadCountText = view.findViewById(R.id.textDownloadCnt);
			ratingCountText = view.findViewById(R.id.ratingCountTextView);
			cardView = view.findViewById(R.id.holderCardView);
			menuImage = view.findViewById(R.id.menuImageView);
			updateCardView = view.findViewById(R.id.updateCardView);
		}
	}

	public interface OnGameClickListener {
		void onItemClick(View v, GameInfo obj, int pos);
		void onItemMenuClick(View v, GameInfo obj, int pos);
	}
}
