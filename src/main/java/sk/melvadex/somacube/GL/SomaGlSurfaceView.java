package sk.melvadex.somacube.GL;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import sk.melvadex.GL.MultisampleEGLConfigChooser;
import sk.melvadex.somacube.callbacks.GameLoopCallback;
import sk.melvadex.view.BetterGestureDetector;

/**
 * Main GLSurfaceView class. Handles touch events on OpenGL SurfaceView,
 * configures GL, and starts GLRenderer (class that contains all the
 * game loop etc.)
 *
 */
public class SomaGlSurfaceView extends GLSurfaceView implements ScaleGestureDetector.OnScaleGestureListener, BetterGestureDetector.OnGestureListener {

	private GLSurfaceView.EGLConfigChooser m_ConfigChooser;
    
    private BetterGestureDetector m_GestureDetector;
    private ScaleGestureDetector m_ScaleGestureDetector;
    
    /**
     * Created in commonInit from both constructors, so every delegating method below relies on it
     * being set.
     */
    SomaRenderer m_Renderer;
	
	public SomaGlSurfaceView( Context context, AttributeSet attrs ) {
		super(context, attrs);
        
        // now init the surface view and the renderer
        commonInit(context);
	}
	
	public SomaGlSurfaceView( Context context ) {
		super(context);
		
        // now init the surface view and the renderer
        commonInit(context);
	}
	
	@Override
	public void onPause() {
		
		super.onPause();
		
		// The GL thread is paused first, then the renderer is told; onResume uses the same order.
		this.m_Renderer.onPause();
	}
	
	@Override
	public void onResume() {
		
		super.onResume();

		this.m_Renderer.onResume();
	}
	
	/**
	 * Not a View callback; the owner has to call this itself.
	 */
	public void onDestroy() {
		
		this.m_Renderer.onDestroy();
	}
	
	/**
	 * Common init functionality for SomaGlSurfaceView
	 */
    private void commonInit( Context context ) {
    	
        // GLSurfaceView error checking and GL call logging stay on for the life of the view.
        setDebugFlags(DEBUG_CHECK_GL_ERROR | DEBUG_LOG_GL_CALLS);
        
        // keep view below the window
        this.setZOrderOnTop( false );
        
        // set format of the image in view
        this.getHolder().setFormat( PixelFormat.RGBA_8888 );
        
        // tell surface view we are gonna use OpenGL ES 2.0
        this.setEGLContextClientVersion( 2 );
        
        // try to enable antialiasing
        try {
        	
        	// Asks for multisampling with the value 2. If the chooser rejects it with
        	// IllegalArgumentException, the fallback is RGBA 8888 with a 16-bit depth buffer and
        	// no stencil.
        	this.m_ConfigChooser = new MultisampleEGLConfigChooser( 2 );
        	this.setEGLConfigChooser( this.m_ConfigChooser );
        	
        } catch (IllegalArgumentException e) {
        	
        	// if antialiasing not supported - set normal 8888 pixelconfig
        	this.setEGLConfigChooser( 8, 8, 8, 8, 16, 0 );
        }
        
        // now setup renderer
        m_Renderer = new SomaRenderer(this);
        
        // Must come after setEGLContextClientVersion and setEGLConfigChooser, and before
        // setRenderMode. GLSurfaceView throws IllegalStateException if those calls come in the
        // other order.
        this.setRenderer( m_Renderer );
        
        // set render mode
        this.setRenderMode( GLSurfaceView.RENDERMODE_CONTINUOUSLY );
        
        // set gesture detectors
    	this.m_GestureDetector = new BetterGestureDetector( context, this );
    	this.m_ScaleGestureDetector = new ScaleGestureDetector( context, this );
    }
    
    /**
     * Calls loadPuzzleWithServerId in renderer
     * @param serverId ID of puzzle that needs to be loaded
     */
    public void loadPuzzleWithServerId( long serverId ) {
    	
    	m_Renderer.loadPuzzleWithServerId(serverId);
    }
    
