/*
 * Slides a view in from one edge and back out with TranslateAnimations, showing and enabling it
 * and any extra views as it starts opening, and hiding and disabling them once it has closed. The
 * constructor turns the gravity into open and close offsets, snaps the view to its closed place,
 * and wires listeners that drive state through CLOSE, OPENING, OPEN, CLOSING and back to CLOSE.
 * open and close act only in the settled states, so calls made while a slide runs are ignored.
 */
package su.prineno.app.stations.tool;

import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class Anim
{
   static   final String      TAG = Anim.class.getSimpleName();
   
   /**
    * state changes only in the listeners after the constructor sets CLOSE.
    */
   private  static final byte CLOSE = 1, OPEN = 2, OPENING = 3, CLOSING = 4;
   private                 byte state = 0; // initial state
   private  final          View view;
   private  final TranslateAnimation ta_open, ta_close;
   /**
    * Indexes 0 to 3 hold fromX, toX, fromY, toY for opening and 4 to 7 the same for closing;
    * entries the gravity does not set stay 0.
    */
   final int[] pos;
   /**
    * Shown, hidden, enabled and disabled along with the main view, but never moved.
    */
   final   View[]   view_list;

   public Anim( View view, int gravity, int width, int height, View... views )
   {
      final   View      v = view;

      this.view = view;
      state = CLOSE;
      pos = new int[ 8 ];
      view_list = views;
      v.setEnabled( false );
      v.setVisibility( View.INVISIBLE ); // stays in the layout but is not shown

      Animation.AnimationListener al_open = new Animation.AnimationListener()
      {
         public void onAnimationStart( Animation animation )
         {
            state = OPENING;
            v.setEnabled( true );
            v.setVisibility( View.VISIBLE );
            if ( view_list != null && view_list.length > 0 )
            {
               for ( int i = 0; i < view_list.length; i++ )
               {
                  view_list[ i ].setEnabled( true );
                  view_list[ i ].setVisibility( View.VISIBLE );
               }
            }
         }

         public void onAnimationRepeat( Animation animation ){}
         
         public void onAnimationEnd( Animation animation )
         {
            state = OPEN;
         }
      };

      Animation.AnimationListener al_close = new Animation.AnimationListener()
      {
         public void onAnimationStart( Animation animation )
         {
            state = CLOSING;
         }

         public void onAnimationRepeat( Animation animation ){}
         
         public void onAnimationEnd( Animation animation )
         {
            // Hiding waits for the slide-out to end, so the view stays visible while it moves
            // away.
            state = CLOSE;
            v.setEnabled( false );
            v.setVisibility( View.INVISIBLE );
            if ( view_list != null && view_list.length > 0 )
            {
               for ( int i = 0; i < view_list.length; i++ )
               {
                  view_list[ i ].setEnabled( false );
                  view_list[ i ].setVisibility( View.INVISIBLE );
               }
            }
         }
      };

      // public TranslateAnimation( float fromXDelta, float toXDelta, float fromYDelta, float toYDelta )
      switch ( gravity )
      {
         case Gravity.BOTTOM:
         {
            // Offsets are relative to the layout place: with height 300, opening runs from Tool.H
            // to Tool.H - 300 and closing reverses it.
            pos[ 2 ] = Tool.H;
            pos[ 3 ] = Tool.H - height;
            pos[ 6 ] = Tool.H - height;
            pos[ 7 ] = Tool.H;
            break;
         }
            
         // TOP runs from -height to 0 and back, LEFT the same on x with -width; any unlisted
         // gravity leaves all offsets 0, so the view only appears and disappears.
         case Gravity.TOP:
         {
            pos[ 2 ] = -height;
            pos[ 7 ] = -height;
            break;
         }
            
         case Gravity.LEFT:
         {
            pos[ 0 ] = -width;
            pos[ 5 ] = -width;
            break;
         }
            
         case Gravity.RIGHT:
         {   
            pos[ 0 ] = Tool.W;
            pos[ 1 ] = Tool.W - width;
            pos[ 4 ] = Tool.W - width;
            pos[ 5 ] = Tool.W;
            break;
         }
      }

      ta_open = new TranslateAnimation( pos[ 0 ], pos[ 1 ], pos[ 2 ], pos[ 3 ] );
      ta_close = new TranslateAnimation( pos[ 4 ], pos[ 5 ], pos[ 6 ], pos[ 7 ] );
      // move the view to its closed position right away
      ta_close.setDuration( 1L );
      // A start time of 1 ms lies long before the animation clock, so the first frame lands
      // straight on the closed offset.
      ta_close.setStartTime( 1L );
      view.startAnimation( ta_close );
                                             
      ta_open.setFillEnabled( true  );
      // Fill after keeps the final offset; without it the view would jump back to its layout
      // place.
      ta_open.setFillAfter( true );
      ta_open.setAnimationListener( al_open );
      ta_close.setFillEnabled( true  );
      ta_close.setFillAfter( true );
      ta_close.setAnimationListener( al_close );
   }

   public void open( int start_delay, int duration )
   {
      // start_delay and duration are in milliseconds.
      if ( state == CLOSE )
      {
         ta_open.setStartOffset( start_delay );
         ta_open.setDuration( duration );
         view.startAnimation( ta_open );
      }
   } // open

   public void close( int start_delay, int duration )
   {
      if ( state == OPEN )
      {
         ta_close.setStartOffset( start_delay );
         ta_close.setDuration( duration );
         view.startAnimation( ta_close );
      }
   } // close

} // Anim
