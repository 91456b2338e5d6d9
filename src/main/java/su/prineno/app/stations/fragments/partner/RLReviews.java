/*
 * Shows the reviews of one station in a panel placed Tool.H(0.13f) below its parent's top and
 * Tool.H minus that margin high. The panel holds either a ListView of review rows or a picture
 * with a no-reviews message. The constructor sizes the panel and attaches the list. setReviews
 * then swaps the child between the list and the message, building a fresh adapter for each
 * non-null array. setObjStation records which station is shown and hides the list until reviews
 * arrive, and updateAdapter refreshes rows only while that same station is still shown.
 */
package su.prineno.app.stations.fragments.partner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import su.prineno.app.stations.InterfaceManager;
import su.prineno.app.stations.R;
import su.prineno.app.stations.Template;
import su.prineno.app.stations.data.ObjStation;
import su.prineno.app.stations.tool.AnimatorProperty;
import su.prineno.app.stations.tool.Tool;

public class RLReviews extends RelativeLayout{
		// *** 2 *** //
		final InterfaceManager interface_manager;
		final ListView lv_main;
		final LinearLayout ll_empty;
		/**
		 * Station whose reviews are shown, or null after clearing; updateAdapter compares its id
		 * with the one it is given.
		 */
		ObjStation obj_station;
		
		
		// *** 3 *** //
		private ArrayAdapter<ObjStation.Review> adapter;
		final Context context;
		final public AnimatorProperty anim;
		/**
		 * Last array passed to setReviews; null means the empty message is the panel's child.
		 */
		ObjStation.Review[] reviews;
		
		
		// *** 4 *** CONTRUCTOR *** //
		public RLReviews(final Context context, final InterfaceManager interface_manager){
				super(context);
				this.context = context;
				this.interface_manager = interface_manager;
				// The margin and the height add up to Tool.H, so the panel ends where a full
				// Tool.H panel would end. The same margin is passed twice to the animator below.
				final int top_margin = Tool.H(0.13f);
				final RelativeLayout.LayoutParams rl_p_main = new RelativeLayout.LayoutParams(
						Tool.W, Tool.H-top_margin
						);
				rl_p_main.topMargin = top_margin;
				rl_p_main.addRule(RelativeLayout.ALIGN_TOP);
				setLayoutParams(rl_p_main);
				setGravity(Gravity.CENTER_HORIZONTAL);
				
				
				// *** SEC. *** //
				ll_empty = empty();
				lv_main = new ListView(context);
				Template.setCustomScroll(lv_main);
				addView(lv_main);
				anim = new AnimatorProperty(this, 0, Tool.W, top_margin, top_margin, AnimatorProperty.END);
		}
		
		
		// *** 5 ***
		public void updateAdapter(final int station_id){
				// All three checks must pass, so a station id 9 while station 7 is shown does
				// nothing. Rows are read from the array the adapter captured, so a refresh shows
				// edits made inside that array, not a new array.
				if(obj_station != null && adapter != null && obj_station.id == station_id){
						adapter.notifyDataSetChanged();
				}
		}
		
		
		// *** 6 ***
		public void setObjStation(final ObjStation obj_station){
				// A null station only clears the field and leaves the list as it is. A non-null
				// one hides the list, so the previous station's rows stay unseen until setReviews
				// makes it visible again.
				if(obj_station == null){
						this.obj_station = null;
				}else{
						this.obj_station = obj_station;
						lv_main.setVisibility(View.INVISIBLE);
				}
		}
		
		
		// *** 7 ***
		private ArrayAdapter<ObjStation.Review> createArrayAdapter(final ObjStation.Review[] list_reviews){
				// Resource id 0 is passed because getView builds each row in code and never
				// inflates a layout. The row count comes from this array, so position always
				// indexes list_reviews.
				return new ArrayAdapter<ObjStation.Review>(context, 0, list_reviews){
						
						// Each call builds a new row: a line with the name and five stars, the
						// review text, and a thin divider, all sized from Tool.W and Tool.H
						// fractions.
						public View getView(final int position, final View convertView, final ViewGroup parent) {
								// *** 1 *** //
								final ObjStation.Review review = list_reviews[position];
								
								
								// *** 2 *** //
								final int def_width = Tool.W(0.95f);
								final int def_h = Tool.H(0.04f);
								final int def_w = Tool.W(0.04f);
								
		
								
								// *** 3 *** * LL 1 * //
								final LinearLayout ll = new LinearLayout(context);
								ll.setOrientation(LinearLayout.VERTICAL);
								ll.setPadding(0, 0, 0, 0);
								ll.setGravity(Gravity.CENTER_HORIZONTAL);
								
										// *** 1 *** * LL_REVIEW_STARS * //
										final LinearLayout ll_review_stars = new LinearLayout(context);
										ll_review_stars.setOrientation(LinearLayout.HORIZONTAL);
										ll_review_stars.setLayoutParams(new LinearLayout.LayoutParams(def_width, ViewGroup.LayoutParams.WRAP_CONTENT));
										ll_review_stars.setPadding(def_w, 0, 0, 0);
										ll_review_stars.setGravity(Gravity.BOTTOM|Gravity.LEFT);
										
												// *** .1 *** * TV name * //
												final TextView tv_name = new TextView(context);
												tv_name.setPadding(0, def_h, 0, 0);
												tv_name.setText(review.name);
												tv_name.setTextColor(Color.BLACK);
												tv_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
												tv_name.setTypeface(Template.font_regular, Typeface.BOLD);
												tv_name.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
												tv_name.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.25f), ViewGroup.LayoutParams.WRAP_CONTENT));
												
												
												// *** .2 ***
												final int star_w = Tool.W(0.035f);
												final int star_h = Tool.H(0.035f);
												final ImageView iv_review_star_1 = new ImageView(context);
												iv_review_star_1.setLayoutParams(new LinearLayout.LayoutParams(star_w, star_h));
												final ImageView iv_review_star_2 = new ImageView(context);
												iv_review_star_2.setLayoutParams(new LinearLayout.LayoutParams(star_w, star_h));
												final ImageView iv_review_star_3 = new ImageView(context);
												iv_review_star_3.setLayoutParams(new LinearLayout.LayoutParams(star_w, star_h));
												final ImageView iv_review_star_4 = new ImageView(context);
												iv_review_star_4.setLayoutParams(new LinearLayout.LayoutParams(star_w, star_h));
												final ImageView iv_review_star_5 = new ImageView(context);
												iv_review_star_5.setLayoutParams(new LinearLayout.LayoutParams(star_w, star_h));
												