	/* (non-Javadoc)
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	public boolean onTouchEvent(MotionEvent event) {
				
		// getAction also carries the pointer index, so it is masked. Only the first finger down
		// and the last finger up reach the renderer; ACTION_POINTER_DOWN and ACTION_POINTER_UP do
		// not.
		int action = event.getAction();
		
		// filter only data we need
		switch( action & MotionEvent.ACTION_MASK ) {
			
			case MotionEvent.ACTION_DOWN:
				this.m_Renderer.onTouchDown(event);	
			break;
			
			case MotionEvent.ACTION_UP:
				this.m_Renderer.onTouchUp(event);
			break;
		}
		
    	// determine the type of gestures
		m_ScaleGestureDetector.onTouchEvent( event );
		
    	// The scale detector sees every event first, so isInProgress reflects this event. While a
    	// pinch runs, scroll and tap detection are skipped so a pinch is not also read as a
    	// scroll.
    	if (!m_ScaleGestureDetector.isInProgress()) {
    		
    		m_GestureDetector.onTouchEvent( event );
    	}
		
		// Always consumes the event so the rest of the gesture keeps coming to this view.
		return true;
	}

	/* (non-Javadoc)
	 * @see sk.melvadex.view.BetterGestureDetector.OnGestureListener#onDown(android.view.MotionEvent)
	 */
	@Override
	public boolean onDown( MotionEvent e ) {
		
		return true;
	}

	/* (non-Javadoc)
	 * @see sk.melvadex.view.BetterGestureDetector.OnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY ) {
		
		// Flings are not handled and are reported as unconsumed.
		return false;
	}

	/* (non-Javadoc)
	 * @see sk.melvadex.view.BetterGestureDetector.OnGestureListener#onLongPress(android.view.MotionEvent)
	 */
	@Override
	public void onLongPress( MotionEvent e ) {

		
	}
	
	/* (non-Javadoc)
	 * @see sk.melvadex.view.BetterGestureDetector.OnGestureListener#onSingleTapUp(android.view.MotionEvent)
	 */
	public boolean onSingleTapUp( MotionEvent event ) {
		
		this.m_Renderer.onSingleTapUp(event);
		return true;
	}
	
	/* (non-Javadoc)
	 * @see sk.melvadex.view.BetterGestureDetector.OnGestureListener#onScroll(android.view.MotionEvent, android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY ) {
		
		return this.m_Renderer.onScroll( e1, e2, distanceX, distanceY );
	}
	
	/* (non-Javadoc)
	 * @see sk.melvadex.view.BetterGestureDetector.OnGestureListener#onShowPress(android.view.MotionEvent)
	 */
	public void onShowPress(MotionEvent e) {
		
		
	}

	/* (non-Javadoc)
	 * @see android.view.ScaleGestureDetector.OnScaleGestureListener#onScale(android.view.ScaleGestureDetector)
	 */
	public boolean onScale(ScaleGestureDetector detector ) {
		
    	m_Renderer.onScale(detector);

        // Returning true marks the event handled, so the next scale factor is measured from this
        // event instead of accumulating.
        return true;
	}

	/* (non-Javadoc)
	 * @see android.view.ScaleGestureDetector.OnScaleGestureListener#onScaleBegin(android.view.ScaleGestureDetector)
	 */
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector ) {

		// A pinch only starts when the fingers are more than 0.1 px apart. Returning false makes
		// the detector ignore the rest of this gesture.
		return detector.getCurrentSpan() > 0.1f;
	}

	/* (non-Javadoc)
	 * @see android.view.ScaleGestureDetector.OnScaleGestureListener#onScaleEnd(android.view.ScaleGestureDetector)
	 */
	@Override
	public void onScaleEnd(ScaleGestureDetector detector ) {

		
	}

	/**
	 * Sets game loop callback
	 * @param callback GameLoopCallback to set
	 */
	public void setGameLoopCallback( GameLoopCallback callback ) {
		
		m_Renderer.setGameLoopCallback( callback );
	}
	
	/**
	 * Sets polycube controller view
	 * @param view View to set
	 */
	public void setPolycubeControllerViews( View[] view ) {
		
		m_Renderer.setPolycubeControllerViews( view );
	}
	
	/**
	 * Rotates soma ghost cube around z-axis
	 * @param angle Rotation angle
	 */
	public void rotateGhostZ( float angle ) {
		
		m_Renderer.rotateGhostZ( angle );
	}
	
	/**
	 * Sets HudPolycubeRotateViews of soma renderer
	 * @param views HudPolycubeRotateViews to set
	 */
	public void setHudPolycubeRotateViews( ImageView[] views ) {
		
		m_Renderer.setHudPolycubeRotateViews( views );
	}
	
	/**
	 * Resets/restarts the game
	 */
	public void restartGame() {
		
		m_Renderer.restartGame();
	}
	
	/**
	 * Passes the show solution flag to the renderer
	 * @param showSolution '<b>true</b>' or '<b>false</b>'
	 */
	public void showSolution( boolean showSolution ) {
		
		m_Renderer.showSolution( showSolution );
	}
}
