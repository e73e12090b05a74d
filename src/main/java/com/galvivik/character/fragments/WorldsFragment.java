/*
 * A pager screen of six game worlds, each shown as a WorldFragment page with its level stars, lock
 * overlays, world statistics and unlock state, plus a shared coin counter and a shop button.
 * onCreateView builds the pager and its dot indicator, and a page change writes the 0-based index
 * into Game.WORLD_SELECTED. On each resume the outer fragment totals the stars of all worlds,
 * unblocks the worlds whose thresholds that total reaches, and refreshes the coin text. Each
 * WorldFragment reloads its own 1-based world from the Game entity on resume, and a level tap
 * stores Game.LEVEL_SELECTED before opening InfoLevelDialog. The static txtCoins lets a page's
 * unlock dialog refresh the coin text owned by the outer fragment.
 */
package com.galvivik.character.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galvivik.character.MenuActivity;
import com.galvivik.character.dialog.InfoLevelDialog;
import com.galvivik.character.dialog.UnlockLevelDialog;
import com.galvivik.character.interfaces.GameEntityListener;
import com.galvivik.character.interfaces.GameScoreListener;
import com.galvivik.character.model.GameEntity;
import com.galvivik.character.model.LevelEntity;
import com.galvivik.character.model.WorldEntity;
import com.galvivik.character.shop.ShopActivity;
import com.galvivik.character.utils.Game;
import com.galvivik.character.utils.Utils;
import com.galvivik.lib.GalvivikLib;
import com.galvivik.lib.views.StrokedTextView;
import com.galvivik.scratch.character.quiz.R;

public class WorldsFragment extends Fragment {

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private ImageView imgDot0, imgDot1, imgDot2, imgDot3, imgDot4, imgDot5;
    /**
     * Static so the static nested WorldFragment can update it after an unlock; it holds the view
     * from the most recent onCreateView of any WorldsFragment.
     */
    private static TextView txtCoins;

    private View rootView;
    /**
     * Total stars across all worlds, written by the star callback in onResume and compared against
     * Game.UNLOCK_WORLD_STARS when the game entity arrives.
     */
    private int starsAllWorlds;

    public static final String TAG = "DrawingActivity";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept in a field because setAmazon looks up views in it later, during onResume.
        rootView = inflater.inflate(R.layout.fragment_new_game, container, false);

	    imgDot0 = rootView.findViewById(R.id.imgDot0);
	    imgDot1 = rootView.findViewById(R.id.imgDot1);
	    imgDot2 = rootView.findViewById(R.id.imgDot2);
	    imgDot3 = rootView.findViewById(R.id.imgDot3);
	    imgDot4 = rootView.findViewById(R.id.imgDot4);
	    imgDot5 = rootView.findViewById(R.id.imgDot5);