												// All five stars start as star1; the switch then
												// turns the first `rating` stars into star2.
												iv_review_star_1.setImageResource(R.drawable.star1);
												iv_review_star_2.setImageResource(R.drawable.star1);
												iv_review_star_3.setImageResource(R.drawable.star1);
												iv_review_star_4.setImageResource(R.drawable.star1);
												iv_review_star_5.setImageResource(R.drawable.star1);
												// No case breaks before case 1. Rating 3 enters at
												// case 3 and sets stars 3, 2 and 1, leaving 4 and 5
												// as star1. A rating of 0, a negative one or one
												// above 5 matches no case, so all five stay star1.
												switch (review.rating) {
														case 5:
																iv_review_star_5.setImageResource(R.drawable.star2);
														case 4:
																iv_review_star_4.setImageResource(R.drawable.star2);
														case 3:
																iv_review_star_3.setImageResource(R.drawable.star2);
														case 2:
																iv_review_star_2.setImageResource(R.drawable.star2);
														case 1:
																iv_review_star_1.setImageResource(R.drawable.star2);
																break;
												}
												
												
										
										
										// The name is added first, so the stars follow it on the
										// same horizontal line.
										ll_review_stars.addView(tv_name);
										ll_review_stars.addView(iv_review_star_1);
										ll_review_stars.addView(iv_review_star_2);
										ll_review_stars.addView(iv_review_star_3);
										ll_review_stars.addView(iv_review_star_4);
										ll_review_stars.addView(iv_review_star_5);
										
								
								
								
								
