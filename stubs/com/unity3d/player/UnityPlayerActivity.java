package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for Unity's player activity, which the game's engine provides; it only makes the player
 * view and shows it, so that the plug-in's activity can run without Unity.
 */
public class UnityPlayerActivity extends Activity
{
	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
		// Unlike Unity's activity, this passes no pause or resume on to the player.
		setContentView(mUnityPlayer);
	}
}