        txtCoins = rootView.findViewById(R.id.txtCoins);
        // Opens the shop; on returning, onResume runs again and refreshes the coin text.
        rootView.findViewById(R.id.onClickShop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), ShopActivity.class);
                startActivity(i);
            }
        });

        // The child fragment manager makes the world pages belong to this fragment rather than to
        // the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        mViewPager = rootView.findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

	            // The pager position is 0-based, while a WorldFragment's world number is 1-based,
	            // so position 2 is world 3.
	            Game.WORLD_SELECTED = position;

	            // All six dots are reset first, so only the dot of the new page ends up
	            // highlighted; a position outside 0 to 5 leaves every dot unselected.
	            imgDot0.setImageDrawable(getResources().getDrawable(R.drawable.ic_dot_no_select));
	            imgDot1.setImageDrawable(getResources().getDrawable(R.drawable.ic_dot_no_select));
	            imgDot2.setImageDrawable(getResources().getDrawable(R.drawable.ic_dot_no_select));
	            imgDot3.setImageDrawable(getResources().getDrawable(R.drawable.ic_dot_no_select));
	            imgDot4.setImageDrawable(getResources().getDrawable(R.drawable.ic_dot_no_select));
	            imgDot5.setImageDrawable(getResources().getDrawable(R.drawable.ic_dot_no_select));

	            switch (position){
		            case 0:
			            imgDot0.setImageDrawable(getResources().getDrawable(R.drawable.ic_dot_select));
			            break;
		            case 1:
			            imgDot1.setImageDrawable(getResources().getDrawable(R.drawable.ic_dot_select));
			            break;
		            case 2:
			            imgDot2.setImageDrawable(getResources().getDrawable(R.drawable.ic_dot_select));
			            break;
		            case 3:
			            imgDot3.setImageDrawable(getResources().getDrawable(R.drawable.ic_dot_select));
			            break;
		            case 4:
			            imgDot4.setImageDrawable(getResources().getDrawable(R.drawable.ic_dot_select));
			            break;
		            case 5:
			            imgDot5.setImageDrawable(getResources().getDrawable(R.drawable.ic_dot_select));
			            break;
	            }
            }
            @Override
            public void onPageScrolled(int i, float v, int i2) {}
            @Override
            public void onPageScrollStateChanged(int i) {}
        });

	    return rootView;
    }

	private void setAmazon() {
		// Only hides the block and never shows it again, so when the flag is off the view keeps
		// its layout visibility.
		if (GalvivikLib.isAmazonOn()) {
			rootView.findViewById(R.id.include_ly_more_coins).setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		setAmazon();
		// If computing the star total throws, the user is sent to MenuActivity and this activity
		// is finished; execution still goes on to the game entity request below.
		try {
			Utils.calculateGameStars(getActivity(), new GameScoreListener() {
				@Override
				public void onGameScoreGot(Integer stars) {
					starsAllWorlds = stars;
				}
			});
		}catch(Exception e){
			getActivity().startActivity(new Intent(getActivity(), MenuActivity.class));
			getActivity().finish();
		}
		Game.getInstance().getGameEntity(getActivity(), new GameEntityListener() {
			@Override
			public void onGameEntityGot(GameEntity gameEntity) {
				// World index k+1 is unblocked once the total reaches UNLOCK_WORLD_STARS[k], and
				// world index 0 is never touched here. For example, a total that reaches
				// UNLOCK_WORLD_STARS[0] but no other threshold unblocks only worldEntityList[1].
				// These checks read starsAllWorlds as set by the callback above and only ever
				// unblock, never block again.
				if(starsAllWorlds >= Game.UNLOCK_WORLD_STARS[4]) gameEntity.worldEntityList[5].setBlock(false);
				if(starsAllWorlds >= Game.UNLOCK_WORLD_STARS[3]) gameEntity.worldEntityList[4].setBlock(false);
				if(starsAllWorlds >= Game.UNLOCK_WORLD_STARS[2]) gameEntity.worldEntityList[3].setBlock(false);
				if(starsAllWorlds >= Game.UNLOCK_WORLD_STARS[1]) gameEntity.worldEntityList[2].setBlock(false);
				if(starsAllWorlds >= Game.UNLOCK_WORLD_STARS[0]) gameEntity.worldEntityList[1].setBlock(false);
				reloadWorldsFragment();
			}
		});
	}

	/**
	 * Only refreshes the coin text; the world pages redraw themselves in their own onResume.
	 */
	public void reloadWorldsFragment(){
		Utils.setCoins(txtCoins, getActivity());
	}

	/**
	 * FragmentPagerAdapter calls getItem once per position to create a page and then reuses that
	 * fragment, so each world is built once and shown again without a rebuild.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Pager position p becomes world number p + 1, which later selects worldEntityList[p]
            // and the stroke colour.
            switch (position){
                case 0:
                    // The world number is passed through a setter, not fragment arguments. A
                    // fragment recreated by the framework gets it back from its saved state.
                    WorldFragment world1Frag = new WorldFragment();
                    world1Frag.setWorldNumber(1);
                    return world1Frag;
                case 1:
                    WorldFragment world2Frag = new WorldFragment();
                    world2Frag.setWorldNumber(2);
                    return world2Frag;
                case 2:
                    WorldFragment world3Frag = new WorldFragment();
                    world3Frag.setWorldNumber(3);
                    return world3Frag;
	            case 3:
		            WorldFragment world4Frag = new WorldFragment();
		            world4Frag.setWorldNumber(4);
		            return world4Frag;
	            case 4:
		            WorldFragment world5Frag = new WorldFragment();
		            world5Frag.setWorldNumber(5);
		            return world5Frag;
	            case 5:
		            WorldFragment world6Frag = new WorldFragment();
		            world6Frag.setWorldNumber(6);
		            return world6Frag;
            }

            // Any position above 5 yields no fragment, so the six cases must cover every position
            // up to getCount.
            return null;
        }

        @Override
        public int getCount() {
            return Game.SIZE_GAME_WORLDS;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Pages carry no title; the dot indicator marks the current page instead.
            return "";
        }
    }

    /**
     * Static and public so the framework can recreate it without an outer instance; its world
     * number is restored from the saved state.
     */
    public static class WorldFragment extends Fragment implements View.OnClickListener {
        /**
         * 1-based world number from 1 to 6, chosen by the adapter or restored in onCreateView; 0
         * means it was never set.
         */
        private int sectionNumber;
        private View rootView;

        public void setWorldNumber(int number){
            sectionNumber = number;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Stored under the same key that onCreateView reads back when the fragment is
            // recreated.
            outState.putInt("sectionNumber", sectionNumber);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Restored before the label and colours below are built, since both depend on it.
            if (savedInstanceState != null) sectionNumber = savedInstanceState.getInt("sectionNumber");
            rootView = inflater.inflate(R.layout.fragment_worlds, container, false);

	        StrokedTextView txtWorldNumberBottom = rootView.findViewById(R.id.txtWorldBottom);
            setTxtWorldNumberAndColor(txtWorldNumberBottom);
            rootView.findViewById(R.id.lySubWorld1).setOnClickListener(this);
            rootView.findViewById(R.id.lySubWorld2).setOnClickListener(this);
            rootView.findViewById(R.id.lySubWorld3).setOnClickListener(this);
            rootView.findViewById(R.id.lySubWorld4).setOnClickListener(this);
            rootView.findViewById(R.id.lySubWorld5).setOnClickListener(this);
            rootView.findViewById(R.id.lySubWorld6).setOnClickListener(this);
	        setStyleNumbers(rootView.findViewById(R.id.txt1Bottom));
	        setStyleNumbers(rootView.findViewById(R.id.txt2Bottom));
	        setStyleNumbers(rootView.findViewById(R.id.txt3Bottom));
	        setStyleNumbers(rootView.findViewById(R.id.txt4Bottom));
	        setStyleNumbers(rootView.findViewById(R.id.txt5Bottom));
	        setStyleNumbers(rootView.findViewById(R.id.txt6Bottom));

            return rootView;
        }

        private void setTxtWorldNumberAndColor(StrokedTextView txtWorldNumberBottom){
	        // Builds a label such as "World 3" from the string resource; a world number outside 1
	        // to 6 keeps the view's default stroke colour.
	        String worldText = getActivity().getString(R.string.world);
            txtWorldNumberBottom.setText(worldText + " " + sectionNumber);
            txtWorldNumberBottom.setStrokeWidth(2);

            switch (sectionNumber){
                case 1:
                    txtWorldNumberBottom.setStrokeColor(0xff1ba365);
                    break;
                case 2:
                    txtWorldNumberBottom.setStrokeColor(0xfffd5b26);
                    break;
                case 3:
                    txtWorldNumberBottom.setStrokeColor(0xff206198);
                    break;
	            case 4:
		            txtWorldNumberBottom.setStrokeColor(0xfff89728);
		            break;
	            case 5:
		            txtWorldNumberBottom.setStrokeColor(0xfffd2654);
		            break;
	            case 6:
		            txtWorldNumberBottom.setStrokeColor(0xff26cdfd);
		            break;
            }
        }

	    /**
	     * Uses the same colour per world as the world label so the level numbers match it.
	     */
	    private void setStyleNumbers(StrokedTextView numberBottom){
		    numberBottom.setStrokeWidth(2);

		    switch (sectionNumber){
			    case 1:
				    numberBottom.setStrokeColor(0xff1ba365);
				    break;
			    case 2:
				    numberBottom.setStrokeColor(0xfffd5b26);
				    break;
			    case 3:
				    numberBottom.setStrokeColor(0xff206198);
				    break;
			    case 4:
				    numberBottom.setStrokeColor(0xfff89728);
				    break;
			    case 5:
				    numberBottom.setStrokeColor(0xfffd2654);
				    break;
			    case 6:
				    numberBottom.setStrokeColor(0xff26cdfd);
				    break;
		    }
	    }

        @Override
        public void onResume() {
            super.onResume();
	        // Reloads the world data on every resume so stars and locks reflect play done in other
	        // screens or dialogs.
	        loadFragment();
	        if(GalvivikLib.isAmazonOn()){
		        rootView.findViewById(R.id.ly_amazon).setVisibility(View.GONE);
	        }else {
		        rootView.findViewById(R.id.ly_amazon).setVisibility(View.VISIBLE);
	        }
	        getStars();
        }

	    private void getStars(){
		    // The total is shown out of 108, which matches six worlds of six levels at three stars
		    // each.
		    Utils.calculateGameStars(getActivity().getApplicationContext(), new GameScoreListener() {
			    @Override
			    public void onGameScoreGot(Integer starsAllWorlds) {
				    String stars = starsAllWorlds + "/108";
				    TextView txtStars = rootView.findViewById(R.id.txtStars);
				    txtStars.setText(stars+" ");
				    rootView.findViewById(R.id.lyStars).setVisibility(View.VISIBLE);
			    }
		    });
	    }

	    public void loadFragment(){
		    // A number above the world count is ignored; 0, the unset value, is clamped to world 1
		    // inside the callback.
		    if(sectionNumber > Game.SIZE_GAME_WORLDS) return;

		    Game.getInstance().getGameEntity(getActivity(), new GameEntityListener() {
			    @Override
			    public void onGameEntityGot(GameEntity gameEntity) {

				    if(sectionNumber-1 < 0) sectionNumber = 1;
				    // The 1-based world number maps to array index sectionNumber - 1, e.g. world 4
				    // reads worldEntityList[3].
				    final WorldEntity worldSelected = gameEntity.worldEntityList[sectionNumber - 1];

				    // The listener keeps this world's entity; when the dialog requests a reload,
				    // the page is rebuilt and the shared coin text is refreshed, since an unlock
				    // can change both.
				    rootView.findViewById(R.id.btnUnlock).setOnClickListener(new View.OnClickListener() {
					    @Override
					    public void onClick(View view) {
						    UnlockLevelDialog dialog = new UnlockLevelDialog();
						    dialog.setCancelable(true);
						    dialog.setParams(worldSelected, new UnlockLevelDialog.OnCloseDialogUnlockListener() {
							    @Override
							    public void onReloadWorld() {
								    loadFragment();
								    Utils.setCoins(txtCoins, getActivity());
							    }
						    });
						    dialog.show(getActivity().getSupportFragmentManager(), "unlockLevelDialog");
					    }
				    });

				    setLevels(worldSelected);
				    ((TextView) rootView.findViewById(R.id.txtWorldScore)).setText(Integer.toString(Utils.worldScore(worldSelected)));
				    ((TextView) rootView.findViewById(R.id.txtLogosCompletedWorld)).setText(Integer.toString(Utils.worldLogosCompleted(worldSelected)));
				    ((TextView) rootView.findViewById(R.id.txtLogosFailedWorld)).setText(Integer.toString(Utils.worldLogosFailed(worldSelected)));

				    // A locked world shows the threshold that the outer onResume checks for it:
				    // world 3 (index 2) shows UNLOCK_WORLD_STARS[1].
				    if (worldSelected.isBlock()) {
					    ((TextView) rootView.findViewById(R.id.txtStarsNeeded)).setText(Integer.toString(Game.UNLOCK_WORLD_STARS[sectionNumber - 2]));
					    rootView.findViewById(R.id.ly_world_block).setVisibility(View.VISIBLE);
				    } else {
					    rootView.findViewById(R.id.ly_world_block).setVisibility(View.GONE);
				    }
			    }
		    });
	    }

        /**
         * Only the first six levels have views; later entries fall through the switch and are
         * ignored. Level 0 has no lock overlay and always just shows its stars.
         */
        public void setLevels(WorldEntity worldSelected){
            for (int i = 0; i < worldSelected.levelEntityList.length; i++){
                switch (i){
                    case 0:
                        setStars(rootView.findViewById(R.id.imgStar1_1),
                                rootView.findViewById(R.id.imgStar1_2),
                                rootView.findViewById(R.id.imgStar1_3),
                                worldSelected.levelEntityList[i].stars);
                        break;
                    case 1:
                        setBlocked(worldSelected.levelEntityList[i], R.id.imgBlock2);
                        setStars(rootView.findViewById(R.id.imgStar2_1),
                                rootView.findViewById(R.id.imgStar2_2),
                                rootView.findViewById(R.id.imgStar2_3),
                                worldSelected.levelEntityList[i].stars);
                        break;
	                case 2:
		                setBlocked(worldSelected.levelEntityList[i], R.id.imgBlock3);
		                setStars(rootView.findViewById(R.id.imgStar3_1),
				                rootView.findViewById(R.id.imgStar3_2),
				                rootView.findViewById(R.id.imgStar3_3),
				                worldSelected.levelEntityList[i].stars);
		                break;
	                case 3:
		                setBlocked(worldSelected.levelEntityList[i], R.id.imgBlock4);
		                setStars(rootView.findViewById(R.id.imgStar4_1),
				                rootView.findViewById(R.id.imgStar4_2),
				                rootView.findViewById(R.id.imgStar4_3),
				                worldSelected.levelEntityList[i].stars);
		                break;
	                case 4:
		                setBlocked(worldSelected.levelEntityList[i], R.id.imgBlock5);
		                setStars(rootView.findViewById(R.id.imgStar5_1),
				                rootView.findViewById(R.id.imgStar5_2),
				                rootView.findViewById(R.id.imgStar5_3),
				                worldSelected.levelEntityList[i].stars);
		                break;
	                case 5:
		                setBlocked(worldSelected.levelEntityList[i], R.id.imgBlock6);
		                setStars(rootView.findViewById(R.id.imgStar6_1),
				                rootView.findViewById(R.id.imgStar6_2),
				                rootView.findViewById(R.id.imgStar6_3),
				                worldSelected.levelEntityList[i].stars);
		                break;
                }
            }
        }

        public void setBlocked(LevelEntity level, int viewId){
            // Only hides the lock overlay; an overlay is shown only through its layout visibility,
            // not set back to visible here.
            if(!level.isBlock()) rootView.findViewById(viewId).setVisibility(View.GONE);
        }

        /**
         * Lights as many stars as starsNumber for 1 to 3, e.g. 2 lights the first two and dims the
         * third; 0, negative or higher values dim all three.
         */
        private void setStars(View view1, View view2, View view3, int starsNumber){
            ImageView imgStar1, imgStar2, imgStar3;
            imgStar1 = (ImageView)view1;
            imgStar2 = (ImageView)view2;
            imgStar3 = (ImageView)view3;

            switch (starsNumber){
                case 1:
                    imgStar1.setImageDrawable(getResources().getDrawable(R.drawable.ic_rating));
                    imgStar2.setImageDrawable(getResources().getDrawable(R.drawable.ic_rating_off));
                    imgStar3.setImageDrawable(getResources().getDrawable(R.drawable.ic_rating_off));
                    break;
                case 2:
                    imgStar1.setImageDrawable(getResources().getDrawable(R.drawable.ic_rating));
                    imgStar2.setImageDrawable(getResources().getDrawable(R.drawable.ic_rating));
                    imgStar3.setImageDrawable(getResources().getDrawable(R.drawable.ic_rating_off));
                    break;
                case 3:
                    imgStar1.setImageDrawable(getResources().getDrawable(R.drawable.ic_rating));
                    imgStar2.setImageDrawable(getResources().getDrawable(R.drawable.ic_rating));
                    imgStar3.setImageDrawable(getResources().getDrawable(R.drawable.ic_rating));
                    break;
                default:
                    imgStar1.setImageDrawable(getResources().getDrawable(R.drawable.ic_rating_off));
                    imgStar2.setImageDrawable(getResources().getDrawable(R.drawable.ic_rating_off));
                    imgStar3.setImageDrawable(getResources().getDrawable(R.drawable.ic_rating_off));
                    break;
            }
        }

        @Override
        public void onClick(View v) {

            // Maps the tapped row to a 0-based level index in the shared Game state before the
            // info dialog opens.
            switch (v.getId()){
                case R.id.lySubWorld1:
                    Game.LEVEL_SELECTED = 0;
                    break;
                case R.id.lySubWorld2:
                    Game.LEVEL_SELECTED = 1;
                    break;
                case R.id.lySubWorld3:
                    Game.LEVEL_SELECTED = 2;
                    break;
	            case R.id.lySubWorld4:
		            Game.LEVEL_SELECTED = 3;
		            break;
	            case R.id.lySubWorld5:
		            Game.LEVEL_SELECTED = 4;
		            break;
	            case R.id.lySubWorld6:
		            Game.LEVEL_SELECTED = 5;
		            break;
            }

            InfoLevelDialog dialog = new InfoLevelDialog();
            dialog.setCancelable(true);
            // After a level reset, onResume is called directly so the stars, stats and lock state
            // are redrawn.
            dialog.setLevelResetedListener(new InfoLevelDialog.LevelResetedListener() {
                @Override
                public void reseted() {
                    onResume();
                }
            });
            // Showing a dialog after the activity has saved its state throws
            // IllegalStateException; in that case the activity is finished.
            try {
                dialog.show(getActivity().getSupportFragmentManager(), "infoLevelDialog");
            }catch(IllegalStateException e) {
               getActivity().finish();
            }
        }

    }

}
