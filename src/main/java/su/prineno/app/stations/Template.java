/*
 * Holds the app's shared drawing resources and builds more of them on demand. Constructing a
 * Template with a Context fills the static fonts, map marker bitmaps, selector images, gradients
 * and country list. Until then those fields are null, so it must run before other code reads them.
 * The static factory methods return new Drawables or Bitmaps on each call. The reflection helpers
 * swap the cursor or scrollbar thumb of a widget, and the touch listeners shrink a view slightly
 * while it is pressed.
 */
package su.prineno.app.stations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.MapsInitializer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import su.prineno.app.stations.tool.Tool;

/**
 * All mutable state is static, so every instance shares it and each new construction overwrites
 * the fields it rebuilds.
 */
public class Template
{
/**
 * Unselected map markers, all decoded at the same size by the constructor and reloaded there only
 * when null or recycled.
 */
public static Bitmap marker_tire;
public static Bitmap marker_fuel;
public static Bitmap marker_repeir;
public static Bitmap marker_wash;

/**
 * Selected marker variants, loaded from the "2" drawables at the same size as the unselected ones.
 */
public static Bitmap marker_tire_selected;
public static Bitmap marker_fuel_selected;
public static Bitmap marker_repeir_selected;
public static Bitmap marker_wash_selected;

public static Bitmap marker_client;//client marker
public static Bitmap blue_point;

public static Typeface font_regular;
public static Typeface font_bold;

/**
 * Both wrap bitmaps from createRect that are transparent except for an orange band across the
 * bottom 10% or 15% of their height. They are rebuilt on every construction.
 */
public static BitmapDrawable bd_select_tag;//what menu item is selected
public static BitmapDrawable bd_select_tag_2;//what menu item is selected

/**
 * selector_0 shows a white disc inside a dark gray ring, and selector_1 adds a dark gray centre
 * dot. Both are built by the three-radius createCircle.
 */
public static Bitmap selector_0;//radius selector
public static Bitmap selector_1;

/**
 * grad_space is full width (Tool.W) and is shaded vertically through five gray stops.
 */
public static Bitmap  white_rim;
public static Bitmap  grad_space;
/**
 * Rows from SQLGeo.loadCountries, read from the database only the first time a Template is built.
 */
public static List<String[]> countries;

/**
 * Parsed once when the class loads, so every drawable built later shares the same int values.
 */
public static final int color_gray_gradient_top        = Color.parseColor("#515e65");
public static final int color_gray_gradient_bottom     = Color.parseColor("#364045");
public static final int color_orange_gradient_top      = Color.parseColor("#ffa400");
public static final int color_orange_gradient_bottom   = Color.parseColor("#ff7600");
public static final int color_green_gradient_top       = Color.parseColor("#92d652");
public static final int color_green_gradient_bottom    = Color.parseColor("#5ba92a");

public static final int color_orange   = Color.parseColor("#ff8a00"); /* menu line, find button*/
public static final int color_dark_gray= Color.parseColor("#364045");
public static final int color_white_gray = Color.parseColor("#a6a6a6");
public static final int color_ww_gray  =  Color.parseColor("#e2e2e2"); //for left menu, white gray background
public static final int color_green =  Color.parseColor("#66cc00");
public static final int color_white_green =  Color.parseColor("#37e800");
public static final int color_polyline_green =  Color.parseColor("#55bb03");

/**
 * Both gradient stops are the same colour, so the result is a solid orange rectangle with 10 px
 * rounded corners.
 */
public static GradientDrawable aqua()
 {
 /*rectangle auto a line of boot on menu*/
 GradientDrawable gradient_drawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,new int[] { color_orange,color_orange });
 gradient_drawable.setShape(GradientDrawable.RECTANGLE);
 gradient_drawable.setCornerRadius(10f);
 return gradient_drawable;
 }

/**
 * With BOTTOM_TOP the first colour sits at the bottom, so this fades from orange at the bottom
 * edge to dark gray at the top.
 */
public static GradientDrawable alto()
 {
 /*a line of boot on menu*/
 GradientDrawable gradient_drawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,new int[] { color_orange,color_dark_gray });
 gradient_drawable.setShape(GradientDrawable.RECTANGLE);
 gradient_drawable.setCornerRadius(10f);
 return gradient_drawable;
 }

/**
 * The gradient runs horizontally across the thumb's width. setSize only fixes the intrinsic size,
 * and the scrollbar still sets the drawn bounds.
 */
