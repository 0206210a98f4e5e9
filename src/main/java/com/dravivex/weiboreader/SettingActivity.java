/*
 * Settings screen whose switches write straight to Preferences and whose cache row, after
 * confirmation, deletes the app's storage directories on a background thread. Switch states are
 * loaded from Preferences in onCreate and saved on each click, and the timeline switch also calls
 * shareDisable or shareEnable with the responses ignored. Cache clearing runs createDialog,
 * showClearingCacheDialog, doClearCache and showToast in that order, and the shown size is
 * recomputed from four storage directories. checkUpdate and doUpdate send the app version through
 * HttpRequestHelper and turn the reply into a dialog that starts DownloadAppService.
 */
package com.dravivex.weiboreader;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivex.weiboreader.common.HttpRequestHelper;
import com.dravivex.weiboreader.common.Preferences;
import com.dravivex.weiboreader.entity.Message;
import com.dravivex.weiboreader.util.DirUtil;
import com.dravivex.weiboreader.util.DownloadAppService;
import com.dravivex.weiboreader.util.Util;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingActivity extends Activity implements View.OnClickListener {

	private Context context;
	/**
	 * Shown during cache clearing; showToast shows the result message only while this dialog is
	 * still showing.
	 */
	private ProgressDialog mProgressDialog;

	private Switch mShowCommentSwitch;
	private Switch mCloseMyTimeline, mMobileModeSwitch;
	private AlertDialog mAlertDialog;
	
	private TextView tvCacheSize;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		getActionBar().setDisplayHomeAsUpEnabled( true );
		setContentView( R.layout.activity_setting );
		context = this;

		findViewById( R.id.ll_clear_cache ).setOnClickListener( this );
		tvCacheSize = (TextView) findViewById( R.id.tv_cache_size );
		
		mShowCommentSwitch = (Switch) findViewById( R.id.sw_show_comment );
		mShowCommentSwitch.setOnClickListener( this );
		// Each switch starts from its stored preference.
		mShowCommentSwitch.setChecked( Preferences.isShowArtComment() );
		
		mCloseMyTimeline = (Switch) findViewById( R.id.sw_close_mytimeline );
		mCloseMyTimeline.setOnClickListener( this );
		mCloseMyTimeline.setChecked( Preferences.isCloseMyTimeline() );
		
		mMobileModeSwitch = (Switch) findViewById( R.id.sw_mobile_mode );
		mMobileModeSwitch.setOnClickListener( this );
		mMobileModeSwitch.setChecked( Preferences.isMobileReadMode() );
		
		// 不显示手机模式开关
		findViewById( R.id.ll_mobile_mode ).setVisibility( View.GONE );
		
		// 显示缓存尺寸
		refreshCacheSize();
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		switch ( item.getItemId() ) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected( item );
	}

	@Override
	public void onClick( View v ) {
		// A Switch toggles before its click listener runs, so isChecked() already holds the new
		// state in every case below.
		switch ( v.getId() ) {
		
			// 点击手机模式
			case R.id.sw_mobile_mode:
				Preferences.setReadMode( mMobileModeSwitch.isChecked() );
				break;
			
			// 关闭我的时间线
			case R.id.sw_close_mytimeline:
				// The preference is saved before the server call and the responses are ignored, so
				// it changes even if the request fails.
				Preferences.setCloseMyTimeline( mCloseMyTimeline.isChecked() );
				if ( mCloseMyTimeline.isChecked() ) {
					HttpRequestHelper.getInstance( context ).shareDisable( new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess( int statusCode, Header[] headers, byte[] responseBody ) {}
						@Override
						public void onFailure( int statusCode, Header[] headers, byte[] responseBody, Throwable error ) {}
					});
				} else {
					HttpRequestHelper.getInstance( context ).shareEnable( new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess( int statusCode, Header[] headers, byte[] responseBody ) {}
						@Override
						public void onFailure( int statusCode, Header[] headers, byte[] responseBody, Throwable error ) {}
					});
				}
				break;
				
			// 是否显示评论模式
			case R.id.sw_show_comment:
				Preferences.setShowArtComment( mShowCommentSwitch.isChecked() );
				break;

			case R.id.ll_clear_cache:
				createDialog().show();
				break;
		}
	}

	private void checkUpdate() {
		try {
			JSONObject obj = new JSONObject();
			// Builds the request with fixed id and os values and the installed version name from
			// Util.getAppVersionName.
			obj.put( "id", 0 );
			obj.put( "name", HttpRequestHelper.encode( "" ) );
			obj.put( "ver", Util.getAppVersionName( context ) );
			obj.put( "os", 1 );

			HttpRequestHelper.getInstance( context ).checkUpdate( obj.toString(), new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess( int statusCode, Header[] headers, byte[] responseBody ) {
					String content = new String( responseBody );
					doUpdate( content );
				}
				@Override
				public void onFailure( int statusCode, Header[] headers, byte[] responseBody, Throwable error ) {}
			} );
		} catch ( Exception e ) {
			// JSON building or request errors are only printed.
			e.printStackTrace();
		}
	}

	private void doUpdate( String content ) {
		try {
			// A false result shows its msg as a toast; a true result with null data does nothing.
			Message msg = new Message( new JSONObject( content ) );
			if ( msg.isResult() ) {
				if ( msg.getData() != null ) {
					String text = msg.getData().getString( "update_message" );
					boolean forceUpdate = msg.getData().getBoolean( "force_update" );
					final String apkUrl = msg.getData().getString( "download_url" );

					// Removes any earlier app_update.apk from the cache path before offering a new
					// download.
					DownloadAppService.delFile( DirUtil.getStoragePath( DirUtil.CACHE_PATH ) + File.separator + "app_update.apk" );

					// Both dialogs start the same download with the same extras; forceUpdate only
					// chooses Util.createForceDialog over Util.createDialog.
					if ( forceUpdate ) {
						Dialog dialog = Util.createForceDialog( context, text, new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int which ) {
								Intent i = new Intent( context, DownloadAppService.class );
								i.putExtra( "apkName", "app_update.apk" );
								i.putExtra( "apkUrl", apkUrl );
								context.startService( i );
							}
						});
						dialog.show();
					} else {
						Dialog dialog = Util.createDialog( context, text, new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int which ) {
								Intent i = new Intent( context, DownloadAppService.class );
								i.putExtra( "apkName", "app_update.apk" );
								i.putExtra( "apkUrl", apkUrl );
								context.startService( i );
							}
						});
						dialog.show();
					}
				}
			} else {
				Toast.makeText( context, msg.getMsg(), Toast.LENGTH_LONG ).show();
			}
		} catch ( JSONException e ) {
			// Malformed replies or missing data keys end here, because org.json getters throw
			// JSONException for absent keys.
			e.printStackTrace();
		}
	}

	private AlertDialog createDialog() {
		return new AlertDialog.Builder( this ).setTitle( "提示" ).setMessage( "您需要清理缓存吗？" ).setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
				showClearingCacheDialog();
			}
		} ).setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
			}
		} ).create();
	}

	private void showClearingCacheDialog() {
		// The dialog is cancelable; once cancelled, showToast finds it not showing and skips the
		// result toast, though the task keeps running.
		mProgressDialog = new ProgressDialog( this );
		mProgressDialog.setMessage( "正在清理..." );
		mProgressDialog.setIndeterminate( true );
		mProgressDialog.setCancelable( true );
		mProgressDialog.show();
		doClearCache();
	}

	private void doClearCache() {
		// doInBackground runs off the UI thread and onPostExecute runs on it, so only
		// onPostExecute touches views.
		AsyncTask<String, ProgressDialog, Boolean> clearTask = new AsyncTask<String, ProgressDialog, Boolean>() {
			@Override
			protected Boolean doInBackground( String... params ) {
				boolean cleared = false;
				String cachePath = DirUtil.getStoragePath( DirUtil.CACHE_PATH );
				String logPath = DirUtil.getStoragePath( DirUtil.LOG_PATH );
				String tmpPath = DirUtil.getStoragePath( DirUtil.TEMP_PATH );
				String articlePath = DirUtil.getStoragePath( DirUtil.ARTICLE_PATH );

				try {
					// Null paths are skipped; the first exception stops the remaining deletions
					// and leaves cleared false.
					if ( cachePath != null ) del( cachePath );
					if ( logPath != null ) del( logPath );
					if ( tmpPath != null ) del( tmpPath );
					if ( articlePath != null ) del( articlePath );
					// Also clears the app's internal cache directory, which refreshCacheSize does
					// not count.
					if ( getCacheDir().getPath() != null ) del( getCacheDir().getPath() );
					cleared = true;
				} catch ( Exception e ) {
					Log.e( "ClearCache", e.getMessage(), e );
				}
				return cleared;
			}

			@Override
			protected void onPostExecute( Boolean result ) {
				super.onPostExecute( result );
				if ( result ) {
					refreshCacheSize();
					showToast( "清理完成" );
				} else {
					showToast( "清理失败" );
				}
			}
		};
		clearTask.execute();
	}

	private void showToast( String msg ) {
		if ( mAlertDialog != null && mAlertDialog.isShowing() ) mAlertDialog.dismiss();
		if ( mProgressDialog != null && mProgressDialog.isShowing() ) {
			mProgressDialog.dismiss();
			Toast.makeText( SettingActivity.this, msg, Toast.LENGTH_SHORT ).show();
		}
	}

	/**
	 * Recursively empties a directory: each child is deleted after its own contents, and the
	 * directory itself is deleted only when it was empty at the start. A missing path or a plain
	 * file is left alone. Example: a cache dir holding a.jpg and sub/b.jpg loses a.jpg, b.jpg and
	 * sub, but the cache dir itself stays.
	 */
	public void del( String filepath ) throws IOException {
		File f = new File( filepath );
		if ( f.exists() && f.isDirectory() ) {
			if ( f.listFiles().length == 0 ) {
				f.delete();
			} else {
				File delFile[] = f.listFiles();
				int i = f.listFiles().length;
				for ( int j = 0; j < i; j++ ) {
					if ( delFile[j].isDirectory() ) {
						del( delFile[j].getAbsolutePath() );
					}
					delFile[j].delete();
				}
			}
		}
	}
	
	/**
	 * Sums the four DirUtil directories; if one cannot be listed, the exception ends the sum and
	 * the partial total is shown.
	 */
	private void refreshCacheSize() {
		long cacheSize = 0;
		try {
			cacheSize = getFileSize( new File( DirUtil.getStoragePath( DirUtil.CACHE_PATH ) ) );
			cacheSize += getFileSize( new File( DirUtil.getStoragePath( DirUtil.LOG_PATH ) ) );
			cacheSize += getFileSize( new File( DirUtil.getStoragePath( DirUtil.TEMP_PATH ) ) );
			cacheSize += getFileSize( new File( DirUtil.getStoragePath( DirUtil.ARTICLE_PATH ) ) );
		} catch ( Exception e ) {
			e.printStackTrace();
		}

		tvCacheSize.setText( formetFileSize( cacheSize ) );
	}

	/**
	 * Adds file lengths recursively through subdirectories; directory entries themselves add
	 * nothing.
	 */
	private long getFileSize( File f ) throws Exception {
		long size = 0;
		File flist[] = f.listFiles();
		for ( int i = 0; i < flist.length; i++ ) {
			if ( flist[i].isDirectory() ) {
				size = size + getFileSize( flist[i] );
			} else {
				size = size + flist[i].length();
			}
		}
		return size;
	}

	/**
	 * Picks the unit with 1024-based thresholds (1048576 is 1024², 1073741824 is 1024³) and
	 * formats with "#.00"; zero bytes give an empty string. Example: 1536 is below 1048576, so
	 * 1536 / 1024 = 1.5 and the result is "1.50K".
	 */
	private String formetFileSize( long fileS ) {
		DecimalFormat df = new DecimalFormat( "#.00" );
		String fileSizeString = "";
		if ( fileS == 0 ) {
			return fileSizeString;
		} else if ( fileS < 1024 ) {
			fileSizeString = df.format( (double) fileS ) + "B";
		} else if ( fileS < 1048576 ) {
			fileSizeString = df.format( (double) fileS / 1024 ) + "K";
		} else if ( fileS < 1073741824 ) {
			fileSizeString = df.format( (double) fileS / 1048576 ) + "M";
		} else {
			fileSizeString = df.format( (double) fileS / 1073741824 ) + "G";
		}
		return fileSizeString;
	}
}
