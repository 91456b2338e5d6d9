/*
 * Shows the advertisements of one station as a scrolling list whose first row is always an add
 * button, followed by one row per ad with its banner, text, time range and status, delete and edit
 * controls. setObjStation or insertStationAd builds the ads array and a new adapter, and getView
 * renders each row from that array. Row controls either send binary requests through
 * interface_manager.incoming_handler or open the ad settings page. Banners are read from a
 * per-partner cache file. When the file is missing, a request is sent and image_cache marks the ad
 * as pending until updateImage writes the file and refreshes the list.
 */
package su.prineno.app.stations.fragments.partner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import su.prineno.app.stations.AppSettings;
import su.prineno.app.stations.InterfaceManager;
import su.prineno.app.stations.R;
import su.prineno.app.stations.Stages;
import su.prineno.app.stations.Template;
import su.prineno.app.stations.data.ObjStation;
import su.prineno.app.stations.data.ObjStation.Ad;
import su.prineno.app.stations.tool.AnimatorProperty;
import su.prineno.app.stations.tool.InfoDialog;
import su.prineno.app.stations.tool.Logcat;
import su.prineno.app.stations.tool.Tool;

public class RLAds extends RelativeLayout implements OnClickListener {
	private static final String TAG = RLAds.class.getSimpleName();
	/**
	 * View id given to the add-button row, so that the shared onClick of this layout can recognise
	 * it.
	 */
	private static final int button_add_ad = 1;
	
	final InterfaceManager interface_manager;
	final Context context;
	
	public AnimatorProperty anim;
	/**
	 * Список объявлений
	 */
	final ListView lv_advertistment;
	
	/**
	 * Редактор объявления
	 */
	final LinearLayout ll_ad_editor;
	
	/** Адаптер списка объявлений */
	private ArrayAdapter<Ad> adapter;
	
	/** Загруженная станция рекламы */
	ObjStation obj_station;
	
	/** массив обЪектов объявлений */
	Ad[] ads;
	
	/** Кеш загруженных изображений key=ad_id этой станции; value = {true or false} image load state  */
	private final Map<Integer, Boolean> image_cache;
	
	public RLAds(Context context, InterfaceManager interface_manager) {
		super(context);
		this.context = context;
		this.interface_manager = interface_manager;
		
		// Keyed by ad db_id; it is emptied by setObjStation and by clear, so the pending marks
		// always belong to the station currently shown.
		this.image_cache = new HashMap<Integer, Boolean>();
		
		// offset_top serves both as the top margin of this layout and as the start and end
		// vertical value handed to anim.
		final int offset_top = Tool.H(0.13f);
		final int height = Tool.H-offset_top;
		
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(Tool.W, height);
		rlp.topMargin = offset_top;
		rlp.addRule(ALIGN_TOP);
		setLayoutParams(rlp);
		setGravity(Gravity.CENTER_HORIZONTAL);
		
		/**		AdEditor				*/
		ll_ad_editor = new LinearLayout(context);
		ll_ad_editor.setOrientation(LinearLayout.VERTICAL);
		ll_ad_editor.setPadding(0, 0, 0, 0);
		ll_ad_editor.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		ll_ad_editor.setLayoutParams(new RelativeLayout.LayoutParams(Tool.W, RelativeLayout.LayoutParams.WRAP_CONTENT));
		
		/**		Advertisment Listview		*/
		lv_advertistment = new ListView(context);
		Template.setCustomScroll(lv_advertistment);
		addView(lv_advertistment);
		
		anim = new AnimatorProperty(this, 0, Tool.W, offset_top, offset_top, AnimatorProperty.END);
	}
	