public static GradientDrawable scroll(int w,int h)
 {
 /* own scroll thumb drawable */
 GradientDrawable gradient_drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[] { color_orange_gradient_top,color_orange_gradient_bottom });
 gradient_drawable.setShape(GradientDrawable.RECTANGLE);
 gradient_drawable.setSize(w,h);
 return gradient_drawable;
 }

/**
 * Uses reflection to reach TextView's private mEditor and replace its cursor drawables with a
 * solid w×h rectangle. Any Throwable is swallowed, so if those private fields are missing the
 * cursor stays as it was.
 */
public static void setCutomCursor(EditText et,int w,int h,int color)
 {
 try
  {
  GradientDrawable gradient_drawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,new int[] { color,color });
  gradient_drawable.setShape(GradientDrawable.RECTANGLE);
  gradient_drawable.setSize(w,h);
  
  @SuppressWarnings("rawtypes")
  Class clazz = TextView.class;
  
  Field f = clazz.getDeclaredField("mCursorDrawableRes");
  f.setAccessible(true);

Field mFieldEditor = TextView.class.getDeclaredField("mEditor");
mFieldEditor.setAccessible(true);
Object objEditor = mFieldEditor.get(et);

// A one-element array is assigned, so the editor draws this rectangle as its only cursor drawable.
Field mFieldCursorDrawable = objEditor.getClass().getDeclaredField("mCursorDrawable");
mFieldCursorDrawable.setAccessible(true);
Drawable[] drawables= {gradient_drawable};
mFieldCursorDrawable.set(objEditor, drawables);
  }
 catch(Throwable ignored){}
 }

/**
 * Reaches View.mScrollCache, then scrollBar, and calls its private setVerticalThumbDrawable with
 * the orange gradient from scroll. If the view has no scroll cache yet, mScrollCache is null and
 * the resulting NullPointerException is caught and printed.
 */
public static void setCustomScroll(ScrollView sv)
 {
 try 
  {
  Field mScrollCacheField = View.class.getDeclaredField("mScrollCache");
  mScrollCacheField.setAccessible(true);
  Object mScrollCache = mScrollCacheField.get(sv);
  Field scrollBarField = mScrollCache.getClass().getDeclaredField("scrollBar");
  scrollBarField.setAccessible(true);
  Object scrollBar = scrollBarField.get(mScrollCache);
  Method method = scrollBar.getClass().getDeclaredMethod("setVerticalThumbDrawable", Drawable.class);
  method.setAccessible(true);

  method.invoke(scrollBar, scroll(Tool.W(0.008f), 0));
  }
 catch(Exception e){e.printStackTrace();}
 }

/**
 * Same reflection path as the ScrollView overload, but any failure is dropped silently. Callers
 * holding a ScrollView-typed reference get the printing overload.
 */
public static void setCustomScroll(View v)
 {
 try 
  {
  Field mScrollCacheField = View.class.getDeclaredField("mScrollCache");
  mScrollCacheField.setAccessible(true);
  Object mScrollCache = mScrollCacheField.get(v);
  Field scrollBarField = mScrollCache.getClass().getDeclaredField("scrollBar");
  scrollBarField.setAccessible(true);
  Object scrollBar = scrollBarField.get(mScrollCache);
  Method method = scrollBar.getClass().getDeclaredMethod("setVerticalThumbDrawable", Drawable.class);
  method.setAccessible(true);

  method.invoke(scrollBar, scroll(Tool.W(0.008f), 0));
  }
 catch(Exception e){}
 }

public static void createDravable()
 {
 }

/**
 * Solid fill with rounded corners, plus an outline stroke_w pixels wide in color_stroke drawn
 * along the edge.
 */
public static GradientDrawable customShapeStroke(float radius,int stroke_w,int color_back,int color_stroke)
 {
 GradientDrawable gradient_drawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,new int[] { color_back,color_back });
 gradient_drawable.setShape(GradientDrawable.RECTANGLE);
 gradient_drawable.setCornerRadius(radius);
 gradient_drawable.setStroke(stroke_w,color_stroke);
 return gradient_drawable;
 }

/**
 * BOTTOM_TOP puts color_back_bottom at the bottom edge and color_back_top at the top.
 */
