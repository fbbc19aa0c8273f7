/*
 * Builds home-screen widget views from the shared playback state in MainApp. While playback is
 * active it shows the current track's title, artist, album, queue position, art and duration;
 * otherwise it shows the name, song count and duration of the last playlist, or the first user
 * playlist. Each subclass passes a type code that decides which parts appear. Every widget id
 * receives the same RemoteViews: its buttons send numbered commands to MainService, and its art or
 * info area opens MainActivity.
 */
package com.norritia.musicplayer.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.RemoteViews;

import com.norritia.util.Triple;
import com.norritia.musicplayer.MainActivity;
import com.norritia.musicplayer.MainApp;
import com.norritia.musicplayer.MainService;
import com.norritia.musicplayer.MusicInfoDatabase;
import com.norritia.musicplayer.PlaylistGroup;
import com.norritia.musicplayer.R;
import com.norritia.musicplayer.TrackDetails;

import java.util.ArrayList;

public class BaseWidgetProvider extends AppWidgetProvider {

	/**
	 * Protected, so a widget type is fixed only through a subclass constructor.
	 */
	protected BaseWidgetProvider( int widgetType )
	{
		this.widgetType = widgetType;
	}

	private int		widgetType;
	/**
	 * Recomputed on each onUpdate from the current configuration; it controls the album text and,
	 * for type 31, whether the album image is hidden.
	 */
	private boolean	isLandscape;

	@Override
	public void onUpdate( Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds )
	{
		// These defaults (app name as title, empty strings elsewhere) remain when neither a track
		// nor a playlist supplies values.
		String songTitle = context.getString( R.string.app_name );
		String songArtist = "";
		String albumTitle = "";
		String songDuration = "";
		String songIndex = "";
		Bitmap bmAlbum;

		MusicInfoDatabase musicDb = MusicInfoDatabase.getInstance();
		isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		if ( MainApp.isPlaybackActive )
		{
			TrackDetails song = musicDb.getTrackDetails( MainApp.currentSongId );
			// When the current track id isn't in the database, the method returns before the loop,
			// so no widget is updated this round.
			if ( song == null )
				return;
			songTitle = song.title;
			songArtist = song.artist;
			albumTitle = song.album;
			// queueIndex counts from zero: index 0 in a queue of 12 shows "1/12".
			songIndex = ( 1 + MainApp.queueIndex ) + "/" + MainApp.queueLength;
			bmAlbum = MainApp.loadScaledBitmap( song.imageFile );
			if ( bmAlbum == null )
				bmAlbum = BitmapFactory.decodeResource( context.getResources(), R.drawable.def_album_image );
			songDuration = MusicInfoDatabase.formatDuration( song.playTime );
		}
		else
		{
			bmAlbum = BitmapFactory.decodeResource( context.getResources(), R.drawable.ic_soumi_music_player );
			// With no remembered playlist, the first user playlist's id is written back into
			// MainApp.lastPlaylistId, so later updates reuse it. An empty list leaves it at 0 and
			// keeps the defaults.
			if ( MainApp.lastPlaylistId == 0 )
			{
				ArrayList<Triple<Integer, String, Integer>> plList = musicDb.getUserPlaylists();
				if ( plList.size() > 0 )
					MainApp.lastPlaylistId = plList.get( 0 ).first;
			}
			if ( MainApp.lastPlaylistId > 0 )
			{
				PlaylistGroup pl = musicDb.getPlaylist( MainApp.lastPlaylistId );
				// A playlist id that no longer resolves keeps the default title and empty fields.
				if ( pl != null )
				{
					songTitle = pl.name;
					songIndex = Integer.toString( pl.songCount );
					songDuration = pl.duration;
				}
			}
		}
	
		// All ids get identical content; only the target id differs per update call.
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];

			RemoteViews updateViews = new RemoteViews( context.getPackageName(), R.layout.widget_main );

