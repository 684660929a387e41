/*
 * Picks up playback broadcasts from music players and turns them into one in-app media broadcast
 * that carries only track and artist strings. Extras are read by fixed key names, and one player's
 * differently named keys are mapped onto the same pair before forwarding.
 */
package com.zalvazo.smartwatch.mobile.notification.listening;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MediaTrackReceiver extends BroadcastReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {
		// The playing flag defaults to false when the sender omits it.
		boolean bPlay = intent.getBooleanExtra("playing", false);
		Log.i("Test", "MediaTrackReceiver -- "+bPlay+" "+intent.getAction());
		// The two named actions are forwarded even when playing is false or absent. Any other
		// action is forwarded only while playing is true.
		if (bPlay || intent.getAction().equals("com.kugou.android.music.metachanged") 
				|| intent.getAction().equals("com.ting.mp3.playinfo_changed")) {
			String action = intent.getAction();

			String cmd = intent.getStringExtra("command");
			Log.i("Test","MediaTrackReceiver: "+intent.getStringExtra("artist")+" - "+intent.getStringExtra("track")
					+" - "+intent.getStringExtra("album")+" -(xiami)- "+intent.getStringExtra("widget_song_name")
					+" - "+intent.getStringExtra("notify_artistname")+" - "+intent.getStringExtra("notify_audioname"));
					
			String track = intent.getStringExtra("track");
			String artist = intent.getStringExtra("artist");
			// this player sends its track info in different extras
			if (intent.getAction().equals("com.ting.mp3.playinfo_changed"))
			{
				artist = intent.getStringExtra("notify_artistname");
				track = intent.getStringExtra("notify_audioname");
			}
			
			// Extras missing from the source intent are forwarded as null. The broadcast is
			// restricted to this app's package.
			Intent mediaIntent = new Intent("com.zalvazo.smartwatch.mobile.media.notification");
			mediaIntent.setPackage(context.getPackageName());
			mediaIntent.putExtra("track", track);
			mediaIntent.putExtra("artist", artist);
			context.sendBroadcast(mediaIntent);
		}
	}
}
