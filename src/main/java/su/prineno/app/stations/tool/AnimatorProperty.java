/*
 * Moves a view between two absolute positions with its ViewPropertyAnimator, tracking whether it
 * rests at or is heading to the start or end position, and tells an optional ActionListener when a
 * move finishes. start(int, int) and end(int, int) animate, while the no-argument start and end
 * snap the view without animating or notifying. The static createAnim builds a click listener that
 * grows or shrinks a view's layout height between two sizes.
 */
package su.prineno.app.stations.tool;

import android.animation.Animator;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class AnimatorProperty
{
   static   final String         TAG = AnimatorProperty.class.getSimpleName();

   /**
    * START and END name the two positions, not the beginning and finish of an animation.
    */
   public    static final byte   END            = 1;  // at end position
   public    static final byte   START          = 2;  // at start position
   public    static final byte   TOSTART       = 3;  // moving to start
   public    static final byte   TOEND         = 4;  // moving to end
   private                 byte  state        = 0;

   private                 ActionListener      action_listener;
   final    Animator.AnimatorListener    animator_listener;
   final    View                view;
   private        final    ViewPropertyAnimator vpa;
   /**
    * Width and height are read once here; before the view is laid out both are 0.
    */
   final   int             w, // width
                           h, // height
                           s_x, // start position x
                           e_x, // end position x
                           s_y, // start position y
                           e_y; // end position y

   public interface ActionListener
   {
      public void start();
      public void end();
   }
      
   public AnimatorProperty( View v, int s_x, int e_x, int s_y, int e_y, byte st )
   {
      vpa = v.animate();
      view = v;
      state = st;
      w = v.getWidth();
      h = v.getHeight();
      this.s_x = s_x;
      this.e_x = e_x;
      this.s_y = s_y;
      this.e_y = e_y;
      // Any st other than START, including the moving states, places the view at the end position
      // while state keeps st.
      if ( state == START )
      {
         v.setX( s_x );
         v.setY( s_y );
      }
      else
      {
         v.setX( e_x );
         v.setY( e_y );
      }
       
      animator_listener = new Animator.AnimatorListener()
      {  
         public void onAnimationCancel( Animator arg0 ) {}
         // Completes a move: TOEND becomes END and calls end, TOSTART becomes START and calls
         // start; in any other state nothing happens.
         public void onAnimationEnd( Animator arg0 )
         {
            if ( state == TOEND )
            {
               state = END;
               if ( action_listener != null )
                  action_listener.end();
            }
            if ( state == TOSTART )
            {
               state = START;
               if ( action_listener != null )
                  action_listener.start();
            }
         }
         public void onAnimationRepeat( Animator arg0 ) {}
         public void onAnimationStart( Animator arg0 ) {}
      };
 
      vpa.setListener( animator_listener );
   }
   
   public void setActionListener( ActionListener al )
   {
      action_listener = al;
   }
   
   public boolean isStart()
   {
      return state == START;
   }
   
   public byte getState()
   {
      return state;
   }
   
   public void start( int start_delay, int duration )
   {
      // Acts only from END; placing the view at the end position first makes the move always begin
      // there.
      if ( state == END )
      {
         state = TOSTART;
         view.setX( e_x );
         view.setY( e_y );
         vpa.setStartDelay( start_delay );
         vpa.setDuration( duration );
         vpa.x( s_x );
         vpa.y( s_y );
         vpa.start();
      }
   }

   public void end( int start_delay, int duration )
   {
      if ( state == START )
      {
         state = TOEND;
         view.setX( s_x );
         view.setY( s_y );
         vpa.setStartDelay( start_delay );
         vpa.setDuration( duration );
         vpa.x( e_x );
         vpa.y( e_y );
         vpa.start();
      }
   }

   /**
    * Snaps to the start position at once, in any state, without animating or calling the action
    * listener.
    */
   public void start()
   {
      state = START;
      view.setX( s_x );
      view.setY( s_y );
   }
   
   public void end()
   {
      state = END;
      view.setX( e_x );
      view.setY( e_y );
   }


   // click toggles the view height between minimal_size and minimal_size + open_size
   public static View.OnClickListener createAnim( final View view, final int duration_ms, final int open_size, final int minimal_size )
   {
      // Both Animation objects are created once per listener and reused on every click.
      View.OnClickListener ocl = new View.OnClickListener()
      {
         Animation anim_close = new Animation() {
               @Override
               protected void applyTransformation( float interpolatedTime, Transformation t )
               {
                  if ( interpolatedTime < 1.0f )
                  {
                     // With minimal_size 100 and open_size 200, interpolatedTime 0.25 gives 100 +
                     // 150 = 250 here and 100 + 50 = 150 when opening.
                     view.getLayoutParams().height = minimal_size + (int) ( open_size * ( 1.0f - interpolatedTime ) );
                     view.requestLayout();
                  }
                  else
                  {
                     // The last frame sets the exact size so the equality checks in onClick match
                     // on the next click.
                     view.getLayoutParams().height = minimal_size;
                     view.requestLayout();
                  }
               }
      
               @Override
               public boolean willChangeBounds() {
                  return true;
               }
            };
            
         Animation anim_open = new Animation()
         {
            @Override
            protected void applyTransformation( float interpolatedTime, Transformation t )
            {
               if ( interpolatedTime < 1.0f )
               {
                  view.getLayoutParams().height = minimal_size + (int) ( open_size * interpolatedTime );
                  view.requestLayout();
               }
               else
               {
                  view.getLayoutParams().height = minimal_size + open_size;
                  view.requestLayout();
               }
            }
            
            @Override
            public boolean willChangeBounds()
            {
               return true;
            }
         };
   
         @Override
         public void onClick( View view )
         {
            // The parameter hides the captured view: the check and startAnimation use the clicked
            // view while the animations resize the view given to createAnim, so they line up when
            // the listener is set on that view; any other height, such as one mid-animation, makes
            // the click do nothing.
            if ( view.getLayoutParams().height == (minimal_size + open_size) )
            {
               anim_close.setDuration( duration_ms );
               view.startAnimation( anim_close );
            }
            else if ( view.getLayoutParams().height == minimal_size )
            {
               anim_open.setDuration( duration_ms );
               view.startAnimation( anim_open );
            }
         }
      };

      return ocl;
   }
}