public static GradientDrawable customShapeGradient(float radius,int stroke_w,int color_back_top,int color_back_bottom)
 {
 GradientDrawable gradient_drawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,new int[] { color_back_bottom,color_back_top });
 gradient_drawable.setShape(GradientDrawable.RECTANGLE);
 gradient_drawable.setCornerRadius(radius);
 return gradient_drawable;
 }

public static GradientDrawable customGradient(int color_bottom,int color_top)
 {
 GradientDrawable gradient_drawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,new int[] { color_bottom,color_top });
 gradient_drawable.setShape(GradientDrawable.RECTANGLE);
 return gradient_drawable;
 }

/**
 * resize is called with the drawable's current size, so the gradient always spans the full height
 * of its bounds.
 */
public static PaintDrawable customGradient(final int color_1,final int color_2,final int color_3)
 {
 ShapeDrawable.ShaderFactory sf=new ShapeDrawable.ShaderFactory()
  {
	@Override
	public Shader resize(int width, int height)
	 {  
 	 // The stops make color_1 blend into color_2 over the first 97% of the height, then switch
 	 // sharply to color_3 for the rest. At height 100, rows 0–97 are the blend and rows 97–100 are
 	 // color_3.
 	 return new LinearGradient(0, 0, 0, height,new int[] { color_1,color_2,color_3,color_3},new float[] { 0, 0.97f, 0.97f, 1f},Shader.TileMode.REPEAT);
	 }
    };
 PaintDrawable paint = new PaintDrawable();
 paint.setShape(new RectShape());
 paint.setShaderFactory(sf);
 return paint;
 }

/**
 * A filled, anti-aliased oval in color_back. Its default bounds are 30×30, and a parent can
 * replace them with setBounds.
 */
public static ShapeDrawable customShapeCircle(int stroke_w,int color_back,int color_stroke)
 {
 OvalShape oval_shape=new OvalShape();
 ShapeDrawable drawable=new ShapeDrawable(oval_shape);
 drawable.setBounds(0,0,30,30);
 Paint paint= drawable.getPaint();
 paint.setColor(color_back);
 paint.setStyle(Paint.Style.FILL);
 paint.setAntiAlias(true);
 return drawable;
 }

/**
 * Draws only the outline: a blue rectangle stroked 2 px wide with no fill.
 */
public static ShapeDrawable customDrawable()
 {
 RectShape rect=new RectShape();
 ShapeDrawable drawable=new ShapeDrawable(rect);
 Paint paint= drawable.getPaint();
 paint.setColor(Color.BLUE);
 paint.setStyle(Paint.Style.STROKE);
 paint.setStrokeWidth(2);
 paint.setAntiAlias(true);
 return drawable;
 }

/**
 * All four gradient stops are the same colour, so the shader produces a flat fill inside a
 * rectangle with 12 px rounded corners.
 */
public static LayerDrawable customLayerDrawable()
 {
 RoundRectShape rss=new RoundRectShape(new float[] { 12, 12, 12, 12, 12, 12, 12, 12},null,null);
 ShapeDrawable sds=new ShapeDrawable(rss);
 sds.setShaderFactory(new ShapeDrawable.ShaderFactory()
  {  
  @Override  
  public Shader resize(int width, int height) 
   {  
   return new LinearGradient(0,0,0,height,new int[] {Color.parseColor("#e5e5e5"),Color.parseColor("#e5e5e5"),Color.parseColor("#e5e5e5"),Color.parseColor("#e5e5e5")},
   new float[] { 0, 0.5f, 0.5f, 1f},Shader.TileMode.REPEAT);  
   }  
  }  );
 // Layer 0 is inset 5 px from the left and top, and layer 1 is inset 5 px from the right and
 // bottom.
 LayerDrawable ld=new LayerDrawable(new Drawable[] {sds,sds});
 ld.setLayerInset(0,5,5,0,0);
 ld.setLayerInset(1,0,0,5,5);
 return ld;
 }

public static GradientDrawable customShape(float radius,int color_back)
 {
 GradientDrawable gradient_drawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,new int[] { color_back,color_back });
 gradient_drawable.setShape(GradientDrawable.RECTANGLE);
 gradient_drawable.setCornerRadius(radius);
 return gradient_drawable;
 }

/**
 * alpha ranges from 0 (invisible) to 255 (opaque) and applies to the whole drawable.
 */
public static GradientDrawable customShape(float radius,int color_back,int alpha)
 {
 GradientDrawable gradient_drawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,new int[] { color_back,color_back });
 gradient_drawable.setShape(GradientDrawable.RECTANGLE);
 gradient_drawable.setCornerRadius(radius);
 gradient_drawable.setAlpha(alpha);
 return gradient_drawable;
 }