			// Type 21 always drops the album image and its divider, and type 31 drops them only in
			// landscape; every other case shows the image with the bitmap chosen above.
			if ( widgetType == 21 || ( widgetType == 31 && isLandscape ) )
			{
				updateViews.setViewVisibility( R.id.widget_album_image, View.GONE );
				updateViews.setViewVisibility( R.id.widget_divider_album, View.GONE );
			}
			else
			{
				updateViews.setViewVisibility( R.id.widget_album_image, View.VISIBLE );
				updateViews.setViewVisibility( R.id.widget_divider_album, View.VISIBLE );
				updateViews.setImageViewBitmap( R.id.widget_album_image, bmAlbum );
			}

			if ( widgetType == 21 || widgetType == 31 )
			{
				// For types 21 and 31, hide the '|<<' button.
				updateViews.setViewVisibility( R.id.widget_btn_prev, View.GONE );
				// In addition to the button, hide its divider too.
				updateViews.setViewVisibility( R.id.widget_divider_prev, View.GONE );
			}

			updateViews.setTextViewText( R.id.widget_song_title, songTitle );
			updateViews.setTextViewText( R.id.widget_song_artist, songArtist );
			// Album text is written only in landscape; in portrait the album view keeps what the
			// layout defines.
			if ( isLandscape )
				updateViews.setTextViewText( R.id.widget_song_album, albumTitle );

			// The pause icon appears only while a track is active and not paused; otherwise the
			// button shows play.
			updateViews.setImageViewResource( R.id.widget_btn_play, ( MainApp.isPlaybackActive && ! MainApp.isPaused ) ? R.drawable.ic_media_pause : R.drawable.ic_media_play );
			updateViews.setImageViewResource( R.id.widget_btn_stop, MainApp.isPlaybackActive ? R.drawable.ic_media_stop : R.drawable.ic_media_stop_disabled );
			updateViews.setTextViewText( R.id.widget_play_time, songDuration );
			updateViews.setTextViewText( R.id.widget_song_index, songIndex );

			// Create an Intent to launch the main Activity, for the album image.
			Intent intent = new Intent( context, MainActivity.class );
			// FLAG_UPDATE_CURRENT refreshes an existing matching PendingIntent instead of creating
			// a second one, and FLAG_IMMUTABLE stops the receiver from changing its intent.
			PendingIntent pendingIntent = PendingIntent.getActivity( context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );

			// Where the album image is hidden, the song info box launches the Activity instead.
			updateViews.setOnClickPendingIntent( ( widgetType == 21 || ( widgetType == 31 && isLandscape ) ) ? R.id.widget_song_info : R.id.widget_album_image, pendingIntent );

			// Create a Intent for "Play" button.
			pendingIntent = MainService.getCommandPendingIntent( MainApp.getAppContext(), 5 );
			updateViews.setOnClickPendingIntent( R.id.widget_btn_play, pendingIntent );

			// Create a Intent for "Prev" button.
			pendingIntent = MainService.getCommandPendingIntent( MainApp.getAppContext(), 4 );
			updateViews.setOnClickPendingIntent( R.id.widget_btn_prev, pendingIntent );

			// Create a Intent for "Next" button.
			pendingIntent = MainService.getCommandPendingIntent( MainApp.getAppContext(), 3 );
			updateViews.setOnClickPendingIntent( R.id.widget_btn_next, pendingIntent );

			// While idle, the stop button shows its disabled icon and gets no click intent.
			if ( MainApp.isPlaybackActive )
			{
				// Create a Intent for "Stop" button.
				pendingIntent = MainService.getCommandPendingIntent( MainApp.getAppContext(), 8 );
				updateViews.setOnClickPendingIntent( R.id.widget_btn_stop, pendingIntent );
			}

			// Tell the AppWidgetManager to perform an update on the current app widget.
			appWidgetManager.updateAppWidget( appWidgetId, updateViews );
		}
	}
}