										// *** 2 *** * TV TEXT * //
										final TextView tv_text = new TextView(context);
										tv_text.setPadding(def_w, def_h, 0, def_h);
										tv_text.setText(review.text);
										tv_text.setTextColor(Color.BLACK);
										tv_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.025f));
										tv_text.setTypeface(Template.font_regular, Typeface.NORMAL);
										tv_text.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
										tv_text.setLayoutParams(new LinearLayout.LayoutParams(def_width, ViewGroup.LayoutParams.WRAP_CONTENT));
										
								
								
								ll.addView(ll_review_stars);
								ll.addView(tv_text);
								ll.addView(createLine(def_width, Tool.H(0.002f), Template.color_white_gray));

								return ll;
						}
				};
		}
		
		
		
		// *** 8 ***
		private View createLine(int w, int h, final int color){
				// Clamps the height to at least 1, so a height computed as 0 still gives a line
				// one pixel high.
				if(h < 1){h=1;}
				final View line = new View(context);
				line.setBackgroundColor(color);
				final LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(w, h);
				line.setLayoutParams(llp);
				return line;
		}
		
		
		// *** 9 *** Сообщение, если отзывов нет *** //
		private LinearLayout empty(){
				final int h = Tool.H(0.35f);
				final LinearLayout ll = new LinearLayout(context);
				ll.setOrientation(LinearLayout.VERTICAL);
				ll.setGravity(Gravity.CENTER);
				ll.setPadding(0, 0, 0, 0);
				final LinearLayout.LayoutParams rlp_nf = new LinearLayout.LayoutParams(
						Tool.W, Tool.H-Tool.H(0.35f)
						);
				ll.setLayoutParams(rlp_nf);
				rlp_nf.topMargin = h;
				
				final LinearLayout.LayoutParams iv_p_not_found = new LinearLayout.LayoutParams(
						Tool.W(0.4f), Tool.H(0.4f));
				final ImageView iv_not_found = new ImageView(context);
				iv_not_found.setPadding(0, 0, 0, 0);
				iv_not_found.setLayoutParams(iv_p_not_found);
				iv_not_found.setImageResource(R.drawable.sad);
				
				final TextView tv_not_found = new TextView(context);
				tv_not_found.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				tv_not_found.setPadding(0, Tool.H(0.2f), 0, 0);
				tv_not_found.setText(R.string.no_reviews);
				tv_not_found.setTextColor(Template.color_white_gray);
				tv_not_found.setGravity(Gravity.CENTER);
				tv_not_found.setBackgroundColor(Color.TRANSPARENT);
				tv_not_found.setTypeface(Template.font_regular, Typeface.NORMAL);
				tv_not_found.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.05f));
				
				ll.addView(iv_not_found);
				ll.addView(tv_not_found);
				return ll;
		}
		
		
		
		// *** 10 ***
		public void setReviews(ObjStation.Review[] reviews){
				// A non-null array takes the first branch even when empty, which shows an empty
				// list rather than the no-reviews message.
				this.reviews = reviews;
				if(this.reviews != null){
						// removeAllViews runs before addView because adding a view that already
						// has a parent throws. This lets the list be re-added on every call.
						removeAllViews();
						addView(lv_main);
						lv_main.setVisibility(View.VISIBLE);
						// A new adapter is built for every array, so the list never shows rows of
						// the previous array.
						adapter = createArrayAdapter(reviews);
						lv_main.setAdapter(adapter);
				}else{
						// For a null array the message replaces the list, and the list drops its
						// adapter so no stale rows are kept.
						removeAllViews();
						addView(ll_empty);
						lv_main.setVisibility(View.INVISIBLE);
						lv_main.setAdapter(null);
				}
		}
		
}