/**
 * Draws three concentric discs from largest to smallest, each painting over the previous one. With
 * radius_max_pix 10 the bitmap is 20×20 and all circles are centred at (10,10). A fully
 * transparent color_min leaves the mid colour visible, because painting transparent over existing
 * pixels changes nothing.
 */
public static Bitmap createCircle(int radius_max_pix,int radius_mid_pix,int radius_min_pix,int color_max,int color_mid,int color_min)
 {
 int w_pix=radius_max_pix*2;
 int h_pix=radius_max_pix*2;
 // ARGB_4444 keeps 4 bits per channel, half the memory of ARGB_8888 but with coarser colour steps.
 Bitmap output = Bitmap.createBitmap(w_pix,h_pix,Bitmap.Config.ARGB_4444);
 Canvas canvas = new Canvas(output);
 canvas.drawARGB(0,0,0,0);
 Paint paint=new Paint();
 paint.setAntiAlias(true);
 paint.setStyle(Paint.Style.FILL);
 paint.setColor(color_max);
 canvas.drawCircle(w_pix/2,h_pix/2,radius_max_pix,paint);
 paint.setColor(color_mid);
 canvas.drawCircle(w_pix/2,h_pix/2,radius_mid_pix,paint);
 paint.setColor(color_min);
 canvas.drawCircle(w_pix/2,h_pix/2,radius_min_pix,paint);
 return output;
 }

/**
 * The circle's radius is reduced by half the stroke so the ring fits inside the bitmap. With
 * radius 20 and stroke 6 it draws at radius 17, covering 14–20. With an odd stroke such as 5,
 * integer division gives radius 18, and the ring reaches 20.5.
 */
public static Bitmap createRim(int radius,int stroke_width,int color)
 {
 int w_pix=radius*2;
 int h_pix=radius*2;
 Bitmap output = Bitmap.createBitmap(w_pix,h_pix,Bitmap.Config.ARGB_4444);
 Canvas canvas = new Canvas(output);
 canvas.drawARGB(0,0,0,0);
 Paint paint=new Paint();
 paint.setAntiAlias(true);
 paint.setStyle(Paint.Style.STROKE);
 paint.setColor(color);
 paint.setStrokeWidth(stroke_width);
 canvas.drawCircle(w_pix/2,h_pix/2,radius-(stroke_width/2),paint);
 return output;
 }

 
/**
 * With an odd diameter such as 7, the radius is 3 and the centre (3,3), so the disc is 6 px across
 * inside a 7×7 bitmap.
 */
public static Bitmap createCircle(int diameter,int color)
 {
 int radius=diameter/2;
 Bitmap output = Bitmap.createBitmap(diameter,diameter,Bitmap.Config.ARGB_4444);
 Canvas canvas = new Canvas(output);
 canvas.drawARGB(0,0,0,0);
 Paint paint=new Paint();
 paint.setAntiAlias(true);
 paint.setStyle(Paint.Style.FILL);
 paint.setColor(color);
 canvas.drawCircle(radius,radius,radius,paint);
 return output;
 }

/**
 * Only the bottom fraction size of the height is filled and the rest stays transparent. With h_pix
 * 100 and size 0.10, pix_size is 10 and the band covers y 90–100.
 */
public static Bitmap createRect(int w_pix,int h_pix,float size,int color)
 {
 Bitmap output = Bitmap.createBitmap(w_pix,h_pix,Bitmap.Config.ARGB_4444);
 Canvas canvas = new Canvas(output);
 canvas.drawARGB(0,0,0,0);
 Paint paint=new Paint();
 paint.setColor(color);
 paint.setAntiAlias(true);
 paint.setStyle(Paint.Style.FILL);
 int pix_size=(int)(h_pix*size);
 canvas.drawRect(0,h_pix-pix_size,w_pix,h_pix,paint);
 return output;
 }

/**
 * The radius comes from the width alone, so if h_pix is smaller than w_pix the disc is clipped at
 * the top and bottom.
 */
public static Bitmap createPoint(int w_pix,int h_pix,int color)
 {
 Bitmap output = Bitmap.createBitmap(w_pix,h_pix,Bitmap.Config.ARGB_4444);
 Canvas canvas = new Canvas(output);
 canvas.drawARGB(0,0,0,0);
 Paint paint=new Paint();
 paint.setColor(color);
 paint.setAntiAlias(true);
 paint.setStyle(Paint.Style.FILL);
 canvas.drawCircle(w_pix/2,h_pix/2,w_pix/2,paint);
 return output;
 }