	/**
	 * Refreshes only when the given id matches the station currently shown; a station must be
	 * loaded, since obj_station is dereferenced here.
	 */
	public void updateAdAdapter(int station_id) {
		if (obj_station.id == station_id){
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Загружает в список RLAds рекламу станции.<br>
	 * Создает новый экземпляр адаптера и регистрирует его в {@link RLAds#adapter adapter} ListView списка.
	 * @param obj_station - станция
	 */
	public void setObjStation(ObjStation obj_station) {
		// Clearing first means banners of the newly shown station are looked up afresh; a null
		// station only drops the reference and leaves the previous adapter in the list.
		image_cache.clear();
		if (obj_station == null) this.obj_station = null;
		else {
			this.obj_station = obj_station;
			updateAds();
		}
	}
	
	/**
	 * Обновляет список объявлений {@link ObjStation#advertisement}
	 */
	private void updateAds(){
		// Slot 0 of ads is left null and stands for the add button; for example, three decoded ads
		// give an array of length 4 with the ads at 1..3, while missing data or no decoded ads
		// give just [null].
		if (obj_station.advertisement != null) {
			Ad[] ad_array = ObjStation.getAd(obj_station.advertisement);
			if (ad_array != null && ad_array.length > 0) {
				ads = new Ad[ad_array.length+1];
				System.arraycopy(ad_array, 0, ads, 1, ad_array.length);
				adapter = createArrayAdapter(ads);
			} else adapter = createArrayAdapter(ads = new Ad[1]);
		} else adapter = createArrayAdapter(ads = new Ad[1]);
		lv_advertistment.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Rows are taken from the captured array rather than from the adapter's items, so a null entry
	 * is drawn as the add-button row and any other entry as a full ad row.
	 */
	private ArrayAdapter<Ad> createArrayAdapter(final Ad[] ads){
		return new ArrayAdapter<Ad>(context, android.R.layout.select_dialog_item, ads) {
			
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				final Ad ad = ads[position];
				View view = null;
				// convertView is never reused, so every call builds fresh views and, for bannered
				// ads, calls loadBannerAsync again; image_cache is what keeps those repeated calls
				// from resending image requests.
				if (ad == null) {
					view = createAddButtons();
				} else {
					final int padding_v = Tool.H(0.03f);
					LinearLayout layout = new LinearLayout(context);
					view = layout;
					
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					layout.setPadding(0, 0, 0, 0);
					layout.setClickable(true);
					
					final int w_ad      = Tool.W(0.95f);
					final int w_view    = Tool.W(0.7f);
					final int w_bottons = Tool.W(0.25f);

					final LinearLayout ll_ad = new LinearLayout(context);
					ll_ad.setOrientation(LinearLayout.HORIZONTAL);
					ll_ad.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					ll_ad.setPadding(0, 0, 0, 0);
					ll_ad.setClickable(true);
					ll_ad.setLayoutParams(new LinearLayout.LayoutParams(w_ad, LinearLayout.LayoutParams.WRAP_CONTENT));
					
					LinearLayout ll_view = new LinearLayout(context);
					ll_view.setOrientation(LinearLayout.VERTICAL);
					ll_view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					ll_view.setPadding(0, padding_v, 0, padding_v);
					ll_view.setClickable(true);
					ll_view.setLayoutParams(new LinearLayout.LayoutParams(w_view, LinearLayout.LayoutParams.WRAP_CONTENT));
					
					// A banner view is added only when the ad reports nonzero banner data, and it
					// is drawn half transparent while the ad status is 0.
					if (ad.banner_data_size != 0){
						ImageView iv = new ImageView(context);
						iv.setLayoutParams(new LinearLayout.LayoutParams(w_view, Tool.H(0.5f)));
						iv.setPadding(0, 0, 0, 0);
						if (ad.status == 0)
							iv.setAlpha(0.5f);
						ll_view.addView(iv);
						loadBannerAsync(iv, ad.db_id);
					}
					
					final int text_padding_v = Tool.H(0.01f);
					final int text_padding_l = Tool.W(0.03f);
					if (ad.text != null) {
						TextView tv_name = new TextView(context);
						tv_name.setPadding(text_padding_l, text_padding_v, 0, text_padding_v);
						tv_name.setText(ad.text);
						tv_name.setTypeface(Template.font_regular, Typeface.NORMAL);
						tv_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
						tv_name.setTextColor(Template.color_white_gray);
						tv_name.setLayoutParams(new LinearLayout.LayoutParams(w_view, LinearLayout.LayoutParams.WRAP_CONTENT));
						tv_name.setGravity(Gravity.CENTER_VERTICAL);
						ll_view.addView(tv_name);
					}
					
					TextView tv_time = new TextView(context);
					
					tv_time.setPadding(text_padding_l, text_padding_v, 0, 0);
					
					// If either timestamp is zero, an error string is shown instead of a range;
					// otherwise both are treated as epoch milliseconds, and an end already in the
					// past turns the text red.
					if (ad.start_time == 0 || ad.end_time == 0){
						tv_time.setText(R.string.error_ad_end_is_null);
						tv_time.setTextColor(Template.color_white_gray);
					} else {
						StringBuilder sb = new StringBuilder();
						sb.append(context.getResources().getString(R.string.from))
						.append(" ")
						.append(AppSettings.ddmmyyhhmm.format(new Date(ad.start_time)))
						.append(" ")
						.append(context.getResources().getString(R.string.to))
						.append(" ")
						.append(AppSettings.ddmmyyhhmm.format(new Date(ad.end_time)));
						
						tv_time.setText(sb.toString());
						if (ad.end_time < System.currentTimeMillis()) tv_time.setTextColor(Color.RED);
						else tv_time.setTextColor(Template.color_white_gray);
					}
					
					tv_time.setTypeface(Template.font_regular, Typeface.NORMAL);
					tv_time.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
					tv_time.setLayoutParams(new LinearLayout.LayoutParams(w_view, LinearLayout.LayoutParams.WRAP_CONTENT));
					tv_time.setGravity(Gravity.CENTER_VERTICAL);
					ll_view.addView(tv_time);
					
					/** Обрамление **/
					View grad_space = new View(context);
					grad_space.setLayoutParams(new LinearLayout.LayoutParams(Tool.W, Tool.H(0.07f)));
					Template.setBackgroundDrawable(grad_space, new BitmapDrawable(context.getResources(), Template.grad_space));
					

					LinearLayout ll_buttons = new LinearLayout(context);
					ll_buttons.setOrientation(LinearLayout.VERTICAL);
					ll_buttons.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					ll_buttons.setPadding(0, padding_v, 0, padding_v);
					ll_buttons.setClickable(true);
					ll_buttons.setLayoutParams(new LinearLayout.LayoutParams(w_bottons, LinearLayout.LayoutParams.WRAP_CONTENT));
					
					final int b_w = Tool.W(0.125f);
					final int b_h = Tool.H(0.125f);
					final ImageView iv_bin = new ImageView(context);
					LinearLayout.LayoutParams llp_bin = new LinearLayout.LayoutParams(b_w, b_h);
					// The bottom margin equals the button height, leaving one button-height gap
					// between the bin and the edit button.
					llp_bin.bottomMargin = b_h;
					iv_bin.setLayoutParams(llp_bin);
					iv_bin.setPadding(0, 0, 0, 0);
					iv_bin.setImageResource(R.drawable.button_remove);
					iv_bin.setOnTouchListener(Template.createPush());
					iv_bin.setClickable(true);
					iv_bin.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							interface_manager.info_dialog.setText(context.getResources().getString(R.string.confirm_delete_ad));
							interface_manager.info_dialog.setOkListener(new InfoDialog.OkClickListener() {
								
								@Override
								public void click() {
									// Disables the bin once the delete is confirmed, so it cannot
									// be tapped again for this row; the message is 8 big-endian
									// bytes, station_id then db_id.
									iv_bin.setEnabled(false);
									ByteBuffer bb = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);
									bb.putInt(ad.station_id);
									bb.putInt(ad.db_id);
									interface_manager.incoming_handler.sendData(bb.array(), false, Stages.delete_ad);
								}

							});
							interface_manager.info_dialog.setCancelListener(new InfoDialog.CancelClickListener() {
								
								@Override
								public void click() {}
							});
							interface_manager.info_dialog.show();
						}
					});
					
					/** Настройки рекламы **/
					ImageView iv_edit = new ImageView(context);
					iv_edit.setLayoutParams(new LinearLayout.LayoutParams(b_w, b_h));
					iv_edit.setPadding(0, 0, 0, 0);
					iv_edit.setImageResource(R.drawable.button_edit);
					iv_edit.setOnTouchListener(Template.createPush());
					iv_edit.setClickable(true);
					iv_edit.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Hands the current station and this ad to the settings view before
							// switching page, so the settings page opens on this ad.
							interface_manager.fragment_partners.rl_ad_settings.setAd(obj_station, ad);
							interface_manager.stackPageSelector(InterfaceManager.PageSelector.station_ad_settings);
						}
					});
					ll_buttons.addView(createTrigger(ad));
					ll_buttons.addView(iv_bin);
					ll_buttons.addView(iv_edit);
					
