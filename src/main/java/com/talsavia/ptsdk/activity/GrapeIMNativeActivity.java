/*
 * NativeActivity base that forwards its lifecycle to the shared GrapeManager and logs each step,
 * but leaves input alone: key and generic motion events are logged and passed straight to
 * NativeActivity's own dispatch, never to the manager. onCreate initializes CoreConstants and
 * AppConfig and obtains the manager, so it must run before the other callbacks use it. Unlike the
 * other two base activities, it requests no full-screen or untitled window.
 */
package com.talsavia.ptsdk.activity;

import android.annotation.SuppressLint;
import android.app.NativeActivity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.GrapeManager;
import com.talsavia.ptsdk.core.common.CoreConstants;
import com.talsavia.ptsdk.util.Logger;
import com.talsavia.ptsdk.ui.ActivityHelper;

public class GrapeIMNativeActivity extends NativeActivity {

	private static final String TAG              = "GrapeBaseIMNativeActivity";
	private GrapeManager mGrape2Manager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		Logger.info( TAG, "Java---onCreate()" );
		
		CoreConstants.init(this);
		AppConfig.load(this, "config");
    	mGrape2Manager = GrapeManager.getInstance();
    	mGrape2Manager.onActivityCreated(this);
    	
    	ActivityHelper.register(this);
	}
    
  
	@Override
	protected void onStart() {
		Logger.info( TAG, "Java---onStart()" );
		super.onStart();
		mGrape2Manager.onActivityStarted(this);
	}
	
	@Override
	protected void onStop() {
		Logger.info( TAG, "Java---onStop()" );
		// The manager is told of the stop before NativeActivity itself stops.
		mGrape2Manager.onActivityStopped(this);
		super.onStop();
	}
	
	
	@Override
	protected void onPause() {
		Logger.info( TAG, "Java---onPause()" );
		super.onPause();
		mGrape2Manager.onActivityPaused(this);
	}


	@Override
	protected void onResume() {
		Logger.info( TAG, "Java---onResume()" );
		super.onResume();
		mGrape2Manager.onActivityResumed(this);
	}

	
	@SuppressLint("NewApi")
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		Logger.debug( TAG, "Java ->>>>>>>>>><<<<<<<<<<<<<<--- dispatchGenericMotionEvent" );
		return super.dispatchGenericMotionEvent(event);
		
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Logger.debug( TAG, "Java ->>>>>>>>>><<<<<<<<<<<<<<--- dispatchKeyEvent" );
		return super.dispatchKeyEvent(event);
	}

	public void forceResume(){
		
	}

	public void forcePause(){
		
	}
}