/**
 * Returns null when image is null or already recycled. Otherwise it draws a filled disc and
 * centres the image over it, scaled to w_pix*image_scale wide while keeping its aspect ratio.
 */
public static Bitmap createCircleImage(int w_pix,int h_pix,int color,Bitmap image,float image_scale,boolean recicle)
 {
 if(image!=null && !image.isRecycled())
  {
  Bitmap output = Bitmap.createBitmap(w_pix,h_pix,Bitmap.Config.ARGB_4444);
  Canvas canvas = new Canvas(output);
  canvas.drawARGB(0,0,0,0);
  // aspect ratio of the image (height to width)
  float ratio_height=image.getHeight()/(float)image.getWidth();
  // Half-extents of the destination rectangle. With w_pix=h_pix=100, scale 0.5 and a 200×100
  // image, the ratio is 0.5, image_wh is 25 and image_hh is (int)25/2 = 12, so dst is
  // (25,38,75,62).
  int image_wh=(int)(w_pix*image_scale)/2;
  int image_hh=(int)((w_pix*ratio_height)*image_scale)/2;
  Rect  src_image=new Rect(0, 0,image.getWidth(),image.getHeight());
  Rect  dst_image=new Rect(w_pix/2-image_wh,h_pix/2-image_hh,w_pix/2+image_wh,h_pix/2+image_hh);
  Paint paint=new Paint();
  paint.setColor(color);
  paint.setAntiAlias(true);
  paint.setStyle(Paint.Style.FILL);
  // background
  canvas.drawCircle(w_pix/2,h_pix/2,w_pix/2,paint);
  // image
  canvas.drawBitmap(image, src_image, dst_image, null);
  // After recycling, the caller's bitmap can no longer be drawn. The returned output holds its own
  // copy of the pixels.
  if(recicle==true)image.recycle();
  return output;
  }
 else return null;
 }

/**
 * Fills the bitmap with a vertical gradient from opaque black at the top to opaque white at the
 * bottom. It spans exactly 0..h_pix, so the MIRROR tiling never shows.
 */
public static Bitmap createLinearGradient(int w_pix,int h_pix,int color)
 {
 Bitmap output = Bitmap.createBitmap(w_pix,h_pix,Bitmap.Config.ARGB_4444);
 Canvas canvas = new Canvas(output);
 Paint p = new Paint();
 Shader shader = new LinearGradient(0, 0, 0, h_pix, 0xFF000000, 0xFFFFFFFF, Shader.TileMode.MIRROR);
 p.setShader(shader);
 canvas.drawPaint(p);

return output;
 }


/**
 * colors and positions must have equal length, or LinearGradient throws IllegalArgumentException.
 * positions may be null for even spacing.
 */
public static Bitmap createLinearGradient(int w_pix,int h_pix,int[] colors,float[] positions)
 {
 Bitmap output = Bitmap.createBitmap(w_pix,h_pix,Bitmap.Config.ARGB_4444);
 Canvas canvas = new Canvas(output);
 Paint p = new Paint();
 
 Shader shader = new LinearGradient(0, 0, 0, h_pix, colors,positions, Shader.TileMode.MIRROR);
 
 p.setShader(shader);
 canvas.drawPaint(p);

return output;
 }
 
/**
 * Paints the vertical gradient, then two bars in l_color, each lw wide and lh tall, centred
 * vertically against the left and right edges.
 */
public static Bitmap createTab(int lw,int lh,int w_pix,int h_pix,int[] colors,float[] positions,int l_color)
 {
 Bitmap output = Bitmap.createBitmap(w_pix,h_pix,Bitmap.Config.ARGB_4444);
 Canvas canvas = new Canvas(output);
 Paint p = new Paint();
 
 Shader shader = new LinearGradient(0, 0, 0, h_pix, colors,positions, Shader.TileMode.MIRROR);
 
 p.setShader(shader);
 canvas.drawPaint(p);
 
 
 Paint paint = new Paint();
 paint.setColor(l_color);

// With h_pix 40 and lh 10, the bars span y 15–25.
canvas.drawRect(0,h_pix/2+lh/2,lw,h_pix/2-lh/2,paint);
canvas.drawRect(w_pix-lw,h_pix/2+lh/2,w_pix,h_pix/2-lh/2,paint);

return output;
 }