					ll_ad.addView(ll_view);
					ll_ad.addView(ll_buttons);
					layout.addView(ll_ad);
					layout.addView(grad_space);
				}
				
				return view;
			}
		};
	}
	
	private ImageView createTrigger(final Ad ad) {
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams
				(Tool.W(0.1f), Tool.H(0.05f));
		final int margin_v = Tool.H(0.1f);
		llp.setMargins(0, margin_v, 0, margin_v);
		
		ImageView iv_switch = new ImageView(context);
		iv_switch.setPadding(0, 0, 0, 0);
		iv_switch.setLayoutParams(llp);
		iv_switch.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv_switch.setTag(ad);
		// The picture reflects the status: slider1 for any nonzero status, slider2 for 0.
		if (ad.status != 0)
			iv_switch.setImageResource(R.drawable.slider1);
		else iv_switch.setImageResource(R.drawable.slider2);
		iv_switch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The message is 9 big-endian bytes: station_id, db_id, then the requested status,
				// with 1 flipped to 0 and 0 flipped to 1. Any other status leaves the last byte at
				// 0, since allocate zero-fills the buffer. ad.status itself is not changed here.
				ByteBuffer bb = ByteBuffer.allocate(9).order(ByteOrder.BIG_ENDIAN);
				bb.putInt(ad.station_id);
				bb.putInt(ad.db_id);
				if (ad.status == 1) {
					bb.put((byte)0);
				} else if (ad.status == 0) {
					bb.put((byte)1);
				}
				interface_manager.incoming_handler.sendData(bb.array(), false, Stages.update_ad_status);
			}
		});
		return iv_switch;
	}
	
	private View createAddButtons() {
		final LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(0, 0, 0, 0);
		ll.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		// The id lets the onClick of RLAds, which serves as this row's listener, tell the add row
		// apart from other views.
		ll.setId(button_add_ad);
		ll.setOnClickListener(this);
		ll.setClickable(true);
		ll.setBackgroundColor(Color.TRANSPARENT);
		
		final ImageView iv_button = new ImageView(context);
		LinearLayout.LayoutParams llp_add_button = new LinearLayout.LayoutParams(Tool.W(0.15f), Tool.H(0.15f));
		llp_add_button.topMargin = Tool.H(0.033f);
		iv_button.setPadding(0, 0, 0, 0);
		iv_button.setImageResource(R.drawable.photo);
		iv_button.setLayoutParams(llp_add_button);
		iv_button.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv_button.setImageResource(R.drawable.button_plus);
		
		final TextView tv_text = new TextView(context);
		tv_text.setLayoutParams(new LinearLayout.LayoutParams(
				Tool.W(0.7f), Tool.H(0.1f)));
		tv_text.setPadding(0, 0, 0, 0);
		tv_text.setRawInputType(InputType.TYPE_CLASS_TEXT);
		tv_text.setTextColor(Template.color_white_gray);
		tv_text.setText(R.string.add_advertistment);
		tv_text.setTypeface(Template.font_regular, Typeface.NORMAL);
		tv_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
		tv_text.setGravity(Gravity.CENTER);
		
		View view = new View(context);
		view.setLayoutParams(new LinearLayout.LayoutParams(Tool.W, Tool.H(0.07f)));
		Template.setBackgroundDrawable(view, new BitmapDrawable(context.getResources(), Template.grad_space));
		
		ll.addView(iv_button);
		ll.addView(tv_text);
		ll.addView(view);
		return ll;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case button_add_ad : {
				// A null ad tells the settings view to start a new ad for the current station.
				interface_manager.fragment_partners.rl_ad_settings.setAd(obj_station, null);
				interface_manager.stackPageSelector(InterfaceManager.PageSelector.station_ad_settings);
			} break;
		}
	}
	
	/**
	 * Добавляет полученное объявление станции в список и открывает его настройки
	 * @param code - код ответа
	 * @param data - данные объявления
	 */
	public void insertStationAd(short code, byte[] data) {
		// Nothing happens when no station is shown; with a station, a nonzero code goes to
		// showWarning and the data is not parsed.
		if (obj_station != null) {
			if (code == 0) {
				Ad[] new_ad = ObjStation.getAd(data);
				if (new_ad != null && new_ad.length > 0) {
					// This is the first ad of the station, so the received bytes become its
					// advertisement data and the list becomes [null, new ad].
					if (obj_station.advertisement == null) {
						obj_station.advertisement = data;
						ads = new Ad[2];
						ads[1] = new_ad[0];
						adapter = createArrayAdapter(ads);
					} else {
						// The new ad goes to the top, just under the add row; for example, [null,
						// A, B] becomes [null, N, A, B], because entries from index 1 shift to
						// index 2 and N takes slot 1. The station's advertisement bytes are then
						// rebuilt from the whole array.
						Ad[] ad_arr = new Ad[ads.length+1];
						System.arraycopy(ads, 1, ad_arr, 2, ads.length-1);
						ad_arr[1] = new_ad[0];
						ads = ad_arr;
						adapter = createArrayAdapter(ads);
						obj_station.advertisement = ObjStation.setAd(ads);
					}
					// Only the first decoded ad is used; after the new adapter is installed, the
					// settings page opens on that ad.
					lv_advertistment.setAdapter(adapter);
					interface_manager.fragment_partners.rl_ad_settings.setAd(obj_station, new_ad[0]);
					interface_manager.stackPageSelector(InterfaceManager.PageSelector.station_ad_settings);
				}
			} else interface_manager.showWarning(code);
		}
	}
	
	/**
	 * Загрузка изображения баннера
	 */
	private void loadBannerAsync(final ImageView iv, final int ad_id) {
		// Returns only while a request for this ad is pending (false); an absent key or true
		// continues to the file lookup.
		if (image_cache.containsKey(ad_id) && image_cache.get(ad_id) == false) return;
		// partner_id is read on the calling thread, so the background work does not touch
		// obj_station, which setObjStation or clear may replace.
		final int partner_id = obj_station.partner_id;
		
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Bitmap doInBackground(Void... params) {

				String jpg_file_path = AppSettings.getPartnerCacheFile(partner_id, Integer.toString(ad_id));
				
				Bitmap bitmap = null;
				
				File jpg_file = new File(jpg_file_path);
				
				// Decodes with RGB_565; if decoding fails, bitmap stays null and the ImageView is
				// left empty.
				if (jpg_file.exists()) {
					
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					bitmap = BitmapFactory.decodeFile(jpg_file_path, options);
					
				} else {
					
					// send to server for get image
					
					byte settings = (byte) Tool.setValue(0L, 0, 2L, 6);
					
					// The request is 9 big-endian bytes: a settings byte, partner_id and ad_id.
					// The ad is then marked false in image_cache, so later getView calls skip it
					// until updateImage flips the flag.
					ByteBuffer bb = ByteBuffer.allocate(9).order(java.nio.ByteOrder.BIG_ENDIAN);
					bb.put(settings);
					bb.putInt(partner_id);
					bb.putInt(ad_id);
					interface_manager.incoming_handler.sendData(bb.array(), false, Stages.get_image_data);
					// кешируем
					image_cache.put(ad_id, false);
				}
				
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// A null result means no cached file or a failed decode, and a recycled bitmap is
				// not shown.
				if (null != result) {
					if (!result.isRecycled()) iv.setImageBitmap(result);
				}
			}
		}.execute();
	}
	
	/**
	 * Detaches the list from its adapter and resets the station and banner state; setObjStation
	 * must be called before the list can show ads again.
	 */
	public void clear() {
		lv_advertistment.setAdapter(null);
		adapter = null;
		obj_station = null;
		image_cache.clear();
	}
	
	/**
	 * Метод сохранения данных бинарного рекламного баннера
	 * @param data - данные
	 * @param partner_id - id партнера
	 * @param ad_id - id объявления
	 */
	public void updateImage(byte[] data, int partner_id, int ad_id) {
		// The path is built the same way as in loadBannerAsync, so the next load of this ad finds
		// the file written here.
		String jpg_file_path = AppSettings.getPartnerCacheFile(partner_id, Integer.toString(ad_id));
		String jpg_file_dir  = AppSettings.getPartnerCacheDir(partner_id);
		// cache image
		try {
			// The result of mkdirs is not checked, and a failed write is only logged; the flag
			// update and refresh below still run.
			new File(jpg_file_dir).mkdirs();
			try (FileOutputStream out = new FileOutputStream(new File(jpg_file_path))) {
				out.write(data);
				out.flush();
			}
		} catch (FileNotFoundException e) {
			Logcat.e(TAG, "Cant save image to cache:[ "+e.getMessage()+" ]"+" FileNotFoundException");
		} catch (IOException e) {
			Logcat.e(TAG, "Cant save image to cache:[ "+e.getMessage()+" ]"+" IOException");
		}
		// update flag
		if (image_cache.containsKey(ad_id)) image_cache.put(ad_id, true);
		
		// The flag above becomes true only if the ad was still pending; if setObjStation or clear
		// emptied the cache meanwhile, nothing is recorded. The refresh re-runs getView, which now
		// finds the file and decodes it.
		if (adapter != null) adapter.notifyDataSetChanged();
	}
}