/**
 * The branch is chosen by AppSettings.sdk. Values below 16 take the older setBackgroundDrawable.
 */
public static void setBackgroundDrawable(View view,Drawable drawable)
 {
 // setBackground is available from API 16
 if(AppSettings.sdk<16)
  view.setBackgroundDrawable(drawable);
 else
  view.setBackground(drawable);
 }

/**
 * Must run before anything reads the static fields. Markers and countries are kept if already
 * valid, while fonts, select tags, selectors, the rim, grad_space and blue_point are rebuilt each
 * time.
 */
Template(Context context)
 {
 // fonts
 font_regular=Typeface.createFromAsset(context.getAssets(),"font_regular.ttf");
 // Both fonts are read from the app's assets by file name, and createFromAsset throws if a file is
 // absent.
 font_bold   =Typeface.createFromAsset(context.getAssets(),"font_bold.ttf");
 
 // icons
 int icon_w=Tool.W(0.080f);
 // The height is truncated. If icon_w were 86, icon_h would be (int)100.99 = 100.
 int icon_h=(int)(icon_w*1.174418f);// origin aspect ratio
 // Each marker is decoded when null or recycled. A valid existing bitmap keeps its earlier size
 // even if a new icon_w would differ.
 if(marker_tire==null)
  marker_tire=Tool.scaledBitmapFromResources(context.getResources(),R.drawable.marker_tire,icon_w,icon_h,true);
 else if(marker_tire.isRecycled())
  marker_tire=Tool.scaledBitmapFromResources(context.getResources(),R.drawable.marker_tire,icon_w,icon_h,true);
 
 if(marker_fuel==null)
  marker_fuel=Tool.scaledBitmapFromResources(context.getResources(),R.drawable.marker_fuel,icon_w,icon_h,true);
 else if(marker_fuel.isRecycled())
  marker_fuel=Tool.scaledBitmapFromResources(context.getResources(),R.drawable.marker_fuel,icon_w,icon_h,true);
 
 if(marker_repeir==null)
  marker_repeir=Tool.scaledBitmapFromResources(context.getResources(),R.drawable.marker_repair,icon_w,icon_h,true);
 else if(marker_repeir.isRecycled())
  marker_repeir=Tool.scaledBitmapFromResources(context.getResources(),R.drawable.marker_repair,icon_w,icon_h,true);
 
 if(marker_wash==null)
  marker_wash=Tool.scaledBitmapFromResources(context.getResources(),R.drawable.marker_carwash,icon_w,icon_h,true);
 else if(marker_wash.isRecycled())
  marker_wash=Tool.scaledBitmapFromResources(context.getResources(),R.drawable.marker_carwash,icon_w,icon_h,true);
 
 if(marker_tire_selected==null)
  marker_tire_selected=Tool.scaledBitmapFromResources(context.getResources(),R.drawable.marker_tire2,icon_w,icon_h,true);
 else if(marker_tire_selected .isRecycled())
  marker_tire_selected=Tool.scaledBitmapFromResources(context.getResources(),R.drawable.marker_tire2,icon_w,icon_h,true);
 
 if(marker_fuel_selected==null)
  marker_fuel_selected=Tool.scaledBitmapFromResources(context.getResources(),R.drawable.marker_fuel2,icon_w,icon_h,true);
 else if(marker_fuel_selected .isRecycled())
  marker_fuel_selected=Tool.scaledBitmapFromResources(context.getResources(),R.drawable.marker_fuel2,icon_w,icon_h,true);
 
 if(marker_repeir_selected==null)
  marker_repeir_selected=Tool.scaledBitmapFromResources(context.getResources(),R.drawable.marker_repair2,icon_w,icon_h,true);
 else if(marker_repeir_selected .isRecycled())
  marker_repeir_selected=Tool.scaledBitmapFromResources(context.getResources(),R.drawable.marker_repair2,icon_w,icon_h,true);
 
 if(marker_wash_selected==null)
  marker_wash_selected=Tool.scaledBitmapFromResources(context.getResources(),R.drawable.marker_carwash2,icon_w,icon_h,true);
 else if(marker_wash_selected .isRecycled())
  marker_wash_selected=Tool.scaledBitmapFromResources(context.getResources(),R.drawable.marker_carwash2,icon_w,icon_h,true);
 
 // Smaller, taller client marker. If icon_w were 123, icon_h would be (int)196.99 = 196.
 icon_w=Tool.W(0.050f);
 icon_h=(int)(icon_w*1.601626f);// origin aspect ratio
 if(marker_client==null)
  marker_client=Tool.scaledBitmapFromResources(context.getResources(),R.drawable.marker_client,icon_w,icon_h,true);
 else if(marker_client.isRecycled())
  marker_client=Tool.scaledBitmapFromResources(context.getResources(),R.drawable.marker_client,icon_w,icon_h,true);

 // load map
 MapsInitializer.initialize(context);
 
 // select tag (what menu item is selected)
 bd_select_tag=new BitmapDrawable(createRect(Tool.W(0.200f),Tool.H(0.200f),0.10f,color_orange));
 // Same bitmap size as bd_select_tag, with a deeper band: 15% of the height instead of 10%. Before
 // this line, MapsInitializer.initialize prepares the Google Maps library so its factory classes
 // can be used before a map view exists.
 bd_select_tag_2=new BitmapDrawable(createRect(Tool.W(0.200f),Tool.H(0.200f),0.15f,color_orange));
 
 // slider radius
 int p_size_max=Tool.W(0.035f);
 // Radii for the three-ring selector. The outer radius sets the bitmap size at twice p_size_max.
 int p_size_mid=Tool.W(0.032f);
 int p_size_min=Tool.W(0.020f);
 
 // Color.TRANSPARENT as the innermost colour leaves the white mid disc showing, which is the only
 // visual difference from selector_1.
 selector_0=createCircle(p_size_max,p_size_mid,p_size_min,color_dark_gray,Color.WHITE,Color.TRANSPARENT);
 selector_1=createCircle(p_size_max,p_size_mid,p_size_min,color_dark_gray,Color.WHITE,color_dark_gray);

 // white rim
 white_rim=createRim(Tool.W(0.200f),Tool.W(0.015f),color_orange);
 
 // gray line gradient
 int [] colors=new int[] {0xffd9d9d9,0xffe6e6e6,0xffebebeb,0xffe6e6e6,0xffd9d9d9};
 // Five stops shade from a darker gray at the edges to the lightest gray at the middle, over a
 // height of Tool.H(0.2f).
 grad_space=createLinearGradient(Tool.W,Tool.H(0.2f),colors,new float[] {0f,0.1f,0.5f,0.9f,1f});
 
 // blue point slider
 int point_size=Tool.W(0.05f);
 // Unlike the markers, blue_point is decoded again on every construction.
 blue_point=Tool.scaledBitmapFromResources(context.getResources(),R.drawable.slider,point_size,point_size,true);
 
 
 // geo data
 if(countries==null)
  {
  // The database helper is closed as soon as the list is read. The list itself is kept in the
  // static field.
  SQLGeo sql=new SQLGeo(context);
  countries=sql.loadCountries();
  sql.close();
  }
 
 }

//listeners

public static View.OnTouchListener createPush()
 {
 // Shrinks the touched view to 97% on press and restores full scale on release or cancel. Other
 // actions, such as moves, leave the scale as it is.
 return new View.OnTouchListener()
  {
  public boolean onTouch(View view,MotionEvent event)
   {
   switch(event.getAction())
    {
    case MotionEvent.ACTION_DOWN:
      view.setScaleX(0.97f);
      view.setScaleY(0.97f);
      break;
     
    case MotionEvent.ACTION_CANCEL:
    case MotionEvent.ACTION_UP:
      view.setScaleX(1f);
      view.setScaleY(1f);
     break;
    }
   // Returning false leaves the event unconsumed, so the view's own click and press handling still
   // runs.
   return false;
   }
  };
 }


/**
 * Same behaviour as createPush() with a caller-chosen press scale. For example, 0.9f shrinks the
 * view to 90% while it is held.
 */
public static View.OnTouchListener createPush(final float push_scale)
 {
 return new View.OnTouchListener()
  {
  public boolean onTouch(View view,MotionEvent event)
   {
   switch(event.getAction())
    {
    case MotionEvent.ACTION_DOWN:
      view.setScaleX(push_scale);
      view.setScaleY(push_scale);
      break;
     
    case MotionEvent.ACTION_CANCEL:
    case MotionEvent.ACTION_UP:
      view.setScaleX(1f);
      view.setScaleY(1f);
     break;
    }
   return false;
   }
  };
 }

}
